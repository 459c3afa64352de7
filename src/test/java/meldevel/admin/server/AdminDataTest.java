/*
 * Drives the administration beans end to end through TestClient, logged in as ADMIN, and checks
 * each effect both in the bean's own query answers and directly in the AM_ tables by SQL. Each
 * test creates its own rows (users, groups, modules, address rules, parameters) with the beans'
 * insert calls or createUser, then removes most of them with the beans' delete calls, since the
 * tests share the database the web application uses. Call data goes as alternating name, value
 * arguments. Query answers are Vectors of row Vectors of strings, which TestClient.row builds for
 * the comparisons.
 */
package meldevel.admin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldevel.transport.Packet;
import com.meldevel.util.Cache;

import java.util.Vector;

import meldevel.express.FieldInfo;

import org.junit.Test;

public class AdminDataTest {
	/**
	 * Prefix of the fully qualified bean class names that call() sends as the packet's class name.
	 */
	private static final String SERVER = "meldevel.admin.server.";

	/**
	 * Each call opens a new session, so every test logs in afresh and depends on the ADMIN account
	 * existing in the shared database.
	 */
	private static TestClient admin() throws Exception {
		return TestClient.login("ADMIN", "admin");
	}

	/**
	 * Unchecked cast of a call's RETURN value, which for query calls is a Vector of row Vectors.
	 */
	private static Vector list(Object objReturn) {
		return (Vector) objReturn;
	}

	@Test
	public void parameterLifecycle() throws Exception {
		TestClient admin = admin();
		String strBean = SERVER + "ParameterBean";
		admin.call(strBean, "insert", "PAR_TYPE", "TEST", "PAR_NAME", "P_ONE", "PAR_VALUE", "v1", "DESCRIPTION", "first");
		// PAR_NAME "P_ON" still finds P_ONE, so the test relies on the query matching names
		// partially; the empty PAR_TYPE does not exclude the row of type TEST.
		Object[] objFind = {"PAR_TYPE", "", "PAR_NAME", "P_ON", "PAR_VALUE", "", "DESCRIPTION", ""};
		// One row, in column order type, name, value, description.
		assertEquals(TestClient.row(TestClient.row("TEST", "P_ONE", "v1", "first")), admin.callReturn(strBean, "query", objFind));
		admin.call(strBean, "update", "PAR_TYPE", "TEST", "PAR_NAME", "P_ONE", "PAR_VALUE", "v2", "DESCRIPTION", "");
		// Only the value column (index 2) is checked after the update.
		assertEquals("v2", ((Vector) list(admin.callReturn(strBean, "query", objFind)).elementAt(0)).elementAt(2));
		admin.call(strBean, "delete", "PAR_TYPE", "TEST", "PAR_NAME", "P_ONE");
		assertEquals(0, list(admin.callReturn(strBean, "query", objFind)).size());
	}

	@Test
	public void userLifecycleAndAddresses() throws Exception {
		TestClient admin = admin();
		String strBean = SERVER + "UserBean";
		// insert answers the new USER_ID in the response packet, which must equal the id stored
		// under that name.
		String strUserID = admin.call(strBean, "insert", "USER_NAME", "NEWUSER", "FULL_NAME", "New", "PASSWORD", "secret1", "EXPIRE_STATUS", "1").getString("USER_ID");
		assertEquals(strUserID, TestClient.value("SELECT USER_ID FROM AM_USER WHERE USER_NAME='NEWUSER'"));
		admin.call(strBean, "update", "USER_ID", strUserID, "FULL_NAME", "Renamed");
		// Index 2 of a user query row holds FULL_NAME.
		assertEquals("Renamed", ((Vector) list(admin.callReturn(strBean, "query", "USER_NAME", "NEWUSER")).elementAt(0)).elementAt(2));

		Object[] objUser = {"USER_ID", strUserID, "USER_NAME", "NEWUSER"};
		// IP_DETAIL is a Vector of one-column rows, one address per row.
		admin.call(strBean, "storeIPDetail", "USER_ID", strUserID, "USER_NAME", "NEWUSER", "IP_DETAIL", TestClient.row(TestClient.row("127.0.0.1"), TestClient.row("10.0.0.2")));
		assertEquals(2, admin.call(strBean, "loadIPDetail", objUser).getVector("IP_DETAIL").size());
		TestClient.login("NEWUSER", "secret1");
		// Storing again replaces the list rather than adding to it: the load then gives only
		// 10.0.0.3.
		admin.call(strBean, "storeIPDetail", "USER_ID", strUserID, "USER_NAME", "NEWUSER", "IP_DETAIL", TestClient.row(TestClient.row("10.0.0.3")));
		assertEquals(TestClient.row(TestClient.row("10.0.0.3")), admin.call(strBean, "loadIPDetail", objUser).getVector("IP_DETAIL"));
		assertEquals("MELDEVEL-00012", new TestClient().callError(SERVER + "PermissionBean", "login", "strUserName", "NEWUSER", "strPassword", "secret1"));
		admin.call(strBean, "removeIPDetail", objUser);
		assertEquals(0, admin.call(strBean, "loadIPDetail", objUser).getVector("IP_DETAIL").size());
		TestClient.login("NEWUSER", "secret1");

		admin.call(strBean, "delete", "USER_ID", strUserID);
		assertEquals(0, list(admin.callReturn(strBean, "query", "USER_NAME", "NEWUSER")).size());

		// A name holding a single quote; the insert, store and load must all cope with it.
		String strQuotedID = admin.call(strBean, "insert", "USER_NAME", "O'NEIL", "PASSWORD", "secret1").getString("USER_ID");
		admin.call(strBean, "storeIPDetail", "USER_ID", strQuotedID, "USER_NAME", "O'NEIL", "IP_DETAIL", TestClient.row(TestClient.row("127.0.0.1")));
		// This load gets only USER_ID, without USER_NAME.
		assertEquals(TestClient.row(TestClient.row("127.0.0.1")), admin.call(strBean, "loadIPDetail", "USER_ID", strQuotedID).getVector("IP_DETAIL"));
	}

