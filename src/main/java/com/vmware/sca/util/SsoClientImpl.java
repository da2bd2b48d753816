/*
 * Obtains holder-of-key SAML tokens from an STS and caches the STS issuer certificates, which are
 * passed into every token request. Both operations are SsoCallback objects run by
 * executeSsoRequest. It first tries the last SSO URL set that worked; failing that, it asks the
 * lookup service for all SSO URL sets, tries them in order and remembers the first that succeeds.
 * The remembered URL set and the certificate list are shared volatile fields, and
 * executeSsoRequest is synchronized, so callbacks run one at a time. acquireToken refetches the
 * certificates once and retries when the token is rejected as invalid or no certificates are
 * cached.
 */
package com.vmware.sca.util;

import com.vmware.sca.LsClient;
import com.vmware.sca.SecureStore;
import com.vmware.sca.SsoClient;
import com.vmware.sca.exception.InternalException;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.ClientConfiguration;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.client.exception.ConnectionException;

import java.net.MalformedURLException;
import java.net.URI;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SsoClientImpl is the implementation of the SsoClient interface. It fetches
 * token from the sts and caches the Sts Certificates.
 *
 */
public class SsoClientImpl implements SsoClient {
   private static final Log        _log                   = LogFactory.getLog(SsoClientImpl.class);

   /**
    * Lifetime used by the two-argument acquireToken: 3600 seconds, which is one hour.
    */
   private static final int        DEFAULT_TOKEN_LIFE_SECS = 3600;

   /**
    * Lookup service Client
    */
   private final LsClient          _lsClient;

   /**
    * Secure store that stores the keystore and truststore
    */
   private final SecureStore       _secureStore;

   /**
    * Last SSO URL set on which a callback succeeded. It is null until the first success, so the
    * first request always goes through a full lookup.
    */
   private volatile LsClient.SsoUrls   _verifiedSsoUrls       = null;

   /**
    * Cached certificates obtained from the Identity Provider, aka STS.
    */
   private volatile List<X509Certificate> _stsCertificates = new ArrayList<X509Certificate>();

   /**
    * Constructor
    * 
    * @param lsClient service registry client
    * @param secureStore   secure store
    */
   public SsoClientImpl(LsClient lsClient,
                        SecureStore secureStore)
   {
      _lsClient = lsClient;
      _secureStore = secureStore;

      // A failed fetch is only logged, so construction still succeeds. The cache then stays empty,
      // and the first failing acquireToken refetches because the cache size is zero.
      try {
         refetchStsCertificates();
      } catch (Exception e) {
         _log.error("Failed to fetch sts certs on startup", e);
      }
   }

   /**
    * Callback class for acquiring a token by cert
    */
   private static class AcquireTokenByCertCallback implements SsoCallback<SamlToken> {
      private final X509Certificate _certificate;
      private final Key             _privateKey;
      private final long            _tokenLifetimeSecs;
      private final KeyStore        _trustStore;
      /**
       * Holds the list reference captured when the callback was built. A later refetch replaces
       * the outer field but not this reference.
       */
      private final List<X509Certificate> _stsCertificates;
      private SamlToken             _token                 = null;

      public AcquireTokenByCertCallback(X509Certificate certificate,
                                        Key privateKey,
                                        long tokenLifetimeSecs,
                                        KeyStore trustStore,
                                        List<X509Certificate> stsCertificates)
      {
         _certificate = certificate;
         _privateKey = privateKey;
         _tokenLifetimeSecs = tokenLifetimeSecs;
         _trustStore = trustStore;
         _stsCertificates = stsCertificates;
      }

      @Override
      public boolean invoke(LsClient.SsoUrls ssoUrl) throws Exception {
         // A null token means a connection, status or STS internal error was logged. Returning
         // false then makes lookupSsoAndInvokeOp move on to the next URL set, while any other
         // exception propagates and ends the attempt.
         _token = acquireTokenByCertificate(_certificate, _privateKey, _tokenLifetimeSecs,
                                                  _trustStore, ssoUrl.sts, _stsCertificates);
         if (_token == null) {
            return false;
         } else {
            return true;
         }
      }

      @Override
      public SamlToken getResult() {
         return _token;
      }
   }

   /**
   * SsoCallback interface defines the interface for the sso callback so that
   * clients can retry with alternate sts servers
   *
   * @param <T>
   */
   private static interface SsoCallback<T> {
     /**
      * Invoke Sso operation
      *
      * @return whether the operation succeeded on the given sso urls
      */
     boolean invoke(LsClient.SsoUrls ssoUrl) throws Exception;

     /**
      * @return The result of the callback.
      */
     T getResult();
   }

