/*
 * Stand-in for the missing UI library's FileUploadButton: a widget that receives uploaded files.
 */
package com.lantanor.faces;

public interface FileUploadButton {
	/**
	 * Maximum size in bytes of an uploaded file, -1 for none.
	 */
	public int getFileSizeLimit();
}