	@Test
	public void groupLifecycleAndMembers() throws Exception {
		TestClient admin = admin();
		String strBean = SERVER + "MemberBean";
		// createUser also makes a group with the same id as the user and puts the user in it, so
		// the user starts in one group.
		String strUserID = TestClient.createUser("MEMBER");
		String strGroupID = admin.call(strBean, "insert", "NAME", "TEAM").getString("GROUP_ID");
		admin.call(strBean, "update", "GROUP_ID", strGroupID, "DESCRIPTION", "The team");
		// The query row is id, name, description, a null fourth column and "1".
		assertEquals(TestClient.row(TestClient.row(strGroupID, "TEAM", "The team", null, "1")), admin.callReturn(strBean, "query", "NAME", "TEAM"));
		Vector vtUser = TestClient.row(strUserID);
		admin.call(strBean, "copyUser", "NEW_GROUP", strGroupID, "USER", vtUser);
		// Copying twice still leaves one membership row for the team, so a repeated copy adds no
		// duplicate.
		admin.call(strBean, "copyUser", "NEW_GROUP", strGroupID, "USER", vtUser);
		// ORDER BY 1 sorts by group id; the expected order assumes the team's id is below the
		// createUser id, which is a sequence value plus 10000.
		String strMember = "SELECT GROUP_ID FROM AM_GROUP_USER WHERE USER_ID=" + strUserID + " ORDER BY 1";
		assertEquals(TestClient.row(TestClient.row(strGroupID), TestClient.row(strUserID)), TestClient.query(strMember));
		// Moving from the team to group 1 changes that membership row to 1 and leaves the user's
		// own group alone.
		admin.call(strBean, "moveUser", "NEW_GROUP", "1", "OLD_GROUP", strGroupID, "USER", vtUser);
		assertEquals(TestClient.row(TestClient.row("1"), TestClient.row(strUserID)), TestClient.query(strMember));
		// Removal from group 1 leaves only the user's own group.
		admin.call(strBean, "removeUserFromGroup", "GROUP_ID", "1", "USER", vtUser);
		assertEquals(TestClient.row(TestClient.row(strUserID)), TestClient.query(strMember));

		// Both status calls set 0; they are checked together in STATUS and EXPIRE_STATUS.
		admin.call(strBean, "changeUserStatus", "STATUS", "0", "USER", vtUser);
		admin.call(strBean, "changePasswordStatus", "STATUS", "0", "USER", vtUser);
		assertEquals(TestClient.row(TestClient.row("0", "0")), TestClient.query("SELECT STATUS,EXPIRE_STATUS FROM AM_USER WHERE USER_ID=" + strUserID));
		admin.call(strBean, "changeGroupStatus", "STATUS", "0", "GROUP", TestClient.row(strGroupID));
		// PARENT_GROUP gets strUserID, which createUser also used as the id of the user's own
		// group, so the team becomes that group's child.
		admin.call(strBean, "moveGroup", "PARENT_GROUP", strUserID, "GROUP", TestClient.row(strGroupID));
		assertEquals(TestClient.row(TestClient.row("0", strUserID)), TestClient.query("SELECT STATUS,PARENT_ID FROM AM_GROUP WHERE GROUP_ID=" + strGroupID));
		// These read the database's global properties; LoginTest restores the expire duration to
		// 90 after changing it.
		assertEquals("90", admin.call(strBean, "getPassExpireDuration").getString("mstrPassDur"));
		assertEquals("6", admin.call(strBean, "getPasswordMinimumLength").getString("mstrPassLength"));
		admin.call(strBean, "delete", "GROUP_ID", strGroupID);
		assertEquals(0, list(admin.callReturn(strBean, "query", "NAME", "TEAM")).size());
	}

