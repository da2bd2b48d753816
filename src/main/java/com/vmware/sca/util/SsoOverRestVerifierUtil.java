package com.vmware.sca.util;

import com.vmware.sca.SsoClient;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.http.AuthException;
import com.vmware.vim.sso.http.AuthVerifier;
import com.vmware.vim.sso.http.AuthVerifierFactory;

import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logic for verifying incoming requests via SSO over REST
 */
public class SsoOverRestVerifierUtil {
    private static final Log _log = LogFactory.getLog(SsoOverRestVerifierUtil.class);

    /**
    * SSO auth exception
    */
    public static class SsoAuthException extends Exception {
        public static final long serialVersionUID = 1L;

        public SsoAuthException() {
        }

        public SsoAuthException(String message) {
            super(message);
        }

        public SsoAuthException(Throwable cause) {
            super(cause);
        }

        public SsoAuthException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Returns the security header parts that are attached as numbered
     * headers to the incoming SCA request.
     *
     * @param request HTTP servlet request from incoming client
     * @return Array of strings representing security header parts
     */
    private static String[] parseSecurityHeader(HttpServletRequest request) {
       // The part count header must be present and numeric. A missing header makes parseInt throw
       // NumberFormatException, which the caller wraps like any other failure.
       int parts = Integer.parseInt(
            request.getHeader(SsoOverRestHelper.TOKEN_NUM_PARTS_HEADER));
       // The count is capped by the number of headers on the request, so a client cannot make the
       // array below arbitrarily large. A request with 4 headers accepts at most 4 parts.
       if (parts < 0 || parts > countHeaders(request)) {
          throw new IllegalArgumentException("Invalid TokenParts header value: " + parts);
       }
       String[] authHeaders = new String[parts];
       // Parts come from headers named by the part prefix plus a zero-based index, so 3 parts are
       // read from suffixes 0, 1 and 2. An absent part leaves null in its slot.
       for (int i = 0; i < parts; i++) {
          authHeaders[i] = request.getHeader(SsoOverRestHelper.TOKEN_EACH_PART_HEADER + i);
       }
       return authHeaders;
    }

    /**
     * Returns the number of header names present on the request.
     *
     * @param request HTTP servlet request from incoming client
     * @return Number of header names, or Integer.MAX_VALUE if they cannot be listed
     */
    private static int countHeaders(HttpServletRequest request) {
       // The servlet API lets a container return null when header names cannot be listed.
       // MAX_VALUE then leaves the part count limited only by the non-negative check.
       Enumeration<?> names = request.getHeaderNames();
       if (names == null) {
          return Integer.MAX_VALUE;
       }
       int count = 0;
       while (names.hasMoreElements()) {
          names.nextElement();
          count++;
       }
       return count;
    }

    /**
     * Verify the security header on the HTTP servlet request, produce a SAML token
     * or throw an exception
     *
     * @param request HttpServletRequest
     * @param extractedPayload Body of the HttpServletRequest as byte array or null
     * @param verificationCertificates X509 certificates to verify the security header
     * @param clockToleranceSecs Allowable clock skew, in seconds
     * @param maxRequestAgeSecs Maximum age for requests, in seconds
     * @return SAML token extracted from security header
     * @throws SsoAuthException
     */
    public static SamlToken verifySecurityHeader(
       HttpServletRequest request,
       byte[] extractedPayload,
       List<X509Certificate> verificationCertificates,
       int clockToleranceSecs,
       int maxRequestAgeSecs) throws SsoAuthException {
       return verifySecurityHeaderImpl(request,
             extractedPayload,
             verificationCertificates,
             clockToleranceSecs,
             maxRequestAgeSecs);
    }

