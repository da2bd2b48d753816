package com.vmware.sca.vlsi.util;

import com.vmware.sca.util.SsoUtil;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.exception.InvalidSignatureException;
import com.vmware.vim.vmomi.server.exception.SignatureValidationException;
import com.vmware.vim.vmomi.server.session.Session;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for converting from SAML Token -> Auth Data
 */
public class AuthParser {
   private static final Log _log = LogFactory.getLog(AuthParser.class);

   public static class TokenNotFound extends Exception {
   }

   public static class UnmatchedAudienceRestrictions extends Exception {
   }


   // Audience values to check the token against
   private final String[] _audience;

   // Admin client for getting token signing certs
   private final AdminClient _ssoAdmin;

   // CACerts from SSO Admin Client
   private List<X509Certificate> _stsCerts;


   public AuthParser(SsoUtil sso) throws Exception {
      // With no audience configured, any token that carries audience restrictions is rejected
      // below.
      _audience = new String[]{};

      // Get an admin client and fetch the sts signing certs
      _ssoAdmin = SsoUtil.createAnonAdminClient();
      // A failed startup fetch leaves _stsCerts null, so every lookup fails until a refetch
      // succeeds.
      try {
         refetchCerts();
      } catch (Exception e) {
         _log.warn("Could not fetch STS certs at startup, will try later: "
            + e.getMessage());
      }
   }

   /**
    * Replaces the list outright; errors from the admin client propagate to the caller.
    */
   private void refetchCerts() {
      _stsCerts = new ArrayList<>(_ssoAdmin.getServerConfigurator()
         .getIssuersCertificates());
   }

   private SamlToken findSamlToken(Activation activation)
      throws SignatureValidationException, InvalidSignatureException {
      // Throwing here makes the catch in parseSamlData refetch the certificates.
      if (_stsCerts == null || _stsCerts.size() == 0) {
         throw new SignatureValidationException("STS signing certificates are missing or empty");
      }
      return activation.findSamlToken(_stsCerts);
   }

   public SamlSessionAuthData parseSamlData(Activation activation)
      throws TokenNotFound, UnmatchedAudienceRestrictions, InvalidSignatureException,
      SignatureValidationException {

      // Check for session authData and return if it exists already
      Session session = activation.getSession();
      // Cached session data is returned without rechecking the token or its expiration time. The
      // cast holds only if SamlSessionAuthData is what gets stored.
      if (session.getAuthData() != null) {
         return (SamlSessionAuthData) session.getAuthData();
      }

      // Retrieve optional SAML token from request data.  Grab a new
      // list of STS certs and retry if the first lookup fails
      SamlToken token = null;
      // One retry with fresh certificates covers a changed signer; a second failure propagates,
      // and AuthChecker turns it into a SecurityError.
      try {
         token = findSamlToken(activation);
      } catch (Exception e) {
         refetchCerts();
         token = findSamlToken(activation);
      }

      // A missing token is not an error; callers treat null as unauthenticated.
      if (token == null) {
         _log.info("parseSamlData: No SSO token found in request");
         return null;
      }

      Set<String> restrictions = token.getAudience();
      // One configured audience found in the token's set is enough.
      if (restrictions.size() > 0) {
         if (_audience == null || _audience.length == 0) {
            // We received a SAML token with audience restrictions, but
            // the Provider has been configured with no audience to check them
            // against.
            _log.info("parseSamlData: Failed to match audience restrictions: "
               + restrictions.toString());
            throw new UnmatchedAudienceRestrictions();
         }

         // We have received token restrictions, and our provider has audience
         // to check against.
         boolean matched = false;
         for (String audience : _audience) {
            if (restrictions.contains(audience)) {
               if (_log.isDebugEnabled()) {
                  _log.debug(String.format(
                     "parseSamlData: Matched '%s' audience restriction", audience));
               }
               matched = true;
               break;
            }
         }
         if (!matched) {
            // We did _not_ match any of the audiences we tried.
            _log.info("parseSamlData: Failed to match audience restrictions: "
               + restrictions.toString());
            throw new UnmatchedAudienceRestrictions();
         }
      }

      // The result is returned, not stored on the session here.
      SamlSessionAuthData authData = new SamlSessionAuthData(token);

      _log.info(String.format(
         "parseSamlData: Successfully authenticated '%s' on session %s",
         authData.getUser(), session.getSessionNonce()));
      return authData;
   }
}
