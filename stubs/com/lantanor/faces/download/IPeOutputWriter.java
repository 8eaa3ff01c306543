/*
 * Stand-in for the missing UI library's IPeOutputWriter: content an application writes to an HTTP
 * response.
 */
package com.lantanor.faces.download;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IPeOutputWriter {
	public String mimeType();

	public void write(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
