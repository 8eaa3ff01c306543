/*
 * Stand-in for the missing UI library's Configuration: the hosted application's settings, read
 * from an XML file such as <app><form name="MainForm" class="..." main="true"/><expiration
 * message="..." page="..."/></app>.
 */
package com.lantanor.core.configuration;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Configuration {
	private final HostApp hostApp = new HostApp();

	public HostApp getHostApp() {
		return hostApp;
	}

	public String getExpirationMessage() {
		return hostApp.getExpiration() == null ? null : hostApp.getExpiration().message;
	}

	public String getExpirationPage() {
		return hostApp.getExpiration() == null ? null : hostApp.getExpiration().page;
	}

	/**
	 * Adds the file's forms and sets its expiration; throws unchecked on failure.
	 */
	public void load(File file) {
		try {
			Element app = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			NodeList forms = app.getElementsByTagName("form");
			for (int i = 0; i < forms.getLength(); i++) {
				Element form = (Element) forms.item(i);
				hostApp.getForms().addForm(new Form(form.getAttribute("name"), form.getAttribute("class"), Boolean.parseBoolean(form.getAttribute("main"))));
			}
			Element expiration = (Element) app.getElementsByTagName("expiration").item(0);
			if (expiration != null)
				hostApp.setExpiration(new Expiration(expiration.getAttribute("message"), expiration.getAttribute("page")));
		} catch (Exception e) {
			throw new RuntimeException("Could not load " + file, e);
		}
	}
}
