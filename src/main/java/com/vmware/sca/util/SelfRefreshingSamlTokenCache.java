/*
 * Caches one SAML token that SsoClient acquires with a fixed certificate and private key. The
 * token is reused until it would expire within a margin the caller gives. getToken checks under
 * the object lock whether the token is absent or due to expire too soon, and if so acquires a new
 * one. The new token's lifetime is at least that margin. The no-argument getToken uses a
 * 300-second margin. Any acquisition error is wrapped in SelfRefreshingSamlTokenCacheException.
 */
package com.vmware.sca.util;

import com.vmware.sca.SsoClient;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 *  SelfRefreshingSamlTokenCache caches a SAML token (if one is not cached 
 *  already) for user supplied Certificate and privateKey and token life time. 
 *  
 *  SelfRefreshingSamlTokenCache acquires a new token when the cached one
 *  expires within the specified time (as compared to the request time). User
 *  could use this to explicitly make sure a token returned by getToken is
 *  valid for specified amount of time.
 *  
 *  
 */
public class SelfRefreshingSamlTokenCache {

    private static final Log _log = LogFactory
            .getLog(SelfRefreshingSamlTokenCache.class);

    private final X509Certificate _cert;
    private final PrivateKey _key;

    private static final int DEFAULT_TOKEN_LIFE_SECS = 3600;
    private static final int DEFAULT_MIN_SECS_TO_LIVE = 300;

    /**
     * This is null until the first getToken call, and is replaced only when acquireToken returns
     * normally.
     */
    private SamlToken _token = null;
    private final int _tokenLifeTimeSecs;
    private final SsoClient _ssoClient;

    /**
     * All constructors are private, so only this class can create the exception.
     */
    public static class SelfRefreshingSamlTokenCacheException extends
            Exception {
        private static final long serialVersionUID = 1L;

        private SelfRefreshingSamlTokenCacheException(Throwable cause) {
            super(cause);
        }

        private SelfRefreshingSamlTokenCacheException(String message,
                Throwable cause) {
            super(message, cause);
        }

        private SelfRefreshingSamlTokenCacheException(String message) {
            super(message);
        }

        private SelfRefreshingSamlTokenCacheException() {
            super();
        }
    }

    public SelfRefreshingSamlTokenCache(SsoClient ssoClient,
            X509Certificate cert, PrivateKey key) {
        this(ssoClient, cert, key, DEFAULT_TOKEN_LIFE_SECS);
    }

    public SelfRefreshingSamlTokenCache(SsoClient ssoClient,
            X509Certificate cert, PrivateKey key, int tokenLifeTimeSecs) {

        // The lifetime is checked here so that every later token request asks for a positive
        // number of seconds.
        if (tokenLifeTimeSecs <= 0) {
            throw new IllegalArgumentException(
                    "Token life time (in seconds) must be greater than 0!");
        }

        _ssoClient = ssoClient;
        _cert = cert;
        _key = key;
        _tokenLifeTimeSecs = tokenLifeTimeSecs;

        if (_log.isDebugEnabled()) {
            _log.debug(String
                    .format("SelfRefreshingSamlTokenCache (%x): Token lifetime is %d secs",
                            this.hashCode(), _tokenLifeTimeSecs));
        }
    }

    public synchronized SamlToken getToken(int minTimeToLiveSecs)
            throws SelfRefreshingSamlTokenCacheException {
        if (_log.isTraceEnabled()) {
            _log.trace(String.format("getToken (%x, %d): Entering", this.hashCode(),
                    minTimeToLiveSecs));
        }

        try {
            if (_token == null || willExpire(minTimeToLiveSecs)) {
                _log.info(String.format("getToken (%x, %d): Acquiring new token",
                                this.hashCode(), minTimeToLiveSecs));

                // Example: with a configured lifetime of 3600 and a margin of 7200, the request
                // asks for 7200 s, so the new token itself meets the margin. With a margin of 300,
                // it asks for 3600 s.
                int newTokenLifeTimeSecs = (minTimeToLiveSecs > _tokenLifeTimeSecs) ? 
                        minTimeToLiveSecs : _tokenLifeTimeSecs;
                _token = _ssoClient.acquireToken(_cert, _key,
                        newTokenLifeTimeSecs);
            }

            if (_log.isTraceEnabled()) {
                _log.trace(String.format("getToken (%x, %d): Leaving",
                        this.hashCode(), minTimeToLiveSecs));
            }

            return _token;
        } catch (Exception e) {
            throw new SelfRefreshingSamlTokenCacheException(e);
        }
    }

    public synchronized SamlToken getToken()
            throws SelfRefreshingSamlTokenCacheException {

        if (_log.isDebugEnabled()) {
            _log.debug(String.format("getToken (%x): Entering", this.hashCode()));
        }

        // This nested call takes the same object lock again, which Java allows for the thread that
        // already holds it.
        SamlToken token = this.getToken(DEFAULT_MIN_SECS_TO_LIVE);

        if (_log.isDebugEnabled()) {
            _log.debug(String.format("getToken (%x): Leaving", this.hashCode()));
        }

        return token;
    }

    private boolean willExpire(int minTimeToLiveSecs) {
        // Multiplying by 1000L keeps the sum in long arithmetic, so large second counts do not
        // overflow int. Example: with a 300 s margin, a token that expires 200 s from now gives
        // true and is refreshed.
        return (System.currentTimeMillis() + minTimeToLiveSecs * 1000L) 
                > _token.getExpirationTime().getTime();
    }
}
