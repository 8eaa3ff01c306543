/*
 * Stand-in for the missing UI library's PeComponent: a part of the application that the client
 * knows by a numeric id.
 */
package com.lantanor.faces;

import com.lantanor.core.CoreHelper;

import java.util.Collections;
import java.util.Map;

public class PeComponent {
	private final PeFacesApplication application;
	private final long id;

	/**
	 * Registers in the application attached to the thread and pushes a "create" action.
	 */
	public PeComponent() {
		application = CoreHelper.getApplication();
		id = application.register(this);
		push("create", Collections.singletonMap("type", getClass().getSimpleName()));
	}

	/**
	 * Pushes an action of this component to the client.
	 */
	public void push(String event, Map<String, ?> params) {
		application.getResponse().push(String.valueOf(id), event, params);
	}
}
