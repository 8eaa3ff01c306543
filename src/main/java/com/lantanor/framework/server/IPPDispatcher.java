package com.lantanor.framework.server;

import com.lantanor.core.CoreHelper;
import com.lantanor.core.configuration.Configuration;
import com.lantanor.faces.PeFacesApplication;
import com.lantanor.faces.core.IApplicationSession;
import com.lantanor.faces.core.protocol.Action;
import com.lantanor.faces.core.protocol.JSONResponse;
import com.lantanor.faces.core.protocol.Request;
import com.lantanor.faces.core.protocol.Response;
import com.lantanor.framework.atmosphere.AtmospherePushConnection;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.atmosphere.cpr.BroadcasterFactory;
import org.springframework.security.core.Authentication;

/**
 * Classe de processamento das requisições feitas ao servidor
 * 
 */
public class IPPDispatcher {

	/**
	 * ClassLoader correspondente ao Http Context atual 
	 */
	public static ClassLoader	webContextClassLoader;
	
	/**
	 * LOG da classe
	 */
	private static Logger logger = Logger.getLogger(IPPDispatcher.class.getName());


	/**
	 * Rotina de execução do request
	 * 
	 * @param appFactory		utilizado para criar uma nova aplicação
	 * @param rq 				{@link HttpServletRequest} 
	 * @param httpResponse 		{@link HttpServletResponse} 
	 * @param jsonRequest	 	protocolo {@link Request}
	 * @param authentication 	{@link Authentication}
	 * @param broadcasterFactory {@link BroadcasterFactory}
	 * @return resposta em JSON
	 */
	public static String execute(
			St10ApplicationFactory appFactory,
			HttpServletRequest rq,
			HttpServletResponse httpResponse,
			String jsonRequest,
			Authentication authentication,
			BroadcasterFactory broadcasterFactory) {

		// Each request thread is switched to the web context class loader when one is set, so
		// application classes resolve on container threads.
		if (webContextClassLoader != null)
			Thread.currentThread().setContextClassLoader(webContextClassLoader);
		
		// getSession(true) never returns null, so in practice only a missing "host" attribute
		// triggers the error below.
		HttpSession httpSession = rq.getSession(true);
		ServletHost host = (ServletHost) httpSession.getServletContext().getAttribute("host");
		if (httpSession == null || host == null) {
			return reportError(
					"Servidor não configurado",
					new Exception("httpSession or host is null"))
					.toJSON();
		}

		Request request = new Request();
		try {			
			request.loadFromJSON(jsonRequest);
		}
		catch (Throwable exn) {
			return reportError("A requisição JSON apresenta erros", exn).toJSON();
		}
		
		// obtem a primeira ação
		Action action;
		try {
			// Only the first action chooses the lifecycle path; the whole request is still handed
			// to the application's service method.
			action = request.getActions().get(0);
		} catch (Throwable exn) {
			return reportError("A requisição não esta em conformidade com o protocolo", exn).toJSON();
		}
		
		// obtem a aplicacao atual
		IApplicationSession app = SessionHelper.getApplication(httpSession);
					
		// trata o evento de destroy
		if (action.reference.equals(PeFacesApplication.ID) &&				
			action.event.equals(PeFacesApplication.EVENT_DESTROY)) {				

			// On a destroy event the session reference is cleared before remove(), so a failing
			// remove still leaves the session without the application.
			SessionHelper.setApplication(httpSession, null);
			if (app != null) {	
				try {
					app.remove();
				}
				catch (Exception exn) {
					logger.log(
							Level.SEVERE,
							"Não foi possível liberar corretamente os recursos da aplicação",
							exn);
				}
			}			
			return new JSONResponse().toJSON();
		}
			
		
		// se chegou uma mensagem de START, então destroy a aplicação que estiver fazendo
		if (action.reference.equals(PeFacesApplication.ID) &&
			action.event.equals(PeFacesApplication.EVENT_START)) {
			
			// termina a aplicação atual
			if (app != null) {	
				// A START event always replaces any running application with a new one in this
				// session.
				SessionHelper.setApplication(httpSession, null);
				try {
					app.remove();
				}
				catch (Exception exn) {
					logger.log(
							Level.SEVERE,
							"Não foi possível liberar corretamente os recursos da aplicação",
							exn);					
				}
				app = null;
			}
			
			try {
				app = appFactory.newInstance();
			}
			catch (InstantiationException e) {
				return reportError("A aplicação não esta disponível no momento", e).toJSON();
			}
						
			// Push is wired to the session id, the same key AtmosphereHandlerServlet subscribes
			// with.
			app.boot(httpSession.getId(), host, new IPeRequestContextMock(rq));
			app.getInstance().setPushConnection(new AtmospherePushConnection(httpSession.getId(), broadcasterFactory));
			SessionHelper.setApplication(httpSession, app);			

		}		
		// se a aplicação não foi inicializada, reporta expiração
		else if (app == null) {
			return reportExpirationError(host).toJSON();
		}

		// obtem a aplicação principal
		PeFacesApplication faceApp = app.getInstance();
		// An application session that has lost its instance is treated as expired and is detached
		// from the HTTP session.
		if (faceApp == null) {
			SessionHelper.setApplication(httpSession, null);
			return reportExpirationError(host).toJSON(); 
		}
		
		faceApp.setPrincipal(authentication);

		// efetua o sincronismo de acordo com o objeto de aplicação
		synchronized (faceApp) {			
			Response response = null;
			 
			CoreHelper.attachApplication(faceApp);
			try {
				try {			
					response = app.service(request);
				}
				catch (Exception exn) {
					logger.log(
							Level.SEVERE,
							"A aplicação não consegui processar a requisição: " + jsonRequest,
							exn);
										
					return reportError("Erro não esperado", exn).toJSON();
				}
				finally {
					
					// se resposta é do tipo JSONResponse então o request foi respondido sem erro, 
					// então devolve a resposta 
					if (response instanceof JSONResponse) {
						return readResponse((JSONResponse) response, httpResponse);
					}
					
					// Reached only when no JSONResponse was produced; the application is then
					// detached, so the next non-START request reports expiration.
					SessionHelper.setApplication(httpSession, null);
				}
			}
			finally {
				CoreHelper.dettachApplication();
			}
		}
		
		// Reached only when service returned something other than a JSONResponse without throwing;
		// an empty response is then sent.
		return new JSONResponse().toJSON();
	}


