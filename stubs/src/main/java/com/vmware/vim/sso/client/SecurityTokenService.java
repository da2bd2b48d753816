package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.SsoDirectory;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.FailedLoginException;

/**
 * Stand-in for the SSO STS client: issues tokens from the SSO data directory (see {@link SsoDirectory})
 * that its URL names, signed by the STS key, and checks them against the trusted STS certificates
 * of its configuration (InvalidTokenException if none signed them).
 */
public class SecurityTokenService {
    private static final Pattern CN = Pattern.compile("(?:^|,)CN=([^,]+)");

    private final SecurityTokenServiceConfig _config;

    SecurityTokenService(SecurityTokenServiceConfig config) {
        _config = config;
    }

    /** Issues a bearer token to a person given as {@code name} or {@code name@domain}. */
    public SamlToken acquireToken(String user, String password, TokenSpec spec)
            throws FailedLoginException, InvalidTokenException {
        SsoDirectory dir = new SsoDirectory(_config._connection._url.toString());
        Properties p = dir.properties();
        String domain = p.getProperty("domain");
        String name = user.toLowerCase().endsWith("@" + domain.toLowerCase())
                ? user.substring(0, user.length() - domain.length() - 1) : user;
        if (password == null || !password.equals(p.getProperty("user." + name + ".password"))) {
            throw new FailedLoginException("Wrong user name or password: " + user);
        }
        return check(SamlTokenImpl.issue(new PrincipalId(name, domain),
                SsoDirectory.split(p.getProperty("user." + name + ".groups")), false, spec.getLifetimeSecs(),
                null, dir.stsKey()));
    }

    /** Issues a holder-of-key token to the solution user named by the CN of the configured certificate. */
    public SamlToken acquireTokenByCertificate(TokenSpec spec) throws FailedLoginException, InvalidTokenException {
        X509Certificate certificate = _config._holderOfKey._certificate;
        Matcher cn = CN.matcher(certificate.getSubjectX500Principal().getName());
        SsoDirectory dir = new SsoDirectory(_config._connection._url.toString());
        Properties p = dir.properties();
        String groups = cn.find() ? p.getProperty("user." + cn.group(1) + ".groups") : null;
        if (groups == null) {
            throw new FailedLoginException("Unknown solution user: " + certificate.getSubjectX500Principal());
        }
        return check(SamlTokenImpl.issue(new PrincipalId(cn.group(1), p.getProperty("domain")),
                SsoDirectory.split(groups), true, spec.getLifetimeSecs(), certificate, dir.stsKey()));
    }

    private SamlToken check(SamlTokenImpl token) throws InvalidTokenException {
        return SamlTokenImpl.parse(token.toXml(), _config._trustedCertificates);
    }
}
