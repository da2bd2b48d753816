/*
 * Holds one service's registration data as plain bean properties: an id, where its resource bundle
 * is found and under what base name, resource keys for its name and description, the actions it
 * permits, and key/value attributes. Nothing here validates a value; getters return what the
 * setters stored.
 */
package com.vmware.vim.binding.sca;

import java.net.URI;

/**
 * A registered service: its id, resource bundle, permitted control actions and attributes.
 */
public class ServiceInfo {
    private String _serviceId;
    private URI _rescBundleUrl;
    private String _rescBundleBasename;
    private String _serviceNameResourceKey;
    private String _serviceDescriptionResourceKey;
    /**
     * These are held as strings, not ControlActions values, so nothing here checks them;
     * converting one with ControlActions.valueOf throws IllegalArgumentException on an unknown
     * name.
     */
    private String[] _permittedActions;
    /**
     * Because this is an array, it can hold duplicate keys; nothing here enforces unique keys.
     */
    private Attribute[] _serviceAttributes;

    /**
     * A key/value attribute of a service.
     */
    public static class Attribute {
        private String _key;
        private String _value;

        /**
         * Leaves key and value null until the setters run.
         */
        public Attribute() {
        }

        public Attribute(String key, String value) {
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

    /**
     * The control actions a service may permit.
     */
    public enum ControlActions {
        /**
         * The three SET_STARTUPTYPE_ names end with the three StartupType.StartupTypeChoice names:
         * AUTOMATIC, MANUAL and DISABLED.
         */
        START, STOP, RESTART, SET_STARTUPTYPE_AUTOMATIC, SET_STARTUPTYPE_MANUAL, SET_STARTUPTYPE_DISABLED
    }

    public String getServiceId() {
        return _serviceId;
    }

    public void setServiceId(String serviceId) {
        _serviceId = serviceId;
    }

    public URI getRescBundleUrl() {
        return _rescBundleUrl;
    }

    public void setRescBundleUrl(URI rescBundleUrl) {
        _rescBundleUrl = rescBundleUrl;
    }

    public String getRescBundleBasename() {
        return _rescBundleBasename;
    }

    public void setRescBundleBasename(String rescBundleBasename) {
        _rescBundleBasename = rescBundleBasename;
    }

    public String getServiceNameResourceKey() {
        return _serviceNameResourceKey;
    }

    public void setServiceNameResourceKey(String serviceNameResourceKey) {
        _serviceNameResourceKey = serviceNameResourceKey;
    }

    public String getServiceDescriptionResourceKey() {
        return _serviceDescriptionResourceKey;
    }

    public void setServiceDescriptionResourceKey(String serviceDescriptionResourceKey) {
        _serviceDescriptionResourceKey = serviceDescriptionResourceKey;
    }

    /**
     * Returns the stored array itself, so a caller's edits to it change this object.
     */
    public String[] getPermittedActions() {
        return _permittedActions;
    }

    public void setPermittedActions(String[] permittedActions) {
        _permittedActions = permittedActions;
    }

    public Attribute[] getServiceAttributes() {
        return _serviceAttributes;
    }

    public void setServiceAttributes(Attribute[] serviceAttributes) {
        _serviceAttributes = serviceAttributes;
    }
}
