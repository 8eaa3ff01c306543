/*
 * Stand-in for the missing UI library's IApplicationSession: the life cycle of one application.
 */
package com.lantanor.faces.core;

import com.lantanor.faces.PeFacesApplication;
import com.lantanor.faces.core.protocol.Request;
import com.lantanor.faces.core.protocol.Response;

public interface IApplicationSession {
	public void boot(String sessionId, IPeHostAPI host, IPeRequestContext requestContext);

	public PeFacesApplication getInstance();

	public Response service(Request request) throws Exception;

	public void remove() throws Exception;
}
