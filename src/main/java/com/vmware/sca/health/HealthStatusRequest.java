/*
 * Answers health-status queries for registered services by looking up a service's properties, then
 * either reading a health file under a configured directory or sending an authenticated HTTP
 * request to a health endpoint. Endpoint calls share one bundle of the solution user's private
 * key, certificate, REST client and self-refreshing SAML token cache. The bundle is built lazily
 * under double-checked locking, so both the constructor and later requests can try to create it.
 * Both paths parse a HealthStatus document with HealthStatusParser and convert it into a
 * HealthStatusObj with localizable messages. Failures inside either path become HEALTH_UNKNOWN
 * results carrying a message key, while getHealth itself returns null when no source is found or
 * an exception escapes.
 */
package com.vmware.sca.health;

import com.vmware.sca.SecureStore;
import com.vmware.sca.SsoClient;
import com.vmware.sca.jaxb.healthstatus.HealthMessage;
import com.vmware.sca.jaxb.healthstatus.HealthStatus;
import com.vmware.sca.registration.ServicePropertyConstants;
import com.vmware.sca.registration.Services;
import com.vmware.sca.servicecontrol.ServiceControlTypes;
import com.vmware.sca.util.LocalizationUtil;
import com.vmware.sca.util.RestClient;
import com.vmware.sca.util.ScaServletUtils;
import com.vmware.sca.util.SelfRefreshingSamlTokenCache;
import com.vmware.sca.util.Utils;
import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.sca.control.ServiceState;
import com.vmware.vim.binding.vmodl.LocalizableMessage;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * HealthStatusRequest object is to handle health status request from Service Controller Client.
 * Based on service_id, it might get the health status from an endpoint, as HTTP GET request,
 * or read the status from a health status file.
 */
public class HealthStatusRequest {
    private static final Log _log = LogFactory.getLog(HealthStatusRequest.class);
    /**
     * Read once at class load from the deployment property "solutionUser.keystore.name"; the same
     * alias selects both the private key and the certificate, and it is null if the property is
     * absent.
     */
    private static final String VECS_CM_ALIAS =
            Utils.loadDeploymentProperties().getProperty("solutionUser.keystore.name");

    private static final String HTTP_REQUEST_FAILED_MSG = "HTTP request failed";
    private static final String HS_FAILED_MESSAGE = "Error obtaining health status";

    /**
     * Passed as the minimum remaining token lifetime every time a token is taken from the cache,
     * both in the constructor warm-up and on each endpoint request.
     */
    private static final int DEFAULT_TOKEN_MIN_LIVE_SECS = 5 * 60;  // Refresh tokens 5 minutes before they expire

    private final SecureStore _secureStore;
    private SsoClient _ssoClient;

    /**
     * Root for file-based health locations; relative names are resolved against it and must pass
     * the inside-directory check before being read.
     */
    private final File _healthDir;

    /**
     * Groups everything an endpoint request needs so that it can be published to other threads as
     * one unit through a single volatile reference.
     */
    private static class EndpointRequestInfo {
        private PrivateKey _cmPrivateKey;
        private X509Certificate _cmCert;
        private RestClient _restClient;
        private SelfRefreshingSamlTokenCache _tokenCache;
    }
    /**
     * Stays null until initialization fully succeeds, so a failed attempt is retried on the next
     * endpoint request; volatile makes the completed object visible to threads that skip the lock.
     */
    private volatile EndpointRequestInfo _reqInfo = null;


