package com.vmware.sca.util;

import com.vmware.sca.SecureStore;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.http.AuthCalculator;
import com.vmware.vim.sso.http.AuthCalculatorFactory;
import com.vmware.vim.sso.http.SignatureAlgorithm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.rmi.ConnectIOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 
 * Configures generalized REST client
 * 
 */
public class RestClient {

    private static final Log _log = LogFactory.getLog(RestClient.class);

    private static final int DEFAULT_CONNECTIONTIMEOUT_SECONDS = 60;
    private static final int DEFAULT_SOCKETTIMEOUT_SECONDS = 30;
    private static final int DEFAULT_MAXTOTALCONNECTION = 200;
    private static final int DEFAULT_MAXPERROUTECONNECTION = 30;
    // Maximum size of each token header chunk
    private static final int HEADER_CHUNK_SIZE = 1024;

    // Custom HTTP header that we will use to send the chunk count
    public static final String TOKEN_NUM_PARTS_HEADER = "TokenParts";
    // Custom HTTP header that we will use to send token parts;
    // There may be multiple instances of this header. Each instance would
    // have number appended to "TokenPart", starting from 0.
    // Headers would need to be sorted in their ordinal number and processed
    // in that order.
    public static final String TOKEN_EACH_PART_HEADER = "TokenPart";

    private final HttpClient _httpClient;

    /**
     * Wraps the strict verifier, and each of the four overloads removes the brackets from the host
     * first, so a bracketed IPv6 literal is checked against the certificate in its bare form.
     */
    private static class HostnameVerifier implements X509HostnameVerifier {

        @Override
        public void verify(String host, SSLSocket ssl) throws IOException {
            SSLSocketFactory.STRICT_HOSTNAME_VERIFIER.verify(fixIPv6Host(host),
                    ssl);
        }

        @Override
        public void verify(String host, String[] cns, String[] subjectAlts)
                throws SSLException {
            SSLSocketFactory.STRICT_HOSTNAME_VERIFIER.verify(fixIPv6Host(host),
                    cns, subjectAlts);
        }

        @Override
        public void verify(String host, X509Certificate cert)
                throws SSLException {
            SSLSocketFactory.STRICT_HOSTNAME_VERIFIER.verify(fixIPv6Host(host),
                    cert);
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return SSLSocketFactory.STRICT_HOSTNAME_VERIFIER.verify(
                    fixIPv6Host(hostname), session);
        }

        /**
         * Helps host name validation of raw IPv6 addresses.
         * 
         * A bracketed host is resolved with InetAddress.getByName("[....]"),
         * which canonicalizes the raw IPv6 address.
         * 
         * @param host
         *            - given a case [hostname], decorate it correctly for IPv6.
         *            i.e. get rid of brackets when IPv6 is being used.
         *            Otherwise, leave it alone.
         * 
         * @return Get the valid IPv6 brackets-free raw address
         */
        private static String fixIPv6Host(String host) {

            // Only a host in the form "[...]" is rewritten. Null and all other hosts pass through
            // unchanged.
            if ((host != null) && (host.startsWith("[") && host.endsWith("]"))) {
                // looks like raw IPv6 address with enclosing brackets
                // => un-bracket this IPv6 address.
                // Note: we can get the longer form for the IPv6 address.
                try {
                    // If the address cannot be resolved, the bracketed form is passed on as is and
                    // will likely fail strict matching.
                    host = InetAddress.getByName(host).getHostAddress();
                } catch (UnknownHostException e) {
                    // Leave host unchanged
                }
            }
            return host;
        }
    }

    private static final X509HostnameVerifier _hostnameVerifier = new HostnameVerifier();

    /**
     * The trust managers must exist before the client is built, because the SSL socket factory
     * captures them once for the client's whole lifetime.
     */
    public RestClient(SecureStore secureStore) throws Exception {
        TrustManager[] managers = loadVecsTrustManagers(secureStore);
        _httpClient = makeHttpClient(managers);
    }

    /**
     * The auth headers are computed from the GET request itself, so the URI must be final before
     * this call.
     */
    private static HttpGet createHttpGet(URI uri, SamlToken token,
            PrivateKey privateKey) throws IOException {
        HttpGet get = new HttpGet(uri);
        // Compute the header for SsoOverRest authentication.
        Map<String, String> headerMap = calcAuthHeader(
                new SsoOverRestRequest(get, true), privateKey, token,
                HEADER_CHUNK_SIZE);
        for (Map.Entry<String, String> entry : headerMap.entrySet()) {
            // setHeader replaces any earlier header of the same name, so each chunk header appears
            // exactly once.
            get.setHeader(entry.getKey(), entry.getValue());
        }
        return get;
    }

