package com.ibm.bi.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.health.HealthCheck.Result;
import com.codahale.metrics.health.SharedHealthCheckRegistries;
import com.ibm.bi.health.wlp.WlpAppStatesCheck;

import java.lang.management.ManagementFactory;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.junit.jupiter.api.Test;

/** The health activator as the host starts it, and the application-state check it registers. */
class HealthActivatorTest {

    public interface AppMBean {
        String getState();
    }

    private static ObjectName app(String name) throws Exception {
        return new ObjectName("WebSphere:service=com.ibm.websphere.application.ApplicationMBean,name=" + name);
    }

    private static void register(MBeanServer server, String name, String state) throws Exception {
        // The lambda implements getState with a fixed state, and StandardMBean exposes it through
        // the AppMBean interface.
        server.registerMBean(new StandardMBean(() -> state, AppMBean.class), app(name));
    }

    @Test
    void startMakesTheSharedDefaultRegistryWithTheApplicationCheck() throws Exception {
        Activator activator = new Activator();
        activator.start(null);

        // start has made the registry named "bi-health-registry" the shared default.
        assertSame(SharedHealthCheckRegistries.getOrCreate("bi-health-registry"), SharedHealthCheckRegistries.getDefault());
        assertTrue(SharedHealthCheckRegistries.getDefault().getNames().contains("wlpApps"));
        // the default can be set once only, so nothing else may set it as well
        assertThrows(IllegalStateException.class, () -> SharedHealthCheckRegistries.setDefault("other"));
        activator.stop(null);
    }

    @Test
    void theCheckIsUnhealthyWhileAnApplicationIsNotStarted() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        WlpAppStatesCheck check = new WlpAppStatesCheck();
        // With no application MBean registered there is nothing unstarted, so the check is
        // healthy.
        assertTrue(check.execute().isHealthy());
        try {
            register(server, "reports", "STARTED");
            register(server, "admin", "STARTED");
            Result started = check.execute();
            assertTrue(started.isHealthy());
            // The details map each application's name to its reported state.
            assertEquals(Map.of("admin", "STARTED", "reports", "STARTED"), started.getDetails().get("appStates"));

            register(server, "search", "STOPPED");
            Result stopped = check.execute();
            // A single STOPPED application makes the whole check unhealthy.
            assertFalse(stopped.isHealthy());
            assertEquals("One or more applications have not started.", stopped.getMessage());
        } finally {
            for (String name : new String[] { "reports", "admin", "search" }) {
                // Only registered names are removed, since a failure may come before all three are
                // registered.
                if (server.isRegistered(app(name))) {
                    server.unregisterMBean(app(name));
                }
            }
        }
    }
}
