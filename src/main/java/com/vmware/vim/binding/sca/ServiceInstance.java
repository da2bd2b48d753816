package com.vmware.vim.binding.sca;

import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.Privilege;

/**
 * The root managed object of the SCA API: references to the other managers and the server's properties.
 */
public interface ServiceInstance {

    /**
     * A key/value property of the server.
     */
    public static class Property {
        private String _key;
        private String _value;

        public Property() {
        }

        public Property(String key, String value) {
            _key = key;
            _value = value;
        }

        public String getKey() {
            return _key;
        }

        public void setKey(String key) {
            _key = key;
        }

        public String getValue() {
            return _value;
        }

        public void setValue(String value) {
            _value = value;
        }
    }

    @Privilege("System.Anonymous")
    void retrieveServiceInstanceContent(Future<ServiceInstanceContent> result);

    @Privilege("System.Anonymous")
    void getServerProperties(Future<Property[]> result);
}