    public HttpResponse sendMessage(URI uri, SamlToken token,
            PrivateKey privateKey) throws ConnectIOException,
            ClientProtocolException, IOException, URISyntaxException {

        // If port is not specified fill in default port
        if (uri.getPort() == -1) {
            uri = (new URIBuilder(uri)).setPort(uri.toURL().getDefaultPort())
                    .build();
        }

        return _httpClient.execute(createHttpGet(uri, token, privateKey));
    }

    private static HttpClient makeHttpClient(TrustManager[] managers)
            throws Exception {

        HttpParams params = makeHttpParams();
        return newDefaultHttpsClient(params, new SchemeRegistry(), managers);
    }

    private static HttpClient newDefaultHttpsClient(HttpParams params,
            SchemeRegistry schemeRegistry, TrustManager[] managers)
            throws Exception {

        // Null key managers mean no client certificate is presented. Server trust comes only from
        // the given managers.
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, managers, new SecureRandom());

        // Only "https" (443) and "http" (80) are registered, so a URI with any other scheme cannot
        // be executed.
        Scheme httpsScheme = new Scheme("https", 443, new SSLSocketFactory(
                sslContext, _hostnameVerifier));
        schemeRegistry.register(httpsScheme);
        schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory
                .getSocketFactory()));

        // The thread-safe pool lets one client serve concurrent callers, with at most 200
        // connections in total and 30 per route.
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params,
                schemeRegistry), params);
    }

    private static HttpParams makeHttpParams() {
        HttpParams params = new BasicHttpParams();
        // The constants are in seconds but the params take milliseconds: 60 s becomes 60000 ms,
        // and 30 s becomes 30000 ms.
        HttpConnectionParams.setConnectionTimeout(params,
                DEFAULT_CONNECTIONTIMEOUT_SECONDS * 1000);
        HttpConnectionParams.setSoTimeout(params,
                DEFAULT_SOCKETTIMEOUT_SECONDS * 1000);
        // Passing false keeps Nagle's algorithm enabled.
        HttpConnectionParams.setTcpNoDelay(params, false);
        // Each pooled connection is checked for staleness before reuse, which costs a little per
        // request but avoids writing to a connection the server has closed.
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        ConnManagerParams.setMaxTotalConnections(params,
                DEFAULT_MAXTOTALCONNECTION);
        ConnPerRouteBean connPerRouteBean = new ConnPerRouteBean();
        connPerRouteBean.setDefaultMaxPerRoute(DEFAULT_MAXPERROUTECONNECTION);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRouteBean);
        return params;
    }

    private static TrustManager[] loadVecsTrustManagers(SecureStore secureStore)
            throws Exception {
        // If this is null, TrustManagerFactory.init falls back to the JVM's default trust
        // material.
        KeyStore trustStore = secureStore.getTrustStore();
        TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        return tmf.getTrustManagers();
    }

    /*
     * This function calculates the token headers for an SSO over REST request,
     * splitting the signed token into chunks of at most headerChunkSize.
     */
    public static Map<String, String> calcAuthHeader(SsoOverRestRequest request, PrivateKey key, SamlToken token,
            int headerChunkSize) throws IOException {

        // Zero or a negative size could never split the token, so it is rejected up front.
        if (headerChunkSize <= 0) {
            throw new IllegalArgumentException("Invalid header chunk size!");
        }

        Map <String, String> headerMap = new HashMap<String, String>();
        AuthCalculator calc = AuthCalculatorFactory.instance(SignatureAlgorithm.RSA_SHA256, headerChunkSize);
        String[] authHeaders = calc.computeToken(request, key, token.toXml());
        // Each chunk is stored under an ordinal name. For 3 chunks this gives TokenPart0,
        // TokenPart1, TokenPart2 and TokenParts = "3". HashMap does not keep this order, so the
        // receiver has to sort by the ordinal.
        for (int i = 0; i < authHeaders.length; i++) {
            headerMap.put(TOKEN_EACH_PART_HEADER + i, authHeaders[i]);
        }
        headerMap.put(TOKEN_NUM_PARTS_HEADER, String.valueOf(authHeaders.length));
        return headerMap;
    }
}
