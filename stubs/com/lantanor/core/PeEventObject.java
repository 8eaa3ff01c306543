/*
 * Stand-in for the missing UI library's PeEventObject: an event's source and its named objects.
 */
package com.lantanor.core;

import java.util.HashMap;
import java.util.Map;

public class PeEventObject {
	private final Object source;
	private final Map<String, Object> objects = new HashMap<String, Object>();

	public PeEventObject(Object source) {
		this.source = source;
	}

	public void setObject(String name, Object value) {
		objects.put(name, value);
	}

	public Object getObject(String name) {
		return objects.get(name);
	}
}
