/*
 * Base class for the admin entity beans. The constructor installs AppAuthenticator,
 * DataHistoryUtil logging and a response packet, and open() binds the authenticator and the logger
 * to one new connection.
 */
package meldevel.admin.server;

import com.meldevel.transport.DBEntityServletProcessor;
import com.meldevel.transport.TransportFactory;
import com.meldevel.util.AppException;

public abstract class AppEntityProcessor extends DBEntityServletProcessor
{
    protected AppEntityProcessor() {
        authenticator = new AppAuthenticator();
        log = new DataHistoryUtil();
        response = TransportFactory.createPacket();
    }

    public void open() throws Exception {
        // While the session carries PasswordExpired, every call except changePassword is refused
        // before any connection is taken.
        if(server.session.getAttribute("PasswordExpired") != null && !request.getFunctionName().equals("changePassword"))
            throw new AppException("MELDEVEL-10003");
        mcnMain = AppServer.getConnection();
        ((AppAuthenticator)authenticator).setConnection(mcnMain);
        ((DataHistoryUtil)log).setConnection(mcnMain);
        ((DataHistoryUtil)log).setIPAddress(server.httpRequest.getRemoteAddr());
    }

    public void checkConfigurationChange() throws Exception {
        AppAuthenticator.checkConfigurationChange(mcnMain);
    }
}
