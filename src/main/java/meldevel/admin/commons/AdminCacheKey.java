/*
 * Wraps any object as a cache key whose hash code and equality both come from the wrapped object.
 */
package meldevel.admin.commons;

public final class AdminCacheKey {
	public Object objKey;
	
	public AdminCacheKey(Object key) {
		objKey = key;
	}
	
	public int hashCode() {
		return objKey.hashCode();
	}
	
	public boolean equals(Object obj) {
		return (obj instanceof AdminCacheKey) && objKey.equals(((AdminCacheKey) obj).objKey);
	}
}
