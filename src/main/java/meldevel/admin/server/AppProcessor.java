/*
 * Gives DBServletProcessor the same setup that AppEntityProcessor gives entity beans. The
 * authenticator and the history logger both use the connection that open() obtains.
 */
package meldevel.admin.server;

import com.meldevel.transport.DBServletProcessor;
import com.meldevel.transport.TransportFactory;
import com.meldevel.util.AppException;

public class AppProcessor extends DBServletProcessor {
	public AppProcessor() {
		authenticator = new AppAuthenticator();
		log = new DataHistoryUtil();
		response = TransportFactory.createPacket();
	}
	
	public void open() throws Exception {
		// A session flagged PasswordExpired may only call changePassword.
		if (null != server.session.getAttribute("PasswordExpired") &&
			!request.getFunctionName().equals("changePassword"))
			throw new AppException("MELDEVEL-10003");
		mcnMain = AppServer.getConnection();
		((AppAuthenticator) authenticator).setConnection(mcnMain);
		((DataHistoryUtil) log).setConnection(mcnMain);
		((DataHistoryUtil) log).setIPAddress(server.httpRequest.getRemoteAddr());
	}
}
