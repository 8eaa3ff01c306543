/*
 * Implements IPeHostAPI for a servlet deployment: configuration and init parameters come from the
 * given Configuration and ServletContext, real paths from the context, and resources from the
 * classpath. Native download, PDF viewing and temp file creation report unavailable or do nothing,
 * so callers must check hasNativeDownload and hasNativePdfViewer.
 */
package com.lantanor.framework.server;

import com.lantanor.core.configuration.Configuration;
import com.lantanor.faces.core.IPeHostAPI;
import com.lantanor.faces.download.IPeFileDownloader;
import com.lantanor.faces.download.IPeOutputWriter;
import com.lantanor.faces.structs.PeNativeWindowFeatures;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.servlet.ServletContext;

class ServletHost implements IPeHostAPI {
  private final ServletContext context;
  private final Configuration config;
  
  public ServletHost (ServletContext context, Configuration config) {
    this.context = context;
    this.config = config;
  }
  
  public File getRealPath(String path) {
    try {
      // ServletContext.getResource needs a leading slash, so one is added; new File(URI) throws
      // IllegalArgumentException unless the resource is a file: URL. A file not there yet gets the
      // context's real path for it.
      String contextPath = path.startsWith("/") ? path : "/" + path;
      URL resource = context.getResource(contextPath);
      return resource != null ? new File(resource.toURI()) : new File(context.getRealPath(contextPath));
    } catch (MalformedURLException | URISyntaxException e) {
      throw new RuntimeException("Erro ao ler path do arquivo.", e);
    }
  }
  
  /**
   * Looks up the classpath under a fixed prefix, so "a.css" and "/a.css" find the same resource;
   * null or empty gives null.
   */
  public URL getResource(String path) {
    if (path == null || path.length() == 0)
      return null;
    
    if (path.charAt(0) == '/')
      return this.getClass().getResource("/static/esus" + path);
    
    return this.getClass().getResource("/static/esus/" + path);
  }
  
  @Override
  public Configuration getConfiguration() {
    return config;
  }
  
  @Override
  public String getInitParameter(String name) {
    return context.getInitParameter(name);
  }
  
  @Override
  public boolean hasNativeDownload() {
    return false;
  }
  
  @Override
  public boolean hasNativePdfViewer() {
    return false;
  }
  
  @Override
  public void downloadFile(IPeFileDownloader fileDownloader) {
    // nada
  }
  
  @Override
  public void downloadFile(String path) {
    // nada
  }
  
  /**
   * Returns null, so callers get no file name.
   */
  @Override
  public String createTempFile(IPeOutputWriter outputWriter) {
    // nada
    return null;
  }
  
  @Override
  public void openPDF(String url, PeNativeWindowFeatures features) {
    // nada
  }
}
