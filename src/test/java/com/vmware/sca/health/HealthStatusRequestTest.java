/*
 * Builds one temporary registry of four services, each pointing at a health file or a health URL,
 * then checks what HealthStatusRequest.getHealth reports. An expired file gives unknown health
 * with a failure message. ORANGE is reported as YELLOW. A file reached through ../ outside
 * healthDir gives null. A URL service gives not ready while both key stores are null. Setup runs
 * once, and healthDir is set before the request is built.
 */
package com.vmware.sca.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vmware.sca.SecureStore;
import com.vmware.sca.registration.Services;
import com.vmware.sca.servicecontrol.ServiceControlTypes.HealthStatusObj;
import com.vmware.vim.binding.sca.control.ServiceState.HealthStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Health read from health files, and a health URL while the signing key is missing.
 */
public class HealthStatusRequestTest {
    /**
     * Shared by every test and built once in registerServices.
     */
    private static HealthStatusRequest _request;

    /**
     * A health document in the namespace and schema version the files are expected to carry. The
     * expiration is written in Instant's ISO-8601 form.
     */
    private static String healthXml(String status, Instant expiration) {
        return "<healthStatus xmlns=\"http://www.vmware.com/cis/cm/common/jaxb/healthstatus\" schemaVersion=\"1.0\">"
            + "<status>" + status + "</status><expiration>" + expiration + "</expiration></healthStatus>";
    }

    @BeforeClass
    public static void registerServices() throws Exception {
        Path dir = Files.createTempDirectory("scahealth");
        Path services = Files.createDirectories(dir.resolve("services"));
        Path health = Files.createDirectories(dir.resolve("health"));
        // It expired a minute ago, so its GREEN must not be believed. The other files expire a
        // minute ahead, which gives the tests that long to run.
        Files.writeString(health.resolve("old.xml"), healthXml("GREEN", Instant.now().minusSeconds(60)));
        Files.writeString(health.resolve("orange.xml"), healthXml("ORANGE", Instant.now().plusSeconds(60)));
        // Written beside the health directory, not inside it. outside.properties reaches it with
        // ../ to show that such a path is not followed.
        Files.writeString(dir.resolve("outside.xml"), healthXml("GREEN", Instant.now().plusSeconds(60)));
        Files.writeString(services.resolve("old.properties"), "serviceName=old\nhealth.location=old.xml\n");
        Files.writeString(services.resolve("orange.properties"), "serviceName=orange\nhealth.location=orange.xml\n");
        Files.writeString(services.resolve("outside.properties"),
            "serviceName=outside\nhealth.location=../outside.xml\n");
        // Nothing is expected to serve this address. The test expects the not-ready result that
        // goes with the missing signing key.
        Files.writeString(services.resolve("web.properties"), "serviceName=web\nhealth.url=http://127.0.0.1:1/h\n");
        Services.initialize(services.toString());
        // Set after the registry is read and before the request is built, so the directory is
        // known however early HealthStatusRequest reads it.
        System.setProperty("healthDir", health.toString());
        // Both stores are null, which is the missing signing key the URL test relies on.
        _request = new HealthStatusRequest(null, new SecureStore() {
            @Override
            public KeyStore getKeyStore() {
                return null;
            }

            @Override
            public KeyStore getTrustStore() {
                return null;
            }
        });
    }

    /**
     * Compares the status and the key of the first localizable message, or null when the message
     * list is empty.
     */
    private static void assertHealth(HealthStatus status, String messageKey, HealthStatusObj health) {
        assertEquals(status, health.getHealthStatus());
        assertEquals(messageKey, health.getLocalizableMessages().length == 0 ? null
            : health.getLocalizableMessages()[0].getKey());
    }

    @Test
    public void expiredFileIsUnknown() {
        assertHealth(HealthStatus.HEALTH_UNKNOWN, "cm.health.error.healthStatusRequestFailed", _request.getHealth("old"));
    }

    @Test
    public void orangeIsYellow() {
        assertHealth(HealthStatus.YELLOW, null, _request.getHealth("orange"));
    }

    @Test
    public void fileOutsideHealthDirIsNotRead() {
        assertNull(_request.getHealth("outside"));
    }

    @Test
    public void urlWithoutSigningKeyIsNotReady() {
        assertHealth(HealthStatus.HEALTH_UNKNOWN, "cm.hsmgr.error.notready", _request.getHealth("web"));
    }
}
