/*
 * Handles login, logout, password change, and permission and menu lookups for the current HTTP
 * session. Login clears the session identity, verifies the password, stores user ID, name and IP
 * in the session, and enforces a per-user session limit over SessionListener.mvtActiveSession. It
 * then checks password expiry, client IP and access time, and returns the permission list. Any
 * failure during login is logged and invalidates the session. The menu tree is kept in Cache under
 * one fixed key. The database methods wrap their work in open()/close().
 */
package meldevel.admin.server;

import com.meldevel.database.Database;
import com.meldevel.util.AppException;
import com.meldevel.util.Cache;
import com.meldevel.util.CachedObject;
import com.meldevel.util.NumberUtil;
import com.meldevel.util.StringUtil;

import java.net.InetAddress;
import java.util.Date;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import meldevel.admin.commons.AdminCacheKey;

public class PermissionBean extends AppProcessor
{
	/**
	 * The caller's real password is validated before the change. The PasswordExpired flag is
	 * cleared only after the change succeeds, so a failed change leaves the flag in place.
	 */
	public void changePassword() throws Exception
    {
        try
        {
            open(true);
			String strOldPassword = request.getString("OldPassword");
			String strNewPassword = request.getString("NewPassword");
			String strRealPassword = request.getString("RealPassword");
			authenticator.validatePassword(strRealPassword);
            authenticator.changePassword(server.sessionUserName,strOldPassword,strNewPassword);
			server.session.removeAttribute("PasswordExpired");
        }
        finally
        {
            close();
        }
    }

    public void login() throws Exception
    {
        try
        {
            open();
			try
			{
				// Remove session attribute, if succeed, we will set again
				server.session.removeAttribute("sessionUserID");
				server.session.removeAttribute("sessionUserName");

            	String strUserName = request.getString("strUserName");
            	String strPassword = request.getString("strPassword");
				// A missing user name is turned into an empty string before verification.
				if(strUserName==null) strUserName="";
			   	server.sessionUserID = authenticator.verifyPassword(strUserName,strPassword);
				server.sessionUserName = strUserName;
				// Store login information in the session
				server.session.setAttribute("sessionUserID",server.sessionUserID);
				server.session.setAttribute("sessionUserName",server.sessionUserName);
				server.session.setAttribute("sessionIP",InetAddress.getByName(server.httpRequest.getRemoteAddr()));
				
				// ForceLogin is matched against "TRUE" ignoring case. When the value is absent, it
				// counts as false.
				boolean bDestroy = StringUtil.nvl(request.getString("ForceLogin"),"").equalsIgnoreCase("TRUE");
				// Runs after the session attributes are set, because sessions are counted by their
				// sessionUserName attribute. The current session is therefore part of the count.
				checkNumberOfSession(bDestroy);
				// Check if password has expired
				if(authenticator.isPasswordExpired(server.sessionUserID))
				{
		            response.setString("PasswordExpired","");
		            server.session.setAttribute("PasswordExpired","");
				}
				// Check if client IP address is allowed to use the system
				authenticator.checkIP(InetAddress.getByName(server.httpRequest.getRemoteAddr()),server.sessionUserID);
				// Check if user is allowed to login at the moment
				if(!authenticator.checkAccessTime(server.sessionUserID))
					throw new AppException("MELDEVEL-00013");

				// The "system" user gets an empty permission list
				if(server.sessionUserName.equals("system"))
					response.setVector("vtPermission",new Vector());
				else
					response.setVector("vtPermission",authenticator.queryPermissionData(server.sessionUserID));

            	// Success is logged only after every check has passed. Any exception above goes to
            	// the catch instead.
            	log.logLogin(server.sessionUserID,
                         server.httpRequest.getRemoteAddr(),
                         server.httpRequest.getSession().getId(),
                         "SUCCESS",
                         new Date(),server.sessionUserName);
			}
			catch(Exception e)
			{
				// Login failed, log the reason
				log.logLogin(server.sessionUserID,
						 server.httpRequest.getRemoteAddr(),
						 server.httpRequest.getSession().getId(),
						 e.getMessage(),
						 new Date(),server.sessionUserName);
				// Rethrown after logging, so the outer handler still invalidates the session.
				throw e;
			}
		}
		catch(Exception e)
		{
			// Also catches failures from open(), so every failed login discards the session and
			// any attributes already set on it.
			server.session.invalidate();
			throw e;
		}
        finally
        {
            close();
        }
    }

