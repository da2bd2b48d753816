package com.vmware.sca;

import com.vmware.sca.util.SsoOverRestVerifierUtil;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This template class provides default logic for authenticating SSO tickets
 * and relieves implementing classes from having to know the details of
 * authentication.
 *
 * The implementing class need only implement the doAuthenticatedPost method to
 * get SSO authentication for free.
 */
public abstract class SsoAuthenticatedServlet extends HttpServlet {

   private static final Log _log = LogFactory.getLog(SsoAuthenticatedServlet.class);
   /**
    * 5 minutes tolerance for when SSO protocols require it.
    */
   private static final int CLOCK_TOLERANCE = 5 * 60;
   /**
    * Requests older than 1h will be not be accepted.
    */
   private static final int MAX_REQUEST_AGE_SECS = 3600;
   /**
    * Name of group that authenticated users must be a member of
    */
   private static final String SCA_ADMIN_GROUP = "SystemConfiguration.Administrators";
   /**
    * SsoClient instance
    */
   private final SsoClient _ssoClient;

   public SsoAuthenticatedServlet(SsoClient ssoClient) {
      super();
      _ssoClient = ssoClient;
   }

   private String getRemoteClientInfo(HttpServletRequest request) {
      // The header value, if present, is used only for log messages and never for the
      // authorization decision.
      String info = request.getHeader("X-Forwarded-For");
      if (info == null) {
         info = request.getRemoteAddr();
      }
      return info;
   }

   /**
    * Verifies the request's security header against the payload, and checks
    * that the user belongs to the SystemConfiguration Administrators group
    * @param request, payload
    * @return true if user belongs to SCA group and verification succeeded
    */
   private boolean checkAuthorization(HttpServletRequest request, byte[] payload) {
      SamlToken token = null;
      boolean authorized = false;
      // With no SsoClient, every request is authorized.
      if (_ssoClient == null) {
         _log.warn("checkAuthorization: Service control request authorization "
              + "is disabled! This should only be used in testing.");
         return true;
      }
      try {
         token = SsoOverRestVerifierUtil.verifySecurityHeader(request, payload,
               _ssoClient, CLOCK_TOLERANCE, MAX_REQUEST_AGE_SECS);
         // The group name must match SCA_ADMIN_GROUP exactly; a valid token without that group
         // stays unauthorized.
         for(PrincipalId group : token.getGroupList()) {            
             if(SCA_ADMIN_GROUP.equals(group.getName())) {
                 authorized = true;
                 break;
             }
         }
      } catch (SsoOverRestVerifierUtil.SsoAuthException e) {
         _log.error("doPost: Could not verify SAML token " + getRemoteClientInfo(request), e);
      }
      return authorized;
   }

   /**
    * Implemented by concrete servlet classes to process the authenticated request
    * @param httpServletRequest the request that was received
    * @param requestPayload the request payload
    * @param httpServletResponse the response to write result to
    * @throws ServletException on failure of callee
    */
   protected abstract void doAuthenticatedPost(HttpServletRequest httpServletRequest,
           byte[] requestPayload, HttpServletResponse httpServletResponse) throws ServletException;

   /**
    * Reads the request payload, authorizes the request and passes it on to
    * doAuthenticatedPost; unauthorized requests get 401.
    * @param httpServletRequest the request that was received
    * @param httpServletResponse the response to write result to
    * @throws ServletException if the request could not be read or on failure of callee
    */
   protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException {
      byte[] payload = null;
      try {
         InputStream input = httpServletRequest.getInputStream();
         // The whole body is read before authorization because the verifier checks it against the
         // security header. The request stream can then not be read again, so subclasses receive
         // this byte array instead.
         payload = IOUtils.toByteArray(input);
      } catch (IOException e) {
         throw new ServletException("Could not read request", e);
      }
      if (checkAuthorization(httpServletRequest, payload)) {
         doAuthenticatedPost(httpServletRequest, payload, httpServletResponse);
      } else {
         _log.warn("doPost: SSO authorization failed for client "
                 + getRemoteClientInfo(httpServletRequest));
         // Only the status is set; no response body is written.
         httpServletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      }
   }
}
