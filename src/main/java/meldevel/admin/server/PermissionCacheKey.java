/*
 * Wraps an object as a hash key, delegating hash and equality to it, so the key must be non-null.
 */
package meldevel.admin.server;

final  class PermissionCacheKey
{
    public Object objKey;
    public PermissionCacheKey(Object key)
    {
        objKey = key;
    }

    public int hashCode()
    {
        return objKey.hashCode();
    }

    public boolean equals(Object obj)
    {
        // Never equals a PolicyCacheKey over the same object, which keeps the two key kinds apart.
        return obj instanceof PermissionCacheKey &&
               objKey.equals(((PermissionCacheKey)obj).objKey);
    }
}
