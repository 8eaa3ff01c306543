/*
 * Stand-in for the missing UI library's protocol Request: the actions a client sent, read from a
 * JSON array.
 */
package com.lantanor.faces.core.protocol;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

public class Request {
	private List<Action> actions;

	/**
	 * Reads [{"reference":...,"event":...,"params":{...}}]; throws on bad JSON.
	 */
	public void loadFromJSON(String json) throws IOException {
		actions = new ObjectMapper().readValue(json, new TypeReference<List<Action>>() {});
	}

	public List<Action> getActions() {
		return actions;
	}
}
