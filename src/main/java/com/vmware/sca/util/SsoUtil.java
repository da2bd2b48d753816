/*
 * Resolves the SSO service and its endpoints through a lookup service, builds STS clients that
 * acquire SAML tokens, and builds SSO admin clients, either anonymous or bearer-token
 * authenticated. createAdminGroup ties these together: it logs in as an admin, creates or finds a
 * local group, and nests it in the system domain's Administrators group, retrying the whole
 * sequence on failure. The static _ls field is shared state. getSamlToken, createAnonAdminClient
 * and the no-argument getSystemDomain read it, so an SsoUtil instance must have been constructed
 * first, or those calls throw NullPointerException.
 */
package com.vmware.sca.util;

import com.vmware.sca.LsClient;
import com.vmware.sca.exception.InternalException;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.lookup.client.LookupUtil;
import com.vmware.vim.lookup.client.constants.ServiceTypes;
import com.vmware.vim.lookup.client.tool.util.SamlTokenUtil;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.GroupDetails;
import com.vmware.vim.sso.admin.PrincipalDiscovery;
import com.vmware.vim.sso.admin.PrincipalManagement;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.client.ClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientFactory;
import com.vmware.vim.sso.admin.exception.InvalidPrincipalException;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;

import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SSO utils methods
 */
public class SsoUtil {
   final private static Log _log = LogFactory.getLog(SsoUtil.class);
   // # attempts to login as admin to SSO
   final private static int LOGIN_ATTEMPTS = 20;
   // seconds between login attempts
   final private static int LOGIN_RETRY_INTERVAL_SECS = 15;
   // Default token lifetime
   final public static TokenSpec DEFAULT_TOKEN_SPEC =
         new TokenSpec.Builder(600).createTokenSpec();

   /**
    * Static but assigned by the instance constructor, so every static method sees the LsClient
    * from the most recently constructed SsoUtil.
    */
   private static LsClient _ls;

   /**
    * Creating an instance only replaces the shared LsClient for all callers; the instance itself
    * holds no state.
    */
   public SsoUtil(LsClient ls) {
       _ls = ls;
   }

   public static ServiceRegistration.Endpoint findSsoEndpoint(ServiceRegistration.Info sso,
         ServiceRegistration.EndpointType type) {
      // Returns the first endpoint whose protocol and type both match, in registration order, or
      // null when none match.
      for (ServiceRegistration.Endpoint ep : sso.getServiceEndpoints()) {
         if (endpointTypeEquals(type, ep.getEndpointType())) {
            return ep;
         }
      }
      return null;
   }

   public static boolean endpointTypeEquals(ServiceRegistration.EndpointType type1,
         ServiceRegistration.EndpointType type2) {
      // Protocol and type are compared with equals called on type1's values, so type1 must have
      // non-null protocol and type.
      return (type1.getProtocol().equals(type2.getProtocol()) &&
            type1.getType().equals(type2.getType()));
   }

   public static ServiceRegistration.Info getSsoServiceInfo(
         ServiceRegistration ls) throws InternalException {
      ServiceRegistration.Info ssoInfo = null;

      ServiceRegistration.Info[] ssoInfos =
            ls.list(LookupUtil.typeFilter(ServiceTypes.SSO));
      // When the lookup service lists several SSO registrations, only the first is used; an empty
      // list becomes an InternalException instead of an index error.
      if (ssoInfos.length > 0) {
         ssoInfo = ssoInfos[0];
      } else {
         throw new InternalException("SSO not found in lookup service");
      }
      return ssoInfo;
   }

   public static ServiceRegistration.Endpoint getSsoEndpointType(
         ServiceRegistration.Info ssoInfo, ServiceRegistration.EndpointType type) {

      ServiceRegistration.Endpoint ssoEndpoint = null;
      ssoEndpoint = findSsoEndpoint(ssoInfo, type);
      if (ssoEndpoint == null) {
         // Converts findSsoEndpoint's null into an exception whose message names the missing
         // protocol, type and SSO node.
         throw new InternalException(
               String.format("Endpoint (protocol: %s, type: %s) not found in SSO service, node %s",
                     type.getProtocol(), type.getType(), ssoInfo.getNodeId()));
      }

      return ssoEndpoint;
   }

   /**
    * Attempt to acquire a token with the STS service once
    * @param username
    * @param password
    * @throws Exception
    * @return SamlToken
    */
   public static SamlToken getSamlToken(String username, String password)
         throws Exception {
      // Each call builds a fresh STS client and requests a token with DEFAULT_TOKEN_SPEC's
      // lifetime.
      return createStsClient().acquireToken(username, password, DEFAULT_TOKEN_SPEC);
   }

   private static SecurityTokenService createStsClient() throws Exception {
      // Uses the first SSO URL set that _ls reports and trusts every certificate in the local
      // trust store.
      return createStsClient(
            new URL(_ls.lookupSsoUrls().get(0).sts.toString()), Utils.getTrustStoreArray());
   }

   private static SecurityTokenService createStsClient(URL ssoStsUrl, final X509Certificate[] certificates)
         throws Exception {
      final SecurityTokenServiceConfig.ConnectionConfig connectionConfig =
            new SecurityTokenServiceConfig.ConnectionConfig(ssoStsUrl, certificates, null);
      // The same certificate array serves both the TLS connection and the STS configuration.
      final SecurityTokenServiceConfig stsConfig = new SecurityTokenServiceConfig(connectionConfig, certificates, null);
      return DefaultSecurityTokenServiceFactory.getSecurityTokenService(stsConfig);
   }

