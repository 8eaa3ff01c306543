/*
 * Stand-in for the missing UI library's protocol Action: one message between client and server.
 */
package com.lantanor.faces.core.protocol;

import java.util.Map;

/**
 * Reference of the target, event name and parameters.
 */
public class Action {
	public String reference;
	public String event;
	public Map<String, Object> params;
}
