// Stand-in for the meldevel framework (not available here), written from its callers in this project.
package com.meldevel.util;

public class CachedObject {
	public Object mobjData;
	public long mlExpireTime;

	public CachedObject() {
	}

	public CachedObject(Object objData, long lExpireTime) {
		mobjData = objData;
		mlExpireTime = lExpireTime;
	}
}