   public static AdminClient createAdminClient(final URI uri, final KeyStore trustStore,
         final ClientConfiguration clientConfig) {
      // The SSL configuration supplies only the trust store, and the admin API version is fixed at
      // 2.5.
      final VmomiClientConfiguration.SslConfiguration sslConfig =
            new VmomiClientConfiguration.SslConfiguration(null, trustStore, null);
      final VmomiClientConfiguration ssoAdminConfig =
            new VmomiClientConfiguration.Builder(uri, VmomiClientConfiguration.Version.Version2_5)
            .setSslConfiguration(sslConfig).createConfig();
      final AdminClientFactory factory = VmomiClientFactory.createAdminClientFactory(ssoAdminConfig);
      final AdminClient adminClient = factory.createAdminClient(clientConfig);
      return adminClient;
   }

   /**
    * Create an unauthenticated admin client for the SSO URL that the current Lookup
    * Service is registered with
    * @return AdminClient
    * @throws Exception
    */
   public static AdminClient createAnonAdminClient() throws Exception {
      return createAdminClient(_ls.lookupSsoUrls().get(0).admin,
            Utils.getTrustStore(), new ClientConfiguration());
   }

   /**
    * Create an admin client authenticated with a bearer token acquired through ls
    * @return AdminClient
    * @throws Exception
    */
   public static AdminClient createAdminClient(URI uri, ServiceRegistration ls, KeyStore trustStore,
         String username, String password) throws Exception {
      // The bearer token comes from the lookup service passed in as ls, not from the shared _ls.
      final SamlToken bearerToken = SamlTokenUtil.acquireBearerToken(ls, username, password, trustStore);
      final ClientConfiguration clientConfig = new ClientConfiguration(
            new ClientConfiguration.AuthenticationData(bearerToken));
      return createAdminClient(uri, trustStore, clientConfig);
   }

   public static void createAdminGroup(
         ServiceRegistration.Endpoint ssoEndpoint,
         ServiceRegistration ls,
         KeyStore trustStore,
         String ssoUser,
         String ssoPassword,
         String groupName,
         String groupDescription) throws Exception {
      AdminClient adminClient = null;
      Exception lastException = null;
      // Tries up to LOGIN_ATTEMPTS (20) times. The first attempt runs at once, and each later
      // attempt sleeps 15 seconds first, so a run of all failures waits 19 × 15 = 285 seconds plus
      // call time. An InterruptedException from the sleep is also caught below and counts as a
      // failed attempt.
      for (int i=0; i < LOGIN_ATTEMPTS; ++i) {
         try {
            if (i > 0) {
               System.out.println("Waiting 15 seconds...");
               Thread.sleep(LOGIN_RETRY_INTERVAL_SECS * 1000L);
            }
            adminClient = createAdminClient(
                  ssoEndpoint.getUrl(), ls, trustStore, ssoUser, ssoPassword);
            PrincipalManagement pm = adminClient.getPrincipalManagement();
            try {
               // A new admin client is built on every attempt, so the group is created with fresh
               // credentials each time.
               pm.createLocalGroup(groupName, new GroupDetails(groupDescription));
            } catch (InvalidPrincipalException e) {
               // group may already exist
               PrincipalId id = findLocalGroup(adminClient, groupName);
               // The exception is treated as "group already exists" only when a search finds the
               // group. Otherwise it is rethrown to the outer catch and the attempt is retried.
               if (id == null) {
                  throw e;
               } else {
                  System.out.println(String.format("Found SCA Admin group %s", groupName));
               }
            }
            // Runs for both a newly created and an existing group, so each successful run adds the
            // group to the system domain's Administrators.
            PrincipalId adminId = new PrincipalId("Administrators", getSystemDomain(adminClient));
            pm.addGroupToLocalGroup(adminId, groupName);
            // Clearing the recorded exception after success keeps an earlier failed attempt from
            // being thrown after the loop.
            lastException = null;
            break;
         } catch (Exception e) {
            System.out.println("Caught exception: " + e);
            lastException = e;
         }
      }
      // Only reached with a non-null exception when all 20 attempts failed; the last attempt's
      // exception is rethrown.
      if (lastException != null) {
         throw lastException;
      }
   }

   /**
    * Find a local group
    * @param adminClient
    * @param name
    * @throws Exception
    * @return PrincipalId
    */
   private static PrincipalId findLocalGroup(AdminClient adminClient, String name) throws Exception {
      // Searches the system domain for at most one principal matching the name and returns the
      // first group's id, or null when no group matches.
      final PrincipalDiscovery.SearchResult result = adminClient.getPrincipalDiscovery().find(
            new PrincipalDiscovery.SearchCriteria(name, getSystemDomain(adminClient)), 1);
      return result.getGroups().size() > 0 ? result.getGroups().iterator().next().getId() : null;
   }

   /**
    * Get resource server's system domain
    * @throws Exception
    * @return System domain
    */
   public static String getSystemDomain() throws Exception {
      _log.info("systemdomain: Getting system domain...");
      // An anonymous admin client is enough to read the domain name, so no credentials are needed;
      // it still depends on _ls being set.
      final String domain = getSystemDomain(SsoUtil.createAnonAdminClient());
      _log.info("systemdomain: System domain is " + domain);
      return domain;
   }

   /**
    * Get resource server's system domain
    * @param adminClient
    * @return System domain
    */
   private static String getSystemDomain(AdminClient adminClient) {
      return adminClient.getIdentitySourceManagement().getSystemDomainName();
   }
}
