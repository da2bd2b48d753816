package com.vmware.provider;

import java.security.KeyStore;

/**
 * Stand-in for the VECS store selector: names the VECS store a "VKS" key store loads.
 */
public class VecsLoadStoreParameter implements KeyStore.LoadStoreParameter {
    private final String _storeName;

    public VecsLoadStoreParameter(String storeName) {
        _storeName = storeName;
    }

    public String getStoreName() {
        return _storeName;
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return null;
    }
}
