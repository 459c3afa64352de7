/*
 * Saves and loads the AM_EXPRESS record (class name, definition, dictionary) that belongs to an
 * AM_OBJECT entry. onUpdate replaces the record by deleting the rows for OBJECT_ID and then
 * running the inherited insert. loadModule finds the record by object name and copies its three
 * columns into the response.
 */
package meldevel.admin.server;

import com.meldevel.database.Database;
import com.meldevel.util.StringEscapeUtil;

import java.sql.PreparedStatement;
import java.util.Vector;

public class ExpressConfigBean extends AppEntityProcessor {
  protected void onUpdate() throws Exception {
    String strObjectId = this.request.getString("OBJECT_ID");
    String strSQLDelete = "DELETE AM_EXPRESS WHERE OBJECT_ID = ?";
    PreparedStatement stmt = this.mcnMain.prepareStatement(strSQLDelete);
    try {
      stmt.setString(1, strObjectId);
      stmt.executeUpdate();
    } finally {
      Database.closeObject(stmt);
    }
    // The parent insert runs after the delete, so an update is a delete followed by a fresh
    // insert.
    super.onInsert();
  }

  public void loadModule() throws Exception {
    try {
      open(true);
      String strName = this.request.getString("NAME");
      // The (+) outer join keeps a matching AM_OBJECT row even when it has no AM_EXPRESS row, so
      // the three columns come back null instead of no row. UPPER on both sides makes the name
      // match ignore case.
      String strSQL = " SELECT AM_EXPRESS.CLASSNAME CLASSNAME, AM_EXPRESS.DEFINITION DEFINITION,  AM_EXPRESS.DICTIONARY DICTIONARY FROM AM_EXPRESS,AM_OBJECT WHERE  AM_EXPRESS.OBJECT_ID(+) = AM_OBJECT.OBJECT_ID AND UPPER(AM_OBJECT.NAME) = UPPER(";
      strSQL = strSQL + "'" + StringEscapeUtil.escapeSql(strName) + "'" + ")";
      Vector vt = Database.executeQuery(this.mcnMain, strSQL);
      // If no object matches, the response is left unchanged. If several rows match, only the
      // first is used.
      if (vt.size() > 0) {
        Vector vtRow = (Vector)vt.get(0);
        this.response.setString("CLASSNAME", (String)vtRow.get(0));
        this.response.setString("DEFINITION", (String)vtRow.get(1));
        this.response.setString("DICTIONARY", (String)vtRow.get(2));
      } 
    } finally {
      close();
    } 
  }
}
