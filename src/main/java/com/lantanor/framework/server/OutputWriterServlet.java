/*
 * Serves content produced by output writers scheduled in the caller's PeFacesApplication. service
 * resolves the application from the HTTP session and attaches it through CoreHelper for the
 * request. It then tries parameter "w" as a writer id and "d" as a download id, handing the
 * response to write or download. A missing session application or an unmatched request yields 500.
 * The finally block detaches the application and restores the context class loader.
 */
package com.lantanor.framework.server;

import br.com.obdelix.ejb.light.EJBGlobalContext;

import com.lantanor.core.CoreHelper;
import com.lantanor.faces.PeFacesApplication;
import com.lantanor.faces.core.IApplicationSession;
import com.lantanor.faces.download.IPeFileDownloader;
import com.lantanor.faces.download.IPeOutputWriter;
import com.lantanor.faces.download.PeOutputWriterManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OutputWriterServlet extends HttpLoggerServlet
{
  private static final long serialVersionUID = 1L;

  /**
   * Checked only when neither id resolves, against the full request URI, which includes the
   * context path.
   */
  private static final String SERVLET_OUTPUT_NAME = "/writer/";
  private static final String SERVLET_DOWNLOAD_NAME = "/download/";

  /**
   * A servlet interface for IPeOutputWriter manager returning output
   */
  public OutputWriterServlet()
  {
  }

  @Override
  public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();    
    try
    {
      Thread.currentThread().setContextClassLoader(EJBGlobalContext.activatorClassLoader);
      String idWriter = request.getParameter("w");
      String idDownload = request.getParameter("d");
      String fileName = request.getParameter("f");

      // getSession(false) creates no session; with none, SessionHelper returns null and the
      // request gets 500.
      IApplicationSession appSession = SessionHelper.getApplication(request.getSession(false));
      if (appSession == null)
      {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        return;
      }
      PeFacesApplication facesApp = appSession.getInstance();
      if (facesApp == null)
      {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        return;
      }
      
      // Attached before any writer runs; the dettachApplication in finally also runs on the early
      // returns above, when nothing was attached.
      CoreHelper.attachApplication(facesApp);
      
      IPeOutputWriter outputWriter;
      // The writer id wins: when both "w" and "d" resolve, only write runs.
      if ((outputWriter = PeOutputWriterManager.getScheduledOutputWriter(facesApp, idWriter)) != null)
      {
        write(request, response, outputWriter);
        getLogger().info("write from OutputWriter: " + idWriter);
      }
      else if ((outputWriter = PeOutputWriterManager.getScheduledOutputWriter(facesApp, idDownload)) != null
          && outputWriter instanceof IPeFileDownloader)
      {
        download(request, response, (IPeFileDownloader) outputWriter);
        getLogger().info("download from OutputWriter: " + idDownload);
      }
      else if (fileName != null && fileName.length() > 0)
      {
        throw new UnsupportedOperationException("Não implementado.");
      }
      else if (request.getRequestURI().startsWith(SERVLET_OUTPUT_NAME))
      {
        String uri = request.getRequestURI().substring(SERVLET_OUTPUT_NAME.length(), request.getRequestURI().length());
        getLogger().info("writer uri: " + uri);
      }
      else if (request.getRequestURI().startsWith(SERVLET_DOWNLOAD_NAME))
      {
        String uri = request.getRequestURI().substring(SERVLET_DOWNLOAD_NAME.length(), request.getRequestURI().length());
        getLogger().info("download uri: " + uri);
      }
      else
      {
        // The level check skips building the message when error logging is off.
        if (getLogger().isErrorEnabled())
          getLogger().error("requisição inválida em OutputWriterServlet: " + request.getRequestURI());
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
    finally
    {
      CoreHelper.dettachApplication();
      Thread.currentThread().setContextClassLoader(oldClassLoader);
    }
  }

  /**
   * Type, length and disposition headers are set before fileDownloader.write produces the body; a
   * fileSize of zero or less leaves the length unset.
   */
  private void download(HttpServletRequest request, HttpServletResponse response, IPeFileDownloader fileDownloader) throws IOException
  {
    try
    {
      if (fileDownloader.mimeType() != null)
        response.setContentType(fileDownloader.mimeType());
      if (fileDownloader.fileSize() > 0)
      {
        response.setContentLength((int) fileDownloader.fileSize());
      }
      if (fileDownloader.fileName() != null)
      {
        // The file name is placed between quotes as given.
        response.setHeader("Content-Disposition", "attachment;filename=\"" + fileDownloader.fileName() + "\"");
      }
      fileDownloader.write(request, response);
    }
    catch (Throwable t)
    {
      // Any Throwable, errors included, is logged and turned into 500; sendError throws
      // IllegalStateException if the writer already committed the response.
      getLogger().error("OutputWriterServlet.download", t);
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Like download, but only the content type is set before the writer runs.
   */
  private void write(HttpServletRequest request, HttpServletResponse response, IPeOutputWriter outputWriter) throws IOException
  {
    try
    {
      if (outputWriter.mimeType() != null)
        response.setContentType(outputWriter.mimeType());
      outputWriter.write(request, response);
    }
    catch (Throwable t)
    {
      getLogger().error("OutputWriterServlet.write", t);
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }
}
