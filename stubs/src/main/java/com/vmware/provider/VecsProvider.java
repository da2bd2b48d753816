/*
 * In this stub, VKS store <name> is the PKCS12 file vecs.dir/<name>.p12, opened with a fixed
 * password. Any password passed to getKey or setKeyEntry is ignored in favour of that one. Loading
 * from a stream and storing both throw UnsupportedOperationException, so added entries stay in
 * memory. Checked KeyStoreExceptions from reads are rethrown as ProviderException.
 */
package com.vmware.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the VECS JCA provider: key store type "VKS", store &lt;name&gt; is the PKCS12 file
 * &lt;vecs.dir&gt;/&lt;name&gt;.p12 with the provider's own password.
 */
public class VecsProvider extends Provider {
    private static final long serialVersionUID = 1L;
    private static final char[] PASSWORD = "changeit".toCharArray();

    public VecsProvider() {
        super("VECS", "1.0", "VECS stand-in: VKS key stores over PKCS12 files");
        put("KeyStore.VKS", VecsKeyStore.class.getName());
    }

    /** The "VKS" key store: a loaded PKCS12 file, read only on disk. */
    public static final class VecsKeyStore extends KeyStoreSpi {
        private KeyStore _store;

        private interface Op<T> {
            T run() throws KeyStoreException;
        }

        private static <T> T call(Op<T> op) {
            try {
                return op.run();
            } catch (KeyStoreException e) {
                throw new ProviderException(e);
            }
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            String name = ((VecsLoadStoreParameter) param).getStoreName();
            KeyStore store = call(() -> KeyStore.getInstance("PKCS12"));
            try (InputStream in = Files.newInputStream(Path.of(System.getProperty("vecs.dir"), name + ".p12"))) {
                store.load(in, PASSWORD);
            }
            _store = store;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            throw new UnsupportedOperationException("load a VKS store with a VecsLoadStoreParameter");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("VKS stores are read only");
        }

        @Override
        public Key engineGetKey(String alias, char[] password)
                throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return _store.getKey(alias, PASSWORD);
            } catch (KeyStoreException e) {
                throw new ProviderException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> _store.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> _store.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> _store.getCreationDate(alias));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            _store.setKeyEntry(alias, key, PASSWORD, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            _store.setKeyEntry(alias, key, chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            _store.setCertificateEntry(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            _store.deleteEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(() -> _store.aliases());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> _store.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(() -> _store.size());
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> _store.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> _store.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> _store.getCertificateAlias(cert));
        }
    }
}