    /**
     * Verify the security header on the HTTP servlet request, produce a SAML token
     * or throw an exception. If the signature cannot be verified, attempt to refresh
     * the STS certificate chain into the SSO client once, and then retry verification.
     *
     * @param request HttpServletRequest
     * @param extractedPayload Body of the HttpServletRequest as byte array or null
     * @param stsClient Sso client to verify the security header
     * @param clockToleranceSecs Allowable clock skew, in seconds
     * @param maxRequestAgeSecs Maximum age for requests, in seconds
     * @return SAML token extracted from security header
     * @throws SsoAuthException
     */
    public static SamlToken verifySecurityHeader(HttpServletRequest request,
                                                 byte[] extractedPayload,
                                                 SsoClient stsClient,
                                                 int clockToleranceSecs,
                                                 int maxRequestAgeSecs) throws SsoAuthException {
       // This allows at most two verifications: the first with the current chain, the second after
       // one refresh. The certificates are read from the client again on every pass, so the retry
       // uses the refreshed chain.
       int attempt = 1;
       while (true) {
          try {
             return verifySecurityHeaderImpl(request,
                                           extractedPayload,
                                           stsClient.getStsCertificates(),
                                           clockToleranceSecs,
                                           maxRequestAgeSecs);
          } catch (Exception e) {
             // Failures arrive wrapped in SsoAuthException, so the whole cause chain is searched.
             // Only an invalid token triggers a refresh; every other error is rethrown at once.
             Throwable cause = Utils.findCause(e, InvalidTokenException.class);
             // The current certificate chain does not work. If possible try to
             // refetch the certificate chain and verify again.
             if ((cause != null) && (attempt <= 1)) {
                _log.warn("verifySecurityHeader: " + cause.getMessage());
                try {
                   stsClient.refetchStsCertificates();
                   // Update the attempt count to indicate that we tried to refresh
                   // the certificate chain, so the refresh happens only once.
                   attempt++;
                } catch (Exception ex) {
                   // Refetching the certificate chain has failed.
                   _log.error("verifySecurityHeader: Cannot refetch sts certificates", ex);
                   // A failed refresh ends the loop. The original verification error appears only
                   // in the warning logged above.
                   throw new SsoAuthException(ex);
                }
             } else {
                // Propagate the failure. We are giving up.
                //
                throw new SsoAuthException(e);
             }
          }
       }
    }

    /**
     * Verify the security header on the HTTP servlet request, produce a SAML token
     * or throw an exception
     *
     * @param request HttpServletRequest
     * @param extractedPayload Body of the HttpServletRequest as byte array or null
     * @param verificationCertificates X509 certificates to verify the security header
     * @param clockToleranceSecs Allowable clock skew, in seconds
     * @param maxRequestAgeSecs Maximum age for requests, in seconds
     * @return SAML token extracted from security header
     * @throws SsoAuthException
     */
    private static SamlToken verifySecurityHeaderImpl(
          HttpServletRequest request,
          byte[] extractedPayload,
          List<X509Certificate> verificationCertificates,
          int clockToleranceSecs,
          int maxRequestAgeSecs) throws SsoAuthException {
       try {
          // A verifier is built on every call from the given certificates, so a changed list takes
          // effect on the next request.
          AuthVerifier verifier = AuthVerifierFactory.instance(
                verificationCertificates.toArray(
                new X509Certificate[verificationCertificates.size()]),
                clockToleranceSecs, maxRequestAgeSecs);
          // Header parsing runs inside the try, so a bad part count reaches the caller as
          // SsoAuthException rather than IllegalArgumentException.
          String[] authHeaders = parseSecurityHeader(request);
          SsoOverRestRequest reqParam = SsoOverRestHelper.createSsoOverRestRequest(request,
                extractedPayload);

          try {
             if (_log.isDebugEnabled()) {
                _log.debug(String.format("Trying to verify request signature using following; host:%s, port: %d, uri:%s",
                      reqParam.hostName(), reqParam.port(), reqParam.requestURI()));
             }
             return verifier.verifyToken(reqParam, authHeaders);
          } catch (AuthException e) {
             // This logs the host, port and URI the signature was checked against, then rethrows
             // so the outer catch wraps it like any other failure.
             _log.error(String.format("Failed to verify request signature using following; host:%s, port: %d, uri:%s",
                   reqParam.hostName(), reqParam.port(), reqParam.requestURI()));
             throw e;
          }
       } catch (Exception e) {
          throw new SsoAuthException(e);
       }
    }
}
