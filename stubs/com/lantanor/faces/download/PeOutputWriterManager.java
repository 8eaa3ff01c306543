/*
 * Stand-in for the missing UI library's PeOutputWriterManager: output writers scheduled per
 * application under an id.
 */
package com.lantanor.faces.download;

import com.lantanor.faces.PeFacesApplication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PeOutputWriterManager {
	private static final AtomicLong nextId = new AtomicLong();
	private static final Map<PeFacesApplication, Map<String, IPeOutputWriter>> writers = new ConcurrentHashMap<PeFacesApplication, Map<String, IPeOutputWriter>>();

	/**
	 * Schedules the writer for the application and returns its new id.
	 */
	public static String schedule(PeFacesApplication app, IPeOutputWriter writer) {
		String id = String.valueOf(nextId.incrementAndGet());
		writers.computeIfAbsent(app, a -> new ConcurrentHashMap<String, IPeOutputWriter>()).put(id, writer);
		return id;
	}

	/**
	 * The writer scheduled under the id for this application, else null.
	 */
	public static IPeOutputWriter getScheduledOutputWriter(PeFacesApplication app, String id) {
		Map<String, IPeOutputWriter> scheduled = writers.get(app);
		return id == null || scheduled == null ? null : scheduled.get(id);
	}

	/**
	 * Drops every scheduled writer.
	 */
	public static void stop() {
		writers.clear();
	}
}