    /**
     * The healthDir system property is mandatory and its absence fails construction with an
     * AssertionError. Keystore or SSO failures are only logged, leaving _reqInfo null; file-based
     * health still works and endpoint requests retry initialization later.
     */
    public HealthStatusRequest(SsoClient ssoClient, SecureStore secureStore ) {
        this._secureStore = secureStore;
        String dir = System.getProperty("healthDir");
        if (dir == null) {
            String errorMessage = "Required System Property healthDir is not set";
            _log.error(errorMessage);
            throw new AssertionError(errorMessage);
        }
        _healthDir = new File(dir);

        try {
            this._ssoClient = ssoClient;
            initEndpointRequestInfo();
            // get a token so that the cache is initialized with a token
            this._reqInfo._tokenCache.getToken(DEFAULT_TOKEN_MIN_LIVE_SECS);
        } catch (Exception e) {
            // The exception details reach the log through the throwable argument.
            _log.error(String.format("Health endpoint subsystem could not be initialized", e.getMessage()), e);
        }
    }


    /**
     * Double-checked locking: the outer check avoids taking the lock once built, and the inner
     * check stops two threads from both building. All fields go into a local object before the
     * single assignment to _reqInfo, so readers never see a half-built bundle; if any step throws,
     * _reqInfo remains null.
     */
    public void initEndpointRequestInfo() throws KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException, UnrecoverableKeyException, Exception,
            SelfRefreshingSamlTokenCache.SelfRefreshingSamlTokenCacheException {
        if (_reqInfo == null) {
            synchronized (this) {
                if (_reqInfo == null) {
                    EndpointRequestInfo reqInfo = new EndpointRequestInfo();
                    KeyStore cmKeyStore = this._secureStore.getKeyStore();
                    // The key is requested with a null password, and the casts require the alias
                    // to hold a private-key entry and an X.509 certificate.
                    reqInfo._cmPrivateKey = (PrivateKey) cmKeyStore.getKey(VECS_CM_ALIAS, null);
                    reqInfo._cmCert = (X509Certificate) cmKeyStore.getCertificate(VECS_CM_ALIAS);

                    // The token cache is bound to the solution user's certificate and key, so
                    // every token it hands out is issued for that identity.
                    reqInfo._tokenCache = new SelfRefreshingSamlTokenCache(
                            this._ssoClient,
                            reqInfo._cmCert,
                            reqInfo._cmPrivateKey);
                    reqInfo._restClient = new RestClient(this._secureStore);
                    _reqInfo = reqInfo;
                }
            }
        }
    }

    /**
     * Resolution order: parseHealthUrl supplies a default endpoint, then HEALTH_LOCATION overrides
     * it. An http or https value replaces the URL; any other value names a file under _healthDir,
     * used only if it passes the inside-directory check and exists. Otherwise control falls back
     * to the endpoint URL, if any.
     */
    public ServiceControlTypes.HealthStatusObj getHealth(String serviceId) {
        Properties serviceProps = Services.get(serviceId);

        String healthStatusString = null;
        URI endpointUrl = null;

        try {
            endpointUrl = parseHealthUrl(serviceProps);

            // service_id-specific health status URI
            healthStatusString = serviceProps.getProperty(ServicePropertyConstants.HEALTH_LOCATION);
            if (healthStatusString != null) {
                // The prefix test is case-sensitive, so a value such as "HTTP:..." is treated as a
                // file name under _healthDir.
                if (healthStatusString.startsWith("http:") || healthStatusString.startsWith("https:")) {
                    endpointUrl = URI.create(healthStatusString);
                } else {
                    // Get the health status from the registered location
                    File healthFile = new File(_healthDir, healthStatusString);
                    // Verify that the file is actually under _healthDir
                    if (ScaServletUtils.isFileInsideDir(_healthDir, healthFile) && healthFile.exists()) {
                        return readHealthStatusFromFile(serviceId, healthFile);
                    }
                }
            }

            // Use the Health URI endpoint if we found it
            if (endpointUrl != null) {
                return requestHealthStatusFromEndpoint(serviceId, endpointUrl);
            }

            // Not Found
            _log.warn(String.format("getHealth: Could not find health status endpoint or file for serviceId: %s" +
                            " healthStatusString: %s endpointUrl :%s",
                    serviceId, healthStatusString, endpointUrl != null ? endpointUrl.toASCIIString() : "(null)"));
        } catch (Exception e) {
            // Any exception, including one thrown while reading the service's properties, ends in
            // a null return rather than a HEALTH_UNKNOWN object.
            _log.error(String.format("getHealth: Caught exception trying to get health status for serviceId : %s",
                    serviceId), e);
        }

        return null;
    }

