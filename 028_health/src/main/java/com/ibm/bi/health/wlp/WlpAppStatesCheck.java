/*
 * Health check that asks the platform MBean server for every application MBean and reports each
 * one's State, keyed by the MBean name's "name" property. The @Async settings run it in the
 * background: first after 120 seconds, then 20 seconds after each run ends, reporting healthy
 * until the first run.
 */
package com.ibm.bi.health.wlp;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.annotation.Async;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

@Async(period=20, scheduleType = Async.ScheduleType.FIXED_DELAY, initialState = Async.InitialState.HEALTHY, initialDelay = 120)
public class WlpAppStatesCheck extends HealthCheck {
    private static final String MBEAN_QUERY = "WebSphere:service=com.ibm.websphere.application.ApplicationMBean,name=*";
    private final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

    @Override
    protected Result check() throws Exception {
        try {
            Set<ObjectName> appNames = getMBeanServer().queryNames(new ObjectName(MBEAN_QUERY), null);
            ResultBuilder builder = Result.builder();
            // TreeMap keeps the reported details sorted by application name.
            Map<String, String> appStates = new TreeMap<>();
            boolean healthy = true;
            for (ObjectName appName : appNames) {
                String appState = (String) getMBeanServer().getAttribute(appName, "State");
                appStates.put(appName.getKeyProperty("name"), appState);
                // A null state does not fail the check. For example, {a=STARTED, b=null} is
                // healthy but {a=STOPPED} is not; no applications at all is healthy.
                if (appState != null && !"STARTED".equals(appState)) {
                    healthy = false;
                }
            }
            builder.withDetail("appStates", appStates);
            if (healthy) {
                builder.withMessage("All applications have started.").healthy();
            } else {
                builder.withMessage("One or more applications have not started.").unhealthy();
            }
            return builder.build();
        } catch (Exception ex) {
            // A malformed query, a failed attribute read or a non-String state gives an unhealthy
            // result carrying the exception.
            return Result.unhealthy(ex);
        }
    }

    /**
     * check() reads the server only through this method, so overriding it changes the server
     * queried.
     */
    MBeanServer getMBeanServer() {
        return mBeanServer;
    }
}
