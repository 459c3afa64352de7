/*
 * Rewrites the display order of client addresses. Each IP_LIST row holds ADDR_ID at index 0 and
 * the new ORD at index 1. Each update is logged before and after under one log header. The method
 * then commits and notifies AppAuthenticator.
 */
package meldevel.admin.server;

import com.meldevel.util.StringEscapeUtil;

import java.sql.PreparedStatement;
import java.util.Vector;

public class IPBean extends AppEntityProcessor {
  public void updateOrder() throws Exception {
    try {
      open(false);
      if (this.log != null) {
        this.mstrLogID = this.log.logHeader(getModuleName(), this.server.sessionUserName, "I");
      }
      String strSQL = "UPDATE AM_CLIENT_ADDR SET ORD=? WHERE ADDR_ID=?";
      PreparedStatement stmt = this.mcnMain.prepareStatement(strSQL);
      Vector vtIP = this.request.getVector("IP_LIST");
      for (int index = 0; index < vtIP.size(); index++) {
        Vector vtIPRow = (Vector)vtIP.elementAt(index);
        // The ID returned by logBeforeUpdate is passed to logAfterUpdate once the update has run,
        // so each row change is bracketed in the log.
        Vector vtChangeID = this.log.logBeforeUpdate(this.mstrLogID, "AM_CLIENT_ADDR", "ADDR_ID='" + StringEscapeUtil.escapeSql(vtIPRow.elementAt(0).toString()) + "'");
        stmt.setString(1, vtIPRow.elementAt(1).toString());
        stmt.setString(2, vtIPRow.elementAt(0).toString());
        stmt.executeUpdate();
        this.log.logAfterUpdate(vtChangeID);
      } 
      stmt.close();
      this.mcnMain.commit();
      this.mcnMain.setAutoCommit(true);
      // The notification runs only after the commit has succeeded.
      AppAuthenticator.notifyAuthenticationChanged(this.mcnMain);
    } finally {
      close();
    } 
  }
}
