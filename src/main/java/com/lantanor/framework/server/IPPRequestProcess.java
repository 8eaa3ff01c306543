package com.lantanor.framework.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.atmosphere.cpr.BroadcasterFactory;
import org.springframework.security.core.Authentication;

/**
 * Processador para requisições do Pe Framework feitas através de POST
 * <br/><br/>
 *
 * Duas situações podem ocorrer durante o processamento: 
 * <li>Ocorreu um erro, então o erro é interceptado e tratado, uma mensagem de erro genérica será a resposta</li>
 * <li>Execução foi efetuada sem erro, então os objetos serão atualizados e uma resposta padrão será enviada ao usuário</li>
 * 
 */
public class IPPRequestProcess {

	/**
	 * Log da classe
	 */
	private static Logger logger = Logger.getLogger(IPPRequestProcess.class.getName());

	/**
	 * Violação ocorrida no servidor
	 */
	private static final String GENERIC_FAILURE_MSG = "The call failed on the server; see server log for details";

	/**
	 * Encoding aceito pelo servlet
	 */
	private static final String ACCEPT_ENCODING = "Accept-Encoding";

	/**
	 * Character Encoding
	 */
	private static final String CHARSET_VALUE = "UTF-8";

	/**
	 * Header de encoding do conteúdo
	 */
	private static final String CONTENT_ENCODING = "Content-Encoding";

	/**
	 * Compactator
	 */
	private static final String CONTENT_ENCODING_GZIP = "gzip";

	/**
	 * Tipo do conteúdo
	 */
	private static final String CONTENT_TYPE_VALUE = "text/json; charset=" + CHARSET_VALUE;

	/**
	 * Tamanho em bytes que será usado para fazer o processamento da compactação
	 */
	private static final int UNCOMPRESSED_BYTE_SIZE_LIMIT = 256;


	/**
	 * Authentication utilizada 
	 */
	private Authentication authentication;

	/**
	 * Factory de Broadcasters utilizado
	 */
	private BroadcasterFactory broadcasterFactory;
	
	/**
	 * ServletRequest para processar
	 */
	private HttpServletRequest httpRequest;

	/**
	 * Response que será utilizado para retornar os dados
	 */
	private HttpServletResponse httpResponse;


	/**
	 * Construtor com o Servelt Request e o Response
	 * 
	 * @param authentication 	{@link Authentication}
	 * @param broadcasterFactory {@link BroadcasterFactory}
	 * @param request	 {@link HttpServletRequest}
	 * @param response {@link HttpServletResponse}
	 */
	public IPPRequestProcess(
			Authentication authentication,
			BroadcasterFactory broadcasterFactory,
			HttpServletRequest request,
			HttpServletResponse response) {
		
		this.authentication = authentication;
		this.broadcasterFactory = broadcasterFactory;
		this.httpRequest = request;
		this.httpResponse = response;
	}


	/**
	 * Responsável por executar e enviar a resposta ao client
	 */
	public void run() {

		// The request is exposed to the application through the thread local only while this call
		// runs; finally resets it so a pooled thread does not keep a stale request.
		IPPActivator.currentRequest.set(httpRequest);
		try {			
			String json = IPPDispatcher.execute(
					IPPActivator.appFactory,
					httpRequest,
					httpResponse,
					readPayload(httpRequest),
					authentication,
					broadcasterFactory);
			writeResponse(httpRequest, httpResponse, json);			
		}
		catch (UnsupportedEncodingException e) {
			// UnsupportedEncodingException extends IOException, so it must be caught before the
			// more general IOException handler.
			logger.log(Level.SEVERE, "UTF-8 not available", e);
			sendGenericError(httpResponse);
			return;
		}
		catch (IOException e) {
			logger.log(Level.SEVERE, "Erro ao ler request do cliente", e);
			sendGenericError(httpResponse);
			return;
		}
		catch (ServletException e) {
			logger.log(Level.SEVERE, "HTTP request inválido", e);
			sendGenericError(httpResponse);
			return;
		}
		catch (Throwable e) {
			logger.log(Level.SEVERE, "Erro inesperado no request", e);
			sendGenericError(httpResponse);
			return;
		}
		finally {
			IPPActivator.currentRequest.set(null);			
		}

	}


	/**
	 * Efetua a leitura do ContextIO
	 * 
	 * @param request {@link HttpServletRequest}
	 * @return payload em String
	 * @throws IOException
	 * @throws ServletException
	 */
	protected static String readPayload(HttpServletRequest request) throws IOException,
			ServletException {

		int contentLength = request.getContentLength();
		// The body is read exactly by length, so a chunked request with no declared length is
		// rejected.
		if (contentLength == -1) {
			throw new ServletException("Content-Length must be specified");
		}

		String contentType = request.getContentType();
		boolean contentTypeIsOkay = false;
		// Accepts text/json with no charset or with a UTF-8 charset; the charset check matches by
		// substring and is case sensitive.
		if (contentType != null && contentType.startsWith("text/json")) {
			if (contentType.indexOf("charset=") == -1) {
				// Implicit default is UTF-8, so it is okay
				contentTypeIsOkay = true;
			}
			else if (contentType.indexOf("charset=" + CHARSET_VALUE) != -1) {
				// It explicitly specified UTF-8
				contentTypeIsOkay = true;
			}
		}
		if (!contentTypeIsOkay) {
			throw new ServletException(
					"Content-Type must be 'text/json' with 'charset=" + CHARSET_VALUE + "' (or unspecified charset)");
		}

		ServletInputStream inputStream = request.getInputStream();
		try {
			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len = contentLength;
			// The loop reads at most 4096 bytes at a time and never reads past contentLength; the
			// stream ending early is reported as an error.
			while (len > 0) {
				int byteCount = inputStream.read(buffer, 0, Math.min(buffer.length, len));
				if (byteCount == -1) {
					throw new ServletException(
							"Client did not send " + contentLength + " bytes as expected");
				}
				payload.write(buffer, 0, byteCount);
				len -= byteCount;
			}
			// Assume the default character encoding is UTF-8
			return new String(payload.toByteArray(), CHARSET_VALUE);
		}
		finally {
			IOUtils.closeQuietly(inputStream);
		}
	}


