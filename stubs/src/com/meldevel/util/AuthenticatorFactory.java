// Stand-in for the meldevel framework (not available here), written from its callers in this project.
package com.meldevel.util;

public interface AuthenticatorFactory {
	AuthenticateInterface createAuthenticator();
}
