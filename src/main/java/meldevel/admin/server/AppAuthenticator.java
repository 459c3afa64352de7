/*
 * Extends table-based authentication with account lockout, password policies and a cache that is
 * dropped when configuration changes. Policies are read from AM_GLOBAL_PROPERTY and held in Cache
 * under a PolicyCacheKey. When Cache says a check is due, the CONFIGURATION_LAST_CHANGED marker in
 * AP_PARAM is compared with the last value seen, and the whole cache is cleared if it differs.
 * notifyConfigurationChanged stamps that marker and rechecks it at once. Instance methods use the
 * connection mcn given to setConnection.
 */
package meldevel.admin.server;

import com.meldevel.database.Database;
import com.meldevel.util.AppException;
import com.meldevel.util.Cache;
import com.meldevel.util.CachedObject;
import com.meldevel.util.StringEscapeUtil;
import com.meldevel.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

public class AppAuthenticator extends DBTableAuthenticator {

    static {
        // Server parameters are in seconds and are turned into milliseconds, so "300" gives
        // 300000. A missing or non-numeric value leaves the Cache default in place.
        try {
            Cache.CACHE_DURATION = Long.parseLong(AppServer.getParam("CacheDuration")) * 1000;
        } catch (Exception ex) {
        }
        try {
            Cache.CHECK_INTERVAL = Long.parseLong(AppServer.getParam("CheckInterval")) * 1000;
        } catch (Exception ex) {
        }
    }

	public static String getLastAuthenticationChange(Connection cn) throws Exception {
		return getLastConfigurationChange(cn);
	}

	public static void notifyAuthenticationChanged(Connection cn) throws Exception {
		notifyConfigurationChanged(cn);
	}

	public static void notifyConfigurationChanged(Connection cn) throws Exception {
		Statement stmt = null;
		try {
			stmt = cn.createStatement();
			// The marker is updated first. Only when no row was updated is it inserted, so exactly
			// one marker row is kept.
			if (0 >= stmt.executeUpdate(
					"UPDATE AP_PARAM SET PAR_VALUE=TO_CHAR(SYSDATE,'YYYYMMDDHH24MISS') WHERE PAR_NAME='CONFIGURATION_LAST_CHANGED' AND PAR_TYPE='SYSTEM'"))
				stmt.executeUpdate(
						"INSERT INTO AP_PARAM(PAR_VALUE,PAR_NAME,DESCRIPTION,PAR_TYPE) VALUES (TO_CHAR(SYSDATE,'YYYYMMDDHH24MISS'),'CONFIGURATION_LAST_CHANGED','Thoi diem thay doi thong so he thong cuoi cung','SYSTEM')");
		} finally {
			Database.closeObject(stmt);
		}
        // Rechecking on the same connection sees the new stamp at once, so this server clears its
        // own cache right away.
        checkConfigurationChange(cn);
	}
	
