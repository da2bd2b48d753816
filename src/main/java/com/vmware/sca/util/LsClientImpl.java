/*
 * Finds SSO STS and admin endpoint URLs by querying a lookup service over VMOMI, trusting the
 * certificates in the SecureStore's trust store. lookupSsoUrls builds an LsCallbackImpl and passes
 * it to executeLsRequest. That method first tries the last lookup-service URL that worked, and
 * otherwise asks the AfdClient for candidate URLs and tries each in order. A callback returning
 * false moves on to the next candidate, and the first URL returning true is cached in
 * _verifiedLsUrl for later calls.
 */
package com.vmware.sca.util;

import com.vmware.sca.AfdClient;
import com.vmware.sca.LsClient;
import com.vmware.sca.SecureStore;
import com.vmware.sca.exception.InternalException;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.lookup.client.LookupUtil;
import com.vmware.vim.lookup.client.constants.EndpointTypes;
import com.vmware.vim.lookup.client.constants.ServiceTypes;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.client.exception.ConnectionException;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides private in-process methods to talk to LS.
 */

public class LsClientImpl implements LsClient {

    private static final Log _log = LogFactory.getLog(LsClientImpl.class);

    private final AfdClient _afdClient;
    private final SecureStore _secureStore;

    /**
     * Read and written only inside the synchronized executeLsRequest, which is the sole caller of
     * lookupLsAndInvokeOp.
     */
    private URI _verifiedLsUrl = null;

    public LsClientImpl(AfdClient afdClient, SecureStore secureStore) {
        _afdClient = afdClient;
        _secureStore = secureStore;
    }

    /**
     * invoke returns true when the URL gave a usable result and false to let the caller try
     * another URL; getResult reads what the last invoke stored.
     */
    private interface LsCallback<T> {
        boolean invoke(URI lsUrl) throws Exception;
        T getResult();
    }

    private static class LsCallbackImpl implements LsCallback<List<LsClient.SsoUrls>> {
        List<LsClient.SsoUrls> _ssoUrls = null;
        private SecureStore _secureStore = null;

        public LsCallbackImpl(SecureStore secureStore) {
            _secureStore = secureStore;
        }

        @Override
        public boolean invoke(URI lsUrl) throws Exception {
            // An empty list comes only from a connection or status failure, so false makes the
            // caller fall back to other lookup-service URLs.
            _ssoUrls = getSsoUrls(lsUrl, _secureStore);
            if (_ssoUrls.size() > 0) {
                return true;
            } else {
                return false;
            }
        }

        private static boolean typeEquals(ServiceRegistration.EndpointType type1,
                ServiceRegistration.EndpointType type2) {
            return type1.getProtocol().equals(type2.getProtocol()) && type1.getType().equals(type2.getType());
        }

        /**
         * Keeps only registrations that expose both an STS and an admin endpoint; if a
         * registration lists several endpoints of one type, the last one wins.
         */
        private static List<LsClient.SsoUrls> getSsoUrls(URI lsUrl, SecureStore secureStore) throws URISyntaxException {
            List<LsClient.SsoUrls> result = new ArrayList<LsClient.SsoUrls>();
            Client vmomi = null;
            KeyStore trustStore = secureStore.getTrustStore();
            try {
                vmomi = LookupUtil.createVmomiClient(lsUrl, trustStore, null);
                ServiceRegistration ls = (ServiceRegistration) LookupUtil.createStub(vmomi,
                        ServiceRegistration.class, "ServiceRegistration");
                ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
                // Limits the query to SSO services in the site that the connected lookup service
                // reports as its own.
                filter.setSiteId(ls.getSiteId());
                filter.setServiceType(ServiceTypes.SSO);
                ServiceRegistration.Info[] ssoInfos = ls.list(filter);

                boolean found = false;
                if (ssoInfos != null && ssoInfos.length > 0) {
                    for (ServiceRegistration.Info ssoInfo : ssoInfos) {
                        LsClient.SsoUrls tmp = new LsClient.SsoUrls();
                        ServiceRegistration.Endpoint[] endpoints = ssoInfo.getServiceEndpoints();
                        if (endpoints != null && endpoints.length > 0) {
                            for (ServiceRegistration.Endpoint endpoint : endpoints) {
                                ServiceRegistration.EndpointType epType = endpoint.getEndpointType();
                                if (typeEquals(EndpointTypes.SSO_STS, epType)) {
                                    if (_log.isInfoEnabled()) {
                                        _log.info(String.format("Found sts url %s in LS %s", endpoint.getUrl(),
                                                lsUrl.toASCIIString()));
                                    }
                                    tmp.sts = endpoint.getUrl();
                                } else if (typeEquals(EndpointTypes.SSO_ADMIN, epType)) {
                                    if (_log.isInfoEnabled()) {
                                        _log.info(String.format("Found admin url %s in LS %s", endpoint.getUrl(),
                                                lsUrl.toASCIIString()));
                                    }
                                    tmp.admin = endpoint.getUrl();
                                }
                            }
                        }
                        if (tmp.admin != null && tmp.sts != null) {
                            result.add(tmp);
                            found = true;
                        }
                    }
                }
                else {
                    if (_log.isDebugEnabled()) {
                        _log.debug(String.format("No sso service found in LS %s", lsUrl));
                    }
                }
                // A reachable lookup service with no complete SSO registration throws here instead
                // of returning empty; the general catch below logs and rethrows it, so no further
                // URL is tried.
                if (!found) {
                    String errorMessage = String.format("LS %s returned no URLs for SSO", lsUrl);
                    _log.error(errorMessage);
                    throw new InternalException(errorMessage);
                }
            } catch (ConnectionException e) {
                // Connection and unexpected-status failures are the only cases that return an
                // empty list, which invoke turns into a signal to try the next URL.
                _log.warn(String.format("Unable to establish connection to lookup service: %s", lsUrl.toASCIIString()));
                _log.debug("Stack trace: ", e);
                // Return empty list
                return result;
            } catch (UnexpectedStatusCodeException e) {
                _log.warn(String.format("Unable to establish connection to lookup service: %s", lsUrl.toASCIIString()));
                _log.debug("Stack trace: ", e);
                // Return empty list
                return result;
            } catch (Exception e) {
                // Every other failure is logged with the URL and trust store details and passed on
                // to lookupSsoUrls.
                _log.warn(Utils.formatExceptionInfo("Call to lookup service failed",
                        lsUrl, trustStore, e), e);
                throw e;
            } finally {
                // The client is shut down on every path, including the early empty returns.
                if (vmomi != null) {
                    vmomi.shutdown();
                }
            }
            return result;
        }

