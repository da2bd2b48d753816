/*
 * Starts the whole server against a throwaway host and checks each SDK job and servlet over HTTP.
 * The setup hook runs stubs/setup-host.sh, adds an extra key pair and SSO users, writes shell and
 * Python stub scripts, registration files, a resource bundle and a health file, starts a local
 * health endpoint, points system properties at all of it and only then calls Application.start.
 * Tests post JSON bodies of the form {_this, method, args} to /sca/sdk, anonymously, with Basic
 * credentials or signed with a holder-of-key token, and assert on "result" or on "fault" with an
 * errorCode. The stub scripts keep their state in files beside themselves, so tests that change a
 * startup type put back AUTOMATIC in a finally block.
 */
package com.vmware.sca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.vmware.sca.util.AfdClientImpl;
import com.vmware.sca.util.LsClientImpl;
import com.vmware.sca.util.RestClient;
import com.vmware.sca.util.ScaVmwKeyStore;
import com.vmware.sca.util.SsoClientImpl;
import com.vmware.sca.util.SsoOverRestRequest;
import com.vmware.sca.util.Utils;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.http.Request;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives every job of the server through its SDK endpoint and servlets, on a host made by
 * stubs/setup-host.sh and the shipped Spring XML.
 */
public class ScaEndToEndTest {
    /**
     * Credentials in user:password form, which call base64-encodes as they are. The passwords
     * match SSO_ADMIN_PASSWORD given to the setup script and the reader line appended to
     * sso.properties.
     */
    private static final String ADMIN = "administrator@vsphere.local:Adm1n!pw";
    private static final String READER = "reader@vsphere.local:Read3r!pw";
    private static final ObjectMapper _json = new ObjectMapper();
    private static final HttpClient _http = HttpClient.newHttpClient();
    /**
     * Holds the TokenParts header of every request the health stub gets. Nothing clears it, so it
     * grows over the whole class run.
     */
    private static final List<String> _healthTokenParts = new ArrayList<>();

    private static Path _host;
    private static int _port;
    private static HttpServer _healthServer;

    /**
     * Control stub shared by alpha and beta. Because $0 is the script's own path, each copy keeps
     * separate .state, .log and .startup files. With no file yet, status prints STOPPED and
     * getstartuptype prints AUTOMATIC. setstartuptype upper-cases its argument, so "manual" is
     * stored as MANUAL.
     */
    private static final String CONTROL_SCRIPT = "#!/bin/sh\n"
        + "case \"$1\" in\n"
        + "  status) cat \"$0.state\" 2>/dev/null || echo STOPPED ;;\n"
        + "  start|restart) echo \"$1\" >> \"$0.log\"; echo RUNNING > \"$0.state\" ;;\n"
        + "  stop) echo stop >> \"$0.log\"; echo STOPPED > \"$0.state\" ;;\n"
        + "  getstartuptype) cat \"$0.startup\" 2>/dev/null || echo AUTOMATIC ;;\n"
        + "  setstartuptype) echo \"$2\" | tr a-z A-Z > \"$0.startup\" ;;\n"
        + "esac\n";

    /**
     * Python configuration stub. It starts from port=80, mode=fast and ident=x1, then overlays
     * conf.values lines split at the first '='. Stdin lines that contain '=' and do not start with
     * '#' are the given parameters. --get prints sorted key=value lines, a blank line, then
     * ident=ro. --validate exits 1 with an error block when mode=broken, and --set merges the
     * given values and rewrites conf.values with no check at all.
     */
    private static final String CONFIG_SCRIPT = "import os, sys\n"
        + "store = os.path.join(os.path.dirname(__file__), 'conf.values')\n"
        + "vals = {'port': '80', 'mode': 'fast', 'ident': 'x1'}\n"
        + "if os.path.exists(store):\n"
        + "    vals.update(l.rstrip('\\n').split('=', 1) for l in open(store))\n"
        + "given = dict(l.split('=', 1) for l in sys.stdin.read().splitlines() if '=' in l and l[0] != '#')\n"
        + "if sys.argv[1] == '--get':\n"
        + "    print('\\n'.join('%s=%s' % kv for kv in sorted(vals.items())) + '\\n\\nident=ro')\n"
        + "elif sys.argv[1] == '--validate' and given.get('mode') == 'broken':\n"
        + "    print('conf.error.mode\\n+false\\n+mode\\n+mode cannot be broken\\n+broken')\n"
        + "    sys.exit(1)\n"
        + "elif sys.argv[1] == '--set':\n"
        + "    vals.update(given)\n"
        + "    open(store, 'w').write(''.join('%s=%s\\n' % kv for kv in vals.items()))\n";

