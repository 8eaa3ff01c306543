/*
 * Stand-in for the missing UI library's IPeFileDownloader: an output writer sent as a named file.
 */
package com.lantanor.faces.download;

public interface IPeFileDownloader extends IPeOutputWriter {
	public String fileName();

	public long fileSize();
}
