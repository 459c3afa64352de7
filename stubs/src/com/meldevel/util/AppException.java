// Stand-in for the meldevel framework (not available here), written from its callers in this project.
package com.meldevel.util;

public class AppException extends Exception {
	private String mstrReason;
	private String mstrContext;
	private String mstrInfo;

	public AppException(String strReason) {
		this(strReason, "", "");
	}

	public AppException(String strReason, String strContext) {
		this(strReason, strContext, "");
	}

	public AppException(String strReason, String strContext, String strInfo) {
		super(strReason);
		mstrReason = strReason;
		mstrContext = strContext;
		mstrInfo = strInfo;
	}

	public String getReason() {
		return mstrReason;
	}
}
