/*
 * Stand-in for the missing UI library's Form: a form of the application by name and class.
 */
package com.lantanor.core.configuration;

public class Form {
	public final String name;
	public final String className;
	public final boolean main;

	public Form(String name, String className, boolean main) {
		this.name = name;
		this.className = className;
		this.main = main;
	}
}
