package meldevel.admin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class LoginTest {
	private static final String PERMISSION = "meldevel.admin.server.PermissionBean";

	@Test
	public void adminLogsInAndGetsMenu() throws Exception {
		assertEquals("MELDEVEL-00003", new TestClient().callError(PERMISSION, "queryMenuData"));
		TestClient admin = new TestClient();
		Vector vtPermission = admin.call(PERMISSION, "login", "strUserName", "ADMIN", "strPassword", "admin").getVector("vtPermission");
		assertTrue(vtPermission.contains(TestClient.row("meldevel.admin.server.UserBean", "S")));
		Vector vtMenu = (Vector) admin.callReturn(PERMISSION, "queryMenuData");
		Vector vtRoot = (Vector) vtMenu.elementAt(0);
		assertEquals("Administration", vtRoot.elementAt(1));
		Vector vtChild = (Vector) vtRoot.elementAt(3);
		assertEquals("meldevel.admin.server.UserBean", ((Vector) vtChild.elementAt(0)).elementAt(1));
	}
}
