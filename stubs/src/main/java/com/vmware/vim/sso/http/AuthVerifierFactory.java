package com.vmware.vim.sso.http;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SamlTokenImpl;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Stand-in for the SSO over REST verifier factory. The verifier joins the chunks of {@link AuthCalculator},
 * checks the token's signature against the trusted STS certificates (an AuthException caused by an
 * InvalidTokenException), then the token's expiry, the request's age and the request's signature by the
 * token's holder-of-key certificate (AuthException).
 */
public final class AuthVerifierFactory {

    private AuthVerifierFactory() {
    }

    public static AuthVerifier instance(X509Certificate[] trusted, int clockToleranceSecs, int maxRequestAgeSecs) {
        return (request, headers) -> verify(request, headers, trusted, clockToleranceSecs * 1000L,
                maxRequestAgeSecs * 1000L);
    }

    private static SamlToken verify(Request request, String[] headers, X509Certificate[] trusted, long tolerance,
            long maxAge) throws AuthException {
        String[] parts = String.join("", headers).split("\\.");
        if (parts.length != 3) {
            throw new AuthException("Malformed SSO over REST headers");
        }
        SamlTokenImpl token;
        long timestamp;
        try {
            token = SamlTokenImpl.parse(new String(Base64.getDecoder().decode(parts[0]), StandardCharsets.UTF_8),
                    trusted);
            timestamp = Long.parseLong(parts[1]);
        } catch (InvalidTokenException | IllegalArgumentException e) {
            throw new AuthException("The request's token is refused", e);
        }
        long now = System.currentTimeMillis();
        if (token.getExpirationTime().getTime() + tolerance < now) {
            throw new AuthException("The request's token has expired");
        }
        if (timestamp > now + tolerance || timestamp + maxAge + tolerance < now) {
            throw new AuthException("The request is too old or from the future");
        }
        boolean valid;
        try {
            Signature signature = Signature.getInstance(AuthCalculator.ALGORITHM);
            signature.initVerify(token.getConfirmationCertificate().getPublicKey());
            signature.update(AuthCalculator.signedContent(request, timestamp));
            valid = signature.verify(Base64.getDecoder().decode(parts[2]));
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            throw new AuthException("Cannot check the request signature", e);
        }
        if (!valid) {
            throw new AuthException("The request signature does not match the request");
        }
        return token;
    }
}
