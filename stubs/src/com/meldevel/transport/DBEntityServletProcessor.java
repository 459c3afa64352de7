// Stand-in for the meldevel framework (not available here), written from its callers in this project.
package com.meldevel.transport;

import com.meldevel.database.Database;
import com.meldevel.util.StringEscapeUtil;
import com.meldevel.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

// A bean over one table: query/insert/update/delete checked against the user's rights and logged.
// The default onX work from the entity definition (Table, Key, Sequence, Fields) of the bean;
// insert and update write the fields the request carries.
public abstract class DBEntityServletProcessor extends DBServletProcessor {
	protected String mstrLogID;

	public Vector query() throws Exception {
		try {
			open(true);
			authenticator.checkPrivilege(server.sessionUserName, getModuleName(), "S");
			return onQuery();
		} finally {
			close();
		}
	}

	public void insert() throws Exception {
		change("I");
	}

	public void update() throws Exception {
		change("U");
	}

	public void delete() throws Exception {
		change("D");
	}

	private void change(String strAction) throws Exception {
		try {
			open(false);
			authenticator.checkPrivilege(server.sessionUserName, getModuleName(), strAction);
			mstrLogID = log.logHeader(getModuleName(), server.sessionUserName, strAction);
			if (strAction.equals("I"))
				onInsert();
			else if (strAction.equals("U"))
				onUpdate();
			else
				onDelete();
			mcnMain.commit();
		} finally {
			close();
		}
	}

	public String getKey() {
		return getClass().getName().replace('.', '/');
	}

	public String getConfigBase() {
		return "entity/";
	}

	protected String getModuleName() {
		return getKey().replace('/', '.');
	}

	// The entity definition: a file under the working directory, else a class path resource
	protected Properties getDefinition() throws Exception {
		String strFile = getConfigBase() + getKey() + ".properties";
		InputStream in = new File(strFile).exists() ? new FileInputStream(strFile) : getClass().getClassLoader().getResourceAsStream(strFile);
		if (in == null)
			throw new Exception("File or resource " + strFile + " not found");
		Properties prp = new Properties();
		try {
			prp.load(in);
		} finally {
			in.close();
		}
		return prp;
	}

	private static List<String> getList(Properties prp, String strName) {
		return Arrays.asList(prp.getProperty(strName).trim().split("\\s*,\\s*"));
	}

	private String getKeyCondition(Properties prp, Vector vtValue) {
		String strCondition = "";
		for (String strKey : getList(prp, "Key")) {
			if (vtValue == null)
				strCondition += " AND " + strKey + "='" + StringEscapeUtil.escapeSql(request.getString(strKey)) + "'";
			else {
				strCondition += " AND " + strKey + "=?";
				vtValue.add(request.getString(strKey));
			}
		}
		return strCondition.substring(5);
	}

	protected Vector onQuery() throws Exception {
		Properties prp = getDefinition();
		Vector vtValue = new Vector();
		String strCondition = "";
		for (String strField : getList(prp, "Fields")) {
			String strValue = request.getString(strField);
			if (strValue != null && !strValue.equals("")) {
				strCondition += " AND " + strField + " LIKE ?";
				vtValue.add("%" + strValue + "%");
			}
		}
		if (!strCondition.equals(""))
			strCondition = " WHERE " + strCondition.substring(5);
		return Database.executeQuery(mcnMain, "SELECT " + prp.getProperty("Fields") + " FROM " + prp.getProperty("Table") +
			strCondition + " ORDER BY " + prp.getProperty("Key"), vtValue);
	}

	protected void onInsert() throws Exception {
		Properties prp = getDefinition();
		List<String> lstKey = getList(prp, "Key");
		String strSequence = prp.getProperty("Sequence");
		if (lstKey.size() == 1 && strSequence != null && StringUtil.nvl(request.getString(lstKey.get(0)), "").equals(""))
			request.setString(lstKey.get(0), Database.getSequenceValue(mcnMain, strSequence));
		Vector vtValue = new Vector();
		String strFields = "";
		for (String strField : getList(prp, "Fields")) {
			if (request.getData().containsKey(strField)) {
				strFields += "," + strField;
				vtValue.add(request.getString(strField));
			}
		}
		String strMarks = ",?".repeat(vtValue.size()).substring(1);
		Database.executeUpdate(mcnMain, "INSERT INTO " + prp.getProperty("Table") + "(" + strFields.substring(1) + ") VALUES(" + strMarks + ")", vtValue);
		for (String strKey : lstKey)
			response.setString(strKey, request.getString(strKey));
		log.logAfterInsert(mstrLogID, prp.getProperty("Table"), getKeyCondition(prp, null));
	}

	protected void onUpdate() throws Exception {
		Properties prp = getDefinition();
		List<String> lstKey = getList(prp, "Key");
		Vector vtValue = new Vector();
		String strSet = "";
		for (String strField : getList(prp, "Fields")) {
			if (!lstKey.contains(strField) && request.getData().containsKey(strField)) {
				strSet += "," + strField + "=?";
				vtValue.add(request.getString(strField));
			}
		}
		if (strSet.equals(""))
			return;
		String strTable = prp.getProperty("Table");
		Vector vtChange = log.logBeforeUpdate(mstrLogID, strTable, getKeyCondition(prp, null));
		Database.executeUpdate(mcnMain, "UPDATE " + strTable + " SET " + strSet.substring(1) + " WHERE " + getKeyCondition(prp, vtValue), vtValue);
		log.logAfterUpdate(vtChange);
	}

	protected void onDelete() throws Exception {
		Properties prp = getDefinition();
		Vector vtValue = new Vector();
		Database.executeUpdate(mcnMain, "DELETE FROM " + prp.getProperty("Table") + " WHERE " + getKeyCondition(prp, vtValue), vtValue);
	}
}
