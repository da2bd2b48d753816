package com.vmware.vim.lookup.client.tool.util;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.lookup.client.LookupUtil;
import com.vmware.vim.lookup.client.constants.EndpointTypes;
import com.vmware.vim.lookup.client.constants.ServiceTypes;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Lookup Service tool's token helper: a bearer token from the STS registered in the lookup service.
 */
public final class SamlTokenUtil {

    private SamlTokenUtil() {
    }

    /**
     * Acquires a bearer token by password from the SSO STS that ls registers, trusting the certificates of trustStore.
     */
    public static SamlToken acquireBearerToken(ServiceRegistration ls, String user, String password,
            KeyStore trustStore) throws Exception {
        List<X509Certificate> certs = new ArrayList<>();
        for (String alias : Collections.list(trustStore.aliases())) {
            certs.add((X509Certificate) trustStore.getCertificate(alias));
        }
        X509Certificate[] certArray = certs.toArray(new X509Certificate[0]);
        for (ServiceRegistration.Info info : ls.list(LookupUtil.typeFilter(ServiceTypes.SSO))) {
            for (ServiceRegistration.Endpoint ep : info.getServiceEndpoints()) {
                ServiceRegistration.EndpointType type = ep.getEndpointType();
                if (EndpointTypes.SSO_STS.getProtocol().equals(type.getProtocol())
                        && EndpointTypes.SSO_STS.getType().equals(type.getType())) {
                    SecurityTokenServiceConfig config = new SecurityTokenServiceConfig(
                            new SecurityTokenServiceConfig.ConnectionConfig(ep.getUrl().toURL(), certArray, null),
                            certArray, null);
                    return DefaultSecurityTokenServiceFactory.getSecurityTokenService(config)
                            .acquireToken(user, password, new TokenSpec.Builder(600).createTokenSpec());
                }
            }
        }
        throw new IllegalStateException("No SSO STS endpoint registered in the lookup service");
    }
}
