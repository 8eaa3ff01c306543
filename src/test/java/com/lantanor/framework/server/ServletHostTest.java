/*
 * Checks that ServletHost.getResource maps a path, with or without a leading slash, to the
 * classpath resource under /static/esus, and that it gives null for the empty path.
 */
package com.lantanor.framework.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletContext;

/**
 * Classpath resources under /static/esus.
 */
class ServletHostTest {
	@Test
	void getResource() {
		// The host is built from a bare mock context and null as the second argument, which is
		// enough for resource lookup.
		ServletHost host = new ServletHost(new MockServletContext(), null);
		assertTrue(host.getResource("a.txt").getPath().endsWith("/static/esus/a.txt"));
		assertEquals(host.getResource("a.txt"), host.getResource("/a.txt"));
		assertNull(host.getResource(""));
	}
}
