/*
 * Opens "VKS" key stores through VecsLoadStoreParameter. The trust store comes from the store
 * named TRUSTED_ROOTS, and the key store from the store named by the deployment property
 * solutionUser.keystore.name. Failures are only logged as warnings. A caller may then get null, or
 * a store object whose load did not complete.
 */
package com.vmware.sca.util;

import com.vmware.provider.VecsLoadStoreParameter;
import com.vmware.sca.SecureStore;

import java.security.KeyStore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScaVmwKeyStore implements SecureStore {
    private static final Log _log = LogFactory.getLog(ScaVmwKeyStore.class);
    /**
     * The store name is read once, when the class initializes, and is shared by every instance.
     */
    private static final String VECS_CM_STORE = Utils
            .loadDeploymentProperties().getProperty(
                    "solutionUser.keystore.name");

    @Override
    public KeyStore getTrustStore() {
        KeyStore store = null;
        try {
            store = KeyStore.getInstance("VKS");
            store.load(new VecsLoadStoreParameter("TRUSTED_ROOTS"));
        } catch (Exception e) {
            _log.warn("VKS key store is not available");
        }

        return store;
    }

    @Override
    public KeyStore getKeyStore() {
        KeyStore store = null;
        try {
            store = KeyStore.getInstance("VKS");
            store.load(new VecsLoadStoreParameter(VECS_CM_STORE));
            store.getKey(VECS_CM_STORE, null);
        } catch (Exception e) {
            _log.warn("VKS key store is not available");
        }

        return store;
    }

}
