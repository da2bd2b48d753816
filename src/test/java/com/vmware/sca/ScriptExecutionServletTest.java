/*
 * Checks how ScriptExecutionServlet.getArgsArray turns the request's params entry into script
 * arguments. Each case uses settings read from its own temporary properties file.
 */
package com.vmware.sca;

import static org.junit.Assert.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;

/**
 * How the script servlet turns the request's params into script arguments.
 */
public class ScriptExecutionServletTest {

    /**
     * Each call writes props to a new temp file and builds a servlet on its path, with a null
     * second argument. With no params the map is empty rather than holding an empty array.
     */
    private static String[] args(String props, String... params) throws Exception {
        Path file = Files.createTempFile("scaservlet", ".properties");
        Files.writeString(file, props);
        ScriptExecutionServlet servlet = new ScriptExecutionServlet(file.toString(), null);
        return servlet.getArgsArray(params.length == 0 ? Map.of() : Map.of("params", params));
    }

    @Test
    public void paramsAreSplitAtTheDelimiter() throws Exception {
        // Each piece keeps its leading delimiter and gains one trailing space. A %20 is decoded to
        // a space before splitting, as the third case shows.
        assertArrayEquals(new String[] {"--lines 5 ", "--all "}, args("", "--lines 5 --all"));
        assertArrayEquals(new String[] {":Owner", ":root "}, args("scriptArgDelimiter=:", ":Owner:root"));
        assertArrayEquals(new String[] {"--a b "}, args("", "--a%20b"));
    }

    @Test
    public void defaultAndConstantArgumentsAreAdded() throws Exception {
        assertArrayEquals(new String[0], args(""));
        // A blank params value falls back to scriptDefaultArg, as does no params at all.
        // scriptAlwaysAddArg always comes first.
        assertArrayEquals(new String[] {"--x"}, args("scriptDefaultArg=--x", " "));
        assertArrayEquals(new String[] {"-v", "--x"}, args("scriptDefaultArg=--x\nscriptAlwaysAddArg=-v"));
    }
}