	public Vector queryPermissionData() throws Exception
	{

		try
		{
			open();
			return authenticator.queryPermissionData(server.sessionUserID);
		}
		finally
		{
			close();
		}
	}

	/**
	 * Returns true with no check when the MAX_OPEN_SESSION_USER policy is missing, not numeric, or
	 * 0. Otherwise it counts active sessions carrying this user name. Example: with a limit of 2
	 * and 3 sessions, the count is 3, which is more than 2. Without force, it throws
	 * MELDEVEL-00024 with "user,2". With force, it invalidates other sessions in list order until
	 * the count reaches 2. It either returns true or throws.
	 */
	public boolean checkNumberOfSession(boolean bForceLogin) throws Exception
	{
		String strLimitUser = AppAuthenticator.getPolicy(mcnMain,"MAX_OPEN_SESSION_USER");
		if(strLimitUser==null || !NumberUtil.isNumber(strLimitUser)) return true;

		int iLimitUser = Integer.parseInt(strLimitUser);
		if(iLimitUser==0) return true;
		Vector vtSession = SessionListener.mvtActiveSession;
		Vector vtSessionOfCurrentUser = new Vector();
		int count = 0;
		for(int iIndex=0;iIndex<vtSession.size();iIndex++)
		{
			HttpSession httpSess = (HttpSession)vtSession.elementAt(iIndex);
			if(httpSess.getAttribute("sessionUserName")!=null && httpSess.getAttribute("sessionUserName").equals(server.sessionUserName))
			{
				vtSessionOfCurrentUser.addElement(httpSess);
				count++;
			}
		}

		if(count>iLimitUser)
		{
			if(!bForceLogin)
				throw new AppException("MELDEVEL-00024","",server.sessionUserName+","+strLimitUser);
			else
			{

				// Stops once the count is back at the limit or the list runs out. The current
				// session is never invalidated, so it is never counted down.
				for(int iIndex=0;count>iLimitUser && iIndex<vtSessionOfCurrentUser.size();iIndex++)
				{
					HttpSession httpSess = (HttpSession)vtSessionOfCurrentUser.elementAt(iIndex);
					if(httpSess!=server.session)
					{
						httpSess.invalidate();
						count--;
					}
				}
			}
		}
		return true;
	}
	
    public Vector queryMenuData() throws Exception
    {
        // Query menu and cache the result for a period of time to speed up access
        AdminCacheKey key = new AdminCacheKey("PermissionBean.queryMenuData");
        // When Cache reports a check is due, a connection is opened just to run
        // checkConfigurationChange before the cache lookup.
        if(Cache.shouldCheckCacheNow())
        {
            try
            {
                open();
                AppAuthenticator.checkConfigurationChange(mcnMain);
            }
            finally
            {
                close();
            }
        }
        CachedObject cache = Cache.getCache(key);
        if(cache==null)
        {
            try
            {
                open();

                // Hierarchical query that walks from the root objects down through parent_id. It
                // keeps only objects with a status above 0 (a null status counts as 0) and
                // include_menu of 1 or 3, orders siblings by ord, and returns depth as LEVEL.
                String strSQL = "SELECT object_id, name, obj_type, LEVEL"+
                    			" FROM am_object "+
                                " WHERE NVL (status, 0) > 0 "+
                    			"AND include_menu IN (1, 3) "+
                                " START WITH parent_id IS NULL "+
                    			"CONNECT BY PRIOR object_id = parent_id "+
                    			" ORDER SIBLINGS BY ord";

                // The organized tree is cached until now plus CACHE_DURATION. Until then, calls
                // skip the query.
                cache =  new CachedObject(AppServer.organizeTree(
                                Database.executeQuery(mcnMain, strSQL),
                                1, 3, "G", 2), System.currentTimeMillis()+Cache.CACHE_DURATION);
                Cache.putCache(key,cache);
            }
            finally
            {
                close();
            }
            
        }
		// Every caller gets the same cached Vector while the entry lives.
		return (Vector)cache.mobjData;
    }
        
	public void logout()
	{
		// Logout only invalidates the session. It writes no log entry and opens no connection.
		server.session.invalidate();
	}
}