        @Override
        public List<LsClient.SsoUrls> getResult() {
            return _ssoUrls;
        }
    }

    /*
     * Execute LS request
     * 
     * Checks if we have a cached LS url and uses that to execute the request.
     * If we have no LSUrl or if the call fails, we then look up a new LS url
     * and try the operation. If no LS url's succeed, we return errors to the
     * caller.
     */
    private synchronized <T> void executeLsRequest(LsCallback<T> cb, String opType)
            throws Exception {
        // invoke runs on the cached URL only when one exists; an exception from it propagates
        // without trying other URLs.
        if (_verifiedLsUrl == null || (cb.invoke(_verifiedLsUrl) == false)) {
            if (_log.isDebugEnabled()) {
                _log.debug(String.format("executeLsRequest: Try with new Ls Url list"));
            }
            lookupLsAndInvokeOp(cb, opType);
        }
        // Any normal return leaves a verified URL cached, because lookupLsAndInvokeOp either sets
        // it or throws.
        assert (_verifiedLsUrl != null);
    }

    private <T> void lookupLsAndInvokeOp(LsCallback<T> cb, String opType) throws Exception {
        // The list from the AFD client can contain the cached URL that just failed, and that URL
        // is then tried again.
        List<URI> lsUrls = _afdClient.lookupLsUrls();

        if (lsUrls.size() <= 0) {
            String errorMessage = "AFD returned no urls for LS";
            _log.error(errorMessage);
            throw new InternalException(errorMessage);
        }

        // Stops at the first URL whose callback returns true; an exception from any URL ends the
        // loop and propagates.
        for (URI lsUrl : lsUrls) {
            boolean outcome = cb.invoke(lsUrl);
            if (outcome) {
                _verifiedLsUrl = lsUrl;
                return;
            }
        }

        // Reached only when every candidate returned false; e.g. two URLs give one message naming
        // operation getStsUrl followed by both URLs.
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append(String.format(
                "Operation %s failed on the following ls servers.", opType));
        for (URI lsUrl : lsUrls) {
            errorMessage.append(String.format("Url = %s ",
                    lsUrl.toASCIIString()));
        }
        _log.error(errorMessage.toString());
        throw new InternalException (errorMessage.toString());
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<LsClient.SsoUrls> lookupSsoUrls() throws Exception {
        // InternalException passes through unchanged; any other exception, such as a failing
        // lookup call, is logged and wrapped in an InternalException.
        try {
            LsCallback<List<LsClient.SsoUrls>> lsCb = new LsCallbackImpl(_secureStore);
            executeLsRequest(lsCb, "getStsUrl");
            return lsCb.getResult();
        } catch (InternalException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = "Cannot get Sts URLs from LS";
            _log.error(errorMessage, e);
            throw (new InternalException(e));
        }
    }
}
