// Stand-in for the meldevel framework (not available here), written from its callers in this project.
package com.meldevel.util;

import java.net.InetAddress;
import java.util.Vector;

public interface AuthenticateInterface {
	String verifyPassword(String strUserName, String strPassword) throws Exception;

	void validatePassword(String strRealPassword) throws Exception;

	void changePassword(String strUserName, String strOldPassword, String strNewPassword) throws Exception;

	boolean isPasswordExpired(String strUserID) throws Exception;

	void checkIP(InetAddress address, String strUserID) throws Exception;

	boolean checkAccessTime(String strUserID) throws Exception;

	Vector queryPermissionData(String strUserID) throws Exception;

	void checkPrivilege(String strUserName, String strModuleName, String strRight) throws Exception;
}
