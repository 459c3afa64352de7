/*
 * Exercises login and permission rules through PermissionBean over HTTP. Policy reads and password
 * checks are also made by calling AppAuthenticator and DBTableAuthenticator directly on a
 * connection in the test JVM. Tests change shared global policies and Cache.CHECK_INTERVAL and
 * restore them in finally blocks, with setPolicy clearing Cache as well. Each test makes its own
 * user with createUser, whose user and group share one id. That id is reused as the key of address
 * rules and to derive a parent group id, so rows don't collide.
 */
package meldevel.admin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldevel.util.AppException;
import com.meldevel.util.Cache;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.junit.Test;

public class LoginTest {
	private static final String PERMISSION = "meldevel.admin.server.PermissionBean";

	/**
	 * Like callError but for a fresh login: the AppException reason, the toString of any other
	 * exception, or null on success.
	 */
	private static String loginError(String strUserName, String strPassword, Object... objData) {
		try {
			TestClient.login(strUserName, strPassword, objData);
			return null;
		} catch (AppException e) {
			return e.getReason();
		} catch (Exception e) {
			return e.toString();
		}
	}

	@Test
	public void adminLogsInAndGetsMenu() throws Exception {
		// A client without a session cookie, so it has no login.
		assertEquals("MELDEVEL-00003", new TestClient().callError(PERMISSION, "queryMenuData"));
		TestClient admin = new TestClient();
		// login answers vtPermission, rows of class name and right code.
		Vector vtPermission = admin.call(PERMISSION, "login", "strUserName", "ADMIN", "strPassword", "admin").getVector("vtPermission");
		assertTrue(vtPermission.contains(TestClient.row("meldevel.admin.server.UserBean", "S")));
		Vector vtMenu = (Vector) admin.callReturn(PERMISSION, "queryMenuData");
		Vector vtRoot = (Vector) vtMenu.elementAt(0);
		// Column 1 of a root row is its title and column 3 its children, with UserBean first and
		// MemberBean second.
		assertEquals("Administration", vtRoot.elementAt(1));
		Vector vtChild = (Vector) vtRoot.elementAt(3);
		assertEquals("meldevel.admin.server.UserBean", ((Vector) vtChild.elementAt(0)).elementAt(1));
		assertEquals("meldevel.admin.server.MemberBean", ((Vector) vtChild.elementAt(1)).elementAt(1));
		// Once the check interval has passed the menu call checks the configuration on its own connection
		long lInterval = Cache.CHECK_INTERVAL;
		// With an interval of 0 every call is past it, yet the menu must come back unchanged; the
		// static is restored in finally because the server shares it.
		Cache.CHECK_INTERVAL = 0;
		try {
			assertEquals(vtMenu, admin.callReturn(PERMISSION, "queryMenuData"));
		} finally {
			Cache.CHECK_INTERVAL = lInterval;
		}
		admin.call(PERMISSION, "logout");
		// After logout the same session is refused with the not-logged-in reason.
		assertEquals("MELDEVEL-00003", admin.callError(PERMISSION, "queryPermissionData"));
	}

	@Test
	public void failuresLockAndDisabledGroupRefuses() throws Exception {
		String strUserID = TestClient.createUser("LOCKME");
		// DISABLED's own group gets status 0.
		TestClient.createUser("DISABLED", "0");
		// Login log count before the attempts below.
		String strLogins = TestClient.value("SELECT COUNT(*) FROM AM_LOG_LOGIN");
		TestClient.setPolicy("MAX_LOGIN_FAILURE", "3");
		try {
			// The name is given in lower case; three wrong passwords against a limit of 3 set the
			// user's STATUS to 0, after which even the right password is refused with another
			// reason.
			for (int i = 0; i < 3; i++)
				assertEquals("MELDEVEL-00006", loginError("lockme", "wrong"));
			assertEquals("0", TestClient.value("SELECT STATUS FROM AM_USER WHERE USER_ID=" + strUserID));
			assertEquals("MELDEVEL-00007", loginError("lockme", "secret1"));
		} finally {
			TestClient.setPolicy("MAX_LOGIN_FAILURE", "5");
		}
		assertEquals("MELDEVEL-00016", loginError("DISABLED", "secret1"));
		// Each of the five attempts adds one login log row: 3 wrong, 1 locked, 1 disabled.
		assertEquals(Integer.parseInt(strLogins) + 5, Integer.parseInt(TestClient.value("SELECT COUNT(*) FROM AM_LOG_LOGIN")));
	}

