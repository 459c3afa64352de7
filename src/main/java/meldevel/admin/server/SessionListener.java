/*
 * Keeps a shared static list of live HTTP sessions, updated by the servlet container's session
 * events.
 */
package meldevel.admin.server;

import java.util.Vector;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionListener implements HttpSessionListener
{
	/**
	 * Vector's synchronized methods let concurrent request threads add and remove sessions.
	 */
	public static Vector mvtActiveSession = new Vector();

	public SessionListener()
	{
	}

	public void sessionCreated(HttpSessionEvent se)
	{
		mvtActiveSession.addElement(se.getSession());
	}
	public void sessionDestroyed(HttpSessionEvent se)
	{
		mvtActiveSession.removeElement(se.getSession());
	}

}
