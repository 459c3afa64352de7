/*
 * Reads and upserts AM_GLOBAL_PROPERTY name/value rows. loadParameter fills parallel name and
 * value Vectors from the request. onUpdate updates each pair, inserts it when no row matched, logs
 * around each change, and then notifies AppAuthenticator. storeParameter echoes both Vectors back
 * on the response.
 */
package meldevel.admin.server;

import com.meldevel.database.Database;
import com.meldevel.util.StringEscapeUtil;
import com.meldevel.util.StringUtil;

import java.sql.PreparedStatement;
import java.util.Vector;

public class SystemPolicyBean extends AppEntityProcessor
{
    public Vector mvtName;
    public Vector mvtValue;
	public void onInsert() throws Exception
	{
	}
	public Vector onQuery() throws Exception
	{
		return Database.executeQuery(mcnMain,"SELECT * FROM AM_GLOBAL_PROPERTY");
	}
	public void onUpdate() throws Exception
	{
		// Pairs past the end of the shorter Vector are ignored; for example, 3 names and 2 values
		// update only the first 2.
		int iCount = mvtName.size();
		if(iCount>mvtValue.size()) iCount = mvtValue.size();

		for(int iIndex=0;iIndex<iCount;iIndex++)
		{
			// Null elements are written as empty strings rather than SQL NULL.
			String strName =StringUtil.nvl(mvtName.elementAt(iIndex),"");
			String strValue =StringUtil.nvl(mvtValue.elementAt(iIndex),"");
			// Log before updating
			Vector vtChangeID = log.logBeforeUpdate(mstrLogID,"AM_GLOBAL_PROPERTY","NAME='"+StringEscapeUtil.escapeSql(strName)+"'");

			// Update data
			String strSQL = "UPDATE AM_GLOBAL_PROPERTY SET VALUE=? WHERE NAME=?";
			PreparedStatement stmt = mcnMain.prepareStatement(strSQL);
			stmt.setString(1,strValue);
			stmt.setString(2,strName);
			// iReturn counts the changed rows and decides below whether the name must be inserted.
			int iReturn = stmt.executeUpdate();
			stmt.close();

			// Log after update
			log.logAfterUpdate(vtChangeID);
			// Insert the property when no row was updated
			if(iReturn<=0)
			{
				strSQL = "INSERT INTO AM_GLOBAL_PROPERTY(NAME,VALUE) VALUES(?,?)";
				stmt = mcnMain.prepareStatement(strSQL);
				stmt.setString(1,strName);
				stmt.setString(2,strValue);
				stmt.executeUpdate();
				stmt.close();

				// Log after insert
				log.logAfterInsert(mstrLogID,"AM_GLOBAL_PROPERTY","NAME='"+StringEscapeUtil.escapeSql(strName)+"'");
			}
		}
		// Runs once after all pairs, on the same connection as the writes.
		AppAuthenticator.notifyConfigurationChanged(mcnMain);
	}
	public void onDelete() throws Exception
	{
	}
	public void loadParameter()
	{
		super.loadParameter();
		mvtName = request.getVector("mvtName");
		// Missing parameters become empty Vectors, so onUpdate loops zero times instead of
		// throwing.
		if(mvtName==null) mvtName = new Vector();
		mvtValue = request.getVector("mvtValue");
		if(mvtValue==null) mvtValue = new Vector();
	}
	public void storeParameter()
	{
		super.storeParameter();
		response.setVector("mvtName",mvtName);
		response.setVector("mvtValue",mvtValue);
	}

	public String getModuleName()
	{
		return "meldevel.admin.client.form.FormSystemPolicy";
	}

}
