/*
 * Checks that IPPActivator takes the main form's class name from a servlet-context attribute,
 * given either as a Class or as a String, or else from an init parameter of the same name. It also
 * checks that start-up fails with an AssertionError when neither is set. Each start() runs a new
 * activator and reads the result back through the static IPPActivator.hostAPI.
 */
package com.lantanor.framework.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletContext;

/**
 * Where the main form is taken from.
 */
class IPPActivatorTest {
	private final MockServletContext context = new MockServletContext();

	@Test
	void mainFormFromClassStringOrInitParameter() {
		// A Class value is turned into its name, so String.class gives "java.lang.String".
		context.setAttribute(IPPActivator.attrSt10MainForm, String.class);
		assertEquals("java.lang.String", start());
		context.setAttribute(IPPActivator.attrSt10MainForm, "a.Form");
		assertEquals("a.Form", start());
		// The attribute is removed so that only the init parameter is left to supply the form.
		context.removeAttribute(IPPActivator.attrSt10MainForm);
		context.addInitParameter(IPPActivator.attrSt10MainForm, "b.Form");
		assertEquals("b.Form", start());
	}

	@Test
	void noMainFormIsRefused() {
		assertThrows(AssertionError.class, this::start);
	}

	private String start() {
		new IPPActivator().contextInitialized(new ServletContextEvent(context));
		// hostAPI is static, so this reads whatever the most recent activator set up.
		return IPPActivator.hostAPI.getConfiguration().getHostApp().getForms().getMainForm().className;
	}
}
