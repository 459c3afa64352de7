/*
 * Checks the access log and action log viewer beans against rows the server writes during the test
 * itself. Each test makes a fresh user with loginWithAllRights and acts as that user, so the logs
 * get entries under that user id. It then filters by today's date and that id, compares the rows,
 * deletes some and checks the tables directly. A query with every filter empty is expected to be
 * refused.
 */
package meldevel.admin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.meldevel.transport.Packet;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

import org.junit.Test;

public class LogTest {
	private static final String ACCESS = "meldevel.admin.server.AccessLogViewerBean";
	private static final String ACTION = "meldevel.admin.server.ActionLogViewerBean";
	/**
	 * Formatted dd/MM/yyyy, the form the viewers' date filters take, and fixed when the class
	 * loads.
	 */
	private static final String TODAY = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

	private static TestClient loginWithAllRights(String strUserName) throws Exception {
		String strUserID = TestClient.createUser(strUserName);
		// Grants the new user's own group, which has the user's id, every right code on every
		// object of type M, through a cross join of AM_OBJECT and AM_RIGHT.
		TestClient.update("INSERT INTO AM_GROUP_RIGHT(GROUP_ID,OBJECT_ID,RIGHT_CODE) SELECT " + strUserID + ",OBJECT_ID,CODE FROM AM_OBJECT,AM_RIGHT WHERE OBJ_TYPE='M'");
		return TestClient.login(strUserName, "secret1");
	}

	@Test
	public void accessLogIsRecordedQueriedAndDeleted() throws Exception {
		TestClient client = loginWithAllRights("ACCESSOR");
		String strUserID = TestClient.value("SELECT USER_ID FROM AM_USER WHERE USER_NAME='ACCESSOR'");
		// Three accesses to object 7 and one to object 8 give four log rows; the call for 999999
		// fails and adds none, as the count of 4 shows.
		for (String strModule : new String[] {"7", "7", "7", "8"})
			client.call(ACCESS, "logModuleAccess", "strModule", strModule);
		assertNotNull(client.callError(ACCESS, "logModuleAccess", "strModule", "999999"));
		assertEquals("4", TestClient.value("SELECT COUNT(*) FROM AM_LOG_ACCESS WHERE USER_ID=" + strUserID));

		// Name, value array; index 9 is the value of ACCESS_COUNT.
		Object[] objFilter = {"FROM_DATE", TODAY, "TO_DATE", TODAY, "USER", strUserID, "OBJECT", "", "ACCESS_COUNT", ""};
		Vector vtRow = (Vector) client.callReturn(ACCESS, "query", objFilter);
		// Compared as sets because the row order is not fixed; each row is user, null, object and
		// access count.
		assertEquals(new HashSet(TestClient.row(TestClient.row(strUserID, null, "7", "3"), TestClient.row(strUserID, null, "8", "1"))), new HashSet(vtRow));
		// An access count of 2 keeps object 7 with 3 accesses and drops object 8 with 1.
		objFilter[9] = "2";
		assertEquals(TestClient.row(TestClient.row(strUserID, null, "7", "3")), client.callReturn(ACCESS, "query", objFilter));
		assertEquals("MELDEVEL-00001", client.callError(ACCESS, "query", "FROM_DATE", "", "TO_DATE", "", "USER", "", "OBJECT", "", "ACCESS_COUNT", ""));

		// Empty dates are accepted here when user and object are given; there is one row per
		// access, 3 for object 7.
		Vector vtDetail = (Vector) client.callReturn(ACCESS, "queryDetail", "FROM_DATE", "", "TO_DATE", "", "USER", strUserID, "OBJECT", "7");
		assertEquals(3, vtDetail.size());
		// Column 1 of a detail row is the client's address, the loopback the tests connect from.
		assertEquals("127.0.0.1", ((Vector) vtDetail.elementAt(0)).elementAt(1));

		// Delete takes rows of user and object within the date range; only object 7's rows go,
		// leaving object 8.
		client.call(ACCESS, "delete", "FROM_DATE", TODAY, "TO_DATE", TODAY, "ACCESS_LOG", TestClient.row(TestClient.row(strUserID, "7")));
		assertEquals(TestClient.row(TestClient.row("8")), TestClient.query("SELECT OBJECT_ID FROM AM_LOG_ACCESS WHERE USER_ID=" + strUserID));
		Packet pkCombo = client.call(ACCESS, "queryComboData");
		assertTrue(pkCombo.getVector("USER").size() > 0 && pkCombo.getVector("OBJECT").size() > 0);
	}

