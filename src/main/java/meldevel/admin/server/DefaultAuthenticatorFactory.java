/*
 * Supplies a new AppAuthenticator on each createAuthenticator call.
 */
package meldevel.admin.server;

import com.meldevel.util.AuthenticateInterface;
import com.meldevel.util.AuthenticatorFactory;

public class DefaultAuthenticatorFactory implements AuthenticatorFactory {
  public AuthenticateInterface createAuthenticator() {
    return new AppAuthenticator();
  }
}