	/**
	 * Write the response to the client.
	 * 
	 * @param request {@link HttpServletRequest}
	 * @param response {@link HttpServletResponse}
	 * @param responsePayload dados em JSON
	 * @throws UnsupportedEncodingException
	 */
	protected void writeResponse(
			HttpServletRequest request,
			HttpServletResponse response,
			String responsePayload) throws UnsupportedEncodingException {

		// Assume UTF-8 because we set the charset when we set the content type
		byte[] reply = responsePayload.getBytes(CHARSET_VALUE);

		if (acceptsGzipEncoding(request) && shouldCompressResponse(request, response, responsePayload)) {
			ByteArrayOutputStream output = null;
			GZIPOutputStream gzipOutputStream = null;
			try {
				// Sizing the output buffer to the input length avoids regrowing it in the usual
				// case, where compressed data is smaller.
				output = new ByteArrayOutputStream(reply.length); // presume the output byte size to be the same as the input size (should be a bit smaller)
				gzipOutputStream = new GZIPOutputStream(output);
				gzipOutputStream.write(reply);
				// finish() writes the gzip trailer; without it the client would receive a
				// truncated stream.
				gzipOutputStream.finish();
				gzipOutputStream.flush();

				// Content-Encoding is set only after compression succeeds; on failure the
				// plain-text error is sent instead.
				response.setHeader(CONTENT_ENCODING, CONTENT_ENCODING_GZIP);
				reply = output.toByteArray();
			}
			catch (IOException e) {
				logger.log(Level.SEVERE, "Unable to compress response", e);
				sendGenericError(response);
				return;
			}
			finally {
				IOUtils.closeQuietly(gzipOutputStream);
				IOUtils.closeQuietly(output);
			}
		}

		// Write the response message, erroring on the side of caution.
		// Further, note that although the default encoding of the reader and
		// writer are
		// unspecified, they default to the same value
		try {
			// Content-Length is the byte count after any compression, not the length of the
			// string.
			response.setContentLength(reply.length);
			// Always specify that we sent UTF-8.
			response.setContentType(CONTENT_TYPE_VALUE);
			response.setStatus(HttpServletResponse.SC_OK);
			response.getOutputStream().write(reply);
			response.getOutputStream().flush();
		}
		catch (IOException e) {
			logger.log(Level.SEVERE, "Erro ao responder cliente", e);
			sendGenericError(response);
		}
	}


	/**
	 * Envia um erro genérico retornando uma mensagem de erro
	 * 
	 * @param response {@link HttpServletResponse}
	 */
	private void sendGenericError(HttpServletResponse response) {

		// falha na escrita, não tem muito o que fazer, que comunique por favor
		try {
			response.setContentType("text/plain");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);		
			// Uses getWriter; if the output stream was already obtained this throws, and the
			// exception is only logged.
			response.getWriter().write(GENERIC_FAILURE_MSG);
			response.getWriter().flush();
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception ao informar erro ao usuário: ", e);
		}	
	}


	/**
	 * Verifica se o client aceita compactação da mensagem
	 * 
	 * @param request {@link HttpServletRequest}
	 * @return <code>true</code> se aceita GZIP
	 */
	private static boolean acceptsGzipEncoding(HttpServletRequest request) {

		String acceptEncoding = request.getHeader(ACCEPT_ENCODING);
		if (null == acceptEncoding) {
			// No Accept-Encoding specified
			return false;
		}

		// A plain substring match, so a header that lists gzip with q=0 still counts as accepting
		// gzip.
		return acceptEncoding.indexOf(CONTENT_ENCODING_GZIP) != -1;
	}


	/**
	 * Verifica se o Content deve ser compactado
	 * 
	 * @param request {@link HttpServletRequest}
	 * @param response {@link HttpServletResponse}
	 * @param responsePayload conteúdo da resposta
	 * @return <code>true</code> se a resposta deve ser compactada
	 */
	protected boolean shouldCompressResponse(
			HttpServletRequest request,
			HttpServletResponse response,
			String responsePayload) {

		// don't bother compressing if it saves only a few bytes or less
		return estimateByteSize(responsePayload) > UNCOMPRESSED_BYTE_SIZE_LIMIT;
	}


	/**
	 * Estima o tamanho em bytes de uma string, assumindo que cada
	 * caractere ocupa dois bytes
	 * 
	 * @param buffer string para calcular
	 * @return tamanho estimado da string
	 */
	private static int estimateByteSize(String buffer) {
		return buffer.length() * 2; /* assume a character is two bytes */
	}

}
