/*
 * Stand-in for the missing UI library's Forms: the forms of the hosted application.
 */
package com.lantanor.core.configuration;

import java.util.ArrayList;

public class Forms extends ArrayList<Form> {
	private static final long serialVersionUID = 1L;

	public void addForm(Form form) {
		add(form);
	}

	/**
	 * The form marked main, else null.
	 */
	public Form getMainForm() {
		return stream().filter(form -> form.main).findFirst().orElse(null);
	}
}
