package com.lantanor.framework.server;

import com.lantanor.core.configuration.Configuration;
import com.lantanor.core.configuration.Expiration;
import com.lantanor.core.configuration.Form;
import com.lantanor.faces.core.IPeHostAPI;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServletRequest;

/**
 * Implementa as ações de inicialização do Pe Framework
 * <br/><br/>  
 * 
 * Parâmetros de iniciailização do servidor:
 * <table border="1" cellpadding="7" cellspacing="0" width="100%">
 * 	<tr>
 * 		<th width="15%">Nome</th>
 * 		<th>Descrição</th>
 * 	</tr>
 * 	<tr>
 * 		<td>st10-main-form</td>
 * 		<td>
 * 			Classe que implementa a Form principal da aplicação
 * 		</td>
 * 	</tr>
 * </table>
 * 
 */
public class IPPActivator implements ServletContextListener {

	/**
	 * Chave do atributo do ServletContext que configura o nome da Class
	 * da Main Form da aplicação 
	 */
	public static final String attrSt10MainForm = "st10-main-form";

	/**
	 * Objeto para instanciar uma aplicação do Pe Framework
	 */
	public static St10ApplicationFactory appFactory;

	/**
	 * Thread local que recebe o {@link HttpServletRequest}  
	 */
	public static ThreadLocal<HttpServletRequest> currentRequest;

	/**
	 * Servidor principal do Pe Framework
	 */
	public static IPeHostAPI hostAPI;


	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	public void contextInitialized(ServletContextEvent ctxEvent) {

		ServletContext context = ctxEvent.getServletContext();
		// A new ThreadLocal is made on each context start; contextDestroyed sets it to null, so
		// using it after shutdown throws NullPointerException.
		currentRequest = new ThreadLocal<HttpServletRequest>();

		// obtem a configuração do host
		Configuration config = new Configuration();

		// obtem o nome da classe principal
		String mainClassName = null;
		// The main form may be given as a Class or a String context attribute; failing both, the
		// init parameter of the same name is used.
		Object mainClassObj = context.getAttribute(attrSt10MainForm);
		if (mainClassObj instanceof Class<?>) {
			mainClassName = ((Class<?>) mainClassObj).getName();
		}
		else if (mainClassObj instanceof String) {
			mainClassName = (String) mainClassObj;
		}
		else
			mainClassName = context.getInitParameter(attrSt10MainForm);

		// Startup is aborted with an AssertionError, which is not a checked exception, so the
		// container fails to deploy the context.
		if (mainClassName == null)
			throw new AssertionError("No main class defined");

		config.getHostApp()
				.getForms()
				.addForm(
						new Form("MainForm", mainClassName, true));

		// ajusta a URL de expiração padrão
		config.getHostApp().setExpiration(new Expiration("refresh", ""));

		// efetua a inicialização do Pe
		context.setAttribute("host", hostAPI = new ServletHost(context, config));
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	public void contextDestroyed(ServletContextEvent ctxEvent) {

		ServletContext context = ctxEvent.getServletContext();

		hostAPI = null;
		context.setAttribute("host", null);
		currentRequest = null;
	}


}
