/*
 * Stand-in for the missing UI library's FacesHack: looks components up by id.
 */
package com.lantanor.faces;

public class FacesHack {
	public static PeComponent getWidgetById(PeFacesApplication app, Long id) {
		return app.getComponent(id);
	}
}
