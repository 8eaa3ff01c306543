/*
 * Starts IPPServiceContextListener on a mock context rooted at a temporary folder. When
 * WEB-INF/app.xml is present, the listener creates a cache folder in that root and publishes a
 * ServletHost under the "host" attribute, whose configuration carries the file's expiration
 * message. When the file is missing, start-up throws.
 */
package com.lantanor.framework.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockServletContext;

/**
 * Start-up from WEB-INF/app.xml.
 */
class IPPServiceContextListenerTest {
	@TempDir
	Path root;

	@Test
	void loadsAppXmlAndMakesCacheFolder() throws Exception {
		Files.createDirectory(root.resolve("WEB-INF"));
		Files.writeString(root.resolve("WEB-INF/app.xml"), "<app><expiration message=\"gone\" page=\"\"/></app>");
		// The "file:" base path makes the mock context resolve real paths and resources inside the
		// temporary folder.
		MockServletContext context = new MockServletContext("file:" + root);
		IPPServiceContextListener listener = new IPPServiceContextListener();
		listener.contextInitialized(new ServletContextEvent(context));
		assertTrue(Files.isDirectory(root.resolve("cache")));
		assertEquals("gone", ((ServletHost) context.getAttribute("host")).getConfiguration().getExpirationMessage());
		// The listener is shut down so that what it started does not outlive the test.
		listener.contextDestroyed(new ServletContextEvent(context));
	}

	@Test
	void refusesMissingAppXml() {
		MockServletContext context = new MockServletContext("file:" + root);
		// No WEB-INF/app.xml is written here, and assertThrows accepts any RuntimeException
		// subclass.
		assertThrows(RuntimeException.class, () -> new IPPServiceContextListener().contextInitialized(new ServletContextEvent(context)));
	}
}