	@Test
	public void systemPolicyUpdateIsLoggedAndViewed() throws Exception {
		TestClient client = loginWithAllRights("POLICYMAKER");
		String strUserID = TestClient.value("SELECT USER_ID FROM AM_USER WHERE USER_NAME='POLICYMAKER'");
		String strPolicy = "meldevel.admin.server.SystemPolicyBean";
		try (Connection cn = AppServer.getConnection()) {
			// Read on a connection in the test JVM; 5 is the value that setPolicy restores in the
			// finally block.
			assertEquals("5", AppAuthenticator.getPolicy(cn, "MAX_LOGIN_FAILURE"));
			Thread.sleep(1100); // the configuration change stamp counts seconds
			// mvtName and mvtValue are parallel: MAX_LOGIN_FAILURE becomes 6 and NEW_POLICY is
			// added with "on".
			client.call(strPolicy, "update", "mvtName", TestClient.row("MAX_LOGIN_FAILURE", "NEW_POLICY"), "mvtValue", TestClient.row("6", "on"));
			assertTrue(((Vector) client.callReturn(strPolicy, "query")).contains(TestClient.row("NEW_POLICY", "on")));
			// The new value is seen on the same connection with no Cache clear by the test.
			assertEquals("6", AppAuthenticator.getPolicy(cn, "MAX_LOGIN_FAILURE"));
		} finally {
			// Restores 5 and clears Cache; NEW_POLICY is left in place.
			TestClient.setPolicy("MAX_LOGIN_FAILURE", "5");
		}

		Object[] objFilter = {"FROM_DATE", TODAY, "TO_DATE", TODAY, "USER", strUserID, "OBJECT", "", "RIGHT", ""};
		Vector vtLog = (Vector) client.callReturn(ACTION, "query", objFilter);
		// The policy update is the only action logged for this user today.
		assertEquals(1, vtLog.size());
		Vector vtHeader = (Vector) vtLog.elementAt(0);
		// Header columns 4 and 5 are the form class and right code, 6 the log id and 7 the result.
		assertEquals(TestClient.row("meldevel.admin.client.form.FormSystemPolicy", "U"), new Vector(vtHeader.subList(4, 6)));
		assertEquals("SUCCESS", vtHeader.elementAt(7));
		String strLogID = (String) vtHeader.elementAt(6);
		Vector vtChange = (Vector) client.callReturn(ACTION, "queryTableChange", "mstrLogID", strLogID);
		// Two table changes for that log: the update of MAX_LOGIN_FAILURE (type U) and the insert
		// of NEW_POLICY (type I); index 3 holds the change id.
		assertEquals(2, vtChange.size());
		Vector vtUpdate = (Vector) vtChange.elementAt(0);
		assertEquals("U", vtUpdate.elementAt(2));
		assertEquals("I", ((Vector) vtChange.elementAt(1)).elementAt(2));
		// The column change of the update is VALUE from 5 to 6.
		assertEquals(TestClient.row(TestClient.row("VALUE", "5", "6")), client.callReturn(ACTION, "queryColumnChange", "strChangeID", vtUpdate.elementAt(3)));

		// Deleting a log removes its log row, its data history and the sub rows of its changes.
		client.call(ACTION, "delete", "vtSelected", TestClient.row(strLogID));
		assertEquals("0", TestClient.value("SELECT COUNT(*) FROM AM_LOG_OBJECT WHERE LOG_ID=" + strLogID));
		assertEquals("0", TestClient.value("SELECT COUNT(*) FROM AM_DATA_HISTORY WHERE LOG_ID=" + strLogID));
		assertEquals("0", TestClient.value("SELECT COUNT(*) FROM AM_SUB_DATA_HISTORY WHERE CHANGE_ID=" + vtUpdate.elementAt(3)));
		assertEquals("MELDEVEL-00001", client.callError(ACTION, "query", "FROM_DATE", "", "TO_DATE", "", "USER", "", "OBJECT", "", "RIGHT", ""));
		assertEquals(3, client.call(ACTION, "queryComboData").getData().size() - 1);
	}
}
