/*
 * Backs the action-log viewer. onQuery lists logged actions from AM_LOG_OBJECT. queryTableChange
 * drills into the table rows changed under one LOG_ID. queryColumnChange drills into the old and
 * new column values under one CHANGE_ID. onDelete removes whole logs across these three tables,
 * which are linked log to data history by LOG_ID and data history to sub-history by CHANGE_ID.
 */
package meldevel.admin.server;

import com.meldevel.database.Database;
import com.meldevel.util.AppException;
import com.meldevel.util.Global;
import com.meldevel.util.StringEscapeUtil;

import java.sql.PreparedStatement;
import java.util.Vector;

public class ActionLogViewerBean extends AppEntityProcessor {

    public Vector queryTableChange() throws Exception {
        try {
            open(true);
            // The log ID is also kept in the inherited mstrLogID field, in addition to being used
            // in the query.
            mstrLogID = request.getString("mstrLogID");
            String strSQL = "SELECT NAME,ROW_ID,ACTION_TYPE,CHANGE_ID FROM AM_DATA_HISTORY WHERE LOG_ID = '" + StringEscapeUtil.escapeSql(mstrLogID) + "'";
            return Database.executeQuery(mcnMain,strSQL);
        } finally {
            close();
        }
    }

    public Vector queryColumnChange() throws Exception {
        try {
            open(true);
            String strChangeID = request.getString("strChangeID");
            String strSQL = "SELECT NAME,OLD_VALUE,NEW_VALUE FROM AM_SUB_DATA_HISTORY WHERE CHANGE_ID = '" + StringEscapeUtil.escapeSql(strChangeID) + "'";
            return Database.executeQuery(mcnMain,strSQL);
        } finally {
            close();
        }
    }

    public Vector onQuery() throws Exception {
        String strCondition = "";
        String strFromDate = request.getString("FROM_DATE");
        String strToDate = request.getString("TO_DATE");
        String strUser = request.getString("USER");
        String strModule = request.getString("OBJECT");
        String strRight = request.getString("RIGHT");
        // Here each clause ends with " AND " instead of starting with it, so the trailing five
        // characters are cut later.
        if (!strFromDate.equals(""))
            strCondition = strCondition + "LOG_DATE>=" + "TO_DATE('" + StringEscapeUtil.escapeSql(strFromDate) +
                    "','" + Global.FORMAT_DB_DATE + "') AND ";
        if (!strToDate.equals(""))
            strCondition = strCondition + "LOG_DATE<TO_DATE('" + StringEscapeUtil.escapeSql(strToDate) + "','" +
                    Global.FORMAT_DB_DATE + "')+1 AND ";
        if (!strUser.equals(""))
            strCondition = strCondition + "USER_ID='" + StringEscapeUtil.escapeSql(strUser) + "' AND ";
        if (!strRight.equals(""))
            strCondition = strCondition + "ACTION_TYPE='" + StringEscapeUtil.escapeSql(strRight) + "' AND ";
        if (!strModule.equals(""))
            strCondition = strCondition + "OBJECT_NAME='" + StringEscapeUtil.escapeSql(strModule) + "' AND ";
        // At least one filter is required; otherwise the query is refused.
        if (strCondition.equals(""))
            throw new AppException("MELDEVEL-00001","ActionLogViewerBean.query");
        // This drops the final " AND " from the last clause.
        strCondition = strCondition.substring(0, strCondition.length() - 5);
        // The user's full name comes from a correlated subquery. DECODE reports SUCCESS when
        // OBJECT_DESC is null and FAILED otherwise.
        String strSQL = "SELECT TO_CHAR(LOG_DATE,'" + Global.FORMAT_DB_DATE_TIME + "'),USER_ID,(SELECT FULL_NAME FROM AM_USER WHERE AM_USER.USER_ID=AM_LOG_OBJECT.USER_ID),CLIENT_ADDR,OBJECT_NAME,ACTION_TYPE,LOG_ID,DECODE(OBJECT_DESC,null,'SUCCESS','FAILED') FROM AM_LOG_OBJECT WHERE " +
                strCondition + " ORDER BY log_date DESC";
        return Database.executeQuery(mcnMain,strSQL);
    }

    /**
     * For each log ID, rows are deleted child-first. Sub-history rows are found through
     * AM_DATA_HISTORY, so they must go before those parent rows are removed, or the IN subquery
     * would match nothing.
     */
    public void onDelete() throws Exception {
        PreparedStatement stmtColumnChange = null;
        PreparedStatement stmtTableChange = null;
        PreparedStatement stmtLogHeader = null;
        try {
            String strSQL =
                "DELETE FROM AM_SUB_DATA_HISTORY WHERE CHANGE_ID IN (SELECT CHANGE_ID FROM AM_DATA_HISTORY WHERE LOG_ID = ?)";
            stmtColumnChange = mcnMain.prepareStatement(strSQL);

            strSQL =
                "DELETE FROM AM_DATA_HISTORY WHERE LOG_ID = ?";
            stmtTableChange = mcnMain.prepareStatement(strSQL);

            strSQL = "DELETE FROM AM_LOG_OBJECT WHERE LOG_ID = ?";
            stmtLogHeader = mcnMain.prepareStatement(strSQL);

            // Each element is a log ID taken through toString().
            Vector vtSelected = request.getVector("vtSelected");
            for (int i = 0; i < vtSelected.size(); i++) {
                String strLogID = vtSelected.elementAt(i).toString();
                stmtColumnChange.setString(1, strLogID);
                stmtColumnChange.executeUpdate();

                stmtTableChange.setString(1, strLogID);
                stmtTableChange.executeUpdate();

                stmtLogHeader.setString(1, strLogID);
                stmtLogHeader.executeUpdate();
            }
        } finally {
            // All three statements are closed even if a delete fails midway.
            Database.closeObject(stmtColumnChange);
            Database.closeObject(stmtTableChange);
            Database.closeObject(stmtLogHeader);
        }
    }

    /**
     * Also supplies the RIGHT list, which filters onQuery by ACTION_TYPE.
     */
    public void queryComboData() throws Exception {
        try {
            open();
            response.setVector("USER", CommonBean.queryUser(mcnMain));
            response.setVector("OBJECT", CommonBean.queryObject(mcnMain));
            response.setVector("RIGHT", CommonBean.queryRight(mcnMain));
        } finally {
            close();
        }
    }

    protected String getModuleName() {
        return "meldevel.admin.client.form.FormActionLogViewer";
    }
}
