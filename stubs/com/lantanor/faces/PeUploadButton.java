/*
 * Stand-in for the missing UI library's PeUploadButton: the upload widget, fired with FILEUPLOAD
 * for each file.
 */
package com.lantanor.faces;

public class PeUploadButton extends PeWidget<PeUploadButton> implements FileUploadButton {
	public static final String FILEUPLOAD = "fileupload";

	private final int fileSizeLimit;

	/**
	 * @param fileSizeLimit maximum size in bytes, -1 for none
	 */
	public PeUploadButton(int fileSizeLimit) {
		this.fileSizeLimit = fileSizeLimit;
	}

	@Override
	public int getFileSizeLimit() {
		return fileSizeLimit;
	}
}
