/*
 * Stand-in for the missing UI library's PeWidget: a component with listeners per event name.
 */
package com.lantanor.faces;

import com.lantanor.core.PeEventObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class PeWidget<T> extends PeComponent {
	private final Map<String, List<Consumer<PeEventObject>>> listeners = new HashMap<String, List<Consumer<PeEventObject>>>();

	public void addListener(String event, Consumer<PeEventObject> listener) {
		listeners.computeIfAbsent(event, e -> new ArrayList<Consumer<PeEventObject>>()).add(listener);
	}

	/**
	 * Calls the listeners of the event in the order they were added.
	 */
	public void fireEvent(String event, PeEventObject object) {
		for (Consumer<PeEventObject> listener : listeners.getOrDefault(event, new ArrayList<Consumer<PeEventObject>>()))
			listener.accept(object);
	}
}
