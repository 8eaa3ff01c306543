/*
 * Stand-in for the missing UI library's CoreHelper: the application attached to the current
 * thread.
 */
package com.lantanor.core;

import com.lantanor.faces.PeFacesApplication;

public class CoreHelper {
	private static final ThreadLocal<PeFacesApplication> application = new ThreadLocal<PeFacesApplication>();

	public static void attachApplication(PeFacesApplication app) {
		application.set(app);
	}

	public static void dettachApplication() {
		application.remove();
	}

	public static PeFacesApplication getApplication() {
		return application.get();
	}
}
