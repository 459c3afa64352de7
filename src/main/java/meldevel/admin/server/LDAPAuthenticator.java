package meldevel.admin.server;

public class LDAPAuthenticator extends AppAuthenticator {
	
	@Override
	public void changePassword(String strUserName, String strOldPassword, String strNewPassword) throws Exception {
		throw new Exception("No implementation");
	}
	
	/**
	 * Checks the user against the LDAP server, then runs the regular password verification.
	 */
	@Override
	public String verifyPassword(String strUserName, String strPassword) throws Exception {
		checkLDAPServer(strUserName, strPassword);
		return super.verifyPassword(strUserName, strPassword);
	}
	
	public void checkLDAPServer(String strUserName, String strPassword) {
		/*
		 * TODO: Add implement for LDAP authenticate
		 */
	}

	@Override
	public void validatePassword(String strRealPassword) throws Exception {
	}
}
