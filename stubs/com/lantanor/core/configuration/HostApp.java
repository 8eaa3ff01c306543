/*
 * Stand-in for the missing UI library's HostApp: the hosted application's forms and expiration.
 */
package com.lantanor.core.configuration;

public class HostApp {
	private final Forms forms = new Forms();
	private Expiration expiration;

	public Forms getForms() {
		return forms;
	}

	public Expiration getExpiration() {
		return expiration;
	}

	public void setExpiration(Expiration expiration) {
		this.expiration = expiration;
	}
}