	@Test
	public void secondSessionIsRefusedUnlessForced() throws Exception {
		TestClient.createUser("TWICE");
		// One open session per user; a second login is refused unless ForceLogin is TRUE, which
		// ends the first session.
		TestClient.setPolicy("MAX_OPEN_SESSION_USER", "1");
		try {
			TestClient first = TestClient.login("TWICE", "secret1");
			assertEquals("MELDEVEL-00024", loginError("TWICE", "secret1"));
			// login() puts these extra pairs before the user name and password.
			TestClient.login("TWICE", "secret1", "ForceLogin", "TRUE");
			assertEquals("MELDEVEL-00003", first.callError(PERMISSION, "queryPermissionData"));
		} finally {
			TestClient.setPolicy("MAX_OPEN_SESSION_USER", "0");
		}
	}

	@Test
	public void expiredPasswordMustBeChanged() throws Exception {
		String strUserID = TestClient.createUser("EXPIRED");
		// EXPIRE_STATUS 0 lets login succeed but with a PasswordExpired key, and the session
		// cannot query permissions until the password is changed.
		TestClient.update("UPDATE AM_USER SET EXPIRE_STATUS=0 WHERE USER_ID=" + strUserID);
		TestClient client = new TestClient();
		assertTrue(client.call(PERMISSION, "login", "strUserName", "EXPIRED", "strPassword", "secret1").getData().containsKey("PasswordExpired"));
		assertEquals("MELDEVEL-10003", client.callError(PERMISSION, "queryPermissionData"));
		// The four refused calls differ in one respect each: new and repeated passwords differ, a
		// five-letter password (MemberBean reports a minimum of 6), the old password reused, a
		// wrong old password.
		assertEquals("MELDEVEL-10012", client.callError(PERMISSION, "changePassword", "OldPassword", "secret1", "NewPassword", "x", "RealPassword", ""));
		assertEquals("MELDEVEL-10013", client.callError(PERMISSION, "changePassword", "OldPassword", "secret1", "NewPassword", "short", "RealPassword", "short"));
		assertEquals("MELDEVEL-10014", client.callError(PERMISSION, "changePassword", "OldPassword", "secret1", "NewPassword", "secret1", "RealPassword", "secret1"));
		assertEquals("MELDEVEL-00006", client.callError(PERMISSION, "changePassword", "OldPassword", "wrong1", "NewPassword", "secret2", "RealPassword", "secret2"));
		client.call(PERMISSION, "changePassword", "OldPassword", "secret1", "NewPassword", "secret2", "RealPassword", "secret2");
		assertNull(client.callError(PERMISSION, "queryPermissionData"));
		// The old password is no longer accepted, and a login with the new one has no
		// PasswordExpired key.
		assertEquals("MELDEVEL-00006", loginError("EXPIRED", "secret1"));
		assertFalse(TestClient.login("EXPIRED", "secret2").call(PERMISSION, "queryPermissionData").getData().containsKey("PasswordExpired"));
	}

