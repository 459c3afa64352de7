/*
 * Backs the access-log viewer form. It records that a user opened a module, counts accesses
 * grouped by user and module, lists single access rows, and deletes the rows chosen in the grid.
 * Each filter comes from a request field and is escaped into SQL text. logModuleAccess,
 * queryDetail and queryComboData open and close their own connection through open/close. onQuery
 * and onDelete use mcnMain as they find it.
 */
package meldevel.admin.server;

import com.meldevel.database.Database;
import com.meldevel.util.AppException;
import com.meldevel.util.Global;
import com.meldevel.util.StringEscapeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Vector;

public class AccessLogViewerBean extends AppEntityProcessor {
    public void logModuleAccess() throws Exception {
        try {
            open(false);
            String strModule = request.getString("strModule");
            // The user name is passed only so that a foreign-key failure can name the user in its
            // error.
            logModuleAccess(mcnMain, strModule, server.sessionUserID, server.sessionUserName, server.httpRequest.getRemoteAddr());
            // The static overload has already committed. Auto-commit is switched back on before
            // close() releases the connection.
            mcnMain.commit();
            mcnMain.setAutoCommit(true);
        } finally {
            close();
        }
    }

    /**
     * Static so that it can log on any connection, including one owned by another bean. It commits
     * that connection itself.
     */
    public static void logModuleAccess(Connection cn, String strModule, String strUserId, String strUsername, String strAddress) throws Exception {
        try {
            DataHistoryUtil dhu = new DataHistoryUtil();
            dhu.setConnection(cn);
            dhu.logModuleAccess(strModule, strUserId, strAddress);
            cn.commit();
        } catch (Exception e) {
            // ORA-02291 is Oracle's parent-key-not-found error. It becomes an application error
            // that carries the user name. Any other failure is rethrown unchanged.
            if (e.getMessage().startsWith("ORA-02291"))
                throw new AppException("MELDEVEL-10011", "", strUsername);
            else
                throw e;
        }
    }

    public Vector onQuery() throws Exception {
        String strFromDate = request.getString("FROM_DATE");
        String strToDate = request.getString("TO_DATE");
        String strUser = request.getString("USER");
        String strModule = request.getString("OBJECT");
        String strAccessCount = request.getString("ACCESS_COUNT");
        // Every filter clause is prefixed with " AND ", which is five characters, so the first one
        // can be cut off at the substring step below.
        String strCondition = "";
        if (!strFromDate.equals(""))
            strCondition = strCondition + " AND SAL.ACCESS_DATE>=TO_DATE('" +
                    StringEscapeUtil.escapeSql(strFromDate) + "','" + StringEscapeUtil.escapeSql(Global.FORMAT_DB_DATE) + "')";
        if (!strToDate.equals(""))
            strCondition = strCondition + " AND SAL.ACCESS_DATE<TO_DATE('" + StringEscapeUtil.escapeSql(strToDate) +
                    "','" + StringEscapeUtil.escapeSql(Global.FORMAT_DB_DATE) + "') + 1";
        if (!strUser.equals(""))
            strCondition = strCondition + " AND SAL.USER_ID = '" + StringEscapeUtil.escapeSql(strUser) + "'";
        if (!strModule.equals(""))
            strCondition = strCondition + " AND SAL.OBJECT_ID = '" + StringEscapeUtil.escapeSql(strModule) + "'";
        String strHaving = "";
        if (!strAccessCount.equals(""))
            strHaving = " HAVING COUNT(*) >= " + Integer.parseInt(strAccessCount.trim());
        // At least one WHERE filter is required. An access count alone is not enough, because it
        // only feeds HAVING.
        if (strCondition.equals(""))
            throw new AppException("MELDEVEL-00001", "AccessLogViewerBean.query");
        strCondition = strCondition.substring(5, strCondition.length());
        // Result columns are user ID, full name, object ID and access count.
        String strSQL = "SELECT SAL.USER_ID,SU.FULL_NAME,SAL.OBJECT_ID,COUNT(*) FROM AM_LOG_ACCESS SAL,AM_USER SU WHERE SU.USER_ID=SAL.USER_ID AND " +
                strCondition + " GROUP BY SAL.USER_ID,SU.FULL_NAME,SAL.OBJECT_ID" + strHaving;
        return Database.executeQuery(mcnMain,strSQL);
    }

