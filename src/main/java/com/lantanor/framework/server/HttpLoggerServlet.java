package com.lantanor.framework.server;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe base para Servlets que disponibiliza o {@link Logger} para a 
 * apliação de origem
 * 
 */
public class HttpLoggerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Nome do attributo para recuperar o Logger do Pe do ServletContext
	 */
	public static final String ATTR_LOGGER = "com.lantanor.faces";

	private Logger logger;


	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		// The logger is shared through the ServletContext, so every servlet in the application
		// uses the first one registered, including one placed there by a context listener.
		logger = (Logger) getServletContext().getAttribute(ATTR_LOGGER);
		if (logger == null) {
			logger = LoggerFactory.getLogger(ATTR_LOGGER);
			// It is stored back so later servlets reuse this logger instead of each creating its
			// own.
			getServletContext().setAttribute(ATTR_LOGGER, logger);
		}
	}


	/**
	 * Responsável por retornar o Logger registrado pelo Pe Framework
	 * 
	 * Este método não deve ser sobrescrito em subclasses para não
	 * gerar a duplicidade do Logger.
	 * 
	 * @return {@link Logger}
	 */
	protected final Logger getLogger() {
		return logger;
	}
}
