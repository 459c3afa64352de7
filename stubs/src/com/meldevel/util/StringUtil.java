// Stand-in for the meldevel framework (not available here), written from its callers in this project.
package com.meldevel.util;

public class StringUtil {
	public static String nvl(Object obj, String strDefault) {
		return obj == null ? strDefault : obj.toString();
	}

	public static String replaceAll(String str, String strOld, String strNew) {
		return str.replace(strOld, strNew);
	}
}
