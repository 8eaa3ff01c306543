/*
 * Stand-in for the missing UI library's IPeHostAPI: what the program hosting an application offers
 * it.
 */
package com.lantanor.faces.core;

import com.lantanor.core.configuration.Configuration;
import com.lantanor.faces.download.IPeFileDownloader;
import com.lantanor.faces.download.IPeOutputWriter;
import com.lantanor.faces.structs.PeNativeWindowFeatures;

import java.io.File;
import java.net.URL;

public interface IPeHostAPI {
	public File getRealPath(String path);

	public URL getResource(String path);

	public Configuration getConfiguration();

	public String getInitParameter(String name);

	public boolean hasNativeDownload();

	public boolean hasNativePdfViewer();

	public void downloadFile(IPeFileDownloader fileDownloader);

	public void downloadFile(String path);

	public String createTempFile(IPeOutputWriter outputWriter);

	public void openPDF(String url, PeNativeWindowFeatures features);
}