	/**
	 * Metodo auxiliar para ajustar cookies na resposta
	 * @param response
	 * @param httpResponse 
	 * @return string JSON
	 */
	private static String readResponse(JSONResponse response, HttpServletResponse httpResponse) {
		String json = response.toJSON();
		for (Cookie cookie : response.getCookies()) {
			httpResponse.addCookie(cookie);
		}
		// Cookies are copied to the servlet response before clear(), which may reset the response
		// object for reuse.
		response.clear();
		return json;
	}


	/**
	 * Reporta o erro de expiração do host
	 * @param host {@link ServletHost}
	 * @return lista de ações {@link JSONResponse}
	 */
	private static JSONResponse reportExpirationError(ServletHost host) {
		
		// obtem a configuração para poder pegar a expiration message
		Configuration config = host.getConfiguration();

		JSONResponse response = new JSONResponse();
		Map<String, String> params = new HashMap<String, String>();
		params.put("message", config.getExpirationMessage());
		// The target key is sent only when an expiration page is configured; the message key is
		// always sent.
		if (config.getExpirationPage() != null) {
			params.put("target", config.getExpirationPage());
		}

		response.push(
				PeFacesApplication.ID,
				"expiration",
				params);
		return response;
	}


	/**
	 * Gera um JSONResponse de erro
	 * @param message
	 * @param exn
	 * @return {@link JSONResponse}
	 */
	public static JSONResponse reportError(String message, Throwable exn) {
		
		JSONResponse response = new JSONResponse();
		response.exception(message, exn);
		return response;
	}
}
