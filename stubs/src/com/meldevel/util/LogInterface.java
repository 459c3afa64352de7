// Stand-in for the meldevel framework (not available here), written from its callers in this project.
package com.meldevel.util;

import java.util.Date;
import java.util.Vector;

public interface LogInterface {
	String logHeader(String strModuleName, String strUserName, String strActionType) throws Exception;

	Vector logBeforeUpdate(String strLogID, String strTableName, String strCondition) throws Exception;

	void logAfterUpdate(Vector vtChange) throws Exception;

	void logAfterInsert(String strLogID, String strTableName, String strCondition) throws Exception;

	void logLogin(String strUserID, String strAddress, String strSessionID, String strStatus, Date dtLogin, String strUserName) throws Exception;
}
