/*
 * Stand-in for the missing UI library's PeUploadedFile: a file a client uploaded.
 */
package com.lantanor.faces.structs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public abstract class PeUploadedFile implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract InputStream getInputStream() throws IOException;

	public abstract String getContentType();

	public abstract String getFileName();

	public abstract long getSize();

	public abstract void write(File file) throws Exception;

	public abstract void delete();
}
