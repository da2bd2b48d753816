/*
 * Runs RegistrationTool's main class in a child JVM on this test's class path. Options are passed
 * as -D system properties, and VMWARE_CFG_DIR points at <tmp>/cfg. Each test then checks the exit
 * code, the merged output and the file written under <tmp>/cfg-sca/services. makeConfigDir gives
 * every test a fresh temporary directory. run overwrites _output each time, so output checks must
 * follow the run they concern.
 */
package com.vmware.sca.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs the registration tool as its users do, in a child JVM with VMWARE_CFG_DIR set.
 */
public class RegistrationToolTest {
    private Path _dir;
    private File _registered;
    private String _output;

    @Before
    public void makeConfigDir() throws Exception {
        _dir = Files.createTempDirectory("scareg");
        Files.createDirectories(_dir.resolve("cfg-sca/services"));
        // The test expects the tool to write service demo in the sibling directory
        // cfg-sca/services, not inside the cfg directory named by VMWARE_CFG_DIR.
        _registered = _dir.resolve("cfg-sca/services/demo.properties").toFile();
    }

    /**
     * Writes content to name in the temp directory and returns the path, ready to use as an option
     * value.
     */
    private String spec(String name, String content) throws Exception {
        return Files.writeString(_dir.resolve(name), content).toString();
    }

    /**
     * Options go before the class name so the JVM takes them as system properties, not program
     * arguments. Stderr is merged into stdout, and all output is read before waitFor so a full
     * pipe cannot stall the child.
     */
    private int run(String... options) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(options));
        cmd.add(RegistrationTool.class.getName());
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("VMWARE_CFG_DIR", _dir.resolve("cfg").toString());
        Process p = pb.start();
        _output = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    private Properties registered() throws Exception {
        Properties props = new Properties();
        try (FileReader in = new FileReader(_registered)) {
            props.load(in);
        }
        return props;
    }

    @Test
    public void registerReregisterAndUnregister() throws Exception {
        String spec = spec("spec.properties", "controlScriptPath=demo.sh\n");
        // First registration. serviceName comes from the option, and the spec's keys are copied
        // into the registered file.
        assertEquals(0, run("-DscaRegSpec=" + spec, "-DserviceName=demo"));
        assertEquals("demo", registered().getProperty("serviceName"));
        assertEquals("demo.sh", registered().getProperty("controlScriptPath"));

        // Registering a name that is already present exits with 1 and says so.
        assertEquals(1, run("-DscaRegSpec=" + spec, "-DserviceName=demo"));
        assertTrue(_output, _output.contains("already exists"));

        // Here every option comes from a properties file named by -Dprop, including the operation
        // and the path of a second spec. reregister replaces the controlScriptPath in the existing
        // file.
        String prop = spec("tool.properties", "scaRegOp=reregister\nserviceName=demo\nscaRegSpec="
            + spec("spec2.properties", "controlScriptPath=other.sh\n") + "\n");
        assertEquals(0, run("-Dprop=" + prop));
        assertEquals("other.sh", registered().getProperty("controlScriptPath"));

        assertEquals(0, run("-DscaRegOp=unregister", "-DserviceName=demo"));
        assertFalse(_registered.exists());
    }

    @Test
    public void skipregSpecIsNotRegistered() throws Exception {
        // The name comes from the spec itself. An endpoint whose protocol is cis.common.skipreg
        // makes the tool report a skip, write nothing and still exit 0.
        String spec = spec("spec.properties", "serviceName=demo\nendpoint0.url=http://x/\n"
            + "endpoint1.url=http://y/\nendpoint1.type.protocol=cis.common.skipreg\n");
        assertEquals(0, run("-DscaRegSpec=" + spec));
        assertTrue(_output, _output.contains("Skip"));
        assertFalse(_registered.exists());
    }

    @Test
    public void helpAndBadArgumentsPrintUsage() throws Exception {
        // A bare -Dhelp prints usage naming scaRegSpec and exits 0. A missing spec or an unknown
        // operation exits 1.
        assertEquals(0, run("-Dhelp"));
        assertTrue(_output, _output.contains("scaRegSpec"));
        assertEquals(1, run("-DserviceName=demo"));
        assertTrue(_output, _output.contains("Required argument scaRegSpec not found"));
        assertEquals(1, run("-DscaRegOp=remove"));
    }
}
