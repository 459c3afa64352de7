/*
 * Lets an administrator list the live HTTP sessions held in SessionListener.mvtActiveSession and
 * end one of them by ID.
 */
package meldevel.admin.server;

import com.meldevel.util.AppException;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class SessionMonitorBean extends AppEntityProcessor
{
	protected String getModuleName()
	{
		return "meldevel.admin.client.form.FormSessionViewer";
	}
	public Vector query() throws Exception
	{
		// Each row holds the ID, user name, user ID, IP, creation time and last access time, with
		// times shown as dd/MM/yyyy HH:mm:ss. The user columns are null for sessions that never
		// logged in.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Vector<HttpSession> vtSession = SessionListener.mvtActiveSession;
		Vector vtReturn = new Vector();
		for(HttpSession ses : vtSession)
		{
			Vector vtRow = new Vector();
			vtRow.add(ses.getId());
			vtRow.add(ses.getAttribute("sessionUserName"));
			vtRow.add(ses.getAttribute("sessionUserID"));
			vtRow.add(ses.getAttribute("sessionIP"));
			vtRow.add(sdf.format(new Date(ses.getCreationTime())));
			vtRow.add(sdf.format(new Date(ses.getLastAccessedTime())));
			vtReturn.add(vtRow);
		}
		return vtReturn;
	}
	protected void onDelete() throws Exception
	{
		String id = request.getString("ID");
		// Invalidates the first session whose ID matches the request's ID. MELDEVEL-00009 is
		// thrown when none matches.
		Collection<HttpSession> vtSession = Collections.unmodifiableCollection(SessionListener.mvtActiveSession);
		for(HttpSession ss : vtSession)
		{
			if(ss.getId().equals(id))
			{
				ss.invalidate();
				return;
			}
		}
		throw new AppException("MELDEVEL-00009");
	}
}
