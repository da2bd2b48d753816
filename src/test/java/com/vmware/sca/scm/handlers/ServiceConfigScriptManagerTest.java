/*
 * Feeds UTF-8 text to ServiceConfigScriptManager's static parsers. parseOutput puts key=value
 * lines into values up to the first blank line and into attributes after it. parseErrors reads
 * blocks made of a key line followed by + lines.
 */
package com.vmware.sca.scm.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.sca.scm.ServiceConfigTypes.ErrorMessage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * How the output of a configuration script is read.
 */
public class ServiceConfigScriptManagerTest {

    private static ByteArrayInputStream out(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void valuesThenAttributesAfterABlankLine() throws Exception {
        Properties values = new Properties();
        Properties attributes = new Properties();
        // The b after the blank line goes only to attributes, so values keeps x y. Zürich shows
        // the stream is decoded as UTF-8.
        ServiceConfigScriptManager.parseOutput(out("a=1\nb=x y\ncity=Zürich\n\nb=ro\n"), values, attributes);
        assertEquals("1", values.getProperty("a"));
        assertEquals("x y", values.getProperty("b"));
        assertEquals("Zürich", values.getProperty("city"));
        assertEquals(3, values.size());
        assertEquals("ro", attributes.getProperty("b"));
        assertEquals(1, attributes.size());
    }

    @Test
    public void errorBlocksAreParsedAndIncompleteOnesDropped() {
        List<ErrorMessage> errors = new ArrayList<>();
        // After the key come the common-bundle flag, the param, the default message and then any
        // args. k1 is complete with two args. k2's block ends at the next unprefixed line, so junk
        // is its only arg. k3 has only a flag and is dropped.
        ServiceConfigScriptManager.parseErrors(out("k1\n+true\n+p1\n+first\n+a0\n+a1\n\nk2\n+false\n+p2\n+second\n"
            + "+junk\nk3\n+false\n"), errors);
        assertEquals(2, errors.size());
        assertEquals("k1", errors.get(0).getMessageKey());
        assertTrue(errors.get(0).isCommonBundle());
        assertEquals("p1", errors.get(0).getParam());
        assertEquals(List.of("a0", "a1"), errors.get(0).getArgs());
        assertEquals("second", errors.get(1).getDefaultMessage());
        assertEquals(List.of("junk"), errors.get(1).getArgs());
    }
}