    public Vector queryDetail() throws Exception {
        try {
            // Unlike onQuery, this method opens its own connection and closes it in finally.
            open(true);
            String strCondition = "";
            String strFromDate = request.getString("FROM_DATE");
            String strToDate = request.getString("TO_DATE");
            String strUser = request.getString("USER");
            String strModule = request.getString("OBJECT");
            if (!strFromDate.equals(""))
                strCondition = strCondition + " AND ACCESS_DATE>=TO_DATE('" + StringEscapeUtil.escapeSql(strFromDate) +
                        "','" + StringEscapeUtil.escapeSql(Global.FORMAT_DB_DATE) + "')";
            if (!strToDate.equals(""))
                strCondition = strCondition + " AND ACCESS_DATE<TO_DATE('" + StringEscapeUtil.escapeSql(strToDate) +
                        "','" + StringEscapeUtil.escapeSql(Global.FORMAT_DB_DATE) + "') + 1";
            if (!strUser.equals(""))
                strCondition = strCondition + " AND USER_ID = '" + StringEscapeUtil.escapeSql(strUser) + "'";
            if (!strModule.equals(""))
                strCondition = strCondition + " AND OBJECT_ID = '" + StringEscapeUtil.escapeSql(strModule) + "'";
            // The leading " AND " is removed only when at least one filter was added.
            if (!strCondition.equals(""))
                strCondition = strCondition.substring(5, strCondition.length());
            // Access times are formatted down to the second and listed newest first.
            String strSQL = "SELECT TO_CHAR(ACCESS_DATE,'DD/MM/YYYY HH24:MI:SS') ACCESS_DATE,CLIENT_ADDR FROM AM_LOG_ACCESS WHERE " +
                    strCondition + " ORDER BY ACCESS_DATE DESC ";
            return Database.executeQuery(mcnMain,strSQL);
        } finally {
            close();
        }
    }

    /**
     * The date range is shared by every selected row. User and object come from each row and are
     * bound as parameters, so one prepared statement is re-run for each row.
     */
    public void onDelete() throws Exception {
        String strFromDate = request.getString("FROM_DATE");
        String strToDate = request.getString("TO_DATE");
        Vector vtSelected = request.getVector("ACCESS_LOG");
        String strCondition = "";
        if (!strFromDate.equals(""))
            strCondition = strCondition + " AND ACCESS_DATE>=TO_DATE('" + StringEscapeUtil.escapeSql(strFromDate) +
                    "','" + StringEscapeUtil.escapeSql(Global.FORMAT_DB_DATE) + "')";
        if (!strToDate.equals(""))
            strCondition = strCondition + " AND ACCESS_DATE<TO_DATE('" + StringEscapeUtil.escapeSql(strToDate) +
                    "','" + StringEscapeUtil.escapeSql(Global.FORMAT_DB_DATE) + "') + 1";
        // The inner select picks the ROWIDs of the matching log rows, and the outer delete removes
        // exactly those rows.
        String strSQL = "DELETE FROM AM_LOG_ACCESS WHERE ROWID IN (SELECT ROWID FROM AM_LOG_ACCESS WHERE USER_ID=? AND OBJECT_ID=? " +
                strCondition + ")";
        PreparedStatement stmt = null;
        try {
            stmt = mcnMain.prepareStatement(strSQL);
            for (int i = 0; i < vtSelected.size(); i++) {
                // Each selected element must itself be a Vector. Element 0 is read as the user ID
                // and element 1 as the object ID.
                Vector vtRow = (Vector) vtSelected.elementAt(i);
                String strUserID = vtRow.elementAt(0).toString();
                String strModuleID = vtRow.elementAt(1).toString();
                stmt.setString(1, strUserID);
                stmt.setString(2, strModuleID);
                stmt.executeUpdate();
            }
        } finally {
            // The statement is closed even when a row fails. No commit happens here.
            Database.closeObject(stmt);
        }
    }

    /**
     * Fills the USER and OBJECT filter lists for the form.
     */
    public void queryComboData() throws Exception {
        try {
            open();
            response.setVector("USER", CommonBean.queryUser(mcnMain));
            response.setVector("OBJECT", CommonBean.queryObject(mcnMain));
        } finally {
            close();
        }
    }

    protected String getModuleName() {
        return "meldevel.admin.client.form.FormAccessLogViewer";
    }
}
