/*
 * Routes Atmosphere push traffic per HTTP session: init shrinks the shared broadcaster thread
 * pools, and each GET is suspended on a broadcaster whose id is the session id. That is the same
 * id AtmospherePushConnection looks up, so its broadcasts reach only that session's client. Other
 * request methods are ignored.
 */
package com.lantanor.framework.server;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import org.atmosphere.cpr.AtmosphereConfig;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereServletProcessor;
import org.atmosphere.cpr.Broadcaster;
import org.atmosphere.cpr.BroadcasterConfig;
import org.atmosphere.cpr.BroadcasterFactory;
import org.atmosphere.handler.AbstractReflectorAtmosphereHandler;

/**
 * Servlet que implementa o {@link AtmosphereHandler} para gerenciar
 * as notificações assíncronas ao servidor
 * 
 */
@SuppressWarnings("serial")
public class AtmosphereHandlerServlet
		extends
			AbstractReflectorAtmosphereHandler
		implements
			AtmosphereServletProcessor {

	/**
	 * Factory de Broadcasters utilizado
	 */
	private BroadcasterFactory broadcasterFactory;


	/*
	 * (non-Javadoc)
	 * 
	 * @see org.atmosphere.handler.AbstractReflectorAtmosphereHandler#init(org.atmosphere.cpr.AtmosphereConfig)
	 */
	@Override
	public void init(AtmosphereConfig config) throws ServletException {
		super.init(config);
		broadcasterFactory = config.getBroadcasterFactory();
		// The pools are reached through one broadcaster's config, and the casts assume these
		// executor types.
		BroadcasterConfig broadcasterConfig = broadcasterFactory.get().getBroadcasterConfig();
		ScheduledThreadPoolExecutor scheduledService = (ScheduledThreadPoolExecutor) broadcasterConfig.getScheduledExecutorService();
		scheduledService.setCorePoolSize(2);
		ThreadPoolExecutor asyncWriteService = (ThreadPoolExecutor) broadcasterConfig.getAsyncWriteService();
		// The maximum is raised first so the core size of 4 never exceeds it.
		asyncWriteService.setMaximumPoolSize(4);
		asyncWriteService.setCorePoolSize(4);
	}



	/*
	 * (non-Javadoc)
	 * 
	 * @see org.atmosphere.handler.AbstractReflectorAtmosphereHandler#onRequest(org.atmosphere.cpr.AtmosphereResource)
	 */
	@Override
	public void onRequest(AtmosphereResource ar) throws IOException {
		if (ar.getRequest().getMethod().equals("GET")) {
			ar.getResponse().setCharacterEncoding(ar.getRequest().getCharacterEncoding());
			ar.getResponse().setContentType("application/json");

			HttpSession httpSession = ar.getRequest().getSession();
			// Passing true creates the session's channel on its first connection.
			Broadcaster privateChannel = broadcasterFactory.lookup(httpSession.getId(), true);
			if (ar.transport().equals(AtmosphereResource.TRANSPORT.LONG_POLLING)) {
				// A long-polling response ends after each broadcast, letting the client reconnect
				// for the next one.
				ar.resumeOnBroadcast(true);
			}
			ar.setBroadcaster(privateChannel);
			// The channel is set before suspending so that the suspended resource receives its
			// broadcasts.
			ar.suspend();
		}
	}
}
