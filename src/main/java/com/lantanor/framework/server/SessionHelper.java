/*
 * Maps HTTP session ids to application sessions in one static ConcurrentHashMap shared by every
 * servlet here.
 */
package com.lantanor.framework.server;

import com.lantanor.faces.core.IApplicationSession;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

public class SessionHelper
{
  private static final Map<String, IApplicationSession> sessions = new ConcurrentHashMap<String, IApplicationSession>();

  public static void setApplication(HttpSession session, IApplicationSession app)
  {
    // Null removes the mapping, as removeSession does by id.
    if (app == null)
      sessions.remove(session.getId());
    else
      sessions.put(session.getId(), app);
  }

  public static IApplicationSession getApplication(HttpSession session)
  {
    return session != null ? sessions.get(session.getId()) : null;
  }

  public static Set<String> getSessions()
  {
    // A live view: it reflects later changes, and removing from it removes the mapping.
    return sessions.keySet();
  }

  public static void removeSession(String id)
  {
    sessions.remove(id);
  }
}