    /**
     * Finds the health status URL: "health.url" first, otherwise the first "endpoint{i}.url" whose
     * "endpoint{i}.type.id" is "com.vmware.cis.common.healthstatus". A matching "localurl" entry
     * with the same prefix overrides the URL found.
     */
    private static URI parseHealthUrl(Properties serviceProps) {
        // Compatibility with old services - health.url
        String healthUrl = serviceProps.getProperty(ServicePropertyConstants.HEALTH_URL);
        // Default prefix so that "health.url" pairs with "health.localurl"; replaced by
        // "endpoint{i}." when an endpoint entry is chosen instead.
        String healthEndpointPrefix = "health.";

        if (healthUrl == null) {
            // Look at the endpoints for one that has the type.id com.vmware.cis.common.healthstatus
            for ( int i = 0;;i++) {
                String endpointPrefix = "endpoint" + i + ".";
                String endpointUrl = serviceProps.getProperty(endpointPrefix + "url");
                if (endpointUrl == null) {
                    // reached the end of property list
                    break;
                }
                // Calling equals on the constant means an endpoint without a type.id compares
                // false instead of throwing.
                if (ServicePropertyConstants.HEALTH_ENDPOINT_TYPE.equals( serviceProps.getProperty(endpointPrefix + "type.id"))) {
                    healthUrl = endpointUrl;
                    healthEndpointPrefix = endpointPrefix;
                    break;
                }
            }
        }
        if (healthUrl != null) {
            // For example, if endpoint1 matched, "endpoint1.localurl" replaces "endpoint1.url";
            // for the legacy form, "health.localurl" replaces "health.url".
            String localUrl = serviceProps.getProperty(healthEndpointPrefix + "localurl");
            if (localUrl != null) {
                if (_log.isDebugEnabled()) {
                    _log.debug(String.format("Applying local url = %s for url %s", localUrl, healthUrl));
                }
                healthUrl = localUrl;
            }
        }
        try {
            // A malformed URL is logged and yields null, so getHealth can still use a file or http
            // location from HEALTH_LOCATION.
            return healthUrl != null ? new URI(healthUrl) : null;
        } catch (URISyntaxException e) {
            _log.error(String.format("Invalid health url registered for service : %s", healthUrl), e);
            return null;
        }
    }

