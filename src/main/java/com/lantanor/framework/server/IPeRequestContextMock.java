package com.lantanor.framework.server;

import com.lantanor.faces.core.IPeRequestContext;

import javax.servlet.http.HttpServletRequest;

/**
 * {@link IPeRequestContext} em torno do {@link HttpServletRequest} que iniciou a aplicação.
 */
class IPeRequestContextMock implements IPeRequestContext {
	private final HttpServletRequest request;

	IPeRequestContextMock(HttpServletRequest request) {
		this.request = request;
	}
}