	public String verifyPassword(String strUserName, String strPassword) throws Exception {
		// Only non-ADMIN users, compared case-insensitively, are sent to the host in Authen.Url.
		if (!strUserName.toUpperCase().equals("ADMIN"))
			setAuthenticateHost(AppServer.getParam("Authen.Url"));
		PreparedStatement pstmt = null;
		try {
			try {
				String strResult = super.verifyPassword(strUserName, strPassword);
				// The outer joins let a user without groups match, because NVL(G.STATUS,1) counts
				// as active. A user is rejected only if not found, or if every group they belong
				// to has STATUS 0 or less.
				String strSQL = "SELECT 1 " +
					" FROM AM_USER U, AM_GROUP_USER UG, AM_GROUP G " +
					"WHERE Upper(U.USER_NAME) = ? " +
					" AND U.USER_ID = UG.USER_ID(+) " +
					"  AND UG.GROUP_ID = G.GROUP_ID(+)" +
					" AND NVL(G.STATUS,1)>0";
				pstmt = getConnection().prepareStatement(strSQL);
				pstmt.setString(1, strUserName.toUpperCase());
				ResultSet rs = pstmt.executeQuery();
				if (!rs.next())
					throw new AppException("MELDEVEL-00016", "DBTableAuthenticator.verifyPassword");
				return strResult;
			} catch (AppException e) {
				// Lockout runs only for reason MELDEVEL-00006. It reads FAILURE_COUNT as stored
				// and never changes it here.
				if (e.getReason().equals("MELDEVEL-00006")) {
					Statement stmt = null;
					try {
						stmt = mcn.createStatement();
						
						// Lock the account once it reaches the maximum login failure count
						int iMaxFailureCount = 0;
						// A missing or unreadable MAX_LOGIN_FAILURE leaves 0, which turns lockout
						// off.
						try {
							ResultSet rs = stmt.executeQuery("SELECT VALUE FROM AM_GLOBAL_PROPERTY WHERE NAME='MAX_LOGIN_FAILURE'");
							if (rs.next())
								iMaxFailureCount = rs.getInt(1);
                            rs.close();
						} catch (Exception ex) {}
						if (iMaxFailureCount > 0) {
							// With a maximum of 5, an active user with FAILURE_COUNT 5 gets STATUS
							// 0 and a LOCKED_DATE.
							stmt.executeUpdate("UPDATE AM_USER SET STATUS=0,LOCKED_DATE=SYSDATE WHERE STATUS=1 " +
								"AND FAILURE_COUNT>=" + iMaxFailureCount + " " +
								"AND UPPER(USER_NAME)=UPPER('" + StringEscapeUtil.escapeSql(strUserName) + "')");
						}
					} finally {
						Database.closeObject(stmt);
					}
				}
				// The original failure is always rethrown, whether or not a lock was applied.
				throw e;
			}
		} finally {
			Database.closeObject(pstmt);
		}
	}
	
	public String getPolicy(String strPolicy) throws Exception {
		return getPolicy(mcn, strPolicy);
	}
	
	public static String getPolicy(Connection cn, String strPolicy) throws Exception {
		PolicyCacheKey key = new PolicyCacheKey(strPolicy);
		// The marker is checked before the lookup, so an entry dropped by a configuration change
		// is reloaded rather than served stale.
		if (Cache.shouldCheckCacheNow())
			checkConfigurationChange(cn);
		CachedObject cache = Cache.getCache(key);
		if (null == cache) {
			// An unknown policy is cached as an empty string, so repeated lookups don't query
			// again until the entry expires.
			String strReturn = "";
			PreparedStatement pstmt = null;
			try {
				pstmt = cn.prepareStatement("SELECT VALUE FROM AM_GLOBAL_PROPERTY WHERE UPPER(NAME)=UPPER(?)");
				pstmt.setString(1, strPolicy);
				ResultSet rs = pstmt.executeQuery();
				if (rs.next()) {
					strReturn = StringUtil.nvl(rs.getString(1), "");
				}
				rs.close();
			} finally {
				Database.closeObject(pstmt);
			}
			cache = new CachedObject(strReturn, System.currentTimeMillis() + Cache.CACHE_DURATION);
			Cache.putCache(key, cache);
		}
		return (String) cache.mobjData;
	}
	
	public static String getLastConfigurationChange(Connection cn) throws Exception {
		String strSQL = "SELECT PAR_VALUE FROM AP_PARAM WHERE PAR_TYPE='SYSTEM' AND PAR_NAME='CONFIGURATION_LAST_CHANGED'";
		Vector vt = Database.executeQuery(cn, strSQL);
		// Returns the first column of the first row, with null read as an empty string.
		if (vt.size() > 0)
			return StringUtil.nvl(((Vector) vt.elementAt(0)).elementAt(0), ""); 
		else
			return "";
	}
	
	/**
	 * Starts empty, so the first check clears the cache whenever the marker row holds a value.
	 */
	private static String mstrLastConfigurationChange = "";
	
