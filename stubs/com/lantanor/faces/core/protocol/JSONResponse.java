/*
 * Stand-in for the missing UI library's JSONResponse: the actions and cookies the server sends
 * back, written as a JSON array.
 */
package com.lantanor.faces.core.protocol;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lantanor.faces.PeFacesApplication;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

public class JSONResponse implements Response {
	private final List<Action> actions = new ArrayList<Action>();
	private final List<Cookie> cookies = new ArrayList<Cookie>();

	/**
	 * Appends an action.
	 */
	public void push(String reference, String event, Map<String, ?> params) {
		Action action = new Action();
		action.reference = reference;
		action.event = event;
		action.params = new HashMap<String, Object>(params);
		actions.add(action);
	}

	/**
	 * Appends an "exception" action of the application with the message and the error.
	 */
	public void exception(String message, Throwable exn) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("message", message);
		params.put("error", String.valueOf(exn));
		push(PeFacesApplication.ID, "exception", params);
	}

	/**
	 * The actions as a JSON array, "[]" when there is none.
	 */
	public String toJSON() {
		try {
			return new ObjectMapper().writeValueAsString(actions);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	public List<Cookie> getCookies() {
		return cookies;
	}

	/**
	 * Empties actions and cookies, so the object can be reused.
	 */
	public void clear() {
		actions.clear();
		cookies.clear();
	}
}
