/*
 * Writes audit rows for module access, logins, and actions whose log ID ties row and column
 * changes together. For an update, the caller takes a log ID from logHeader and passes it to
 * logBeforeUpdate before changing rows. It then hands the returned change list to logAfterUpdate,
 * which re-reads each row by ROWID and logs the columns that differ. For an insert, logAfterInsert
 * reads the new rows and logs each non-null column. logHeader records whatever address
 * setIPAddress last stored.
 */
package meldevel.admin.server;

import com.meldevel.database.Database;
import com.meldevel.util.LogInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Vector;

public class DataHistoryUtil implements LogInterface {
	private Connection mcn;
	private String mstrIPAddress;

	public void setConnection(Connection cn) {
		mcn = cn;
	}

	public void setIPAddress(String strIPAddress) {
		mstrIPAddress = strIPAddress;
	}

	public void logModuleAccess(String strModule, String strUserID, String strAddress) throws Exception {
		Database.executeUpdate(mcn, "INSERT INTO AM_LOG_ACCESS(USER_ID,OBJECT_ID,ACCESS_DATE,CLIENT_ADDR) VALUES(?,?,SYSDATE,?)",
			Arrays.asList(strUserID, strModule, strAddress));
	}

	public String logHeader(String strModuleName, String strUserName, String strActionType) throws Exception {
		String strLogID = Database.getSequenceValue(mcn, "AM_LOG_SEQ");
		// A user name with no AM_USER row leaves USER_ID null, as the scalar subquery yields no
		// value.
		Database.executeUpdate(mcn, "INSERT INTO AM_LOG_OBJECT(LOG_ID,LOG_DATE,USER_ID,CLIENT_ADDR,OBJECT_NAME,ACTION_TYPE)" +
			" VALUES(?,SYSDATE,(SELECT USER_ID FROM AM_USER WHERE UPPER(USER_NAME)=UPPER(?)),?,?,?)",
			Arrays.asList(strLogID, strUserName, mstrIPAddress, strModuleName, strActionType));
		return strLogID;
	}

	// The matching rows as [ROWID, columns...], preceded by the column names
	private Vector queryRow(String strTableName, String strCondition) throws Exception {
		String strSQL = "SELECT ROWID,T.* FROM " + strTableName + " T WHERE " + strCondition;
		Vector vtReturn = Database.executeQuery(mcn, strSQL);
		// strCondition goes into the SQL as given. This second statement is prepared only for
		// column names; ROWID is column 0, so data columns start at index 1.
		PreparedStatement stmt = mcn.prepareStatement(strSQL);
		try {
			ResultSetMetaData md = stmt.getMetaData();
			Vector vtColumn = new Vector();
			for (int i = 1; i <= md.getColumnCount(); i++)
				vtColumn.add(md.getColumnName(i));
			vtReturn.add(0, vtColumn);
		} finally {
			Database.closeObject(stmt);
		}
		return vtReturn;
	}

	// One AM_DATA_HISTORY row per matching row; each change is {CHANGE_ID, table, column names, values}
	private Vector logRow(String strLogID, String strTableName, String strCondition, String strActionType) throws Exception {
		Vector vtRow = queryRow(strTableName, strCondition);
		Vector vtColumn = (Vector) vtRow.remove(0);
		Vector vtReturn = new Vector();
		for (Object objRow : vtRow) {
			Vector vtValue = (Vector) objRow;
			String strChangeID = Database.getSequenceValue(mcn, "AM_CHANGE_SEQ");
			Database.executeUpdate(mcn, "INSERT INTO AM_DATA_HISTORY(CHANGE_ID,LOG_ID,NAME,ROW_ID,ACTION_TYPE) VALUES(?,?,?,?,?)",
				Arrays.asList(strChangeID, strLogID, strTableName, vtValue.elementAt(0), strActionType));
			// Index 3 holds the row as read before the change, ROWID first, which logAfterUpdate
			// uses to find it again.
			vtReturn.add(new Object[] {strChangeID, strTableName, vtColumn, vtValue});
		}
		return vtReturn;
	}

	// One AM_SUB_DATA_HISTORY row per changed column; a change given its own values is an insert (no old values)
	private void logColumn(Object[] change, Vector vtNewValue) throws Exception {
		Vector vtColumn = (Vector) change[2];
		Vector vtOldValue = (Vector) change[3];
		for (int i = 1; i < vtColumn.size(); i++) {
			// The same Vector instance as old and new values marks an insert, so old values are
			// null and only non-null new values are logged. In an update a column going from 5 to
			// null logs old 5, new null.
			Object objOld = vtOldValue == vtNewValue ? null : vtOldValue.elementAt(i);
			if (!Objects.equals(objOld, vtNewValue.elementAt(i)))
				Database.executeUpdate(mcn, "INSERT INTO AM_SUB_DATA_HISTORY(CHANGE_ID,NAME,OLD_VALUE,NEW_VALUE) VALUES(?,?,?,?)",
					Arrays.asList(change[0], vtColumn.elementAt(i), objOld, vtNewValue.elementAt(i)));
		}
	}

	public Vector logBeforeUpdate(String strLogID, String strTableName, String strCondition) throws Exception {
		return logRow(strLogID, strTableName, strCondition, "U");
	}

	public void logAfterUpdate(Vector vtChange) throws Exception {
		for (Object objChange : vtChange) {
			Object[] change = (Object[]) objChange;
			Vector vtRow = queryRow((String) change[1], "ROWID='" + ((Vector) change[3]).elementAt(0) + "'");
			// A row deleted in between returns only the header row, so nothing is logged for it.
			for (int i = 1; i < vtRow.size(); i++)
				logColumn(change, (Vector) vtRow.elementAt(i));
		}
	}

	public void logAfterInsert(String strLogID, String strTableName, String strCondition) throws Exception {
		for (Object objChange : logRow(strLogID, strTableName, strCondition, "I")) {
			Object[] change = (Object[]) objChange;
			logColumn(change, (Vector) change[3]);
		}
	}

	public void logLogin(String strUserID, String strAddress, String strSessionID, String strStatus, Date dtLogin, String strUserName) throws Exception {
		Database.executeUpdate(mcn, "INSERT INTO AM_LOG_LOGIN(USER_ID,USER_NAME,CLIENT_ADDR,SESSION_ID,STATUS,LOGIN_DATE) VALUES(?,?,?,?,?,?)",
			Arrays.asList(strUserID, strUserName, strAddress, strSessionID, strStatus, new Timestamp(dtLogin.getTime())));
	}
}
