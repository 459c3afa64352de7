// Stand-in for the meldevel framework (not available here), written from its callers in this project.
package com.meldevel.transport;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

// What travels between the client and a bean: the bean's class, its function and named data
public class Packet implements Serializable {
	private String mstrClassName;
	private String mstrFunctionName;
	private Map mmpData = new HashMap();

	public String getClassName() {
		return mstrClassName;
	}

	public void setClassName(String strClassName) {
		mstrClassName = strClassName;
	}

	public String getFunctionName() {
		return mstrFunctionName;
	}

	public void setFunctionName(String strFunctionName) {
		mstrFunctionName = strFunctionName;
	}

	public String getString(String strKey) {
		return (String) mmpData.get(strKey);
	}

	public void setString(String strKey, String strValue) {
		mmpData.put(strKey, strValue);
	}

	public Vector getVector(String strKey) {
		return (Vector) mmpData.get(strKey);
	}

	public void setVector(String strKey, Vector vtValue) {
		mmpData.put(strKey, vtValue);
	}

	public Map getData() {
		return mmpData;
	}
}
