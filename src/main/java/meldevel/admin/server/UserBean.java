/*
 * Maintains a per-user list of allowed IP addresses. The list is stored as an am_client_addr
 * record named after the user, linked to the user through am_addr_user, with each address as a row
 * in am_addr_dtl. removeIPDetail deletes that record, storeIPDetail replaces it, and loadIPDetail
 * returns its addresses. Both write methods call notifyAuthenticationChanged and then commit.
 * loadParameter puts the session user's ID and name into the request before delegating to the base
 * class.
 */
package meldevel.admin.server;

import com.meldevel.database.Database;
import com.meldevel.util.StringEscapeUtil;
import com.meldevel.util.StringUtil;

import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Vector;

public class UserBean extends AppEntityProcessor
{
    public void removeIPDetail() throws Exception
    {
        String USER_ID = request.getString("USER_ID");
        try
        {
            open(false);

            // Finds the user's address record: one linked to the user whose name equals the user's
            // name, ignoring case.
            String strSQL = " select addr.addr_id "+
            				" from am_client_addr addr,"+
            				"    am_user u,"+
            				"    am_addr_user au "+
            				" where au.user_id   = u.user_id "+
            				" and   addr.addr_id = au.addr_id "+
            				" and   upper(u.user_name) = upper(addr.name) "+
            				" and   u.user_id = ?";

            // Only the first matching record is used.
            Vector vt = Database.executeQuery(mcnMain,strSQL,Arrays.asList(USER_ID));
            if(vt.size()>0){
                String addr_id = (String) ((Vector)vt.get(0)).get(0);

                // Removes the details, user links and group links before the am_client_addr record
                // itself.
                strSQL = " DELETE am_addr_dtl WHERE addr_id = "+addr_id;
                Database.executeUpdate(mcnMain,strSQL);
                strSQL = " DELETE am_addr_user WHERE addr_id = "+addr_id;
                Database.executeUpdate(mcnMain,strSQL);
                strSQL = " DELETE am_addr_group WHERE addr_id = "+addr_id;
                Database.executeUpdate(mcnMain,strSQL);
                strSQL = " DELETE am_client_addr WHERE addr_id = "+addr_id;
                Database.executeUpdate(mcnMain,strSQL);
            }

			// Notification and commit run even when no record was found.
			AppAuthenticator.notifyAuthenticationChanged(mcnMain);
            mcnMain.commit();
        }
        finally
        {
            close();
        }
    }

    public void storeIPDetail() throws Exception
    {
        String USER_ID = request.getString("USER_ID");
        Vector IP_DETAIL = request.getVector("IP_DETAIL");
        String USER_NAME = request.getString("USER_NAME");
        PreparedStatement stmt = null;
        try
        {
            open(false);

            // Here the record name is matched against the USER_NAME sent in the request, not
            // against the stored user name.
            String strSQL = " select addr.addr_id "+
            				" from am_client_addr addr,"+
            				"    am_user u,"+
            				"    am_addr_user au "+
            				" where au.user_id   = u.user_id "+
            				" and   addr.addr_id = au.addr_id "+
            				" and   upper('"+StringEscapeUtil.escapeSql(USER_NAME)+"') = upper(addr.name) "+
            				" and   u.user_id = ?";

            Vector vt = Database.executeQuery(mcnMain,strSQL,Arrays.asList(USER_ID));

			strSQL = "SELECT USER_NAME FROM AM_USER WHERE USER_ID = ?";
			Vector vtUser = Database.executeQuery(mcnMain,strSQL,Arrays.asList(USER_ID));
			String user_name = (String) ((Vector)vtUser.get(0)).get(0);

            String addr_id;

            // An existing record's ID is reused after its rows are deleted. Otherwise a new ID is
            // taken from AM_ADDR_SEQ.
            if(vt.size()>0){
                addr_id = (String) ((Vector)vt.get(0)).get(0);

                strSQL = " DELETE am_addr_dtl WHERE addr_id = "+addr_id;
                Database.executeUpdate(mcnMain,strSQL);
                strSQL = " DELETE am_addr_user WHERE addr_id = "+addr_id;
                Database.executeUpdate(mcnMain,strSQL);
                strSQL = " DELETE am_addr_group WHERE addr_id = "+addr_id;
                Database.executeUpdate(mcnMain,strSQL);
                strSQL = " DELETE am_client_addr WHERE addr_id = "+addr_id;
                Database.executeUpdate(mcnMain,strSQL);
            }
            else{
                addr_id = Database.getSequenceValue(mcnMain,"AM_ADDR_SEQ");
            }

            // The record is named with the stored user name in upper case. For user "admin", the
            // name is "ADMIN" and the description is " (auto generated for user ADMIN)".
            user_name = user_name.toUpperCase();
            strSQL = " INSERT INTO am_client_addr (ADDR_ID,NAME,DESCRIPTION,GRANT_TYPE,STATUS,ORD) "+
                    " VALUES (?,?,?,0,1,0) ";

            // GRANT_TYPE 0, STATUS 1 and ORD 0 are fixed for every generated record.
            Database.executeUpdate(mcnMain,strSQL,Arrays.asList(addr_id,user_name," (auto generated for user "+user_name+")"));
            strSQL = " INSERT INTO am_addr_user (ADDR_ID,USER_ID,GRANT_TYPE) VALUES (?,?,1)";
            Database.executeUpdate(mcnMain,strSQL,Arrays.asList(addr_id,USER_ID));

            // One prepared statement is reused for every row. The first column of each row is
            // trimmed (null becomes ""), and blank addresses are skipped.
            if(IP_DETAIL.size()>0){
                strSQL = " INSERT INTO AM_ADDR_DTL (ADDR_ID,ADDRESS) VALUES ('"+addr_id+"',?)";
                stmt = mcnMain.prepareStatement(strSQL);
                for(int i = 0;i<IP_DETAIL.size();i++){
					Vector vtRow = (Vector)IP_DETAIL.get(i);
					String addr = StringUtil.nvl(vtRow.get(0),"").trim();
					if(addr.length()>0){
						stmt.setString(1,addr);
						stmt.executeUpdate();
					}
                }
            }

			AppAuthenticator.notifyAuthenticationChanged(mcnMain);
            mcnMain.commit();
        }
        finally
        {
            // The detail statement is closed before the connection.
            Database.closeObject(stmt);
            close();
        }
    }

    public void loadIPDetail() throws Exception
		{
        String USER_ID = request.getString("USER_ID");

			try
        {
            open(false);
            // Returns every detail address of the user's record, one single-column row per
            // address.
            String strSQL = " select adtl.address "+
            				" from am_client_addr addr,"+
            				"    am_user u,"+
            				"    am_addr_dtl adtl,"+
            				"    am_addr_user au "+
            				" where adtl.addr_id = addr.addr_id "+
							" and   au.user_id   = u.user_id "+
            				" and   addr.addr_id = au.addr_id "+
            				" and   upper(u.user_name) = upper(addr.name) "+
            				" and   u.user_id = ?";
            Vector vt = Database.executeQuery(mcnMain,strSQL,Arrays.asList(USER_ID));
			response.setVector("IP_DETAIL",vt);
        }
        finally
        {
            close();
        }
    }

	protected void loadParameter()
	{
		// The session user's ID and name are written into the request before the base
		// loadParameter runs.
		request.setString("SESSION_USER_ID",server.sessionUserID);
		request.setString("SESSION_USER_NAME",server.sessionUserName);
		super.loadParameter();
	}
}
