// Stand-in for the meldevel framework (not available here), written from its callers in this project.
package com.meldevel.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Vector;

public class Database {
	public static Vector executeQuery(Connection cn, String strSQL) throws Exception {
		return executeQuery(cn, strSQL, new Vector());
	}

	// Runs a query with its values bound in order; each row is a Vector of String (null for NULL)
	public static Vector executeQuery(Connection cn, String strSQL, List vtParam) throws Exception {
		try (PreparedStatement stmt = prepare(cn, strSQL, vtParam)) {
			ResultSet rs = stmt.executeQuery();
			int iCount = rs.getMetaData().getColumnCount();
			Vector vtReturn = new Vector();
			while (rs.next()) {
				Vector vtRow = new Vector();
				for (int i = 1; i <= iCount; i++)
					vtRow.add(rs.getString(i));
				vtReturn.add(vtRow);
			}
			return vtReturn;
		}
	}

	public static int executeUpdate(Connection cn, String strSQL) throws Exception {
		return executeUpdate(cn, strSQL, new Vector());
	}

	public static int executeUpdate(Connection cn, String strSQL, List vtParam) throws Exception {
		try (PreparedStatement stmt = prepare(cn, strSQL, vtParam)) {
			return stmt.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection cn, String strSQL, List vtParam) throws Exception {
		PreparedStatement stmt = cn.prepareStatement(strSQL);
		for (int i = 0; i < vtParam.size(); i++)
			stmt.setObject(i + 1, vtParam.get(i));
		return stmt;
	}

	public static String getSequenceValue(Connection cn, String strSequence) throws Exception {
		Vector vt = executeQuery(cn, "SELECT " + strSequence + ".NEXTVAL FROM DUAL");
		return (String) ((Vector) vt.elementAt(0)).elementAt(0);
	}

	public static void closeObject(AutoCloseable obj) {
		try {
			if (obj != null)
				obj.close();
		} catch (Exception e) {
		}
	}
}
