/*
 * Stand-in for the missing UI library's Expiration: what the client is told when its application
 * is gone.
 */
package com.lantanor.core.configuration;

public class Expiration {
	public final String message;
	public final String page;

	public Expiration(String message, String page) {
		this.message = message;
		this.page = page;
	}
}
