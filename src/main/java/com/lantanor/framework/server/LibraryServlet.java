/*
 * Serves static resources from the web application, cached by request URI in either an Infinispan
 * cache taken from an injected manager or an in-process map. findResource checks the cache first.
 * On a miss it maps the URI to a path inside the context, prefers a ".gz" sibling, and reads the
 * bytes through loadResourceData. It stores each resource found, so each such URI is resolved
 * once; a miss is not stored. getLastModified and doGet both go through findResource.
 */
package com.lantanor.framework.server;

import com.lantanor.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.infinispan.Cache;
import org.infinispan.manager.EmbeddedCacheManager;
import org.springframework.beans.factory.annotation.Autowired;

public class LibraryServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  
  /**
   * One shared placeholder body for every unresolved resource; the same array is referenced by
   * every placeholder entry.
   */
  private static byte [] notFoundContent = "NOT FOUND".getBytes();

  /**
   * Lets both backends be used through put and get alone; InMemoryCache inherits them from
   * ConcurrentHashMap, InfinispanCache delegates.
   */
  private static interface CacheMap {
    public ResourceData put(String key, ResourceData value);
    
    public ResourceData get(Object key);
  }
  
  private static class InMemoryCache extends ConcurrentHashMap<String, ResourceData> implements CacheMap {
    private static final long serialVersionUID = 1L;
  }
  
  private static class InfinispanCache implements CacheMap {
    Cache<String, ResourceData> impl;
    
    InfinispanCache(Cache<String, ResourceData> impl) {
      this.impl = impl;
    }

    public ResourceData put(String key, ResourceData value) {
      return impl.put(key, value);
    }

    public ResourceData get(Object key) {
      return impl.get(key);
    }
  }
  
  /**
   * Cached value for one URI, Serializable so it can be held by the Infinispan cache; compressed
   * marks content still gzip-encoded that must be sent with that header.
   */
  private static class ResourceData implements Serializable {
    private static final long serialVersionUID = 1L;
    
    String contentType;
    byte [] content;
    long lastModified;
    boolean compressed;
  }

  private String welcomeFile;
  private CacheMap cache;
  
  /**
   * If no manager has been injected by the time init runs, this stays null and the in-memory map
   * is chosen.
   */
  @Autowired
  private EmbeddedCacheManager cacheManager; 

  @Override
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    
    try {
      if (cacheManager != null) {
        getServletContext().log("infinispan booted");
        // The cache name comes from the infinispan.cache init parameter, with a fixed fallback
        // name passed to castToString.
        String cacheName = StringUtils.castToString(config.getInitParameter("infinispan.cache"), "st10-local-web");
        cache = new InfinispanCache(cacheManager.getCache(cacheName));
      }
      else {
        getServletContext().log("Using inMemoryCache");
        cache = new InMemoryCache();      
      }
    }
    catch (Exception e) {
      getServletContext().log("Using inMemoryCache");
      cache = new InMemoryCache();      
    }
    
    // Used only for requests that hit the context root exactly.
    welcomeFile = config.getInitParameter("welcome-file");

    if (welcomeFile == null)
      welcomeFile = "index.html";
  }

  private ResourceData findResource(HttpServletRequest request)
  {
    // The key is the raw request URI, context path and percent escapes included.
    ResourceData result = cache.get(request.getRequestURI());
    
    // Defaults make a miss serve plain text "NOT FOUND"; lastModified -1 tells HttpServlet the
    // time is unknown, so conditional GETs are not answered with 304.
    if (result == null) {      
      result = new ResourceData();
      result.contentType = "text/plain";
      result.content = notFoundContent;
      result.lastModified = -1;
      result.compressed = false;
      try
      {
        String path;
        try {
          // Parsing through URI decodes percent escapes; a malformed URI escapes as
          // RuntimeException.
          path = new URI(request.getRequestURI()).getPath();
        } catch (URISyntaxException e) {
          throw new RuntimeException(e);
        }
        
        // Example: context "/app", path "/app/" gives "/index.html"; path "/app/css/a.css" gives
        // "/css/a.css".
        if ((request.getContextPath() + "/").equals(path))
          path = path.substring(request.getContextPath().length()) + welcomeFile;
        else
          path = path.substring(request.getContextPath().length());

        // If "/css/a.css.gz" exists it is served in place of "/css/a.css", with gzip encoding.
        URL resourceURL = getServletContext().getResource(path + ".gz");
        if (resourceURL == null)
          resourceURL = getServletContext().getResource(path);
        if (resourceURL != null)
          loadResourceData(resourceURL, result);
      }
      catch (IOException e)
      {
        getServletContext().log("Resource could not be loaded", e);
      } finally {
        // Every resource found is stored, so later requests for this URI skip the servlet
        // context while the entry remains; a miss is not, so unknown URIs cannot fill the cache.
        if (result.content != notFoundContent)
          cache.put(request.getRequestURI(), result);
      }
    }

    return result;
  }
  
  /**
   * Derives compressed and contentType from the resource name, then buffers the whole stream;
   * lastModified keeps the caller's value.
   */
  private void loadResourceData(URL resourceURL, ResourceData target) throws IOException {
    URLConnection conn = resourceURL.openConnection(); 
    String name = resourceURL.getPath();

    target.compressed = name.endsWith(".gz");
    // Example: "a.js.gz" gives compressed and application/x-javascript; "b.gif.gz" is compressed
    // but text/plain, since only a bare ".gif" is matched.
    if (name.endsWith(".css.gz") || name.endsWith(".css"))
      target.contentType = "text/css";
    else if (name.endsWith(".js.gz") || name.endsWith(".js"))
      target.contentType = "application/x-javascript";
    else if (name.endsWith(".html.gz") || name.endsWith(".html"))
      target.contentType = "text/html";
    else if (name.endsWith(".gif"))
      target.contentType = "image/gif";
    else
      target.contentType = "text/plain";

    InputStream contentStream = null;
    try
    {
      contentStream = conn.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      IOUtils.copy(contentStream, out);
      out.flush();
      target.content = out.toByteArray();
    }
    finally
    {
      // closeQuietly accepts null and ignores close errors, so a failing getInputStream keeps its
      // own exception.
      IOUtils.closeQuietly(contentStream);
    }
  }

  /**
   * HttpServlet.service calls this before doGet on GET; the lookup is cached, so the second
   * findResource in doGet is a cache hit.
   */
  public long getLastModified(HttpServletRequest request)
  {
    ResourceData resData = findResource(request);
    if (resData != null)
      return resData.lastModified;
    
    return super.getLastModified(request);
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    ResourceData resData = findResource(request);
    // The header lets the client decompress; the length below is the compressed byte count.
    if (resData.compressed)
      response.addHeader("Content-Encoding", "gzip");
    response.setContentType(resData.contentType);
    response.setContentLength(resData.content.length);    
    ServletOutputStream out = response.getOutputStream();
    out.write(resData.content);
    out.flush();
  }
}
