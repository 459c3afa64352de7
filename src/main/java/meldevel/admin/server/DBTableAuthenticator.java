/*
 * Authenticates users and checks their rights against the AM_ user, group, right, address and
 * schedule tables, over the JDBC connection given to setConnection. Every other method needs that
 * connection first. verifyPassword returns the USER_ID that the other checks take. getGroupList
 * expands a user's groups with their ancestors for the permission, address and schedule queries.
 * Permissions are kept per user ID in the shared Cache, so checkPrivilege reads the rights only
 * when no entry is cached.
 */
package meldevel.admin.server;

import com.meldevel.database.Database;
import com.meldevel.util.AppException;
import com.meldevel.util.AuthenticateInterface;
import com.meldevel.util.Cache;
import com.meldevel.util.StringUtil;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class DBTableAuthenticator implements AuthenticateInterface {
	protected Connection mcn;
	/**
	 * Empty means passwords are compared with AM_USER.PASSWORD; otherwise it is the URL
	 * checkAuthenticateHost calls. The setter turns null into empty.
	 */
	private String mstrAuthenticateHost = "";

	public void setConnection(Connection cn) {
		mcn = cn;
	}

	public Connection getConnection() {
		return mcn;
	}

	public void setAuthenticateHost(String strAuthenticateHost) {
		mstrAuthenticateHost = StringUtil.nvl(strAuthenticateHost, "");
	}

	public String verifyPassword(String strUserName, String strPassword) throws Exception {
		Vector vtUser = Database.executeQuery(mcn, "SELECT USER_ID,PASSWORD,STATUS FROM AM_USER WHERE UPPER(USER_NAME)=UPPER(?)", Arrays.asList(strUserName));
		Vector vtRow = vtUser.size() > 0 ? (Vector) vtUser.elementAt(0) : null;
		boolean bValid = vtRow != null && strPassword != null;
		if (bValid) {
			// With an authenticate host the password is that host's, else the one stored
			bValid = mstrAuthenticateHost.equals("") ? strPassword.equals(vtRow.elementAt(1)) : checkAuthenticateHost(strUserName, strPassword);
		}
		// An unknown user or a null password also ends here, raising FAILURE_COUNT first; for an
		// unknown name that UPDATE matches no row.
		if (!bValid) {
			Database.executeUpdate(mcn, "UPDATE AM_USER SET FAILURE_COUNT=NVL(FAILURE_COUNT,0)+1 WHERE UPPER(USER_NAME)=UPPER(?)", Arrays.asList(strUserName));
			throw new AppException("MELDEVEL-00006", "DBTableAuthenticator.verifyPassword");
		}
		// Status is checked only after the password, so a disabled user with a wrong password gets
		// MELDEVEL-00006. One with the right password gets MELDEVEL-00007 and FAILURE_COUNT is not
		// reset.
		if ("0".equals(vtRow.elementAt(2)))
			throw new AppException("MELDEVEL-00007", "DBTableAuthenticator.verifyPassword", strUserName);
		Database.executeUpdate(mcn, "UPDATE AM_USER SET FAILURE_COUNT=0 WHERE USER_ID=?", Arrays.asList(vtRow.elementAt(0)));
		return (String) vtRow.elementAt(0);
	}

	// The host accepts the user name and password by Basic authentication when it answers 2xx
	private boolean checkAuthenticateHost(String strUserName, String strPassword) throws Exception {
		HttpURLConnection cnHttp = (HttpURLConnection) new URL(mstrAuthenticateHost).openConnection();
		String strCredential = Base64.getEncoder().encodeToString((strUserName + ":" + strPassword).getBytes(StandardCharsets.UTF_8));
		cnHttp.setRequestProperty("Authorization", "Basic " + strCredential);
		try {
			// 200 or 204 give true and 401 gives false. A failed connection throws instead, out of
			// verifyPassword, without raising FAILURE_COUNT.
			return cnHttp.getResponseCode() / 100 == 2;
		} finally {
			cnHttp.disconnect();
		}
	}

	public void changePassword(String strUserName, String strOldPassword, String strNewPassword) throws Exception {
		// Only a row whose stored password equals the old one changes; zero rows updated, from an
		// unknown user or a wrong old password, gives MELDEVEL-00006.
		String strSQL = "UPDATE AM_USER SET PASSWORD=?,MODIFIED_PASSWORD=SYSDATE,EXPIRE_STATUS=1 WHERE UPPER(USER_NAME)=UPPER(?) AND PASSWORD=?";
		if (Database.executeUpdate(mcn, strSQL, Arrays.asList(strNewPassword, strUserName, strOldPassword)) <= 0)
			throw new AppException("MELDEVEL-00006", "DBTableAuthenticator.changePassword");
	}

	public void validatePassword(String strRealPassword) throws Exception {
	}

	public boolean isPasswordExpired(String strUserID) throws Exception {
		return false;
	}

	// The enabled groups of the user and their ancestors, as a list for IN (...)
	protected String getGroupList(String strUserID) throws Exception {
		// CONNECT BY PRIOR PARENT_ID = GROUP_ID walks from each of the user's groups up to its
		// parents. Oracle applies STATUS>0 after the walk, so a disabled group is left out while
		// its enabled ancestors still count.
		String strSQL = "SELECT GROUP_ID FROM AM_GROUP WHERE STATUS>0" +
			" START WITH GROUP_ID IN (SELECT GROUP_ID FROM AM_GROUP_USER WHERE USER_ID=?)" +
			" CONNECT BY PRIOR PARENT_ID = GROUP_ID";
		// Starting with NULL keeps IN (...) valid when the user has no groups, matching nothing;
		// groups 3 and 7 give "NULL,3,7".
		String strReturn = "NULL";
		for (Object objRow : Database.executeQuery(mcn, strSQL, Arrays.asList(strUserID)))
			strReturn += "," + ((Vector) objRow).elementAt(0);
		return strReturn;
	}

	public Vector queryPermissionData(String strUserID) throws Exception {
		String strSQL = "SELECT DISTINCT O.NAME,R.RIGHT_CODE FROM AM_GROUP_RIGHT R,AM_OBJECT O" +
			" WHERE R.OBJECT_ID=O.OBJECT_ID AND NVL(O.STATUS,0)>0 AND R.GROUP_ID IN (" + getGroupList(strUserID) + ") ORDER BY 1,2";
		// Each call replaces the cache entry, expiring CACHE_DURATION milliseconds from now.
		PermissionCache cache = new PermissionCache();
		cache.mstrUserID = strUserID;
		cache.mvtModuleData = Database.executeQuery(mcn, strSQL);
		cache.mlExpireTime = System.currentTimeMillis() + Cache.CACHE_DURATION;
		Cache.putCache(new PermissionCacheKey(strUserID), cache);
		return cache.mvtModuleData;
	}

	public void checkPrivilege(String strUserName, String strModuleName, String strRight) throws Exception {
		Vector vtUser = Database.executeQuery(mcn, "SELECT USER_ID FROM AM_USER WHERE UPPER(USER_NAME)=UPPER(?)", Arrays.asList(strUserName));
		if (vtUser.size() > 0) {
			String strUserID = (String) ((Vector) vtUser.elementAt(0)).elementAt(0);
			PermissionCache cache = (PermissionCache) Cache.getCache(new PermissionCacheKey(strUserID));
			Vector vtPermission = cache == null ? queryPermissionData(strUserID) : cache.mvtModuleData;
			// Vector.equals compares element by element, so a right is granted only by a row
			// holding exactly this module name and right code.
			if (vtPermission.contains(new Vector(Arrays.asList(strModuleName, strRight))))
				return;
		}
		// An unknown user name and a missing right both end with this error.
		throw new AppException("MELDEVEL-00008", "DBTableAuthenticator.checkPrivilege", strModuleName + "," + strRight);
	}

	// The first active rule (in ORD order) of the user or its groups holding the address decides
	public void checkIP(InetAddress address, String strUserID) throws Exception {
		String strSQL = "SELECT L.GRANT_TYPE,D.ADDRESS FROM AM_CLIENT_ADDR A" +
			" JOIN (SELECT ADDR_ID,GRANT_TYPE FROM AM_ADDR_USER WHERE USER_ID=?" +
			" UNION ALL SELECT ADDR_ID,GRANT_TYPE FROM AM_ADDR_GROUP WHERE GROUP_ID IN (" + getGroupList(strUserID) + ")) L ON A.ADDR_ID=L.ADDR_ID" +
			" LEFT JOIN AM_ADDR_DTL D ON A.ADDR_ID=D.ADDR_ID WHERE A.STATUS=1 ORDER BY A.ORD,A.ADDR_ID";
		Vector vtRule = Database.executeQuery(mcn, strSQL, Arrays.asList(strUserID));
		String strAddress = address.getHostAddress();
		for (Object objRow : vtRule) {
			Vector vtRow = (Vector) objRow;
			String strPattern = StringUtil.nvl(vtRow.elementAt(1), "");
			if (strPattern.equals(strAddress) || strPattern.endsWith("*") && strAddress.startsWith(strPattern.substring(0, strPattern.length() - 1))) {
				if ("1".equals(vtRow.elementAt(0)))
					return;
				// GRANT_TYPE 1 allows; any other value stops the search and denies.
				break;
			}
		}
		// With no rules the address is allowed; once any rule exists, an address no rule matches
		// is denied.
		if (vtRule.size() > 0)
			throw new AppException("MELDEVEL-00012", "DBTableAuthenticator.checkIP", strAddress);
	}

	// Without schedules any time is allowed, else only inside one of today's windows
	public boolean checkAccessTime(String strUserID) throws Exception {
		Vector vtSchedule = Database.executeQuery(mcn, "SELECT DAY_ID,START_TIME,END_TIME FROM AM_GROUP_SCHEDULE WHERE GROUP_ID IN (" + getGroupList(strUserID) + ")");
		Date dtNow = new Date();
		String strDay = new SimpleDateFormat("EEE", Locale.ENGLISH).format(dtNow).toUpperCase();
		String strTime = new SimpleDateFormat("HH:mm").format(dtNow);
		for (Object objRow : vtSchedule) {
			Vector vtRow = (Vector) objRow;
			// Times compare as HH:mm strings, both ends inclusive: a window 08:00 to 17:30 admits
			// 17:30 but not 17:31.
			if (strDay.equals(vtRow.elementAt(0)) && strTime.compareTo((String) vtRow.elementAt(1)) >= 0 && strTime.compareTo((String) vtRow.elementAt(2)) <= 0)
				return true;
		}
		// Schedules for other days still count, so a user whose groups have schedules only on
		// other days is refused today.
		return vtSchedule.size() == 0;
	}
}
