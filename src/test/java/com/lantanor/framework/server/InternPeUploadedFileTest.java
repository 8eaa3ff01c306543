/*
 * Checks that InternPeUploadedFile keeps only the last segment of the client's path, for both
 * Windows backslash paths and Unix slash paths.
 */
package com.lantanor.framework.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.jupiter.api.Test;

/**
 * The file name of an upload.
 */
class InternPeUploadedFileTest {
	@Test
	void fileNameFromClientPath() {
		assertEquals("b.txt", fileName("C:\\a\\b.txt"));
		assertEquals("c.txt", fileName("/home/u/c.txt"));
	}

	private String fileName(String clientPath) {
		// Passing false for isFormField makes a file item whose name is the raw client path.
		return new InternPeUploadedFile(new DiskFileItemFactory().createItem("file", "text/plain", false, clientPath), -1).getFileName();
	}
}
