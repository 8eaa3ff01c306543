package com.lantanor.framework.server;

import br.com.obdelix.ejb.light.EJBGlobalContext;

import com.lantanor.faces.core.ApplicationSession;

import org.atmosphere.cpr.ApplicationConfig;
import org.atmosphere.cpr.AtmosphereFramework;
import org.atmosphere.cpr.AtmosphereServlet;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;

/**
 * Inicia o servidor do Pe Framework: registra os servlets e listeners e liga
 * a fábrica de aplicações, o ClassLoader e as dependências injetadas.
 */
@SpringBootApplication
public class ServerApplication {

	public static void main(String[] args) {
		SpringApplication.run(ServerApplication.class, args);
	}

	@Bean
	public IPPServletChannel ippServletChannel() {
		return new IPPServletChannel();
	}

	/**
	 * Spring passes in the servlet bean above, so the servlet mapped to /ipp is the same instance
	 * that other beans can inject.
	 */
	@Bean
	public ServletRegistrationBean<IPPServletChannel> ippServletChannelRegistration(IPPServletChannel servlet) {
		return new ServletRegistrationBean<IPPServletChannel>(servlet, "/ipp");
	}

	@Bean
	public LibraryServlet libraryServlet() {
		return new LibraryServlet();
	}

	@Bean
	public ServletRegistrationBean<LibraryServlet> libraryServletRegistration(LibraryServlet servlet) {
		// A mapping of "/" makes LibraryServlet the default servlet, so it gets every request that
		// no other mapping here matches, such as /a.css or / itself.
		return new ServletRegistrationBean<LibraryServlet>(servlet, "/");
	}

	/**
	 * Atmosphere com o {@link AtmosphereHandlerServlet}, iniciado junto com o contexto.
	 */
	@Bean
	public ServletRegistrationBean<AtmosphereServlet> atmosphereServletRegistration() {
		ServletRegistrationBean<AtmosphereServlet> registration = new ServletRegistrationBean<AtmosphereServlet>(new AtmosphereServlet(), "/push/*");
		registration.addInitParameter(ApplicationConfig.ATMOSPHERE_HANDLER, AtmosphereHandlerServlet.class.getName());
		// AtmosphereHandlerServlet.init eleva o máximo do pool para 4, o que o pool fixo padrão de 200 recusa
		registration.addInitParameter(ApplicationConfig.BROADCASTER_ASYNC_WRITE_THREADPOOL_MAXSIZE, "2");
		// Long-polling suspends the request through the Servlet async API, and the container
		// refuses that for a servlet not marked async-supported.
		registration.setAsyncSupported(true);
		// Load-on-startup 0 starts the servlet, and with it the Atmosphere framework, when the
		// context starts rather than on the first /push request.
		registration.setLoadOnStartup(0);
		return registration;
	}

	@Bean
	public AtmosphereFramework atmosphereFramework(ServletRegistrationBean<AtmosphereServlet> atmosphereServletRegistration) {
		return atmosphereServletRegistration.getServlet().framework();
	}

	@Bean
	public EmbeddedCacheManager cacheManager() {
		DefaultCacheManager cacheManager = new DefaultCacheManager();
		// An empty ConfigurationBuilder gives the cache named "st10-local-web" the default cache
		// settings.
		cacheManager.defineConfiguration("st10-local-web", new ConfigurationBuilder().build());
		return cacheManager;
	}

	/**
	 * O {@link IPPActivator} vem antes do {@link IPPServiceContextListener}, que
	 * troca o host pelo lido de WEB-INF/app.xml.
	 */
	@Bean
	public ServletListenerRegistrationBean<IPPActivator> ippActivator() {
		IPPActivator.appFactory = ApplicationSession::new;
		// EJBGlobalContext gets the class loader that loaded this application's own classes.
		EJBGlobalContext.activatorClassLoader = ServerApplication.class.getClassLoader();
		ServletListenerRegistrationBean<IPPActivator> registration = new ServletListenerRegistrationBean<IPPActivator>(new IPPActivator());
		registration.setOrder(1);
		return registration;
	}

	@Bean
	public ServletListenerRegistrationBean<IPPServiceContextListener> ippServiceContextListener() {
		ServletListenerRegistrationBean<IPPServiceContextListener> registration = new ServletListenerRegistrationBean<IPPServiceContextListener>(new IPPServiceContextListener());
		registration.setOrder(2);
		return registration;
	}

	@Bean
	public ServletRegistrationBean<LongPollServlet> longPollServlet() {
		ServletRegistrationBean<LongPollServlet> registration = new ServletRegistrationBean<LongPollServlet>(new LongPollServlet(), "/longpoll");
		// /longpoll also holds each request open with startAsync, so it needs async support for
		// the same reason.
		registration.setAsyncSupported(true);
		return registration;
	}

	@Bean
	public ServletRegistrationBean<UploadServlet> uploadServlet() {
		return new ServletRegistrationBean<UploadServlet>(new UploadServlet(), "/upload");
	}

	@Bean
	public ServletRegistrationBean<OutputWriterServlet> outputWriterServlet() {
		// Both prefixes reach one OutputWriterServlet; the tests fetch downloads as
		// /download/?d=id and written output as /writer/?w=id.
		return new ServletRegistrationBean<OutputWriterServlet>(new OutputWriterServlet(), "/writer/*", "/download/*");
	}
}
