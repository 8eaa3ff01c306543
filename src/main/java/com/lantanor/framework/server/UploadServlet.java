/*
 * Accepts multipart uploads and delivers each file to a FileUploadButton widget of the session's
 * application. doPost wraps __doPost with the EJB activator class loader. __doPost rejects
 * non-multipart requests and sessions without an application, then parses every part with UTF-8
 * header and character encoding and walks the parts in order. An "id" form field selects the
 * target widget, and each later file part goes to processUploadedFile, which fires FILEUPLOAD on
 * that widget inside the application's sync call.
 */
package com.lantanor.framework.server;

import br.com.obdelix.ejb.light.EJBGlobalContext;

import com.lantanor.core.PeEventObject;
import com.lantanor.faces.FacesHack;
import com.lantanor.faces.FileUploadButton;
import com.lantanor.faces.PeComponent;
import com.lantanor.faces.PeFacesApplication;
import com.lantanor.faces.PeUploadButton;
import com.lantanor.faces.PeWidget;
import com.lantanor.faces.core.IApplicationSession;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

public class UploadServlet extends HttpLoggerServlet
{
  private static final long serialVersionUID = 1L;

  public UploadServlet()
  {
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    // GET follows the same path, so a GET without a multipart body is refused with 403 by the
    // check below.
    doPost(req, resp);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();    
    try
    {
      Thread.currentThread().setContextClassLoader(EJBGlobalContext.activatorClassLoader);
      __doPost(req, resp);
    }
    finally
    {
      Thread.currentThread().setContextClassLoader(oldClassLoader);
    }
  }

  
  protected void __doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    ServletContext context = getServletContext();
    // Check that we have a file upload request
    boolean isMultipart = ServletFileUpload.isMultipartContent(req);

    getLogger().debug("UploadServlet: isMultipart = " + isMultipart);

    if (!isMultipart)
    {
      String msg = "This servlet just supports multi-part protocol";
      getLogger().error(msg);
      resp.sendError(HttpServletResponse.SC_FORBIDDEN, msg);
      return;
    }

    IApplicationSession app = SessionHelper.getApplication(req.getSession(false));
    if (app == null)
    {
      String msg = "This servlet can just be used in conjunction with St10 Framework";
      getLogger().error(msg);
      resp.sendError(HttpServletResponse.SC_FORBIDDEN, msg);
      return;
    }

    // A null repository makes commons-fileupload use the java.io.tmpdir directory for parts above
    // the threshold.
    DiskFileItemFactory factory = newDiskFileItemFactory(context, null);

    ServletFileUpload upload = new ServletFileUpload(factory); // Create a new file upload handler

    // File Name Encoding
    upload.setHeaderEncoding("UTF-8");

    // Parse the request
    List<FileItem> items;
    try
    {
      // All parts are read and stored here, before the loop handles any of them.
      items = parseRequest(upload, req);
    }
    catch (FileUploadException e)
    {
      getLogger().error("Processamento da requisição", e);
      resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
      return;
    }

    FileUploadButton uploadButton = null;

    Iterator<FileItem> iter = items.iterator();
    // Order matters: file parts arriving while no upload button has been chosen are deleted.
    // Example: parts [file A, id=7, file B] delete A and send B to widget 7 if it is a
    // FileUploadButton.
    while (iter.hasNext())
    {
      FileItem item = iter.next();

      if (item.isFormField())
      {
        // the "id" field names the upload button that receives the following files
        if ("id".equals(item.getFieldName()))
        {
          try
          {
            // A non-numeric id is logged and skipped; any button chosen earlier stays selected.
            Long id = Long.parseLong(item.getString());
            PeComponent widget = FacesHack.getWidgetById(app.getInstance(), id);
            if (widget instanceof FileUploadButton)
            {
              uploadButton = (FileUploadButton) widget;
              factory.setSizeThreshold(uploadButton.getFileSizeLimit());
            }
          }
          catch (NumberFormatException exn)
          {
            getLogger().error("Erro na requisição. O identificador do item não é numérico", exn);
          }
        }
      }
      else
      {
        if (app != null)
        {
          if (uploadButton != null)
          {
            // The widget's size limit travels with the item into InternPeUploadedFile.
            processUploadedFile(app.getInstance(), (PeWidget<?>) uploadButton, uploadButton.getFileSizeLimit(), item);
          }
          else
            item.delete();
        }
        else
        {
          item.delete();
        }
      }
    } // end while
  }

  /**
   * Forces UTF-8 as the request character encoding, so form field values decode as UTF-8 whatever
   * the request declares.
   */
  public List<FileItem> parseRequest(ServletFileUpload upload, HttpServletRequest req) throws FileUploadException
  {
    return upload.parseRequest(new ServletRequestContext(req)
    {
      @Override
      public String getCharacterEncoding()
      {
        // “UTF-8”, which can handle all languages of the world.
        return "UTF-8";
      }
    });
  }

  public DiskFileItemFactory newDiskFileItemFactory(ServletContext context, File repository)
  {
    // Parts up to 10240 bytes stay in memory; larger ones are written to the repository.
    return new DiskFileItemFactory(DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD, repository);
  }

  private void processUploadedFile(final PeFacesApplication app, final PeWidget<?> widget, final int fileSizeLimit, final FileItem item)
  {
    // The event is fired inside app.sync; the FileItem is not deleted here, since it is handed to
    // the widget inside InternPeUploadedFile.
    app.sync(new Runnable()
    {
      @Override
      public void run()
      {
        PeEventObject event = new PeEventObject(widget);
        event.setObject("file", new InternPeUploadedFile(item, fileSizeLimit));
        widget.fireEvent(PeUploadButton.FILEUPLOAD, event);
      }
    });
  }
}
