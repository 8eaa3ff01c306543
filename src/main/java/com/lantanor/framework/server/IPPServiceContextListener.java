package com.lantanor.framework.server;

import com.lantanor.core.configuration.Configuration;
import com.lantanor.faces.download.PeOutputWriterManager;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.fileupload.servlet.FileCleanerCleanup;
import org.slf4j.Logger;

/**
 * <p>ServletContextListener que gerencia o FileCleanerCleanup. Esta classe pode ser sobrecarregada,
 * desta forma, é possível que qualquer dependencia possa se chamada. Já que o contexto é diponibilizado para 
 * subclasse, então toda a configuração para a aplicação pode ser realizada nesta classe.</p>
 * 
 */
public class IPPServiceContextListener 
	implements ServletContextListener {

	
	/**
	 * FileCleaner do servidor 
	 */
	FileCleanerCleanup fileCleanerCleanup;

	
	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	public void contextInitialized(ServletContextEvent sce) {

		ServletContext context = sce.getServletContext();
		 
		// cria o cleaner de arquivo temporário, será respondavel por remover os
	    // arquivos lixos dos uploads		
	    this.fileCleanerCleanup = new FileCleanerCleanup();
	    // The file cleaner is started with the same event it would normally receive as a listener,
	    // so its tracker is registered in this context.
	    fileCleanerCleanup.contextInitialized(sce);
	    
	    // garante que a pasta de cache exista
	    File cacheFolder = new File(context.getRealPath("cache"));
	    if (!cacheFolder.exists())
	    	cacheFolder.mkdir();
	    
	    // inicializa o log
	    Logger logger = getLogger();
	    if (logger != null) {
	    	// Stored under HttpLoggerServlet.ATTR_LOGGER, so servlets reuse this logger instead of
	    	// creating their own.
	    	context.setAttribute(HttpLoggerServlet.ATTR_LOGGER, logger);
	    }
	    
	    // verifica a exitência da configuração do Pe Framework
	    File appFile = new File(context.getRealPath("WEB-INF/app.xml"));
		// A missing WEB-INF/app.xml throws here, which makes the container abort deployment of the
		// context.
		if (appFile.exists()) {

			Configuration config = new Configuration();
			config.load(appFile);
			context.setAttribute("host", new ServletHost(context, config));
		}
		else 
			throw new RuntimeException("O arquivo app.xml não foi localizado em WEB-INF");

	}
	

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	public void contextDestroyed(ServletContextEvent sce) {
		
		ServletContext context = sce.getServletContext();
		// The host attribute is removed first, so the dispatcher reports the server as
		// unconfigured while shutdown runs.
		context.setAttribute("host", null);

		// efetua a limpeza do servidor de arquivos temporários
		if (fileCleanerCleanup != null) {
			fileCleanerCleanup.contextDestroyed(sce);
			fileCleanerCleanup = null;
		}
		
		// encerra o gerenciador de escrita de saída
		PeOutputWriterManager.stop();
	}


	/**
	 * Deve retorna o {@link Logger} a ser utilizado em todo o aplicativo,
	 * por padrão retorna null
	 * 
	 * @return definição de Logger
	 */
	protected Logger getLogger() {
		return null;
	}
}
