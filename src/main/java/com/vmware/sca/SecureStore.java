/*
 * Exposes two KeyStore objects, one as key store and one as trust store.
 */
package com.vmware.sca;

import java.security.KeyStore;

public interface SecureStore {
   KeyStore getKeyStore();
   KeyStore getTrustStore();
}