   @Override
   public SamlToken acquireToken(X509Certificate certificate, Key privateKey, long tokenLifetimeSecs)
      throws Exception
   {
      // Limits the refetch-and-retry to a single round, so each call makes at most two passes
      // through executeSsoRequest.
      int attempt = 1;
      while (true) {

         try {

            SsoCallback<SamlToken> acquireTokenCb =
                new AcquireTokenByCertCallback(certificate, privateKey, tokenLifetimeSecs,
                                               _secureStore.getTrustStore(),
                                               _stsCertificates);
            executeSsoRequest(acquireTokenCb, "getToken");
            return acquireTokenCb.getResult();

           // refetch certs in certain cases
         } catch (Exception e) {
            Throwable cause = Utils.findCause(e, InvalidTokenException.class);

            // Refetch the certs once, if the token was rejected as invalid
            // or no certs are cached yet.
            if ((attempt <= 1) && (cause != null || _stsCertificates.size() <= 0)) {
               // If the refetch itself throws, that exception leaves acquireToken in place of the
               // original one.
               refetchStsCertificates();
               attempt++;
            } else {
               // A second failure, or a failure unrelated to token validity while certificates are
               // cached, is rethrown unchanged.
               throw e;
            }
         }
      }
   }

   /**
    * @param cb
    * @param opType
    * @throws Exception
    */
   private synchronized <T> void
   executeSsoRequest(SsoCallback<T> cb, String opType) throws Exception
   {
      // On success:
      //  a) verified sts Url list contains the verified Sts Url
      // On failure
      //  a) it throws an exception
      //  b) or the verified sts url is null.
      if (_verifiedSsoUrls == null ||
              !cb.invoke(_verifiedSsoUrls)) {
         if (_log.isDebugEnabled()) {
            _log.debug(String.format("executeStsRequest: Try with new Sts Url list"));
         }
         // Reached when no URL set is remembered or the remembered one returned false. An
         // exception thrown by invoke on the remembered set propagates instead, without falling
         // back to a lookup.
         lookupSsoAndInvokeOp(cb, opType);
      }
      assert (_verifiedSsoUrls != null);
   }

   private <T> void lookupSsoAndInvokeOp(SsoCallback<T> cb, String opType) throws Exception {
      // The lookup service is queried anew on every fallback. An empty answer raises
      // InternalException rather than returning silently.
      List<LsClient.SsoUrls> ssoUrls = _lsClient.lookupSsoUrls();
      if (ssoUrls.size() <= 0) {
           String errorMessage = "LS returned no urls for Sts";
           _log.error(errorMessage);
           throw new InternalException(errorMessage);
      }
      for (LsClient.SsoUrls sso : ssoUrls) {
         // The first set whose callback returns true is remembered for later requests. An
         // exception from invoke leaves the loop at once, and the previously remembered set stays
         // unchanged.
         boolean outcome = cb.invoke(sso);
         if (outcome) {
            _verifiedSsoUrls = sso;
            return;
         }
      }

      // Every set returned false, so the message names each STS URL tried. For example, two sets
      // give one "Url = ..." entry per set after the operation name.
      StringBuilder errorMessage = new StringBuilder();
      errorMessage.append(String.format("Operation %s failed on the following sts servers.", opType));
      for (LsClient.SsoUrls sso : ssoUrls) {
         errorMessage.append(String.format("Url = %s ", sso.sts.toASCIIString()));
      }
      _log.error(errorMessage);
      throw new InternalException(errorMessage.toString());
   }

   /**
    * Acquires a core STS token using supplied certificate and private key
    *
    * @param certificate
    * @param privateKey
    * @param tokenLifetimeSecs
    * @param trustStore
    * @param stsUrl
    * @param stsTrustedCerts
    * @return the token, or null if the sts could not be reached
    * @throws Exception
    * @throws MalformedURLException
    */
   private static SamlToken acquireTokenByCertificate(X509Certificate certificate,
                                                      Key privateKey,
                                                      long tokenLifetimeSecs,
                                                      KeyStore trustStore,
                                                      URI stsUrl,
                                                      List<X509Certificate> stsTrustedCerts)
      throws Exception, MalformedURLException
   {
      _log.info(String.format("acquireTokenByCertificate: Entering (%s)",
                              certificate.getSubjectDN()));
      SamlToken token = null;
      try {
         // Certificates from the truststore go into the connection config, and the cached STS
         // certificates go separately into the service config. The caller's certificate and
         // private key form the holder-of-key part of the request.
         SecurityTokenServiceConfig.ConnectionConfig connConfig =
             new SecurityTokenServiceConfig.ConnectionConfig(stsUrl.toURL(),
                                                             getCertificateArray(trustStore),
                                                             null);

         SecurityTokenServiceConfig.HolderOfKeyConfig hokConfig =
             new SecurityTokenServiceConfig.HolderOfKeyConfig(privateKey,
                                                              certificate,
                                                              null);

         SecurityTokenServiceConfig stsConfig =
             new SecurityTokenServiceConfig(connConfig,
                                            stsTrustedCerts.toArray(new X509Certificate[1]),
                                            null,
                                            hokConfig);
         TokenSpec tokenSpec = createTokenSpec(tokenLifetimeSecs);

         SecurityTokenService sts =
             DefaultSecurityTokenServiceFactory.
             getSecurityTokenService(stsConfig);

         token = sts.acquireTokenByCertificate(tokenSpec);
      } catch (ConnectionException e) {
         _log.error(String.format("Unable to get token from sts service: %s",
                                        stsUrl.toASCIIString()), e);
      } catch (UnexpectedStatusCodeException e) {
          _log.error(String.format("Unable to get token from sts service: %s",
                                         stsUrl.toASCIIString()), e);
      } catch (com.vmware.vim.sso.client.exception.InternalError e) {
          _log.error(String.format("Unable to get token from sts service: %s",
                                         stsUrl.toASCIIString()), e);
      } catch (Exception e)  {
         String msgtmp = "Failed to acquire token; ttl:%d, hok_cert:%s, sts_certs:%s";
         String msg = String.format(msgtmp,
                                    tokenLifetimeSecs,
                                    certificate,
                                    stsTrustedCerts);
         _log.error(Utils.formatExceptionInfo(msg, stsUrl, trustStore, e), e);
         throw e;
      } finally {
         _log.info(String.format("acquireTokenByCertificate: Leaving (%s, succeeded=%b)",
                 certificate.getSubjectDN(), (token != null)));
      }
      return token;
   }

