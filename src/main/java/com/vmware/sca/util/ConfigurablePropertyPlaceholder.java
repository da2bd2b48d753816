package com.vmware.sca.util;

import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * Placeholder configurer that loads its properties from the deployment properties.
 *
 */
public class ConfigurablePropertyPlaceholder extends
        PropertyPlaceholderConfigurer {

    /**
     * Overrides the base loading so placeholders resolve from the deployment properties.
     */
    protected void loadProperties(Properties props) throws IOException {
        props.putAll(Utils.loadDeploymentProperties());
    }

}
