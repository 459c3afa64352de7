/*
 * Maintains the menu tree in AM_OBJECT. updateStructure places each listed object under PARENT_ID,
 * with ORD set to its position in the list. loadParameter and storeParameter move NAME and
 * DESCRIPTION between the request, these fields and the response.
 */
package meldevel.admin.server;

import com.meldevel.database.Database;
import com.meldevel.util.StringUtil;

import java.sql.PreparedStatement;
import java.util.Vector;

public class ModuleBean extends AppEntityProcessor {
  String NAME = "";
  String DESCRIPTION = "";
  String OBJECT_ID = "";

  public void updateStructure() throws Exception {
    PreparedStatement stmt = null;
    try {
      open(false);
      this.mstrLogID = this.log.logHeader(getModuleName(), this.server.sessionUserName, "U");
      String strSQL = "UPDATE AM_OBJECT SET PARENT_ID=?,ORD=? WHERE OBJECT_ID=?";
      stmt = this.mcnMain.prepareStatement(strSQL);
      stmt.setString(1, this.request.getString("PARENT_ID"));
      Vector vtChildID = this.request.getVector("OBJECT");
      for (int iIndex = 0; iIndex < vtChildID.size(); iIndex++) {
        // ORD is the zero-based list index, so [A,B,C] gets 0, 1 and 2. This is the order
        // CommonBean.queryObject sorts by within each parent.
        stmt.setInt(2, iIndex);
        // nvl binds an empty string when a list element is null.
        stmt.setString(3, StringUtil.nvl(vtChildID.elementAt(iIndex), ""));
        stmt.executeUpdate();
      } 
      // The notification is inside the try, so an exception there skips the commit and the finally
      // block still closes the statement and connection.
      AppAuthenticator.notifyAuthenticationChanged(this.mcnMain);
      this.mcnMain.commit();
    } finally {
      Database.closeObject(stmt);
      close();
    } 
  }

  @Override
  public void loadParameter() {
    super.loadParameter();
    // nvl keeps these fields non-null. OBJECT_ID is loaded here but storeParameter does not send
    // it back.
    this.OBJECT_ID = StringUtil.nvl(this.request.getString("OBJECT_ID"), "");
    this.NAME = StringUtil.nvl(this.request.getString("NAME"), "");
    this.DESCRIPTION = StringUtil.nvl(this.request.getString("DESCRIPTION"), "");
  }

  @Override
  public void storeParameter() {
    super.storeParameter();
    this.response.setString("NAME", this.NAME);
    this.response.setString("DESCRIPTION", this.DESCRIPTION);
  }
}
