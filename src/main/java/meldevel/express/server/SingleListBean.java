/*
 * Reports the column layout of a database object named in the request, and supplies the insert,
 * update, delete and query hooks inherited from AppEntityProcessor. loadFields opens a connection,
 * runs a query that matches no rows, and turns its metadata into FieldInfo entries sent back under
 * "INFO". The finally block releases the result set, statement and connection even when the query
 * fails.
 */
package meldevel.express.server;

import com.meldevel.database.Database;
import com.meldevel.transport.Packet;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import meldevel.admin.server.AppEntityProcessor;
import meldevel.express.FieldInfo;

public class SingleListBean extends AppEntityProcessor
{
    public void loadFields()throws Exception
    {
        Statement stmt=null;
        ResultSet rs=null;
        try
        {
            open(true);
            String strName=request.getString("$NAME");
            // Table names cannot be bound as parameters, so only plain identifiers are accepted
            if(strName==null || !strName.matches("[A-Za-z0-9_$#.]+"))
                throw new Exception("Invalid object name: " + strName);
            // "WHERE 1=0" matches no rows, so only column metadata is read.
            String strSQL="SELECT * FROM " + strName +" WHERE 1=0";
            stmt=mcnMain.createStatement();
            rs=stmt.executeQuery(strSQL);
            int iCount=rs.getMetaData().getColumnCount();
            Vector vt=new Vector();
            // JDBC numbers columns from 1, so a three-column table yields three FieldInfo entries
            // in column order.
            for(int i=1;i<=iCount;i++)
            {
                FieldInfo fi = new FieldInfo();
                // Only columnNoNulls counts as mandatory, so a columnNullableUnknown result is
                // treated as optional.
                fi.mandatory=rs.getMetaData().isNullable(i)==ResultSetMetaData.columnNoNulls;
                fi.length = rs.getMetaData().getColumnDisplaySize(i);
                fi.name = rs.getMetaData().getColumnName(i);
                fi.type=rs.getMetaData().getColumnType(i);
                fi.typeName=rs.getMetaData().getColumnTypeName(i);
                fi.readOnly=rs.getMetaData().isReadOnly(i);
                fi.className=rs.getMetaData().getColumnClassName(i);
                vt.add(fi);
            }
            response.setVector("INFO",vt);
        }
        finally
        {
            // Resources close in reverse order of opening: result set, statement, then the
            // connection from open.
            Database.closeObject(rs);
            Database.closeObject(stmt);
            close();
        }
    }
    protected String getModuleName()
    {
        // Without a request, the inherited module name is used.
        if(request!=null)
        {
            return request.getString("$OBJECT_NAME");
        }
        return super.getModuleName();
    }
    private Map getData(Packet pk)
    {
        Map mp=request.getData();
        Map result=new HashMap();
        Map.Entry en=null;
        for(Iterator it=mp.entrySet().iterator();it.hasNext();)
        {
            en=(Map.Entry)it.next();
            String strKey=en.getKey().toString();
            // Keys starting with "$", such as "$NAME", are control values and are left out of the
            // copy.
            if(strKey.startsWith("$"))
                continue;
            result.put(en.getKey(),en.getValue());
        }
        return result;
    }
    protected void onUpdate()throws Exception
    {
        // These hooks print the raw request data, "$" keys included, to standard output.
        System.out.println(request.getData());
    }
    protected void onInsert()throws Exception
    {
        System.out.println(request.getData());
    }
    protected void onDelete()throws Exception
    {
        System.out.println(request.getData());
    }
    protected Vector onQuery()throws Exception
    {
        String strName=request.getString("$NAME");
        return null;
    }
}
