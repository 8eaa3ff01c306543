/*
 * Holds a long-poll request open as a push channel to the client's application. doPost starts
 * async processing under the EJB activator class loader. saveReverseConnection wraps the
 * AsyncContext in a LocalPushConnection and registers it on the session's PeFacesApplication, or
 * as a session attribute when no application is registered. The first non-empty writeText sends
 * JSON and completes the request, and LocalAsyncListener then clears the registration, so a new
 * POST is needed for each further message.
 */
package com.lantanor.framework.server;

import br.com.obdelix.ejb.light.EJBGlobalContext;

import com.lantanor.faces.IPePushConnection;
import com.lantanor.faces.PeFacesApplication;
import com.lantanor.faces.core.IApplicationSession;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LongPollServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;

  /**
   * Cleanup bound to one session and its connection; removeConnection needs both, which only the
   * private constructor sets.
   */
  public static final class LocalAsyncListener implements AsyncListener
  {
    public HttpSession httpSession;
    private IPePushConnection pushConn;

    public LocalAsyncListener()
    {

    }

    private LocalAsyncListener(HttpSession httpSession, IPePushConnection pushConn)
    {
      this.httpSession = httpSession;
      this.pushConn = pushConn;
    }

    /**
     * Clears both places saveReverseConnection may have stored the connection, unless a newer one
     * replaced it there, locking peApp as that method does so setting and clearing cannot
     * interleave.
     */
    private void removeConnection()
    {
      if (httpSession.getAttribute(IPePushConnection.class.getName()) == pushConn)
        httpSession.removeAttribute(IPePushConnection.class.getName());
      IApplicationSession app = SessionHelper.getApplication(httpSession);
      if (app != null)
      {
        PeFacesApplication peApp = app.getInstance();
        if (peApp != null)
        {
          synchronized (peApp)
          {
            if (peApp.getPushConnection() == pushConn)
              peApp.setPushConnection(null);
          }
        }
      }
    }

    /**
     * Completion, timeout and error all run the same cleanup.
     */
    @Override
    public void onComplete(AsyncEvent event) throws IOException
    {
      removeConnection();
    }

    @Override
    public void onTimeout(AsyncEvent event) throws IOException
    {
      removeConnection();
    }

    @Override
    public void onError(AsyncEvent event) throws IOException
    {
      removeConnection();
    }

    @Override
    public void onStartAsync(AsyncEvent event) throws IOException
    {
    }
  }

  public static final class LocalPushConnection implements IPePushConnection
  {
    private AsyncContext asyncContext;

    private LocalPushConnection(AsyncContext asyncContext)
    {
      this.asyncContext = asyncContext;
    }

    @Override
    public void writeText(String text) throws IOException
    {
      // Null or "[]" (an empty JSON array) is ignored and the request stays open, so empty batches
      // do not end the poll.
      if (text != null && !"[]".equals(text))
      {
        HttpServletResponse response = (HttpServletResponse) asyncContext.getResponse();
        response.setContentType("text/json");
        response.setCharacterEncoding("UTF-8");
        response.getOutputStream().write(text.getBytes("UTF-8"));
        response.getOutputStream().flush();
        // Completing ends this poll and fires onComplete, which unregisters this connection.
        asyncContext.complete();
      }
    }
  }

  private static final Logger logger = Logger.getLogger(LongPollServlet.class.getName());

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Just GET Method Supported");
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    // The context class loader is swapped for the request and restored in finally, so code reached
    // from here resolves classes through the activator loader.
    ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();

    try
    {
      Thread.currentThread().setContextClassLoader(EJBGlobalContext.activatorClassLoader);

      HttpSession httpSession = req.getSession(true);
      if (httpSession == null)
      {
        resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
        return;
      }

      AsyncContext asyncContext;
      try
      {
        // startAsync throws IllegalStateException when async is not supported for this request;
        // the request then ends without a push connection.
        asyncContext = req.startAsync();
      }
      catch (IllegalStateException e)
      {
        logger.log(Level.WARNING, "Asynchronous connection could not be established", e);
        
        return;
      }

      saveReverseConnection(asyncContext, httpSession);
    }
    finally
    {
      Thread.currentThread().setContextClassLoader(oldClassLoader);
    }
  }

  /**
   * A new connection replaces any previous one on peApp; if an application exists but getInstance
   * returns null, nothing is stored, yet the listener is still added.
   */
  private void saveReverseConnection(AsyncContext asyncContext, HttpSession httpSession)
  {
    IPePushConnection pushConn = new LocalPushConnection(asyncContext);
    
    IApplicationSession app = SessionHelper.getApplication(httpSession);
    if (app != null)
    {
      PeFacesApplication peApp = app.getInstance();
      if (peApp != null)
      {
        synchronized (peApp)
        {
          peApp.setPushConnection(pushConn);
        }
      }
    }
    else
      httpSession.setAttribute(IPePushConnection.class.getCanonicalName(), pushConn);
    // Added after registration, so the connection stored above is removed on completion, timeout
    // or error.
    asyncContext.addListener(new LocalAsyncListener(httpSession, pushConn));
  }
}
