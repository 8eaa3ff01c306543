/*
 * Boots an application with no host, binds it to a mock session through SessionHelper, and opens
 * two long polls on that session. The earlier poll is then completed. An "uploaded" action is
 * pushed and flushed with sync, and the newer poll's response must hold it as a JSON array, so the
 * pushes go to the newer poll. The session is removed from SessionHelper at the end.
 */
package com.lantanor.framework.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lantanor.faces.PeFacesApplication;
import com.lantanor.faces.core.ApplicationSession;

import java.util.Map;

import javax.servlet.AsyncContext;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Which of a session's long polls the application pushes to.
 */
class LongPollServletTest {
	private final MockHttpSession session = new MockHttpSession();
	private final LongPollServlet servlet = new LongPollServlet();

	@Test
	void anEarlierPollEndingLeavesTheNewerOne() throws Exception {
		ApplicationSession app = new ApplicationSession();
		// A null host is enough here because no START action is sent, so the main form is never
		// looked up.
		app.boot(session.getId(), null, null);
		SessionHelper.setApplication(session, app);
		AsyncContext earlier = poll();
		AsyncContext newer = poll();
		earlier.complete();

		PeFacesApplication peApp = app.getInstance();
		peApp.getResponse().push("2", "uploaded", Map.of("size", 1));
		// The empty task makes sync only send what has already been pushed, through the
		// application's push connection.
		peApp.sync(() -> {});
		assertEquals("[{\"reference\":\"2\",\"event\":\"uploaded\",\"params\":{\"size\":1}}]",
				((MockHttpServletResponse) newer.getResponse()).getContentAsString());
		SessionHelper.removeSession(session.getId());
	}

	private AsyncContext poll() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/longpoll") {
			// The override binds the async context to this test's response, so getResponse on the
			// returned context reads what the servlet wrote.
			@Override
			public AsyncContext startAsync() {
				return startAsync(this, response);
			}
		};
		request.setSession(session);
		// The mock request refuses startAsync unless async support is switched on.
		request.setAsyncSupported(true);
		servlet.service(request, response);
		return request.getAsyncContext();
	}
}
