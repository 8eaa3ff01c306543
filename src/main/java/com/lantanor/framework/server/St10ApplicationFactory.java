/*
 * Creates a new application session on each call, or throws InstantiationException.
 */
package com.lantanor.framework.server;

import com.lantanor.faces.core.IApplicationSession;

public interface St10ApplicationFactory {
  public IApplicationSession newInstance() throws InstantiationException;
}
