package com.vmware.af;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Stand-in for the vmafd client: the node's settings come from the properties file named by -Dvmafd.config.
 */
public class VmAfClient {

    /**
     * This stub ignores host; the real client queries vmafd there.
     */
    public VmAfClient(String host) {
    }

    /** @return the Lookup Service URL (property lsLocation) */
    public String getLSLocation() {
        return load().getProperty("lsLocation");
    }

    /** @return the Component Manager URL (property cmLocation) */
    public String getCMLocation() {
        return load().getProperty("cmLocation");
    }

    private static Properties load() {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("vmafd.config")))) {
            props.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return props;
    }
}