   /**
    * Collects the certificate of every alias in the keystore, each cast to X509Certificate.
    */
   private static X509Certificate[] getCertificateArray(KeyStore ks) throws Exception {
      ArrayList<X509Certificate> ret = new ArrayList<X509Certificate>();
      Enumeration<String> aliases = ks.aliases();
      while (aliases.hasMoreElements()) {

         ret.add((X509Certificate)ks.getCertificate(aliases.nextElement()));
      }
      return ret.toArray(new X509Certificate[ret.size()]);
   }

   /**
    * Constructs TokenSpec object using supplied token lifetime.
    *
    * @param tokenLifetimeSecs Lifetime of requested token, in seconds.
    * @return Token specification instance to be used for acquiring
    *         HOK tokens via acquireTokenByCertificate method
    */
   private static TokenSpec createTokenSpec(long tokenLifetimeSecs) {
      TokenSpec.Builder builder = new TokenSpec.Builder(tokenLifetimeSecs);
      // Marks the requested token as delegable.
      builder.delegationSpec(new TokenSpec.DelegationSpec(true));
      return builder.createTokenSpec();
   }

   @Override
   public SamlToken acquireToken(X509Certificate certificate, Key privateKey)
      throws Exception
   {
      return acquireToken(certificate, privateKey, DEFAULT_TOKEN_LIFE_SECS);
   }

   @Override
   public List<X509Certificate> getStsCertificates() throws Exception {
      // Returns a copy, so callers cannot change the cached list.
      return new ArrayList<X509Certificate>(_stsCertificates);
   }

   @Override
   public List<X509Certificate> refetchStsCertificates()
       throws Exception
   {
      SsoCallback<List<X509Certificate>> refetcher = new SsoCallback<List<X509Certificate>> () {

         // Stays an empty list unless a successful invoke replaces it.
         List<X509Certificate> _certificates =
             new ArrayList<X509Certificate>();

         @Override
         public boolean invoke(LsClient.SsoUrls ssoUrl) throws Exception {
            URI adminUrl = ssoUrl.admin;
            KeyStore trustStore = _secureStore.getTrustStore();

            _log.info(String.format("Getting STS issuers certificates; url:%s", adminUrl));
            AdminClient ssoAdmin = null;
            try {
               ssoAdmin = SsoUtil.createAdminClient(adminUrl,
                                                    trustStore,
                                                    new ClientConfiguration());
               // The issuers come back as a Set, so the order of the cached list is the set's
               // iteration order.
               Set<X509Certificate> certs = ssoAdmin.getServerConfigurator().getIssuersCertificates();

               _certificates = new ArrayList<X509Certificate>(certs);

               return true;
            } catch (ConnectionException e) {
               _log.error(String.format("Unable to fetch certificates from sts service: %s",
                                              ssoUrl.admin.toASCIIString()), e);
               return false;
            } catch (UnexpectedStatusCodeException e) {
               _log.error(String.format("Unable to fetch certificates from sts service: %s",
                                              ssoUrl.admin.toASCIIString()), e);
               return false;
            } catch (Exception e) {
               String msg = "Failed to get STS issuers certificates";
               _log.error(Utils.formatExceptionInfo(msg, adminUrl, trustStore, e), e);

               throw e;
            } finally {
               // The admin client is disposed on every path, including a successful return.
               if (ssoAdmin != null) {
                  ssoAdmin.dispose();
               }
            }
         }

         @Override
         public List<X509Certificate> getResult() {
            return _certificates;
         }
      };

      executeSsoRequest(refetcher, "refetchStsCertificates");
      // Reached only after a successful invoke, because a failure throws out of executeSsoRequest.
      // A failed refetch therefore leaves the previous certificates in place, and callbacks built
      // earlier keep the old list.
      _stsCertificates = refetcher.getResult();
      return refetcher.getResult();
   }
}
