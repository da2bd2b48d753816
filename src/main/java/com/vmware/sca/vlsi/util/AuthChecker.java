/*
 * Authorizes each server method call by matching the privileges it requires against facts taken
 * from the caller's SAML session data. authorize asks the AuthParser for the session's auth data
 * and derives two flags from it: whether the caller is authenticated and whether the caller is in
 * the admin group. It then checks each required privilege in order. The first privilege that fails
 * raises a SecurityError through throwVmodlSecurityError, which the outer catch hands to
 * result.setSecurityError; if none fails, result.setAuthorized is called. The admin group is fixed
 * at construction from deployment properties and the SSO system domain.
 */
package com.vmware.sca.vlsi.util;

import com.vmware.sca.util.SsoUtil;
import com.vmware.sca.util.Utils;
import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.Authorizer;
import com.vmware.vim.vmomi.server.common.TcpBindingInfo;

import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for checking authorization
 */
public class AuthChecker implements Authorizer {
   private static final Log _log = LogFactory.getLog(AuthChecker.class);

   private static final String ADMINISTRATORS_PRIVILEGE =
      "SystemConfiguration.Administrators";

   /**
    * Read as a system property; checks are disabled only by the text "true" in any case, because
    * Boolean.valueOf returns false for null or any other value.
    */
   public static final String PROP_AUTHCHECKER_DISABLED = "authchecker.disabled";

   private final AuthParser _parser;
   /**
    * Group whose membership grants the administrators privilege; it is compared with
    * PrincipalId.equals against each group carried in the session's token.
    */
   private final PrincipalId _adminGroup;
   private final boolean _disabled;


   public AuthChecker(AuthParser parser, SsoUtil sso) throws Exception {
      Properties props = Utils.loadDeploymentProperties();

      // Pull admin group name from deployment properties
      String adminGroupName = props.getProperty("sca.adminGroupName");

      _parser = parser;
      String domainName = SsoUtil.getSystemDomain();
      // The group name comes from the sca.adminGroupName deployment property and the domain from
      // the SSO system domain.
      _adminGroup = new PrincipalId(adminGroupName, domainName);

      // Get disabled prop from system.  Defaults to false
      _disabled = Boolean.valueOf(System.getProperty(PROP_AUTHCHECKER_DISABLED));
   }

