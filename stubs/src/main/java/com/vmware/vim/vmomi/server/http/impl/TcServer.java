package com.vmware.vim.vmomi.server.http.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleAbstractTypeResolver;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.http.AuthVerifierFactory;
import com.vmware.vim.sso.http.Request;
import com.vmware.vim.vmomi.client.common.impl.ClientFutureImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.Privilege;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.Authorizer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;
import com.vmware.vim.vmomi.server.common.TcpBindingInfo;
import com.vmware.vim.vmomi.server.exception.InvalidSignatureException;
import com.vmware.vim.vmomi.server.http.Server;
import com.vmware.vim.vmomi.server.mob.Authenticator;
import com.vmware.vim.vmomi.server.session.Session;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the vmomi HTTP server, on embedded Tomcat at 127.0.0.1.
 * Serves the given servlets and, at {@code POST /sca/sdk}, calls of the managed objects' binding
 * methods as JSON ({@code {"_this": moid, "method": name, "args": [...]}}), each authorized before it runs.
 */
public class TcServer implements Server {
    private static final Log _log = LogFactory.getLog(TcServer.class);
    private static final String BINDING = "com.vmware.vim.binding.";

    private final Tomcat _tomcat = new Tomcat();
    private final Map<String, ManagedObjectBase> _objects = new HashMap<>();
    private final Authorizer _authorizer;
    private final Authenticator _mobAuthenticator;
    private final ObjectMapper _mapper = new ObjectMapper();

    /**
     * @param port port to listen on, 0 for any free port
     * @param servlets servlets to serve besides the SDK endpoint, keyed by URL pattern
     */
    public TcServer(int port, List<ManagedObjectBase> managedObjects, Authorizer authorizer,
                    Authenticator mobAuthenticator, Map<String, HttpServlet> servlets) throws IOException {
        for (ManagedObjectBase mo : managedObjects) {
            _objects.put(mo.getId(), mo);
        }
        _authorizer = authorizer;
        _mobAuthenticator = mobAuthenticator;
        _mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        _mapper.addMixIn(Throwable.class, FaultMixIn.class);
        // a vmodl interface com.vmware.vim.binding.X.Y is read as com.vmware.vim.binding.impl.X.YImpl
        SimpleModule vmodlImpls = new SimpleModule();
        vmodlImpls.setAbstractTypes(new SimpleAbstractTypeResolver() {
            @Override
            public JavaType findTypeMapping(DeserializationConfig config, JavaType type) {
                String name = type.getRawClass().getName();
                try {
                    return name.startsWith(BINDING)
                        ? config.constructType(Class.forName(name.replaceFirst("binding", "binding.impl") + "Impl"))
                        : null;
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
        });
        _mapper.registerModule(vmodlImpls);

        String base = System.getProperty("catalina.base");
        _tomcat.setBaseDir(base != null ? base : Files.createTempDirectory("tomcat").toString());
        _tomcat.setPort(port);
        _tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = _tomcat.addContext("", null);
        Map<String, HttpServlet> all = new LinkedHashMap<>(servlets);
        all.put("/sca/sdk", new SdkServlet());
        for (Map.Entry<String, HttpServlet> e : all.entrySet()) {
            Tomcat.addServlet(context, e.getKey(), e.getValue());
            context.addServletMappingDecoded(e.getKey(), e.getKey());
        }
    }

    @Override
    public void start() throws Exception {
        _tomcat.start();
        _log.info("Listening on 127.0.0.1:" + getPort());
    }

    @Override
    public void stop() throws Exception {
        _tomcat.stop();
        _tomcat.destroy();
    }

    public Tomcat getServer() {
        return _tomcat;
    }

    /** @return the port bound (once started) */
    public int getPort() {
        return _tomcat.getConnector().getLocalPort();
    }

    /** Runs one call; puts the answer in {@code answer} and returns its HTTP status. */
    private int call(HttpServletRequest req, byte[] body, ObjectNode answer) {
        JsonNode call;
        try {
            call = _mapper.readTree(body);
        } catch (IOException e) {
            return error(answer, 400, "Malformed body: " + e.getMessage());
        }
        if (call == null || !call.path("_this").isTextual() || !call.path("method").isTextual()) {
            return error(answer, 400, "The body must be {\"_this\": moid, \"method\": name, \"args\": [...]}");
        }
        ManagedObjectBase mo = _objects.get(call.get("_this").asText());
        String name = call.get("method").asText();
        Class<?> type = null;
        Method method = null;
        for (Class<?> c = mo == null ? null : mo.getClass(); c != null && method == null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                for (Method m : i.getName().startsWith(BINDING) ? i.getMethods() : new Method[0]) {
                    Class<?>[] p = m.getParameterTypes();
                    if (m.getName().equals(name) && p.length > 0 && p[p.length - 1] == Future.class) {
                        type = i;
                        method = m;
                    }
                }
            }
        }
        if (method == null) {
            return error(answer, 404, "Unknown managed object or method: " + call.get("_this").asText() + "." + name);
        }

        Class<?>[] raw = method.getParameterTypes();
        Type[] types = method.getGenericParameterTypes();
        Object[] args = new Object[raw.length];
        try {
            for (int i = 0; i < raw.length - 1; i++) {
                JsonNode arg = call.path("args").path(i);
                args[i] = arg.isMissingNode() || arg.isNull()
                    ? Array.get(Array.newInstance(raw[i], 1), 0)
                    : _mapper.convertValue(arg, _mapper.constructType(types[i]));
            }
        } catch (IllegalArgumentException e) {
            return error(answer, 400, "Bad arguments: " + e.getMessage());
        }
        ClientFutureImpl<Object> result = new ClientFutureImpl<>();
        args[raw.length - 1] = result;

        try {
            Session session = new Session(
                new TcpBindingInfo(InetAddress.getByName(req.getRemoteAddr()), req.getRemotePort()));
            String auth = req.getHeader("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                String user = new String(Base64.getDecoder().decode(auth.substring(6).trim()),
                    StandardCharsets.UTF_8);
                int colon = user.indexOf(':');
                _mobAuthenticator.authenticate(user.substring(0, colon), user.substring(colon + 1),
                    session::setAuthData);
            }
            Privilege privilege = method.getAnnotation(Privilege.class);
            ManagedObjectReference ref = new ManagedObjectReference(type.getSimpleName(), mo.getId(),
                mo.getServerGuid());
            Verdict verdict = new Verdict();
            List<Authorizer.MoRefPrivilege> required = Collections.singletonList(
                new Authorizer.MoRefPrivilege(ref, privilege == null ? null : privilege.value()));
            _authorizer.authorize(new SdkActivation(new ManagedMethod(type.getSimpleName(), name), session, req, body),
                required, verdict);
            if (verdict._error != null) {
                throw verdict._error;
            }
            _log.debug("Calling " + type.getSimpleName() + "." + name);
            method.invoke(mo, args);
            answer.set("result", _mapper.valueToTree(result.get()));
            return 200;
        } catch (Exception e) {
            Throwable fault = e instanceof InvocationTargetException ? e.getCause() : e;
            _log.info("Call " + type.getSimpleName() + "." + name + " failed: " + fault);
            answer.put("fault", fault.getClass().getSimpleName());
            answer.put("message", fault.getMessage());
            answer.setAll((ObjectNode) _mapper.valueToTree(fault));
            return 500;
        }
    }