    @BeforeClass
    public static void startServer() throws Exception {
        _host = Files.createTempDirectory("scahost");
        // Output is discarded, so only the exit code of the setup script is checked.
        ProcessBuilder setup = new ProcessBuilder("bash", "stubs/setup-host.sh", _host.toString())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        setup.environment().put("SSO_ADMIN_PASSWORD", "Adm1n!pw");
        assertEquals(0, setup.start().waitFor());
        // A second PKCS12 key pair with alias outsider in the vecs directory. Its holder-of-key
        // token drives the 401 case in servletsServeSignedAdministrators.
        assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-keystore", _host + "/vecs/outsider.p12",
            "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "outsider", "-keyalg", "RSA",
            "-dname", "CN=outsider").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start().waitFor());
        // APPEND keeps the entries the setup script wrote. The reader gets a password and the
        // Users group, while outsider gets only the group.
        write("sso/sso.properties", "user.reader.password=Read3r!pw\nuser.reader.groups=Users\n"
            + "user.outsider.groups=Users\n", StandardOpenOption.APPEND);

        for (String name : new String[] {"alpha", "beta"}) {
            script("scripts/" + name + ".sh", CONTROL_SCRIPT);
        }
        // slow sleeps 3 s on start before touching .late, and its stop exits with 3. The timeout
        // test relies on both.
        script("scripts/slow.sh", "#!/bin/sh\ncase \"$1\" in start) sleep 3; touch \"$0.late\" ;; stop) exit 3 ;; esac\n");
        // echo.sh prints its arguments. When they contain "big" it also writes 100000 'e' bytes to
        // stderr and 100000 'o' bytes to stdout, so large output is tested on both streams.
        script("scripts/echo.sh", "#!/bin/sh\necho \"args: $*\"\ncase \"$*\" in *big*) head -c 100000 /dev/zero"
            + " | tr '\\0' e >&2; head -c 100000 /dev/zero | tr '\\0' o ;; esac\n");
        write("scripts/configuration/conf.py", CONFIG_SCRIPT);
        // The script servlet runs echo.sh from the stub scripts directory.
        write("scriptservlet.properties", "scriptName=echo.sh\nscriptDir=" + _host.resolve("scripts") + "\n");
        // The bundle is plain text so the download test can compare the body directly.
        write("bundles/rb.jar", "bundle-bytes");
        // Expires an hour ahead, so gamma's health stays valid for the whole run.
        write("health/gamma.xml", healthXml("GREEN", Instant.now().plusSeconds(3600)));

        // Port 0 binds any free port, read back below for beta's endpoint URL. The handler sets
        // the Content-Length to the byte count before writing a GREEN status valid for 60 s.
        _healthServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _healthServer.createContext("/health", exchange -> {
            _healthTokenParts.add(exchange.getRequestHeaders().getFirst("TokenParts"));
            byte[] body = healthXml("GREEN", Instant.now().plusSeconds(60)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        _healthServer.start();

        // alpha has a control script, one vendor attribute, the conf.py configuration script and a
        // resource bundle, which listReportsRegisteredServices expects to see.
        register("alpha", "controlScriptPath=alpha.sh\nattribute0.key=vendor\nattribute0.value=acme\n"
            + "scmConfigScriptName=conf.py\nresourcebundle.location=rb.jar\nresourcebundle.basename=alpha.rb\n");
        // restart is unsupported for beta, so it lists 5 permitted actions against alpha's 6 and a
        // restart is refused with code 5. Its health comes from the local stub.
        register("beta", "controlScriptPath=beta.sh\nunsupportedActions=restart\n"
            + "endpoint0.url=http://127.0.0.1:" + _healthServer.getAddress().getPort() + "/health\n"
            + "endpoint0.type.id=com.vmware.cis.common.healthstatus\n");
        // gamma has only a health file and no control script, yet statesMergeControlAndHealth
        // expects it RUNNING.
        register("gamma", "health.location=gamma.xml\n");
        register("slow", "controlScriptPath=slow.sh\n");

        // Opens and closes a socket on port 0 just to learn a free port number for sca.port.
        try (ServerSocket s = new ServerSocket(0)) {
            _port = s.getLocalPort();
        }
        // Every property is set before Application.start so the server sees the stub layout.
        System.setProperty("vecs.dir", _host.resolve("vecs").toString());
        System.setProperty("vmafd.config", _host.resolve("vmafd.properties").toString());
        System.setProperty("servicereg.dir", _host.resolve("cfg-sca/services").toString());
        System.setProperty("scriptDir", _host.resolve("scripts").toString());
        System.setProperty("healthDir", _host.resolve("health").toString());
        System.setProperty("resourceBundleDir", _host.resolve("bundles").toString());
        System.setProperty("sca.scriptservlet.config", _host.resolve("scriptservlet.properties").toString());
        System.setProperty("sca.port", String.valueOf(_port));
        System.setProperty("xml.config", "sca-spring.xml");
        Application.start(new String[0]);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Stops the server before the health stub it may still be calling.
        Application.stop();
        _healthServer.stop(0);
    }

    /**
     * With no options, Files.write creates or truncates the file. Parent directories are not
     * created here.
     */
    private static void write(String file, String content, StandardOpenOption... options) throws Exception {
        Files.write(_host.resolve(file), content.getBytes(StandardCharsets.UTF_8), options);
    }

    private static void script(String file, String content) throws Exception {
        write(file, content);
        // Fails the setup if the file cannot be made executable.
        assertTrue(_host.resolve(file).toFile().setExecutable(true));
    }

    private static void register(String id, String props) throws Exception {
        // For example, register("slow", "controlScriptPath=slow.sh\n") writes
        // cfg-sca/services/slow.properties containing
        // "serviceName=slow\ncontrolScriptPath=slow.sh\n".
        write("cfg-sca/services/" + id + ".properties", "serviceName=" + id + "\n" + props);
    }

    private static String healthXml(String status, Instant expiration) {
        // Instant.toString gives ISO-8601 UTC text ending in Z for the expiration element.
        return "<healthStatus xmlns=\"http://www.vmware.com/cis/cm/common/jaxb/healthstatus\" schemaVersion=\"1.0\">"
            + "<status>" + status + "</status><message messageKey=\"hs.ok\" defaultMessage=\"fine\"><param>p0</param>"
            + "</message><expiration>" + expiration + "</expiration></healthStatus>";
    }

    private static String body(String moid, String method, Object... args) throws Exception {
        // Map.of rejects null values, but an args array holding null is allowed. So list with
        // (Object) null sends "args":[null].
        return _json.writeValueAsString(Map.of("_this", moid, "method", method, "args", args));
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // The reply body is read as a string whatever its status code.
        return _http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest.Builder post(String body) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + _port + "/sca/sdk"))
            .POST(HttpRequest.BodyPublishers.ofString(body));
    }

    /** Calls a managed-object method, as the user given (user:password) or anonymously (null). */
    private static JsonNode call(String user, String moid, String method, Object... args) throws Exception {
        HttpRequest.Builder request = post(body(moid, method, args));
        // A null user sends no Authorization header at all, which is the anonymous case.
        if (user != null) {
            request.header("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        return _json.readTree(send(request).body());
    }

    private static JsonNode admin(String moid, String method, Object... args) throws Exception {
        // Only an "error" key fails here. Faults come back under "fault", so assertFault can still
        // check replies that pass through admin.
        JsonNode answer = call(ADMIN, moid, method, args);
        assertFalse(answer.toString(), answer.has("error"));
        return answer;
    }

    private static JsonNode control(String method, Object... args) throws Exception {
        return admin("ServiceControlManager", method, args);
    }

    private static JsonNode config(String method, Object... args) throws Exception {
        return admin("ServiceConfigurationManager", method, args);
    }

    private static JsonNode state(String id) throws Exception {
        // Asks for one id with a 10 s timeout and returns the first entry.
        return control("getServiceStates", new String[] {id}, 10).get("result").get(0);
    }

    private static void assertFault(int code, JsonNode answer) {
        assertEquals(answer.toString(), "ServiceManagerFault", answer.path("fault").asText());
        assertEquals(answer.toString(), code, answer.get("errorCode").asInt());
    }

    private static JsonNode update(String method, String param, String value) throws Exception {
        // Sends one name/value change to alpha's conf.py through update, validate or forceUpdate,
        // and returns the result object.
        return config(method, "alpha", Map.of("resourceKey", "conf.py",
            "update", List.of(Map.of("name", param, "value", value)))).get("result");
    }

    /** Stores a definition of conf.py: port an integer up to 1000, ident immutable. */
    private static void setDefinitions() throws Exception {
        // The (Object) cast keeps the array as a single argument. mode is left out here, yet the
        // read-back definition is still expected to contain it typed String.
        config("setDefinitions", "alpha", (Object) new Object[] {Map.of("resourceKey", "conf.py", "metadata",
            Map.of("name", "conf.py", "options", List.of(Map.of("key", "owner", "value", "ops")), "properties", List.of(
                Map.of("name", "port", "type", Map.of("name", "integer"), "staticValueSpace",
                    List.of(Map.of("type", Map.of("choice", "MAXINCLUSIVE"), "value", "1000"))),
                Map.of("name", "ident", "type", Map.of("name", "string"), "immutable", true))))});
    }

    private static JsonNode property(JsonNode metadata, String name) {
        // Linear search by name. A missing property fails the test with the metadata in the
        // message.
        for (JsonNode p : metadata.get("properties")) {
            if (p.get("name").asText().equals(name)) {
                return p;
            }
        }
        throw new AssertionError(name + " not in " + metadata);
    }

    /** The solution user's or another certificate holder's key, certificate and holder-of-key token. */
    private static Object[] hokToken(String store) throws Exception {
        // The key and certificate sit under an alias equal to the store name, and the key is read
        // with a null password. The returned pair is {key, token}, as sign expects.
        KeyStore keys = Utils.getVecsStore(store);
        X509Certificate cert = (X509Certificate) keys.getCertificate(store);
        PrivateKey key = (PrivateKey) keys.getKey(store, null);
        ScaVmwKeyStore secureStore = new ScaVmwKeyStore();
        SamlToken token = new SsoClientImpl(new LsClientImpl(new AfdClientImpl(), secureStore), secureStore)
            .acquireToken(cert, key);
        return new Object[] {key, token};
    }

    private static HttpRequest.Builder sign(HttpRequest.Builder request, Request.Method method, String uri,
            String payload, Object[] hok) throws Exception {
        // The headers cover method, uri, host, port and payload, which are passed apart from the
        // request. A caller can therefore sign one body and send another.
        Map<String, String> headers = RestClient.calcAuthHeader(
            new SsoOverRestRequest(method, uri, "127.0.0.1", _port, payload),
            (PrivateKey) hok[0], (SamlToken) hok[1], 1024);
        headers.forEach(request::header);
        return request;
    }

    private static HttpRequest.Builder get(String path) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + _port + path)).GET();
    }

    @Test
    public void serviceInstanceAnswersAnyone() throws Exception {
        // Needs no credentials, since both ServiceInstance methods carry the System.Anonymous
        // privilege.
        JsonNode content = call(null, "ServiceInstance", "retrieveServiceInstanceContent").get("result");
        assertEquals("ServiceManager", content.at("/serviceManager/value").asText());
        assertEquals("ServiceControlManager", content.at("/controlManager/type").asText());
        assertEquals("ServiceConfigurationManager", content.at("/configManager/value").asText());
        JsonNode props = call(null, "ServiceInstance", "getServerProperties").get("result");
        assertEquals("version", props.at("/0/key").asText());
        assertEquals("1.0.0", props.at("/0/value").asText());
    }

    @Test
    public void listReportsRegisteredServices() throws Exception {
        // "nope" is not registered, so only two infos come back. Their order is not assumed, so
        // alpha is picked by serviceId.
        JsonNode infos = call(READER, "ServiceManager", "list", (Object) new String[] {"alpha", "beta", "nope"})
            .get("result");
        assertEquals(2, infos.size());
        JsonNode alpha = infos.get(0).get("serviceId").asText().equals("alpha") ? infos.get(0) : infos.get(1);
        JsonNode beta = infos.get(0) == alpha ? infos.get(1) : infos.get(0);
        assertEquals("vendor", alpha.at("/serviceAttributes/0/key").asText());
        assertEquals("acme", alpha.at("/serviceAttributes/0/value").asText());
        assertEquals("https://localhost/sca/resourcebundle/rb.jar", alpha.get("rescBundleUrl").asText());
        assertEquals("alpha.rb", alpha.get("rescBundleBasename").asText());
        assertEquals(6, alpha.get("permittedActions").size());
        assertEquals(5, beta.get("permittedActions").size());
        assertFalse(beta.get("permittedActions").toString().contains("\"RESTART\""));
    }

    @Test
    public void registryFollowsItsDirectory() throws Exception {
        // Registers a service after the server has started. Each loop polls up to 40 × 250 ms = 10
        // s, first for it to appear and then, after deletion, for it to vanish.
        register("late", "");
        boolean seen = false;
        for (int i = 0; i < 40 && !seen; i++) {
            Thread.sleep(250);
            seen = call(ADMIN, "ServiceManager", "list", (Object) new String[] {"late"}).get("result").size() == 1;
        }
        assertTrue(seen);
        Files.delete(_host.resolve("cfg-sca/services/late.properties"));
        for (int i = 0; i < 40 && seen; i++) {
            Thread.sleep(250);
            seen = call(ADMIN, "ServiceManager", "list", (Object) new String[] {"late"}).get("result").size() == 1;
        }
        assertFalse(seen);
    }

    @Test
    public void startStopAndRestartRunTheControlScript() throws Exception {
        // Expects alpha to have no .state file yet. The log must end with the three actions in
        // order, with restart logged as "restart".
        assertEquals("STOPPED", state("alpha").get("controlStatus").asText());
        assertTrue(control("startService", "alpha", 10).get("result").isNull());
        assertEquals("RUNNING", state("alpha").get("controlStatus").asText());
        control("stopService", "alpha", 10);
        assertEquals("STOPPED", state("alpha").get("controlStatus").asText());
        control("restartService", "alpha", 10);
        assertEquals("RUNNING", state("alpha").get("controlStatus").asText());
        assertTrue(Files.readString(_host.resolve("scripts/alpha.sh.log")).endsWith("start\nstop\nrestart\n"));
    }

    @Test
    public void unsupportedAndDisabledActionsAreRefused() throws Exception {
        // Restart is unsupported for beta and starting a DISABLED service is refused, both with
        // code 5. alpha's disabled restart is checked only by its state afterwards.
        assertFault(5, control("restartService", "beta", 10));
        control("startService", "beta", 10);
        control("setStartupType", "beta", Map.of("choice", "DISABLED"));
        try {
            assertFault(5, control("startService", "beta", 10));
            control("setStartupType", "alpha", Map.of("choice", "DISABLED"));
            control("restartService", "alpha", 10);
            assertEquals("STOPPED", state("alpha").get("controlStatus").asText());
        } finally {
            // The .startup files persist across tests, so both services are put back to AUTOMATIC.
            control("setStartupType", "alpha", Map.of("choice", "AUTOMATIC"));
            control("setStartupType", "beta", Map.of("choice", "AUTOMATIC"));
        }
    }

    @Test
    public void scriptFailureAndTimeoutAreFaults() throws Exception {
        // Exit code 3 from stop gives code 9, a 1 s timeout against the 3 s sleep gives code 3 and
        // an unknown id gives code 2. After waiting past the sleep, .late must not exist, so the
        // timed-out script never reached its touch.
        assertFault(9, control("stopService", "slow", 10));
        assertFault(3, control("startService", "slow", 1));
        Thread.sleep(3000);
        assertFalse(Files.exists(_host.resolve("scripts/slow.sh.late")));
        assertFault(2, control("startService", "nope", 10));
    }

    @Test
    public void startupTypeIsSetAndRead() throws Exception {
        control("setStartupType", "beta", Map.of("choice", "MANUAL"));
        try {
            assertEquals("MANUAL", control("getStartupType", "beta").at("/result/choice").asText());
            // The unknown id is left out of the result rather than faulting. A choice outside
            // StartupTypeChoice, such as SOMETIMES, gives code 10.
            JsonNode infos = control("getStartupTypes", (Object) new String[] {"beta", "nope"}).get("result");
            assertEquals(1, infos.size());
            assertEquals("MANUAL", infos.at("/0/type/choice").asText());
            assertFault(10, control("setStartupType", "beta", Map.of("choice", "SOMETIMES")));
        } finally {
            control("setStartupType", "beta", Map.of("choice", "AUTOMATIC"));
        }
    }

    @Test
    public void statesMergeControlAndHealth() throws Exception {
        control("startService", "beta", 10);
        JsonNode beta = state("beta");
        assertEquals("RUNNING", beta.get("controlStatus").asText());
        assertEquals("GREEN", beta.get("healthStatus").asText());
        // Proves the health stub was called with a TokenParts header.
        assertFalse(_healthTokenParts.isEmpty());
        assertNotNull(_healthTokenParts.get(0));

        JsonNode gamma = state("gamma");
        assertEquals("RUNNING", gamma.get("controlStatus").asText());
        assertEquals("GREEN", gamma.get("healthStatus").asText());
        assertEquals("hs.ok", gamma.at("/healthMessages/0/key").asText());
        assertEquals("p0", gamma.at("/healthMessages/0/arg/0/value").asText());

        // An unknown id yields a STATUS_UNKNOWN entry with an objectNotFound message instead of a
        // fault.
        JsonNode unknown = state("nope");
        assertEquals("STATUS_UNKNOWN", unknown.get("controlStatus").asText());
        assertEquals("cm.servicecontrol.error.objectNotFound", unknown.at("/controlMessages/0/key").asText());
    }

    @Test
    public void definitionsAreGeneratedAndStored() throws Exception {
        assertEquals("[\"conf.py\"]", config("getResources", "alpha").get("result").toString());
        JsonNode props = config("getDefinitions", "alpha").at("/result/0/metadata/properties");
        // With no stored definition, the three properties come from --get output. Only ident is
        // immutable, because the stub lists ident=ro after the blank line.
        assertEquals(3, props.size());
        for (JsonNode p : props) {
            assertEquals(p.get("name").asText().equals("ident"), p.get("immutable").asBoolean());
        }

        setDefinitions();
        JsonNode def = config("getDefinition", "alpha", "conf.py").at("/result/metadata");
        assertEquals("owner", def.at("/options/0/key").asText());
        JsonNode port = property(def, "port");
        assertEquals("integer", port.at("/type/name").asText());
        assertEquals("MAXINCLUSIVE", port.at("/staticValueSpace/0/type/choice").asText());
        assertEquals("1000", port.at("/staticValueSpace/0/value").asText());
        assertTrue(property(def, "ident").get("immutable").asBoolean());
        assertEquals("String", property(def, "mode").at("/type/name").asText());
    }

    @Test
    public void updatesAreValidatedThenStored() throws Exception {
        setDefinitions();
        // 5000 breaks MAXINCLUSIVE 1000, ident is immutable, and mode=broken is refused by the
        // script's own --validate, which names the parameter and message.
        JsonNode rejected = update("update", "port", "5000");
        assertFalse(rejected.get("success").asBoolean());
        assertEquals("cis.cm.scm.error.invalidDatatypeValue", rejected.at("/errors/0/msg/key").asText());
        rejected = update("update", "ident", "x2");
        assertEquals("cis.error.readonly", rejected.at("/errors/0/msg/key").asText());
        rejected = update("update", "mode", "broken");
        assertEquals("mode cannot be broken", rejected.at("/errors/0/msg/message").asText());
        assertEquals("mode", rejected.at("/errors/0/param").asText());

        // validate only reports success. update then stores 443, which getConfiguration reads
        // back.
        assertTrue(update("validate", "port", "443").get("success").asBoolean());
        assertTrue(update("update", "port", "443").get("success").asBoolean());
        JsonNode conf = config("getConfiguration", "alpha", "conf.py").get("result");
        assertTrue(conf.get("parameters").toString().contains("{\"name\":\"port\",\"value\":\"443\"}"));

        // forceUpdate accepts the mode that update rejected, and getConfigurations shows it
        // stored.
        assertTrue(update("forceUpdate", "mode", "broken").get("success").asBoolean());
        JsonNode all = config("getConfigurations", "alpha").get("result");
        assertTrue(all.at("/0/parameters").toString().contains("{\"name\":\"mode\",\"value\":\"broken\"}"));
    }

    @Test
    public void missingConfigurationIsAFault() throws Exception {
        // beta has no configuration script, giving code 2. An unknown resource key on alpha gives
        // code 6.
        assertFault(2, config("getResources", "beta"));
        assertFault(6, config("getConfiguration", "alpha", "nokey"));
    }

    @Test
    public void callsAreAuthorizedByPrivilege() throws Exception {
        // A null list returns every registered service, at least four. The reader lacks
        // SystemConfiguration.Administrators, and a wrong password or no credentials also give
        // SecurityError, while anonymous getServerProperties still works.
        assertTrue(call(READER, "ServiceManager", "list", (Object) null).get("result").size() >= 4);
        assertEquals("SecurityError", call(READER, "ServiceControlManager", "startService", "alpha", 10)
            .get("fault").asText());
        assertEquals("SecurityError", call("administrator@vsphere.local:wrong", "ServiceManager", "list",
            (Object) null).get("fault").asText());
        assertEquals("SecurityError", call(null, "ServiceManager", "list", (Object) null).get("fault").asText());
        assertTrue(call(null, "ServiceInstance", "getServerProperties").has("result"));
    }

    @Test
    public void holderOfKeyRequestsAreVerified() throws Exception {
        Object[] hok = hokToken("sca");
        String body = body("ServiceControlManager", "getStartupType", "alpha");
        JsonNode answer = _json.readTree(send(sign(post(body), Request.Method.POST, "/sca/sdk", body, hok)).body());
        assertEquals("AUTOMATIC", answer.at("/result/choice").asText());

        String changed = body("ServiceControlManager", "stopService", "alpha", 10);
        // The signature covers the getStartupType body while stopService is sent, so the mismatch
        // must be refused.
        answer = _json.readTree(send(sign(post(changed), Request.Method.POST, "/sca/sdk", body, hok)).body());
        assertEquals("SecurityError", answer.get("fault").asText());
    }

    @Test
    public void servletsServeSignedAdministrators() throws Exception {
        Object[] hok = hokToken("sca");
        HttpResponse<String> out = send(sign(get("/sca/script?params=--lines%205"), Request.Method.GET,
            "/sca/script", "", hok));
        assertEquals(200, out.statusCode());
        assertEquals("args: --lines 5", out.body().trim());
        out = send(sign(get("/sca/script?params=--big").timeout(Duration.ofSeconds(30)), Request.Method.GET,
            "/sca/script", "", hok));
        // Allows 30 s for the large output and checks that all 100000 stdout bytes arrive at the
        // end.
        assertTrue(out.body().startsWith("args: --big") && out.body().endsWith("o".repeat(100000)));
        out = send(sign(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + _port + "/sca/script"))
            .POST(HttpRequest.BodyPublishers.ofString("{}")), Request.Method.POST, "/sca/script", "{}", hok));
        assertEquals(200, out.statusCode());
        // Unsigned requests and the outsider's signed request both get 401.
        assertEquals(401, send(get("/sca/script")).statusCode());
        assertEquals(401, send(sign(get("/sca/script"), Request.Method.GET, "/sca/script", "",
            hokToken("outsider"))).statusCode());

        // Bundles are served from resourceBundleDir, and a missing file gives 404.
        out = send(sign(get("/sca/resourcebundle/rb.jar"), Request.Method.GET, "/sca/resourcebundle/rb.jar", "", hok));
        assertEquals(200, out.statusCode());
        assertEquals("bundle-bytes", out.body());
        assertEquals(404, send(sign(get("/sca/resourcebundle/none.jar"), Request.Method.GET,
            "/sca/resourcebundle/none.jar", "", hok)).statusCode());
    }
}