	/**
	 * Synchronized so that concurrent requests don't race to update the remembered marker and
	 * clear the cache.
	 */
	public static synchronized boolean checkConfigurationChange(Connection cn) throws Exception {
		String strLastConfigurationChange = getLastConfigurationChange(cn);
		if (strLastConfigurationChange.compareTo(mstrLastConfigurationChange) != 0) {
			mstrLastConfigurationChange = strLastConfigurationChange;
			
			Cache.clearCache();
			System.out.println("Cache was cleared for update configuration change at " + new Date());
			return true;
		}
		return false;
	}
	
	public boolean checkConfigurationChange() throws Exception {
		return checkConfigurationChange(mcn);
	}
	
	public void changePassword(
		String strUserName,
		String strOldPassword,
		String strNewPassword) throws Exception {
		// Under the strong-password policy ("1"), reusing the old password is refused.
		if (getPolicy("REQUIRE_STRONG_PASSWORD").equals("1") && strOldPassword.equals(strNewPassword))
			throw new AppException("MELDEVEL-10014", "validatePassword");
		super.changePassword(strUserName, strOldPassword, strNewPassword);
	}
	
	public void validatePassword(String strRealPassword) throws Exception {
		//Kiem tra do phuc tap
		if (getPolicy("REQUIRE_STRONG_PASSWORD").equals("1")) {
			if (strRealPassword.equals(""))
				throw new AppException("MELDEVEL-10012", "validatePassword");
		}

		//Do dai toi thieu
		int iMinPasswordLength = 0;
		// A missing or non-numeric MINIMUM_PASSWORD_LENGTH leaves 0, meaning no minimum. With "8",
		// a 6-character password throws MELDEVEL-10013 with "8".
		try {
			iMinPasswordLength = Integer.parseInt(getPolicy("MINIMUM_PASSWORD_LENGTH"));
		} catch (Exception e) {
		}
		if (strRealPassword.length() < iMinPasswordLength)
			throw new AppException(
				"MELDEVEL-10013",
				"validatePassword",
				String.valueOf(iMinPasswordLength));
	}
	
	public boolean isPasswordExpired(String strUserID) throws Exception {
		int iExpireDuration = 0;
		try {
			iExpireDuration = Integer.parseInt(getPolicy("PASSWORD_EXPIRE_DURATION"));
		} catch (Exception e) {
		}
		PreparedStatement stmt = null;
		try {
			// A row is found only when EXPIRE_STATUS is 0 or null, the password was never
			// modified, or, with a duration set, the password is at least that many days old. With
			// 90 and a change 100 days ago, status 1 matches.
			String strSQL = "SELECT NVL(EXPIRE_STATUS,0) FROM AM_USER WHERE USER_ID=?" +
				" AND (NVL(EXPIRE_STATUS,0)=0 OR MODIFIED_PASSWORD IS NULL";
			if (iExpireDuration > 0)
				strSQL += " OR SYSDATE-MODIFIED_PASSWORD>=" + iExpireDuration + ")";
			else
				strSQL += ")";
			stmt = mcn.prepareStatement(strSQL);
			stmt.setString(1, strUserID);
			ResultSet rs = stmt.executeQuery();
			String strStatus = "";
			if (rs.next())
				strStatus = rs.getString(1);
            rs.close();
			boolean bReturn = false;
			// Status 1 is reset to 0 and reported expired. Later calls then match on status 0 and
			// keep returning true. No row gives "" and false.
			if (strStatus.equals("1")) {
				// The select statement is closed before the variable is reused, so finally closes
				// the update statement.
				Database.closeObject(stmt);
				stmt = null;
				stmt = mcn.prepareStatement("UPDATE AM_USER SET EXPIRE_STATUS=0 WHERE USER_ID=?");
				stmt.setString(1, strUserID);
				stmt.executeUpdate();
				bReturn = true;
			} else if (strStatus.equals("0")) {
				bReturn = true;
			}
			return bReturn;
		} finally {
			Database.closeObject(stmt);
		}
	}
}
