/*
 * Stand-in for the missing UI library's PeFacesApplication: one running application, with its
 * components, the actions pushed since they were last sent, and the channel that pushes them.
 */
package com.lantanor.faces;

import com.lantanor.core.CoreHelper;
import com.lantanor.faces.core.protocol.JSONResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

public class PeFacesApplication {
	public static final String ID = "app";
	public static final String EVENT_START = "start";
	public static final String EVENT_DESTROY = "destroy";

	private final Map<Long, PeComponent> components = new HashMap<Long, PeComponent>();
	private final JSONResponse response = new JSONResponse();
	private IPePushConnection pushConnection;
	private Principal principal;

	/**
	 * Gives the component the next id.
	 */
	synchronized long register(PeComponent component) {
		long id = components.size() + 1;
		components.put(id, component);
		return id;
	}

	public PeComponent getComponent(Long id) {
		return components.get(id);
	}

	/**
	 * The actions pushed since they were last sent.
	 */
	public JSONResponse getResponse() {
		return response;
	}

	public IPePushConnection getPushConnection() {
		return pushConnection;
	}

	public void setPushConnection(IPePushConnection pushConnection) {
		this.pushConnection = pushConnection;
	}

	public void setPrincipal(Principal principal) {
		this.principal = principal;
	}

	/**
	 * Runs the task with this application attached, then writes what was pushed through the push
	 * connection, or keeps it for the next response when there is none.
	 */
	public synchronized void sync(Runnable task) {
		CoreHelper.attachApplication(this);
		try {
			task.run();
			if (pushConnection != null) {
				String json = response.toJSON();
				response.clear();
				pushConnection.writeText(json);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			CoreHelper.dettachApplication();
		}
	}
}
