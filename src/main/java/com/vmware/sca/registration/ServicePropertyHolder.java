/*
 * Mutable container for one parsed service definition: its raw Properties, a startup type, the map
 * of permitted control actions and its attribute array. Services.makeServicePropObj fills a fresh
 * instance and Services.updateStartupType sets the type later. A new holder starts with empty
 * properties and actions and with null type and attributes; getters return the stored objects
 * themselves, so changes made through them reach the holder.
 */
package com.vmware.sca.registration;

import com.vmware.vim.binding.sca.ServiceInfo;
import com.vmware.vim.binding.sca.control.StartupType;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Holds service properties
 */
public class ServicePropertyHolder {

    private Properties _properties;
    private StartupType _type;
    private Map<String, Boolean> _permittedActions;
    private ServiceInfo.Attribute[] _serviceAttrs;

    public ServicePropertyHolder() {
        _properties = new Properties();
        _permittedActions = new HashMap<>();
        _type = null;
        _serviceAttrs = null;
    }

    public Properties getProperties() {
        return _properties;
    }

    public StartupType getStartupType() {
        return _type;
    }

    public Map<String, Boolean> getPermittedActions() {
        return _permittedActions;
    }

    public ServiceInfo.Attribute[] getServiceAttributes() {
        return _serviceAttrs;
    }

    public void setProperties (Properties val) {
        _properties = val;
    }

    public void setStartupType(StartupType val) {
        _type = val;
    }

    public void setPermittedActions(Map<String, Boolean> val) {
        _permittedActions = val;
    }

    public void setServiceAttributes(ServiceInfo.Attribute[] val) {
        _serviceAttrs = val;
    }
}
