/*
 * Authenticates MOB browser logins. An empty username gets anonymous session data marked
 * unauthenticated. Any other username and password are exchanged through SsoUtil for a SAML token,
 * which is wrapped as authenticated session data.
 */
package com.vmware.sca.vlsi.util;

import com.vmware.sca.util.SsoUtil;
import com.vmware.vim.vmomi.server.mob.Authenticator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Authenticator implementation for the MOB browser URLs.
 */
public class MobAuthenticatorImpl implements Authenticator {
   private static final Log _log = LogFactory.getLog(MobAuthenticatorImpl.class);

   @Override
   public void authenticate(String username, String password, Future future) {
      // A null username fails this check and goes through normal authentication.
      if ("".equals(username)) {
         // Anonymous user has no data.
         future.setSessionAuthData(new SamlSessionAuthData());
         return;
      } else {
         // Normal authentication.
         try {
            _log.info("MOB authenticating for user: " + username);
            SamlSessionAuthData auth = new SamlSessionAuthData(
               SsoUtil.getSamlToken(username, password));
            future.setSessionAuthData(auth);
         } catch (Exception ex) {
            // Any failure, including in token retrieval, leaves the session with null auth data
            // instead of propagating the exception.
            _log.error("Error authenticating for user: " + username, ex);
            // Null authData means not authenticated.
            future.setSessionAuthData(null);
         }
      }
   }

}
