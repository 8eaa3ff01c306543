/*
 * The example application hosted by this server, written on the stand-in alone: an upload button
 * that reports each file it receives, and a "download" event that sends the last file back.
 */
package example;

import com.lantanor.faces.PeUploadButton;
import com.lantanor.faces.PeWidget;
import com.lantanor.faces.download.IPeFileDownloader;
import com.lantanor.faces.download.PeOutputWriterManager;
import com.lantanor.faces.structs.PeUploadedFile;
import com.lantanor.core.CoreHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MainForm extends PeWidget<MainForm> {
	/**
	 * Largest file the button takes, in bytes.
	 */
	public static final int FILE_SIZE_LIMIT = 1024;

	private String fileName;
	private String contentType;
	private byte[] content;

	public MainForm() {
		PeUploadButton button = new PeUploadButton(FILE_SIZE_LIMIT);
		button.addListener(PeUploadButton.FILEUPLOAD, event -> {
			PeUploadedFile file = (PeUploadedFile) event.getObject("file");
			try (InputStream in = file.getInputStream()) {
				content = in.readAllBytes();
				fileName = file.getFileName();
				contentType = file.getContentType();
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("name", fileName);
				params.put("size", content.length);
				button.push("uploaded", params);
			} catch (IOException e) {
				button.push("error", Collections.singletonMap("message", String.valueOf(e.getCause() != null ? e.getCause() : e)));
			}
		});
		addListener("download", event -> push("download", Collections.singletonMap("id", PeOutputWriterManager.schedule(CoreHelper.getApplication(), new LastFile(fileName, contentType, content)))));
	}

	/**
	 * Writes back a file that was uploaded.
	 */
	private static class LastFile implements IPeFileDownloader {
		private final String name;
		private final String type;
		private final byte[] bytes;

		LastFile(String name, String type, byte[] bytes) {
			this.name = name;
			this.type = type;
			this.bytes = bytes;
		}

		public String mimeType() {
			return type;
		}

		public String fileName() {
			return name;
		}

		public long fileSize() {
			return bytes.length;
		}

		public void write(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.getOutputStream().write(bytes);
		}
	}
}