	@Test
	public void addressRulesAndAccessTimeRefuse() throws Exception {
		String strUserID = TestClient.createUser("FENCED");
		// The rule reuses the user id as its id; the address pattern covers 127.0.0.x and the rule
		// is tied to the user's group with grant type 0, refusing the login.
		TestClient.update("INSERT INTO AM_CLIENT_ADDR(ADDR_ID,NAME,GRANT_TYPE,STATUS,ORD) VALUES(" + strUserID + ",'FENCED',0,1,0)");
		TestClient.update("INSERT INTO AM_ADDR_DTL(ADDR_ID,ADDRESS) VALUES(" + strUserID + ",'127.0.0.*')");
		TestClient.update("INSERT INTO AM_ADDR_GROUP(ADDR_ID,GROUP_ID,GRANT_TYPE) VALUES(" + strUserID + "," + strUserID + ",0)");
		// Clears Cache so the new rule rows are read.
		Cache.clearCache();
		assertEquals("MELDEVEL-00012", loginError("FENCED", "secret1"));
		TestClient.update("UPDATE AM_ADDR_GROUP SET GRANT_TYPE=1 WHERE ADDR_ID=" + strUserID);
		TestClient.update("UPDATE AM_ADDR_DTL SET ADDRESS='10.1.1.1' WHERE ADDR_ID=" + strUserID);
		assertEquals("MELDEVEL-00012", loginError("FENCED", "secret1"));
		TestClient.update("UPDATE AM_ADDR_DTL SET ADDRESS='127.0.0.1' WHERE ADDR_ID=" + strUserID);
		assertNull(loginError("FENCED", "secret1"));
		// A window on another day only
		String strTomorrow = new SimpleDateFormat("EEE", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 86400000L)).toUpperCase();
		// A whole-day window on tomorrow only, so login today is refused.
		TestClient.update("INSERT INTO AM_GROUP_SCHEDULE(GROUP_ID,DAY_ID,START_TIME,END_TIME) VALUES(" + strUserID + ",'" + strTomorrow + "','00:00','23:59')");
		assertEquals("MELDEVEL-00013", loginError("FENCED", "secret1"));
	}

	@Test
	public void permissionsComeFromGroupsAndTheirAncestors() throws Exception {
		String strUserID = TestClient.createUser("CHILD");
		// The parent id is "9" put before the user id as text, for example 10042 gives 910042,
		// apart from the createUser ids.
		TestClient.update("INSERT INTO AM_GROUP(GROUP_ID,NAME,STATUS) VALUES(9" + strUserID + ",'PARENT',1)");
		TestClient.update("UPDATE AM_GROUP SET PARENT_ID=9" + strUserID + " WHERE GROUP_ID=" + strUserID);
		TestClient.update("INSERT INTO AM_GROUP_RIGHT(GROUP_ID,OBJECT_ID,RIGHT_CODE) VALUES(9" + strUserID + ",7,'S')");
		// S on object 7 through the parent and U on object 2 through the user's own group both
		// appear, so rights come from ancestor groups too.
		TestClient.update("INSERT INTO AM_GROUP_RIGHT(GROUP_ID,OBJECT_ID,RIGHT_CODE) VALUES(" + strUserID + ",2,'U')");
		TestClient client = TestClient.login("CHILD", "secret1");
		Vector vtExpected = TestClient.row(TestClient.row("meldevel.admin.client.form.FormParameter", "S"), TestClient.row("meldevel.admin.server.UserBean", "U"));
		assertEquals(vtExpected, client.callReturn(PERMISSION, "queryPermissionData"));
		// Made with the lower-case name; its result is not checked, only that it does not throw.
		AppServer.checkPrivilege("child", "meldevel.admin.server.UserBean", "U");
		// Holding only U on UserBean, the query call is still refused.
		assertEquals("MELDEVEL-00008", client.callError("meldevel.admin.server.UserBean", "query", "USER_NAME", ""));
	}

	@Test
	public void policyChangeIsSeenAfterNotification() throws Exception {
		try (Connection cn = AppServer.getConnection()) {
			assertEquals("90", AppAuthenticator.getPolicy(cn, "PASSWORD_EXPIRE_DURATION"));
			// A direct update without clearing Cache: the same connection still reads 90 until
			// notifyConfigurationChanged is called after the wait.
			TestClient.update("UPDATE AM_GLOBAL_PROPERTY SET VALUE='60' WHERE NAME='PASSWORD_EXPIRE_DURATION'");
			assertEquals("90", AppAuthenticator.getPolicy(cn, "PASSWORD_EXPIRE_DURATION"));
			Thread.sleep(1100); // the change stamp counts seconds
			AppAuthenticator.notifyConfigurationChanged(cn);
			assertEquals("60", AppAuthenticator.getPolicy(cn, "PASSWORD_EXPIRE_DURATION"));
		} finally {
			// Restores 90 and clears Cache whether or not the assertions passed.
			TestClient.setPolicy("PASSWORD_EXPIRE_DURATION", "90");
		}
	}

	@Test
	public void authenticateHostChecksThePassword() throws Exception {
		// A local HTTP server on a free port that answers 200 only to Basic credentials for ADMIN
		// with the password it accepts, otherwise 401; -1 means no body.
		HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String strGood = "Basic " + Base64.getEncoder().encodeToString("ADMIN:hostpass".getBytes());
		host.createContext("/", exchange -> {
			exchange.sendResponseHeaders(strGood.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 401, -1);
			exchange.close();
		});
		host.start();
		try (Connection cn = AppServer.getConnection()) {
			DBTableAuthenticator authenticator = new DBTableAuthenticator();
			authenticator.setConnection(cn);
			// With an authenticate host set, the password is checked there, so the ADMIN password
			// that login() uses elsewhere is refused with the wrong-password reason.
			authenticator.setAuthenticateHost("http://127.0.0.1:" + host.getAddress().getPort() + "/");
			try {
				authenticator.verifyPassword("ADMIN", "admin");
				// Reached only when verifyPassword did not throw; an AssertionError is not an
				// AppException, so it passes the catch below.
				throw new AssertionError("the host refused it");
			} catch (AppException e) {
				assertEquals("MELDEVEL-00006", e.getReason());
			}
			assertEquals("1", authenticator.verifyPassword("ADMIN", "hostpass"));
		} finally {
			// Stops the host without waiting for exchanges to finish.
			host.stop(0);
		}
	}
}