	@Test
	public void moduleLifecycleAndStructure() throws Exception {
		TestClient admin = admin();
		String strBean = SERVER + "ModuleBean";
		// A module (OBJ_TYPE M) under parent 1 at order 99; insert answers its OBJECT_ID.
		String strObjectID = admin.call(strBean, "insert", "NAME", "NewModule", "OBJ_TYPE", "M", "PARENT_ID", "1", "ORD", "99").getString("OBJECT_ID");
		admin.call(strBean, "update", "OBJECT_ID", strObjectID, "DESCRIPTION", "A module");
		assertEquals("A module", ((Vector) list(admin.callReturn(strBean, "query", "NAME", "NewModule")).elementAt(0)).elementAt(2));
		Thread.sleep(1100); // the configuration change stamp counts seconds
		// The OBJECT list gives the children of parent 1 in order, so the new module is expected
		// second, after object 2.
		admin.call(strBean, "updateStructure", "PARENT_ID", "1", "OBJECT", TestClient.row("2", strObjectID));
		// The first menu root row keeps its children at index 3; index 1 of a child row is its
		// name.
		Vector vtChild = (Vector) ((Vector) list(admin.callReturn(SERVER + "PermissionBean", "queryMenuData")).elementAt(0)).elementAt(3);
		assertEquals("NewModule", ((Vector) vtChild.elementAt(1)).elementAt(1));
		admin.call(strBean, "delete", "OBJECT_ID", strObjectID);
		assertEquals(0, list(admin.callReturn(strBean, "query", "NAME", "NewModule")).size());
		// Clears Cache in this JVM, which the embedded server shares, after the module has been
		// removed.
		Cache.clearCache();
	}

	@Test
	public void addressRuleLifecycleAndOrder() throws Exception {
		TestClient admin = admin();
		String strBean = SERVER + "IPBean";
		// insert answers the new rule's ADDR_ID.
		String strFirst = admin.call(strBean, "insert", "NAME", "RULE1", "GRANT_TYPE", "1", "ORD", "1").getString("ADDR_ID");
		String strSecond = admin.call(strBean, "insert", "NAME", "RULE2", "GRANT_TYPE", "1", "ORD", "2").getString("ADDR_ID");
		admin.call(strBean, "update", "ADDR_ID", strFirst, "DESCRIPTION", "First");
		assertEquals("First", ((Vector) list(admin.callReturn(strBean, "query", "NAME", "RULE1")).elementAt(0)).elementAt(2));
		// Each row is an id and its new ORD, which swaps the two rules.
		admin.call(strBean, "updateOrder", "IP_LIST", TestClient.row(TestClient.row(strFirst, "2"), TestClient.row(strSecond, "1")));
		// In LIKE, _ matches one character, so 'RULE_' picks RULE1 and RULE2.
		assertEquals(TestClient.row(TestClient.row("RULE2"), TestClient.row("RULE1")), TestClient.query("SELECT NAME FROM AM_CLIENT_ADDR WHERE NAME LIKE 'RULE_' ORDER BY ORD"));
		// Taken as the action log of the updateOrder call, the newest log at that point.
		String strLogID = TestClient.value("SELECT MAX(LOG_ID) FROM AM_LOG_OBJECT");
		// One history row per changed rule with ORD's old and new value: the first rule 1 to 2,
		// then the second 2 to 1, in CHANGE_ID order.
		assertEquals(TestClient.row(TestClient.row("ORD", "1", "2"), TestClient.row("ORD", "2", "1")), TestClient.query("SELECT S.NAME,S.OLD_VALUE,S.NEW_VALUE FROM AM_SUB_DATA_HISTORY S,AM_DATA_HISTORY D WHERE S.CHANGE_ID=D.CHANGE_ID AND D.LOG_ID=" + strLogID + " ORDER BY D.CHANGE_ID"));
		admin.call(strBean, "delete", "ADDR_ID", strFirst);
		admin.call(strBean, "delete", "ADDR_ID", strSecond);
		// Query by "RULE" finds neither rule after the deletes, so names match partially here too.
		assertEquals(0, list(admin.callReturn(strBean, "query", "NAME", "RULE")).size());
	}