    /**
     * Ensures the shared bundle exists, fetches a token with at least 300 seconds of life left,
     * and sends the request signed with the solution user's key. Only status 200 is parsed; any
     * other status returns HEALTH_UNKNOWN with the service id, URL and a "code - reason" argument
     * such as "503 - Service Unavailable".
     */
    private ServiceControlTypes.HealthStatusObj requestHealthStatusFromEndpoint(
            final String serviceId,
            final URI endpointUrl) {
        if (_log.isDebugEnabled()) {
            _log.debug(String.format(
                    "requestHealthStatusFromEndpoint: Entering (service:'%s', url:%s)",
                    serviceId, endpointUrl.toASCIIString()));
        }

        // Handle the case where the health status manager has not been initialized
        try {
            initEndpointRequestInfo();
        } catch (Exception e) {
            String errorMessage = "Health subsystem is not ready";
            _log.error(errorMessage, e);
            // Initialization failure is reported as a not-ready result with no arguments, instead
            // of attempting a request with a null bundle.
            return getFailedHealthStatus("cm.hsmgr.error.notready", errorMessage);
        }

        HttpResponse resp = null;
        try {
            HealthStatusParser healthStatusParser = new HealthStatusParser();
            resp = _reqInfo._restClient.sendMessage(endpointUrl, _reqInfo._tokenCache.getToken(DEFAULT_TOKEN_MIN_LIVE_SECS), _reqInfo._cmPrivateKey);

            // Only exactly 200 is accepted; other 2xx codes such as 204 take the failure branch.
            if (resp.getStatusLine().getStatusCode() == 200) {
                HealthStatus hs = healthStatusParser.parse(resp);
                return toHealthStatusObj(hs);
            } else {
                // The REST call did not succeed
                return getFailedHealthStatus("cm.hsmgr.error.connToHsEndPointHttpError",
                        HTTP_REQUEST_FAILED_MSG,
                        serviceId,
                        endpointUrl.toASCIIString(),
                        String.format("%d - %s",
                                resp.getStatusLine().getStatusCode(),
                                resp.getStatusLine().getReasonPhrase()));
            }
        } catch (Exception e) {
            _log.warn(String.format(
                    "requestHealthStatusFromEndpoint: Failed to request health status (service:'%s', url:%s)",
                    serviceId, endpointUrl.toASCIIString()),
                    e);

            // Reached for failures in token retrieval, sending, parsing, or status conversion,
            // such as a status string that is no ServiceState.HealthStatus name.
            return getFailedHealthStatus("cm.health.error.healthStatusRequestFailed",HS_FAILED_MESSAGE,endpointUrl.toASCIIString());
        } finally {
            // Read any stray data to ensure that the client can re-use the connection
            if (resp != null) {
                try {
                    // Runs on every path, including after a successful parse, so the entity is
                    // drained before the result is returned and the connection can be reused.
                    EntityUtils.consume(resp.getEntity());
                } catch (IOException e) {
                    _log.warn(String.format(
                            "requestHealthStatusFromEndpoint: Failed to consume health status response (service:'%s', url:%s)",
                            serviceId, endpointUrl.toASCIIString()),
                            e);
                }
            }

            if (_log.isDebugEnabled()) {
                _log.debug(String.format("requestHealthStatusFromEndpoint: Leaving (service:'%s', status:%s)",
                        serviceId,
                        resp != null ? resp.getStatusLine().getStatusCode() : ""));
            }
        }
    }

    /**
     * Parses the file, then accepts it only if now is no later than the stated expiration plus a
     * 2000 ms grace period. For example, with an expiration of 10:00:00.000, a reading at
     * 10:00:01.500 gives -500 and is accepted, while one at 10:00:02.001 gives 1 and is rejected
     * as expired.
     */
    private ServiceControlTypes.HealthStatusObj readHealthStatusFromFile(final String serviceId, final File responseFile) {
        try {
            if (_log.isDebugEnabled()) {
                _log.debug(String.format("readHealthStatusFromFile: Entering (service:'%s')", serviceId));
            }
            HealthStatusParser healthStatusParser = new HealthStatusParser();
            HealthStatus hs = healthStatusParser.parse(responseFile);

            // report error if expiration is reached
            Calendar now = Calendar.getInstance();
            Calendar expiration = hs.getExpiration().toGregorianCalendar();
            final long currentTimeInMillis = now.getTimeInMillis();
            long expiryTimeInMillis = expiration.getTimeInMillis();
            // Allow two seconds of grace past the expiration
            expiryTimeInMillis += 2000;
            if (_log.isDebugEnabled()) {
                _log.debug(String.format("Putting current,expired and difference of time in millis; currentTime:'%d',"
                        + "expiryTime:'%d',"
                        + "currentTime minus expiryTime:'%d'",currentTimeInMillis,
                        expiryTimeInMillis,
                       (currentTimeInMillis - expiryTimeInMillis)));
            }
            // A difference of exactly zero, the end of the grace period, still counts as valid.
            if ((currentTimeInMillis - expiryTimeInMillis) <= 0) {
                return toHealthStatusObj(hs);
            } else {
                _log.warn(String.format(
                        "readHealthStatusFromFile: File has expired data; service:'%s', file:%s, expired:%tFT%<tT%<tz, now:%tFT%<tT%<tz",
                        serviceId, responseFile.getAbsolutePath(), expiration, now));
            }
        } catch (Exception e) {
            _log.error(String.format(
                    "readHealthStatusFromFile: Failed to read file; service:'%s', file:%s",
                    serviceId, responseFile.getAbsolutePath()),
                    e);
        } finally {
            if (_log.isDebugEnabled()) {
                _log.debug(String.format("readHealthStatusFromFile: Leaving (service:'%s')", serviceId));
            }
        }

        // We will fall through to here from all non-success paths
        return getFailedHealthStatus("cm.health.error.healthStatusRequestFailed", HS_FAILED_MESSAGE, responseFile.getAbsolutePath());
    }

