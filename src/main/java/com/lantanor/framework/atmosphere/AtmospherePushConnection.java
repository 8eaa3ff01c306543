/*
 * Forwards application text to the Atmosphere broadcaster keyed by one session id, creating that
 * broadcaster if it is missing.
 */
package com.lantanor.framework.atmosphere;

import com.lantanor.faces.IPePushConnection;

import java.io.IOException;

import org.atmosphere.cpr.BroadcasterFactory;

public class AtmospherePushConnection implements IPePushConnection {

	private String sessionId;
	private BroadcasterFactory broadcasterFactory;
	
	public AtmospherePushConnection(String sessionId, BroadcasterFactory broadcasterFactory) {
		this.sessionId = sessionId;		
		this.broadcasterFactory = broadcasterFactory;		
	}

	
	@Override
	public void writeText(String text) throws IOException {
		// Null and an empty JSON array "[]" are skipped, so no empty push is sent.
		if (text != null && !"[]".equals(text))
			broadcasterFactory
				.lookup(sessionId, true)		
				.broadcast(text);
	}

	
}
