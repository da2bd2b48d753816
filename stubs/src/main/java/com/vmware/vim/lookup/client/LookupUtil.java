/*
 * Serves lookup registrations from a properties file named by a file: URL. createVmomiClient loads
 * the file, createStub wraps it, and list scans service0, service1 and so on until the first
 * missing product key, filtering by type and site.
 */
package com.vmware.vim.lookup.client;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.exception.ConnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the Lookup Service client helpers: the "server" is a properties file of registrations
 * (siteId; service&lt;i&gt;.product/type/nodeId/siteId; service&lt;i&gt;.endpoint&lt;j&gt;.url/protocol/type).
 */
public final class LookupUtil {

    private LookupUtil() {
    }

    /**
     * Reads the registrations at lsUrl, a file: URL.
     *
     * @throws ConnectionException if lsUrl is not a readable file
     */
    public static Client createVmomiClient(URI lsUrl, KeyStore trustStore, Object unused) {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(Path.of(lsUrl))) {
            props.load(in);
        } catch (IOException | RuntimeException e) {
            throw new ConnectionException("Cannot read lookup service " + lsUrl, e);
        }
        return new FileClient(props);
    }

    /** @return a ServiceRegistration over the client's registrations */
    public static Object createStub(Client client, Class<?> type, String moid) {
        // Ignores type and moid and always returns the file-backed registration, unlike the real
        // helper, which builds a stub of the requested type.
        return new FileServiceRegistration(((FileClient) client)._props);
    }

    /** @return a filter on the service type, any site */
    public static ServiceRegistration.Filter typeFilter(ServiceRegistration.ServiceType serviceType) {
        ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
        filter.setServiceType(serviceType);
        return filter;
    }

    private static final class FileClient implements Client {
        private final Properties _props;

        FileClient(Properties props) {
            _props = props;
        }

        @Override
        public void shutdown() {
        }
    }

    private static final class FileServiceRegistration implements ServiceRegistration {
        private final Properties _props;

        FileServiceRegistration(Properties props) {
            _props = props;
        }

        @Override
        public String getSiteId() {
            return _props.getProperty("siteId");
        }

        @Override
        public Info[] list(Filter filter) {
            List<Info> result = new ArrayList<>();
            for (int i = 0; _props.getProperty("service" + i + ".product") != null; i++) {
                String s = "service" + i + ".";
                ServiceType st = filter.getServiceType();
                if (st != null && !(st.getProduct().equals(_props.getProperty(s + "product"))
                        && st.getType().equals(_props.getProperty(s + "type")))) {
                    continue;
                }
                if (filter.getSiteId() != null && !filter.getSiteId().equals(_props.getProperty(s + "siteId"))) {
                    continue;
                }
                List<Endpoint> endpoints = new ArrayList<>();
                for (int j = 0; _props.getProperty(s + "endpoint" + j + ".url") != null; j++) {
                    String e = s + "endpoint" + j + ".";
                    endpoints.add(new Endpoint(
                            new EndpointType(_props.getProperty(e + "protocol"), _props.getProperty(e + "type")),
                            URI.create(_props.getProperty(e + "url"))));
                }
                result.add(new Info(_props.getProperty(s + "nodeId"), endpoints.toArray(new Endpoint[0])));
            }
            return result.toArray(new Info[0]);
        }
    }
}
