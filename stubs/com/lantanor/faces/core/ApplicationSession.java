/*
 * Stand-in for the missing UI library's application session: boots a PeFacesApplication, starts
 * the host's main form and hands each other action to its widget.
 */
package com.lantanor.faces.core;

import com.lantanor.core.PeEventObject;
import com.lantanor.faces.FacesHack;
import com.lantanor.faces.PeComponent;
import com.lantanor.faces.PeFacesApplication;
import com.lantanor.faces.PeWidget;
import com.lantanor.faces.core.protocol.Action;
import com.lantanor.faces.core.protocol.Request;
import com.lantanor.faces.core.protocol.Response;

public class ApplicationSession implements IApplicationSession {
	private PeFacesApplication instance;
	private IPeHostAPI host;

	@Override
	public void boot(String sessionId, IPeHostAPI host, IPeRequestContext requestContext) {
		this.host = host;
		instance = new PeFacesApplication();
	}

	@Override
	public PeFacesApplication getInstance() {
		return instance;
	}

	/**
	 * START creates the main form; any other action fires its event on the widget it references.
	 */
	@Override
	public Response service(Request request) throws Exception {
		for (Action action : request.getActions()) {
			if (PeFacesApplication.ID.equals(action.reference) && PeFacesApplication.EVENT_START.equals(action.event)) {
				String mainForm = host.getConfiguration().getHostApp().getForms().getMainForm().className;
				Class.forName(mainForm).getConstructor().newInstance();
				continue;
			}
			PeComponent widget = FacesHack.getWidgetById(instance, Long.valueOf(action.reference));
			if (!(widget instanceof PeWidget))
				throw new IllegalArgumentException("No widget " + action.reference);
			PeEventObject event = new PeEventObject(widget);
			if (action.params != null)
				action.params.forEach(event::setObject);
			((PeWidget<?>) widget).fireEvent(action.event, event);
		}
		return instance.getResponse();
	}

	@Override
	public void remove() {
		instance = null;
	}
}