    /**
     * The status string must equal a ServiceState.HealthStatus constant name after orange is
     * rewritten as yellow. Otherwise valueOf throws (IllegalArgumentException for unknown text,
     * NullPointerException for null), which the callers catch and report as failure.
     */
    private ServiceControlTypes.HealthStatusObj toHealthStatusObj(HealthStatus jaxbHealthStatus) {
        ServiceControlTypes.HealthStatusObj ret = new ServiceControlTypes.HealthStatusObj();
        String code = jaxbHealthStatus.getStatus();

        if (ServicePropertyConstants.HEALTH_ORANGE.equals(code)) {
            code = ServiceState.HealthStatus.YELLOW.toString();
        }
        ret.setHealthStatus(ServiceState.HealthStatus.valueOf(code));
        ret.setLocalizableMessages(toLocalizableMessages(jaxbHealthStatus.getMessage()));

        return ret;
    }

    /**
     * Always yields HEALTH_UNKNOWN with exactly one message. When no varargs are passed, the array
     * is empty and the message's arguments are left unset.
     */
    private ServiceControlTypes.HealthStatusObj getFailedHealthStatus(String messageKey, String defaultMessage, Object... params) {
        LocalizableMessage msg = new LocalizableMessageImpl();
        msg.setKey(messageKey);
        msg.setMessage(defaultMessage);
        if (params != null && params.length > 0) {
            msg.setArg(LocalizationUtil.toLocalizableMessageArgs(Arrays.asList(params)));
        }
        ServiceControlTypes.HealthStatusObj ret = new ServiceControlTypes.HealthStatusObj();
        ret.setHealthStatus(ServiceState.HealthStatus.HEALTH_UNKNOWN);
        ret.setLocalizableMessages(new LocalizableMessage[] { msg } );

        return ret;
    }

    /**
     * Keeps the order of the source messages, and an empty list gives an empty array. A null list
     * throws NullPointerException from the for-each loop.
     */
    public static LocalizableMessage[] toLocalizableMessages(List<HealthMessage> jaxbHealthMessages) {
        ArrayList<LocalizableMessage> lMessages = new ArrayList<LocalizableMessage>();
        for (HealthMessage hm : jaxbHealthMessages) {
            lMessages.add(toLocalizableMessage(hm));
        }

        return lMessages.toArray(new LocalizableMessage[lMessages.size()]);
    }

    private static LocalizableMessage toLocalizableMessage(HealthMessage jaxbHealthMessage) {
        LocalizableMessage msg = new LocalizableMessageImpl();
        msg.setKey(jaxbHealthMessage.getMessageKey());
        msg.setMessage( jaxbHealthMessage.getDefaultMessage());
        List<String> params = jaxbHealthMessage.getParam();
        // A null parameter list leaves the message without arguments, while an empty list is still
        // converted.
        if (params != null) {
            // The argument conversion takes a List<Object>, so copy the string parameters
            List<Object> objParams = new ArrayList<Object>();
            objParams.addAll(params);
            msg.setArg(LocalizationUtil.toLocalizableMessageArgs(objParams));
        }

        return msg;
    }
}
