/*
 * Checks Services.initialize on a temporary directory. Only .properties files that carry a
 * serviceName are registered. For service a, a DISABLED startupType is dropped, listed
 * unsupportedActions are trimmed and removed from the permitted ones, and an attribute survives
 * only with a key.
 */
package com.vmware.sca.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.Test;

/**
 * How the registry reads service definitions from its directory.
 */
public class ServicesTest {

    @Test
    public void definitionsAreReadWithTheirRules() throws Exception {
        Path dir = Files.createTempDirectory("scasvc");
        Files.writeString(dir.resolve("a.properties"), "serviceName=a\nstartupType=DISABLED\n"
            + "unsupportedActions=set_startuptype, bogus , stop\nattribute0.key=k0\nattribute1.value=lost\n");
        Files.writeString(dir.resolve("c.properties"), "controlScriptPath=c.sh\n");
        Files.writeString(dir.resolve("d.txt"), "serviceName=d\n");
        Services.initialize(dir.toString());

        assertEquals(Set.of("a"), Services.getMap().keySet());
        ServicePropertyHolder a = Services.getPropertyHolder("a");
        // stop and set_startuptype are removed after trimming, bogus matches nothing, and START
        // and RESTART are left.
        assertEquals(Set.of("START", "RESTART"), a.getPermittedActions().keySet());
        assertNull(a.getProperties().getProperty("startupType"));
        assertNull(a.getStartupType());
        // attribute1 has only a value and is dropped. attribute0 has only a key, so its value
        // reads as null.
        assertEquals(1, a.getServiceAttributes().length);
        assertEquals("k0", a.getServiceAttributes()[0].getKey());
        assertNull(a.getServiceAttributes()[0].getValue());
    }
}
