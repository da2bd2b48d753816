package com.vmware.vim.binding.lookup;

import java.net.URI;

/**
 * Stand-in for the Lookup Service's registry of services and their endpoints.
 */
public interface ServiceRegistration {

    /** @return the site this lookup service belongs to */
    String getSiteId();

    /** @return the registrations matching the filter */
    Info[] list(Filter filter);

    /** Selects registrations by service type and, when set, site. */
    class Filter {
        private String _siteId;
        private ServiceType _serviceType;

        public String getSiteId() {
            return _siteId;
        }

        public void setSiteId(String siteId) {
            _siteId = siteId;
        }

        public ServiceType getServiceType() {
            return _serviceType;
        }

        public void setServiceType(ServiceType serviceType) {
            _serviceType = serviceType;
        }
    }

    /** One registered service. */
    class Info {
        private final String _nodeId;
        private final Endpoint[] _serviceEndpoints;

        public Info(String nodeId, Endpoint[] serviceEndpoints) {
            _nodeId = nodeId;
            _serviceEndpoints = serviceEndpoints;
        }

        public String getNodeId() {
            return _nodeId;
        }

        public Endpoint[] getServiceEndpoints() {
            return _serviceEndpoints;
        }
    }

    /** An endpoint of a registered service. */
    class Endpoint {
        private final EndpointType _endpointType;
        private final URI _url;

        public Endpoint(EndpointType endpointType, URI url) {
            _endpointType = endpointType;
            _url = url;
        }

        public EndpointType getEndpointType() {
            return _endpointType;
        }

        public URI getUrl() {
            return _url;
        }
    }

    /** Protocol and type of an endpoint. */
    class EndpointType {
        private final String _protocol;
        private final String _type;

        public EndpointType(String protocol, String type) {
            _protocol = protocol;
            _type = type;
        }

        public String getProtocol() {
            return _protocol;
        }

        public String getType() {
            return _type;
        }
    }

    /** Product and type of a service. */
    class ServiceType {
        private final String _product;
        private final String _type;

        public ServiceType(String product, String type) {
            _product = product;
            _type = type;
        }

        public String getProduct() {
            return _product;
        }

        public String getType() {
            return _type;
        }
    }
}
