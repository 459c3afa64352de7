/*
 * Runs the application's web module in an embedded Jetty server, started lazily on first use and
 * shared by every test in the JVM, and talks to it by posting serialized Packets to /server. A
 * TestClient instance keeps the session cookie from the latest Set-Cookie, so successive calls on
 * one instance share a login while a new instance starts with none. Static helpers run SQL on a
 * connection from AppServer in this JVM after making sure the server is up, and create users, set
 * policies and build row Vectors for assertions.
 */
package meldevel.admin.server;

import com.meldevel.database.Database;
import com.meldevel.transport.Packet;
import com.meldevel.transport.TransportFactory;
import com.meldevel.util.AppException;
import com.meldevel.util.Cache;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Vector;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

// The real web application (web.xml) in embedded Jetty, started once, and a client that posts
// packets to it in one session
public class TestClient {
	/**
	 * Set once under the class lock and never stopped.
	 */
	private static Server mServer;
	private String mstrCookie;

	/**
	 * Synchronized so concurrent first callers start just one server; port 0 lets the system
	 * choose a free port, read back from the first connector.
	 */
	public static synchronized int getPort() throws Exception {
		if (mServer == null) {
			mServer = new Server(new InetSocketAddress("127.0.0.1", 0));
			WebAppContext context = new WebAppContext("src/main/webapp", "/");
			// Loads classes from the test class path first, so the server and the tests share
			// statics such as Cache and AppServer.
			context.setParentLoaderPriority(true);
			mServer.setHandler(context);
			mServer.start();
		}
		return ((ServerConnector) mServer.getConnectors()[0]).getLocalPort();
	}

	public static TestClient login(String strUserName, String strPassword, Object... objData) throws Exception {
		TestClient client = new TestClient();
		// Extra pairs first, then user name and password; with ForceLogin, TRUE the array has 6
		// elements.
		Object[] objLogin = Arrays.copyOf(objData, objData.length + 4);
		System.arraycopy(new Object[] {"strUserName", strUserName, "strPassword", strPassword}, 0, objLogin, objData.length, 4);
		client.call("meldevel.admin.server.PermissionBean", "login", objLogin);
		return client;
	}

	// Posts a call (data as name, value pairs) and answers the response, throwing what the bean threw
	public Packet call(String strClassName, String strFunctionName, Object... objData) throws Exception {
		Packet pk = TransportFactory.createPacket();
		pk.setClassName(strClassName);
		pk.setFunctionName(strFunctionName);
		// objData must have even length; an odd length throws ArrayIndexOutOfBoundsException on i
		// + 1.
		for (int i = 0; i < objData.length; i += 2)
			pk.getData().put(objData[i], objData[i + 1]);
		HttpURLConnection cn = (HttpURLConnection) new URL("http://127.0.0.1:" + getPort() + "/server").openConnection();
		cn.setDoOutput(true);
		// Sending the cookie back keeps the server on this client's session.
		if (mstrCookie != null)
			cn.setRequestProperty("Cookie", mstrCookie);
		try (ObjectOutputStream out = new ObjectOutputStream(cn.getOutputStream())) {
			out.writeObject(pk);
		}
		// Only the name=value part is kept; a later Set-Cookie replaces it.
		if (cn.getHeaderField("Set-Cookie") != null)
			mstrCookie = cn.getHeaderField("Set-Cookie").split(";")[0];
		try (ObjectInputStream in = new ObjectInputStream(cn.getInputStream())) {
			pk = (Packet) in.readObject();
		}
		// The server reports a bean's exception in the EXCEPTION entry; rethrowing it lets callers
		// catch AppException and read its reason.
		if (pk.getData().get("EXCEPTION") != null)
			throw (Exception) pk.getData().get("EXCEPTION");
		return pk;
	}

	public Object callReturn(String strClassName, String strFunctionName, Object... objData) throws Exception {
		return call(strClassName, strFunctionName, objData).getData().get("RETURN");
	}

	// The reason (or message) of what the call threw, null when it succeeded
	public String callError(String strClassName, String strFunctionName, Object... objData) {
		try {
			call(strClassName, strFunctionName, objData);
			return null;
		} catch (AppException e) {
			return e.getReason();
		} catch (Exception e) {
			// String.valueOf turns a null message into "null", so a null answer always means
			// success.
			return String.valueOf(e.getMessage());
		}
	}

	public static Vector query(String strSQL) throws Exception {
		// Starts the web application before AppServer is asked for a connection.
		getPort();
		try (Connection cn = AppServer.getConnection()) {
			return Database.executeQuery(cn, strSQL);
		}
	}

	public static void update(String strSQL) throws Exception {
		getPort();
		try (Connection cn = AppServer.getConnection()) {
			Database.executeUpdate(cn, strSQL);
		}
	}

	public static String value(String strSQL) throws Exception {
		// First column of the first row; an empty result throws ArrayIndexOutOfBoundsException.
		return (String) ((Vector) query(strSQL).elementAt(0)).elementAt(0);
	}

	// A user of password secret1 in a group of the same id (status 1, or the one given), out of the
	// sequences' range; answers the id
	public static String createUser(String strUserName, String... strGroupStatus) throws Exception {
		// The next sequence value plus 10000, used as both user id and group id.
		String strUserID = value("SELECT AM_USER_SEQ.NEXTVAL+10000 FROM DUAL");
		// EXPIRE_STATUS 1 and MODIFIED_PASSWORD set to now, so the new password is not expired.
		update("INSERT INTO AM_USER(USER_ID,USER_NAME,PASSWORD,STATUS,EXPIRE_STATUS,MODIFIED_PASSWORD) VALUES(" + strUserID + ",'" + strUserName + "','secret1',1,1,SYSDATE)");
		update("INSERT INTO AM_GROUP(GROUP_ID,NAME,STATUS) VALUES(" + strUserID + ",'G" + strUserName + "'," + (strGroupStatus.length > 0 ? strGroupStatus[0] : "1") + ")");
		update("INSERT INTO AM_GROUP_USER(GROUP_ID,USER_ID) VALUES(" + strUserID + "," + strUserID + ")");
		return strUserID;
	}

	public static void setPolicy(String strName, String strValue) throws Exception {
		// Clearing Cache afterwards makes the server read the new value on its next use.
		update("UPDATE AM_GLOBAL_PROPERTY SET VALUE='" + strValue + "' WHERE NAME='" + strName + "'");
		Cache.clearCache();
	}

	/**
	 * A new modifiable Vector holding the values in argument order.
	 */
	public static Vector row(Object... objValue) {
		return new Vector(Arrays.asList(objValue));
	}
}
