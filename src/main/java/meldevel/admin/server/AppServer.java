/*
 * Reads server settings once, when the class loads, and hands out pooled database connections and
 * settings to callers. The static block applies the optional resource directory and system
 * properties, then builds the pool from the connection node named by DefaultDatabase. Any
 * exception there is printed and leaves later fields unset. checkPrivilege borrows a connection
 * only for one authenticator call. organizeTree consumes a flat, level-ordered row list and nests
 * each row's children into it.
 */
package meldevel.admin.server;

import com.meldevel.database.ConnectionFactory;
import com.meldevel.database.Database;
import com.meldevel.dictionary.Dictionary;
import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.transport.ServletServer;
import com.meldevel.util.Global;

import java.sql.Connection;
import java.util.Vector;

public class AppServer {
  public static final String SERVER_CONFIG_FILE = "configuration/server.txt";
  private static ConnectionFactory pool = null;
  private static Dictionary dic = null;

  static {
    initStatic();
  }

  private static final void initStatic() {
    try {
      // Registered before the dictionary is read, so it is set even if reading the configuration
      // fails.
      ServletServer.processor.setDefaultBeanClass(DefaultEntityProcessor.class);
      dic = new Dictionary(SERVER_CONFIG_FILE);
      String strResourcePath = dic.getString("ResourceDir");
      // RESOURCE_DIR keeps its existing value unless ResourceDir is present and non-empty.
      if (strResourcePath != null && !strResourcePath.equals("")) {
        Global.RESOURCE_DIR = strResourcePath;
      }
      // Any error reading SystemProperties is swallowed so the connection pool is still built.
      try {
        DictionaryNode ndSystem = dic.getChild("SystemProperties");
        if (ndSystem != null) {
          for (DictionaryNode ndItem : ndSystem.mvtChild) {
            System.setProperty(ndItem.mstrName,ndItem.mstrValue);
          } 
        } 
      } catch (Exception e) {}
      String strNode = dic.getString("DefaultDatabase");
      // Used when ConnectionPoolSize is missing or not an integer.
      int iConnectPoolSize = 20;
      try {
        iConnectPoolSize = Integer.parseInt(dic.getString("ConnectionPoolSize"));
      } catch (Exception e) {}
      // For example, DefaultDatabase "main" selects the node "Connection.main".
      DictionaryNode ndConnection = dic.getChild("Connection." + strNode);
      pool = new ConnectionFactory(ndConnection.getString("Driver"), ndConnection.getString("Url"), ndConnection.getString("UserName"), ndConnection.getString("Password"), iConnectPoolSize);
    }
    catch (Exception e) {
      e.printStackTrace();
    } 
  }

  public static Connection getConnection() throws Exception {
    return pool.getConnection();
  }

  public static void checkPrivilege(String strUserName, String strModuleName, String strRight) throws Exception {
    AppAuthenticator authenticator = new AppAuthenticator();
    Connection cn = null;
    try {
      cn = getConnection();
      authenticator.setConnection(cn);
      authenticator.checkPrivilege(strUserName, strModuleName, strRight);
    }
    finally {
      // Runs even when the privilege check throws, so the borrowed connection is always closed.
      Database.closeObject(cn);
    } 
  }

  public static String getParam(String strKey) {
    return dic.getString(strKey);
  }

  /**
   * Removes rows from vtData as it goes. Levels 1,2,2,1 at level 1: the first row is taken, its
   * level column dropped, and the recursive call takes both level-2 rows and stops at the next
   * level-1 row. It appends them as a Vector at the end of the parent row, and the loop then takes
   * the last row.
   */
  public static Vector organizeTree(Vector vtData, int iLevel, int iLevelIndex) throws Exception {
    Vector vtReturn = new Vector();
    while (vtData.size() > 0) {
      Vector vtDataRow = (Vector)vtData.elementAt(0);
      int iNewLevel = Integer.parseInt((String)vtDataRow.elementAt(iLevelIndex));
      if (iNewLevel == iLevel) {
        vtDataRow.removeElementAt(iLevelIndex);
        vtReturn.addElement(vtData.remove(0));
        vtDataRow.add(organizeTree(vtData, iLevel + 1, iLevelIndex));
        continue;
      } 
      if (iNewLevel > iLevel) {
        // Skip rows nested deeper than the current level without a parent
        vtData.remove(0);
        continue;
      }
      // A shallower row ends this level and stays in vtData for the caller.
      break;
    } 
    return vtReturn;
  }

  public static Vector organizeTree(Vector vtData, int iLevel, int iLevelIndex, String strTypeGroup, int iTypeIndex) throws Exception {
    Vector vtReturn = new Vector();
    while (vtData.size() > 0) {
      Vector vtDataRow = (Vector)vtData.elementAt(0);
      int iNewLevel = Integer.parseInt((String)vtDataRow.elementAt(iLevelIndex));
      if (iNewLevel == iLevel) {
        vtReturn.addElement(vtData.remove(0));
        // The type is read before the level column is removed, so iTypeIndex refers to the
        // original column positions.
        String strType = (String)vtDataRow.elementAt(iTypeIndex);
        // Substring match. Rows of other types get no child Vector appended, and their deeper rows
        // are then dropped by the skip below.
        if (strTypeGroup.indexOf(strType) >= 0) {
          vtDataRow.add(organizeTree(vtData, iLevel + 1, iLevelIndex, strTypeGroup, iTypeIndex));
        }
        vtDataRow.removeElementAt(iLevelIndex);
        continue;
      } 
      if (iNewLevel > iLevel) {
        // Skip rows nested deeper than the current level without a parent
        vtData.remove(0);
        continue;
      }
      break;
    } 
    return vtReturn;
  }
}
