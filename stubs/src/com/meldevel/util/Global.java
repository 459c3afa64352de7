// Stand-in for the meldevel framework (not available here), written from its callers in this project.
package com.meldevel.util;

public class Global {
	public static String RESOURCE_DIR = "";
	public static final String FORMAT_DB_DATE = "DD/MM/YYYY";
	public static final String FORMAT_DB_DATE_TIME = "DD/MM/YYYY HH24:MI:SS";
}
