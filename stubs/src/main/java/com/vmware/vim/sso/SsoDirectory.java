package com.vmware.vim.sso;

import com.vmware.vim.vmomi.client.exception.ConnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Stand-in for the SSO server's data: the directory D that the STS and admin file: URLs name.
 * <ul>
 * <li>{@code D/sso.properties}: {@code domain=vsphere.local}; per user {@code user.<name>.password=<password>}
 * (persons only) and {@code user.<name>.groups=<group>,<group>,...} (a solution user has groups and no
 * password, and is recognised by its certificate's CN); per local group made through the admin client
 * {@code group.<name>.description=<text>} and {@code group.<name>.members=<group>,<group>,...}.</li>
 * <li>{@code D/sts.p12}: the STS signing key and certificate, PKCS12, store password "changeit", alias "sts".</li>
 * </ul>
 * A location that is not a readable D is a ConnectionException.
 */
public final class SsoDirectory {
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private final Path _dir;

    public SsoDirectory(String location) {
        try {
            _dir = Paths.get(URI.create(location));
        } catch (RuntimeException e) {
            throw new ConnectionException("Not an SSO data directory: " + location, e);
        }
    }

    /** @return the content of sso.properties */
    public Properties properties() {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(_dir.resolve("sso.properties"))) {
            p.load(in);
        } catch (IOException e) {
            throw new ConnectionException("Cannot read the SSO data in " + _dir, e);
        }
        return p;
    }

    /** Replaces the content of sso.properties. */
    public void store(Properties p) {
        try (Writer out = Files.newBufferedWriter(_dir.resolve("sso.properties"))) {
            p.store(out, null);
        } catch (IOException e) {
            throw new ConnectionException("Cannot write the SSO data in " + _dir, e);
        }
    }

    /** @return the STS signing key and certificate from sts.p12 */
    public KeyStore.PrivateKeyEntry stsKey() {
        try (InputStream in = Files.newInputStream(_dir.resolve("sts.p12"))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, STORE_PASSWORD);
            return (KeyStore.PrivateKeyEntry) store.getEntry("sts", new KeyStore.PasswordProtection(STORE_PASSWORD));
        } catch (IOException | GeneralSecurityException e) {
            throw new ConnectionException("Cannot read the STS key in " + _dir, e);
        }
    }

    /** @return the names of a comma separated list (none for null) */
    public static List<String> split(String list) {
        return list == null ? List.of() : Arrays.stream(list.split(",")).map(String::trim)
                .filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    /** @return every group named in the properties, compared without case */
    public static Set<String> groupNames(Properties p) {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("user.") && key.endsWith(".groups")) {
                names.addAll(split(p.getProperty(key)));
            } else if (key.startsWith("group.")) {
                names.add(key.substring("group.".length(), key.lastIndexOf('.')));
            }
        }
        return names;
    }
}