	@Test
	public void expressConfigurationIsReplacedAndLoaded() throws Exception {
		TestClient admin = admin();
		String strBean = SERVER + "ExpressConfigBean";
		admin.call(strBean, "update", "OBJECT_ID", "6", "CLASSNAME", "Old", "DEFINITION", "def", "DICTIONARY", "dic");
		// A second update for object 6 with another class name; the count of 1 shows the row is
		// replaced, not added.
		admin.call(strBean, "update", "OBJECT_ID", "6", "CLASSNAME", "New", "DEFINITION", "def", "DICTIONARY", "dic");
		assertEquals("1", TestClient.value("SELECT COUNT(*) FROM AM_EXPRESS WHERE OBJECT_ID=6"));
		// The module is looked up by its class name in upper case; the test relies on object 6
		// being that module.
		Packet pk = admin.call(strBean, "loadModule", "NAME", "MELDEVEL.ADMIN.SERVER.EXPRESSCONFIGBEAN");
		assertEquals(TestClient.row("New", "def", "dic"), TestClient.row(pk.getString("CLASSNAME"), pk.getString("DEFINITION"), pk.getString("DICTIONARY")));
		// A module without an express row answers a null CLASSNAME rather than failing.
		assertNull(admin.call(strBean, "loadModule", "NAME", "meldevel.admin.server.IPBean").getString("CLASSNAME"));
	}

	@Test
	public void sessionsAreListedAndEnded() throws Exception {
		TestClient admin = admin();
		String strBean = SERVER + "SessionMonitorBean";
		TestClient.createUser("WATCHED");
		TestClient watched = TestClient.login("WATCHED", "secret1");
		String strSessionID = null;
		// Column 1 of a session row is the user name and column 0 the session id; if WATCHED is
		// not listed, delete gets a null ID.
		for (Object objRow : list(admin.callReturn(strBean, "query")))
			if ("WATCHED".equals(((Vector) objRow).elementAt(1)))
				strSessionID = (String) ((Vector) objRow).elementAt(0);
		admin.call(strBean, "delete", "ID", strSessionID);
		// After its session is ended, WATCHED's client gets the same reason as a client that never
		// logged in.
		assertEquals("MELDEVEL-00003", watched.callError(SERVER + "PermissionBean", "queryPermissionData"));
		// An unknown session id gives an error rather than a silent success.
		assertEquals("MELDEVEL-00009", admin.callError(strBean, "delete", "ID", "none"));
	}

	@Test
	public void tableFieldsAreListed() throws Exception {
		TestClient admin = admin();
		// $NAME names the table; INFO holds one FieldInfo per column.
		Vector vtInfo = admin.call("meldevel.express.server.SingleListBean", "loadFields", "$NAME", "AM_USER").getVector("INFO");
		FieldInfo fi = (FieldInfo) vtInfo.elementAt(0);
		// AM_USER is expected to have nine columns, the first USER_ID, mandatory and with a
		// positive length.
		assertEquals(9, vtInfo.size());
		assertTrue(fi.name.equals("USER_ID") && fi.mandatory && fi.length > 0);
		// A table name followed by extra SQL is refused with a message starting "Invalid object
		// name".
		assertTrue(admin.callError("meldevel.express.server.SingleListBean", "loadFields", "$NAME", "AM_USER; DROP").startsWith("Invalid object name"));
	}

	@Test
	public void definitionAloneServesAnEntity() throws Exception {
		TestClient admin = admin();
		// The createUser id is also the id of the user's own group, so it serves as GROUP_ID.
		String strGroupID = TestClient.createUser("GRANTED");
		// Calls go to this entity name instead of a bean in the server package; insert, query and
		// delete are expected to work on group right rows.
		String strEntity = "meldevel.admin.GroupRight";
		admin.call(strEntity, "insert", "GROUP_ID", strGroupID, "OBJECT_ID", "7", "RIGHT_CODE", "S");
		assertEquals(TestClient.row(TestClient.row(strGroupID, "7", "S")), admin.callReturn(strEntity, "query", "GROUP_ID", strGroupID));
		// After S on object 7 is granted to the group, GRANTED's permissions are exactly
		// FormParameter with S, so object 7 is that form in this database.
		assertTrue(TestClient.login("GRANTED", "secret1").call(SERVER + "PermissionBean", "queryPermissionData").getData().get("RETURN")
			.equals(TestClient.row(TestClient.row("meldevel.admin.client.form.FormParameter", "S"))));
		admin.call(strEntity, "delete", "GROUP_ID", strGroupID, "OBJECT_ID", "7", "RIGHT_CODE", "S");
		assertEquals(0, list(admin.callReturn(strEntity, "query", "GROUP_ID", strGroupID)).size());
		// An unknown entity gives a message ending "not found".
		assertTrue(admin.callError("meldevel.admin.Nothing", "query").endsWith("not found"));
	}
}
