/*
 * Wraps an object as a hash key, delegating hash and equality to it, so the key must be non-null.
 */
package meldevel.admin.server;

final  class PolicyCacheKey
{
    public Object objKey;
    public PolicyCacheKey(Object key)
    {
        objKey = key;
    }

    public int hashCode()
    {
        return objKey.hashCode();
    }

    public boolean equals(Object obj)
    {
        // Never equals a PermissionCacheKey over the same object, which keeps the two key kinds
        // apart.
        return obj instanceof PolicyCacheKey &&
               objKey.equals(((PolicyCacheKey)obj).objKey);
    }
}
