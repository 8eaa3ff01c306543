package com.lantanor.framework.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.atmosphere.cpr.AtmosphereFramework;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Servlet base para implementação do contrato {@link IPeServiceChannel}
 * para utilizar o servidor do Pe Framework.
 * <br/>
 * <br/>
 *  
 * Esta classe gerencia as requisições feitas ao servidor, em caso de um 
 * erro, uma resposta genérica será enviada ao cliente
 * 
 * Oque deve ser feito para um objeto servidor do Pe Framework servir
 * as solicitações:
 * <table border="1" cellpadding="7" cellspacing="0" width="100%">
 * 	<tr>
 * 		<th width="15%">Nome</th>
 * 		<th>Descrição</th>
 * 	</tr>
 * 	<tr>
 * 		<td>App.xml</td>
 * 		<td>
 * 			O arquivo app.xml deve esta presente na pasta WEB-INF do servidor.
 * 			Este arquivo deve conter a configurações de quais formas e outros recursos
 * 			utilizados pelo Pe Framework.
 * 		</td>
 * 	</tr>
 * </table>
 * 
 */
public class IPPServletChannel
	extends HttpLoggerServlet {

	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Field injection only works when something outside the servlet container has Spring inject
	 * this servlet; otherwise the field is null and doPost throws NullPointerException.
	 */
	@Autowired
	private AtmosphereFramework atmosphereFramework;

	
	/**
	 * Processa as requisições POST enviadas ao Pe Framework.
	 * 
	 * @param request {@link HttpServletRequest}
	 * @param response {@link HttpServletResponse}
	 */
	public final void doPost(HttpServletRequest request, HttpServletResponse response) {
		
		// Read on the request thread, because SecurityContextHolder by default keeps the
		// authentication per thread.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		new IPPRequestProcess(
				authentication,
				atmosphereFramework.getBroadcasterFactory(),
				request,
				response)
		.run();		
	}
}
