// Stand-in for the meldevel framework (not available here), written from its callers in this project.
package com.meldevel.util;

public class StringEscapeUtil {
	public static String escapeSql(String str) {
		return str == null ? null : str.replace("'", "''");
	}
}
