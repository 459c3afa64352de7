// Stand-in for the meldevel framework (not available here), written from its callers in this project.
package com.meldevel.util;

public class NumberUtil {
	public static boolean isNumber(String str) {
		try {
			Double.parseDouble(str.trim());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
