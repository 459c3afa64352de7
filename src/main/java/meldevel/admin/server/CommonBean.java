/*
 * Loads lookup lists of users, menu objects and rights through a shared cache, so each SQL
 * statement runs only when its key has no cached entry. The three query methods each pass a fixed
 * key string and statement to queryCachedData. That method first lets AppAuthenticator check for
 * configuration changes when the cache says a check is due, then reads the cache or fills it.
 */
package meldevel.admin.server;

import com.meldevel.database.Database;
import com.meldevel.util.Cache;
import com.meldevel.util.CachedObject;

import java.sql.Connection;
import java.util.Vector;

import meldevel.admin.commons.AdminCacheKey;

public class CommonBean extends AppEntityProcessor {
  public static Vector queryCachedData(Connection cn, String strKey, String strSQL) throws Exception {
    AdminCacheKey key = new AdminCacheKey(strKey);
    // The configuration check runs before getCache, so anything it does to the cache takes effect
    // before this lookup.
    if (Cache.shouldCheckCacheNow()) {
      AppAuthenticator.checkConfigurationChange(cn);
    }
    CachedObject cache = Cache.getCache(key);
    if (cache == null) {
      // On a miss the rows are stored with an expiry of the current millisecond time plus
      // CACHE_DURATION, so that constant is read in milliseconds.
      cache = new CachedObject(Database.executeQuery(cn, strSQL), System.currentTimeMillis() + Cache.CACHE_DURATION);
      Cache.putCache(key, cache);
    } 
    // The cast means every entry stored under these key strings must be a Vector.
    return (Vector)cache.mobjData;
  }

  public static Vector queryUser(Connection cn) throws Exception {
    return queryCachedData(cn, "CommonBean.queryUser", "SELECT USER_ID,USER_NAME,FULL_NAME FROM AM_USER ORDER BY USER_NAME");
  }

  public static Vector queryObject(Connection cn) throws Exception {
    return queryCachedData(cn, "CommonBean.queryObject", "SELECT OBJECT_ID,NAME,DESCRIPTION FROM AM_OBJECT WHERE OBJ_TYPE='M' ORDER BY PARENT_ID,ORD");
  }

  public static Vector queryRight(Connection cn) throws Exception {
    // The two constant columns add the same '0' and 'FALSE' values to every right row.
    return queryCachedData(cn, "CommonBean.queryRight", "SELECT CODE,NAME, '0','FALSE' FROM AM_RIGHT");
  }
}
