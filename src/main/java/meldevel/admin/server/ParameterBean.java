/*
 * Lists, inserts, updates and deletes rows of AP_PARAM, whose key is PAR_TYPE plus PAR_NAME.
 * loadParameter copies the four request values into fields, and the query, insert, update and
 * delete hooks build their SQL from those fields on the shared connection mcnMain. getModuleName
 * returns the client form class tied to this bean.
 */
package meldevel.admin.server;

import com.meldevel.database.Database;
import com.meldevel.util.StringEscapeUtil;

import java.sql.PreparedStatement;
import java.util.Vector;

public class ParameterBean extends AppEntityProcessor
{
	private String PAR_TYPE;
	private String PAR_NAME;
	private String PAR_VALUE;
	private String DESCRIPTION;
	
   /**
	* onUpdate
	*
	* @throws java.lang.Exception
	*/
   protected void onUpdate() throws Exception
   {
	   // Only a non-empty value or description goes into the SET list, so a blank input leaves
	   // that column as it is instead of clearing it. Each part ends with a comma.
	   String strUpdateField = "";
	   if(!(PAR_VALUE==null||PAR_VALUE.equals("")))
		   strUpdateField+=" PAR_VALUE = '" + StringEscapeUtil.escapeSql(PAR_VALUE) + "',";
	   
	   if(!(DESCRIPTION==null||DESCRIPTION.equals("")))
		   strUpdateField+=" DESCRIPTION = '" + StringEscapeUtil.escapeSql(DESCRIPTION) + "',";
	   
	   if(!strUpdateField.equals(""))
	   {
	   		// Drops the trailing comma, so " PAR_VALUE = 'x'," becomes " PAR_VALUE = 'x'". When
	   		// both inputs are blank, no statement runs at all.
	   		strUpdateField = strUpdateField.substring(0,strUpdateField.length() - 1);
		   	String strSQL = "UPDATE AP_PARAM SET " + strUpdateField + " WHERE PAR_TYPE = ? AND PAR_NAME = ? ";
		   	PreparedStatement stmt = mcnMain.prepareStatement(strSQL);
		   	stmt.setString(1,PAR_TYPE);
		   	stmt.setString(2,PAR_NAME);
		   	stmt.executeUpdate();
	   }
   }

   /**
	* onQuery
	*
	* @return java.util.Vector
	* @throws java.lang.Exception
	*/
   protected Vector onQuery() throws Exception
   {
	   // Each non-empty field adds a substring LIKE filter joined with AND. For example, PAR_TYPE
	   // "MAIL" adds " AND PAR_TYPE LIKE '%MAIL%'".
	   String strCondition = "";
	   if (!PAR_TYPE.equals("")) strCondition += " AND PAR_TYPE LIKE '%" + StringEscapeUtil.escapeSql(PAR_TYPE) + "%'";
	   if (!PAR_NAME.equals("")) strCondition += " AND PAR_NAME LIKE '%" + StringEscapeUtil.escapeSql(PAR_NAME) + "%'";
	   if (!PAR_VALUE.equals("")) strCondition += " AND PAR_VALUE LIKE '%" + StringEscapeUtil.escapeSql(PAR_VALUE) + "%'";
	   if (!DESCRIPTION.equals("")) strCondition += " AND DESCRIPTION LIKE '%" + StringEscapeUtil.escapeSql(DESCRIPTION) + "%'";

	   // substring(5) removes the leading five-character " AND ", so " AND PAR_TYPE LIKE '%A%'"
	   // becomes "WHERE PAR_TYPE LIKE '%A%'". With no filters, every row is returned.
	   if (!strCondition.equals("")) strCondition = " WHERE " + strCondition.substring(5,strCondition.length());

	   String strSQL = "SELECT PAR_TYPE, PAR_NAME, PAR_VALUE, DESCRIPTION FROM AP_PARAM" + strCondition + " ORDER BY PAR_TYPE,PAR_NAME ";
	   return Database.executeQuery(mcnMain, strSQL);
   }

	/**
	 * onInsert
	 *
	 * @throws java.lang.Exception
	 */
	protected void onInsert() throws Exception
		{
		// All four fields are bound exactly as loaded, with no check for blanks.
		String strSQL = "INSERT INTO AP_PARAM (PAR_TYPE,PAR_NAME,PAR_VALUE,DESCRIPTION) VALUES (?,?,?,?)";
		PreparedStatement stmt = mcnMain.prepareStatement(strSQL);
		stmt.setString(1,PAR_TYPE);
		stmt.setString(2,PAR_NAME);
		stmt.setString(3,PAR_VALUE);
		stmt.setString(4,DESCRIPTION);
		stmt.executeUpdate();
		}

	/**
	 * storeParameter
	 *
	 */
	protected void storeParameter()
		{
		super.storeParameter();
		}

	/**
	 * loadParameter
	 *
	 */
	protected void loadParameter()
		{
			super.loadParameter();
			PAR_VALUE = request.getString("PAR_VALUE");
			PAR_NAME = request.getString("PAR_NAME");
			PAR_TYPE = request.getString("PAR_TYPE");
			DESCRIPTION = request.getString("DESCRIPTION");
		}
		
	protected void onDelete() throws Exception
	{
		// Deletes by the full key. When no row matches, nothing is removed and no error is raised
		// here.
		String strSQL = "DELETE AP_PARAM WHERE PAR_TYPE = ? AND PAR_NAME = ? ";
		PreparedStatement stmt = mcnMain.prepareStatement(strSQL);
		stmt.setString(1,PAR_TYPE);
		stmt.setString(2,PAR_NAME);
		stmt.executeUpdate();
	}


	/**
	 * getModuleName
	 *
	 * @return      java.lang.String
	 */
	protected String getModuleName()
		{
		return "meldevel.admin.client.form.FormParameter";
		}

}
