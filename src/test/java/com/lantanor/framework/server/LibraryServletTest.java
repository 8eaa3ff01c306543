/*
 * Serves static files from a temporary folder through LibraryServlet, using a mock context whose
 * base is that folder. The tests check that the content type follows the file extension, that a
 * .gz sibling is preferred and sent with Content-Encoding gzip, that "/" maps to index.html, and
 * that a missing file gives the body "NOT FOUND". The servlet is initialized again before each
 * test with a fresh context.
 */
package com.lantanor.framework.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * Resolution of static resources in the web application's folder.
 */
class LibraryServletTest {
	@TempDir
	Path root;

	private MockServletContext context;
	/**
	 * JUnit creates a new test instance for each method, so every test gets its own servlet as
	 * well as its own context.
	 */
	private LibraryServlet servlet = new LibraryServlet();

	@BeforeEach
	void init() throws Exception {
		context = new MockServletContext("file:" + root);
		servlet.init(new MockServletConfig(context));
	}

	@Test
	void servesFileWithItsType() throws Exception {
		Files.writeString(root.resolve("a.css"), "p{}");
		MockHttpServletResponse response = get("/a.css");
		assertEquals("text/css", response.getContentType());
		assertEquals("p{}", response.getContentAsString());
		assertNull(response.getHeader("Content-Encoding"));
	}

	@Test
	void prefersGzipSibling() throws Exception {
		Files.writeString(root.resolve("b.js"), "plain");
		Files.writeString(root.resolve("b.js.gz"), "zipped");
		MockHttpServletResponse response = get("/b.js");
		assertEquals("gzip", response.getHeader("Content-Encoding"));
		// The type follows the requested name b.js, not the b.js.gz file whose bytes are sent.
		assertEquals("application/x-javascript", response.getContentType());
		assertEquals("zipped", response.getContentAsString());
	}

	@Test
	void welcomeFileAndNotFound() throws Exception {
		Files.writeString(root.resolve("index.html"), "<p>");
		assertEquals("<p>", get("/").getContentAsString());
		assertEquals("NOT FOUND", get("/missing.css").getContentAsString());
		// Once the file is created, the same path is served, so an earlier miss is not remembered.
		Files.writeString(root.resolve("missing.css"), "p{}");
		assertEquals("p{}", get("/missing.css").getContentAsString());
	}

	private MockHttpServletResponse get(String uri) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// service is called directly with the path as the URI, so no servlet mapping is involved.
		servlet.service(new MockHttpServletRequest(context, "GET", uri), response);
		return response;
	}
}