   @Override
   public void authorize(Activation activation,
                         List<MoRefPrivilege> moRefPrivileges,
                         Authorizer.Future result) {
      // Return if authorizer is disabled
      if (_disabled) {
         // Returns before touching result, so neither setAuthorized nor setSecurityError is called
         // on this path.
         return;
      }

      if (_log.isDebugEnabled()) {
         ManagedMethod m = activation.getMethod();
         Object bi = activation.getSession().getBindingInfo();
         String peer = null;
         if (bi instanceof TcpBindingInfo) {
             TcpBindingInfo tcpBi = (TcpBindingInfo)bi;
             // peer stays null for non-TCP bindings and is logged as "null".
             peer = String.format("{host:%s, port:%d}",
                 tcpBi.getPeerAddress().toString(), tcpBi.getPeerPort());
         }
         _log.debug(String.format("authorize: Entering; " +
             "mo:%s, method:%s, peer:%s",
             m.getManagedObjectType(), m.getName(), peer));
      }

      // Both flags stay false when the parser returns null because no token was found, which
      // leaves System.Anonymous as the only privilege that can pass.
      boolean isAuthenticated = false;
      boolean isAdministrator = false;
      SamlSessionAuthData authData = null;

      try {
         // Parse SAML Token -> Auth Data
         try {
            authData = _parser.parseSamlData(activation);
         } catch (Exception e) {
            _log.warn("Could not parse SAML token for request", e);
            // This SecurityError is thrown inside the outer try, so it lands in the catch below
            // and is reported through result instead of escaping the method.
            throwVmodlSecurityError("sca.vmodl.invalidauth",
               "Could not parse SAML token for authentication");
         }

         if (authData != null) {
            isAuthenticated = authData.isAuthenticated();
            isAdministrator = containsPrincipal(authData.getGroups(), _adminGroup);
         }

         if (_log.isDebugEnabled()) {
            _log.debug(String.format(
               "authorize: Checking permissions; user:%s, admin:%b",
               getSessionPrincipalString(authData), isAdministrator));
         }

         /* Check that the session holds every privilege required by the method:
          *
          * 1. "SystemConfiguration.Administrators" requires membership in the
          *    admin group.
          * 2. "System.Read" requires an authenticated session.
          * 3. "System.Anonymous" lets anyone in.
          * 4. Any other privilege is denied.
          * */
         for (MoRefPrivilege morp : moRefPrivileges) {
            // With an empty privilege list the loop does nothing and the call is authorized.
            String privilege = morp.getPrivilege();
            boolean authorized = false;

            if (ADMINISTRATORS_PRIVILEGE.equals(privilege)) {
               authorized = isAdministrator;
            } else if ("System.Read".equals(privilege)) {
               authorized = isAuthenticated;
            } else if ("System.Anonymous".equals(privilege)) {
               authorized = true;
            }

            if (_log.isDebugEnabled()) {
               _log.debug(String.format("authorize: Checked privilege; %s, authorized:%b",
                  privilege, authorized));
            }

            // The throw ends the loop at the first missing privilege. For example, a logged-in
            // non-admin who needs [System.Read, SystemConfiguration.Administrators] passes the
            // first and fails on the second; any privileges after the failure are never checked.
            if (!authorized) {
               String principal = getSessionPrincipalString(authData);
               String message = String.format(
                  "Principal %s does not have required privilege %s", principal,
                  privilege);
               throwVmodlSecurityError("sca.vmodl.unauthorized", message, principal,
                  privilege);
            }
         }
         // Reached only when every privilege in the list passed.
         result.setAuthorized();

      } catch (SecurityError fault) {
         _log.info(String.format("authorize: Failed; e: %s", fault.getMessage()));
         result.setSecurityError(fault);
      }

      if (_log.isDebugEnabled()) {
         _log.debug(String.format("authorize: Leaving; %b", result.isAuthorized()));
      }
   }

   /**
    * Constructs and SecurityError fault and throws it.
    *
    * @param msgKey The "key" passed to the Localized Message object
    * @param defaultMessage The default message which will be generated if no
    * localized string is available for "key"
    * @param msgArgs Arguments required to format the default message
    * @throws SecurityError
    */
   public static void throwVmodlSecurityError(String msgKey, String defaultMessage,
                                              Object... msgArgs) {
      LocalizableMessage msg = new LocalizableMessageImpl();
      msg.setKey(msgKey);

      // Each argument becomes a key/value pair keyed by its index, so (principal, privilege) gives
      // keys "0" and "1".
      KeyAnyValue[] kvs = new KeyAnyValue[msgArgs.length];
      for (int arg_i = 0; arg_i < msgArgs.length; ++arg_i) {
         kvs[arg_i] = new KeyAnyValueImpl();

         // The key of the binding is the arg index.
         kvs[arg_i].setKey(Integer.toString(arg_i));
         kvs[arg_i].setValue(msgArgs[arg_i]);
      }
      msg.setArg(kvs);
      msg.setMessage(defaultMessage);

      SecurityError fault = new SecurityError();
      fault.setFaultMessage(new LocalizableMessage[] { msg });

      // MessageFormat fills {0}-style placeholders in defaultMessage from msgArgs. The text
      // authorize passes is already formatted by String.format, so there the arguments matter only
      // in the localizable message's pairs.
      fault.setMessage(MessageFormat.format(defaultMessage, msgArgs));
      throw fault;
   }

   private static String getSessionPrincipalString(SamlSessionAuthData authData) {
      if (authData == null) {
         // Null authData means no token was found; the returned string is used only in log and
         // error text.
         return "<anonymous>";
      }
      PrincipalId p = authData.getPrincipal();
      // Same name@domain form as SamlSessionAuthData.getUser.
      return p.getName() + '@' + p.getDomain();
   }

   private static boolean containsPrincipal(PrincipalId[] principals,
                                            PrincipalId principal) {
      // Linear scan; an empty array, as held by the anonymous auth data, gives false.
      for (PrincipalId p : principals) {
         if (p.equals(principal)) {
            return true;
         }
      }
      return false;
   }
}
