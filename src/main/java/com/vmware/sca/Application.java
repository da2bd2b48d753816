/*
 * Starts and stops the server process through static state. start loads deployment properties,
 * builds a Spring context from the XML file named by the xml.config system property, and starts
 * the httpServer bean from it. It then refuses to go on unless a Tomcat connector is available,
 * keeps the scaServiceControlMgrTemplate bean and initializes Services from servicereg.dir. stop
 * shuts down whichever of the two held objects were set, so it can follow a start that failed
 * partway.
 */
package com.vmware.sca;

import com.vmware.sca.registration.Services;
import com.vmware.sca.servicecontrol.ServiceControlImplTemplate;
import com.vmware.sca.util.Utils;
import com.vmware.vim.vmomi.server.http.Server;
import com.vmware.vim.vmomi.server.http.impl.TcServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * SCA main class
 */
public class Application {

    private static final Log _log = LogFactory.getLog(Application.class);

    private static Server _httpServer = null;
    private static ServiceControlImplTemplate _scaServiceControlMgrTemplate = null;

    /**
     * Starts the SCA server
     * @param args arguments that are passed to the application
     * @throws Exception a non-recoverable error that very likely prevented the SCA server from starting
     */
    public static void start(String[] args) throws Exception {
        _log.info("Starting Service Control Agent");
        // Sets catalina.base from tomcat.tmpdir only when that property exists, and before the
        // Spring context is built.
        final Properties props = Utils.loadDeploymentProperties();
        final String tmpdir = props.getProperty("tomcat.tmpdir");
        if (tmpdir != null) {
            System.setProperty("catalina.base", tmpdir);
        }

        final String xmlFileName = System.getProperty("xml.config");
        final String serviceRegDir = System.getProperty("servicereg.dir");

        // Only xml.config is required here; a missing servicereg.dir is passed on as null to
        // Services.initialize.
        if (xmlFileName == null) {
            throw new Exception("Missing value of xml.config system property.");
        }
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(xmlFileName);

        // The server is assigned before it is started, so a failure later in start still leaves
        // stop able to shut it down.
        _httpServer = (Server) context.getBean("httpServer");
        _log.info("Starting HTTP Server");
        _httpServer.start();

        _log.info("Checking that endpoints are bound and running");
        // Verify that at least one endpoint is running
        boolean atLeastOneRunning = false;
        // The cast requires the httpServer bean to be a TcServer; any other Server type throws
        // ClassCastException here.
        Tomcat server = ((TcServer) _httpServer).getServer();
        List<String> connStates = new ArrayList<String>();
        for (Connector conn : server.getService().findConnectors()) {
          connStates.add(String.format("%s state: %s", conn, conn.getState()));
          // OR over all connectors: with two connectors, one failed and one started, the check
          // passes.
          atLeastOneRunning |= conn.getState().isAvailable();
        }
        // Throwing here leaves the HTTP server running; stopping it falls to stop(), since
        // _httpServer is already set.
        if (!atLeastOneRunning) {
          String message = String.format("Failed to start at least one connector; %s", connStates);
          _log.error(message);
          throw new RuntimeException(message);
        }

        _scaServiceControlMgrTemplate = (ServiceControlImplTemplate) context.getBean("scaServiceControlMgrTemplate");

        // An IOException from Services.initialize is only logged, so start still returns normally.
        try {
            Services.initialize(serviceRegDir);
        } catch (IOException e) {
            _log.error("Could not initialize service information", e);
        }
    }

    /**
     * Stops the SCA server
     * @throws Exception non-recoverable error
     */
    public static void stop() throws Exception {
        // Null checks let stop run after any partial start or none.
        if (_httpServer != null) {
            _httpServer.stop();
        }
        if (_scaServiceControlMgrTemplate != null) {
            _scaServiceControlMgrTemplate.stop();
        }
    }
}