    private static int error(ObjectNode answer, int status, String message) {
        answer.put("error", message);
        return status;
    }

    /** What a fault shows of itself besides its own properties: its message only. */
    @JsonIgnoreProperties({"cause", "stackTrace", "localizedMessage", "suppressed"})
    private interface FaultMixIn {
    }

    /** The SDK endpoint. */
    private class SdkServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            ObjectNode answer = _mapper.createObjectNode();
            resp.setStatus(call(req, req.getInputStream().readAllBytes(), answer));
            resp.setContentType("application/json");
            resp.setCharacterEncoding("UTF-8");
            _mapper.writeValue(resp.getOutputStream(), answer);
        }
    }

    /** The Authorizer's verdict on one call. */
    private static class Verdict implements Authorizer.Future {
        private boolean _authorized;
        private SecurityError _error;

        @Override
        public void setAuthorized() {
            _authorized = true;
        }

        @Override
        public void setSecurityError(SecurityError error) {
            _error = error;
        }

        @Override
        public boolean isAuthorized() {
            return _authorized;
        }
    }

    /** One call on the SDK endpoint. */
    private static class SdkActivation implements Activation {
        private final ManagedMethod _method;
        private final Session _session;
        private final HttpServletRequest _request;
        private final byte[] _body;

        SdkActivation(ManagedMethod method, Session session, HttpServletRequest request, byte[] body) {
            _method = method;
            _session = session;
            _request = request;
            _body = body;
        }

        @Override
        public ManagedMethod getMethod() {
            return _method;
        }

        @Override
        public Session getSession() {
            return _session;
        }

        @Override
        public SamlToken findSamlToken(List<X509Certificate> trustedStsCerts) throws InvalidSignatureException {
            String count = _request.getHeader("TokenParts");
            if (count == null) {
                return null;
            }
            try {
                List<String> parts = new ArrayList<>();
                for (int i = 0; i < Integer.parseInt(count) && _request.getHeader("TokenPart" + i) != null; i++) {
                    parts.add(_request.getHeader("TokenPart" + i));
                }
                // the request as the client addressed and signed it
                Request signed = new Request() {
                    @Override
                    public Method method() {
                        return Method.valueOf(_request.getMethod());
                    }

                    @Override
                    public String requestURI() {
                        return _request.getRequestURI();
                    }

                    @Override
                    public String hostName() {
                        return _request.getServerName();
                    }

                    @Override
                    public int port() {
                        return _request.getServerPort();
                    }

                    @Override
                    public InputStream payload() {
                        return new ByteArrayInputStream(_body);
                    }
                };
                return AuthVerifierFactory.instance(trustedStsCerts.toArray(new X509Certificate[0]), 300, 3600)
                    .verifyToken(signed, parts.toArray(new String[0]));
            } catch (Exception e) {
                throw new InvalidSignatureException("Token or request signature refused: " + e.getMessage(), e);
            }
        }
    }
}
