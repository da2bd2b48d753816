/*
 * Builds a ServiceControlImplTemplate over a lambda control handler and a HealthStatusRequest that
 * always answers RED. Three services are registered: up reports RUNNING, down reports STOPPED in
 * quotes, and noscript throws a missing-script error. The tests check how getStates combines
 * control status with health, and which timeout setStartupType uses to read the type back. They
 * also check what an unrecognised startup type becomes. The handler records that timeout in a
 * static field, so that one check depends on the handler seeing the read-back.
 */
package com.vmware.sca.servicecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vmware.sca.SecureStore;
import com.vmware.sca.exception.ServiceConfigurationException;
import com.vmware.sca.health.HealthStatusRequest;
import com.vmware.sca.registration.Services;
import com.vmware.sca.servicecontrol.ServiceControlTypes.ActionId;
import com.vmware.sca.servicecontrol.ServiceControlTypes.ControlResponse;
import com.vmware.sca.servicecontrol.ServiceControlTypes.HealthStatusObj;
import com.vmware.sca.util.ScaFaultErrorCode;
import com.vmware.vim.binding.sca.control.ServiceState;
import com.vmware.vim.binding.sca.control.ServiceState.HealthStatus;
import com.vmware.vim.binding.sca.control.StartupType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How a service's control status and its health make up its state.
 */
public class ServiceControlImplTemplateTest {
    private static ServiceControlImplTemplate _template;
    /**
     * Timeout of the last GET_STARTUPTYPE request the handler received.
     */
    private static long _startupTypeReadTimeout;

    @BeforeClass
    public static void makeTemplate() throws Exception {
        Path dir = Files.createTempDirectory("scactl");
        for (String id : new String[] {"up", "down", "noscript"}) {
            Files.writeString(dir.resolve(id + ".properties"), "serviceName=" + id + "\n");
        }
        Services.initialize(dir.toString());
        System.setProperty("healthDir", dir.toString());

        ControlRequestHandler handler = request -> {
            if (request.getServiceId().equals("noscript")) {
                // A missing-script error. The test expects it to become STOPPED with the
                // scriptNotFound message.
                throw new ServiceConfigurationException("no script", ScaFaultErrorCode.SCA_SCRIPT_FILE_MISSING.errorCode());
            }
            ControlResponse resp = new ControlResponse();
            resp.setSuccess(true);
            if (request.getActionId() == ActionId.STATUS) {
                // down answers with quotes around STOPPED. The test expects plain STOPPED, so the
                // template has to drop them.
                resp.setResult(request.getServiceId().equals("up") ? "RUNNING" : "'STOPPED'");
            } else {
                if (request.getActionId() == ActionId.GET_STARTUPTYPE) {
                    _startupTypeReadTimeout = request.getTimeout();
                }
                // Every other action, including the startup type read, answers SOMETIMES. The last
                // test expects this value to come back as AUTOMATIC.
                resp.setResult("SOMETIMES");
            }
            return resp;
        };
        // getHealth is overridden to answer RED for any service, whatever is in the health
        // directory.
        HealthStatusRequest red = new HealthStatusRequest(null, new SecureStore() {
            @Override
            public KeyStore getKeyStore() {
                return null;
            }

            @Override
            public KeyStore getTrustStore() {
                return null;
            }
        }) {
            @Override
            public HealthStatusObj getHealth(String serviceId) {
                HealthStatusObj health = new HealthStatusObj();
                health.setHealthStatus(HealthStatus.RED);
                return health;
            }
        };
        _template = new ServiceControlImplTemplate(handler, red);
    }

    private static ServiceState state(String id) {
        // Asks for a single service with 5 and a null last argument, and returns its only state.
        return _template.getStates(new String[] {id}, 5, null)[0];
    }

    @Test
    public void runningServiceStaysRunningWhenRed() {
        // RED health leaves a RUNNING control status as it is, while still being reported.
        assertEquals("RUNNING", state("up").getControlStatus());
        assertEquals("RED", state("up").getHealthStatus());
    }

    @Test
    public void redServiceWithoutScriptIsStopped() {
        assertEquals("STOPPED", state("noscript").getControlStatus());
        assertEquals("cm.servicecontrol.error.scriptNotFound", state("noscript").getControlMessages()[0].getKey());
    }

    @Test
    public void stoppedServiceIsNotAskedForHealth() {
        assertEquals("STOPPED", state("down").getControlStatus());
        // A stopped service gets no health status at all, not even the RED the override would
        // give.
        assertNull(state("down").getHealthStatus());
    }

    @Test
    public void startupTypeIsReadBackWithinTheDefaultTimeout() {
        // The null argument leaves the timeout to the template. The test expects the read-back it
        // triggers to carry 20000.
        _template.setStartupType("down", new StartupType("MANUAL"), null);
        assertEquals(20000L, _startupTypeReadTimeout);
    }

    @Test
    public void unknownStartupTypeIsAutomatic() {
        assertEquals("AUTOMATIC", _template.getStartupType("down").getChoice());
    }
}
