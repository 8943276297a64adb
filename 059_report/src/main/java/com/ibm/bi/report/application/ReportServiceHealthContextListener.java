/*
 * Plugs the report service into the shared health-check listener by returning a new
 * HealthCheckHandler on each call to getHealthCheck.
 */
package com.ibm.bi.report.application;

import com.codahale.metrics.health.HealthCheck;
import com.ibm.bi.health.HealthContextListener;
import com.ibm.bi.report.handler.HealthCheckHandler;

public class ReportServiceHealthContextListener extends HealthContextListener 
{
    @Override
    public HealthCheck getHealthCheck()
    {
        return new HealthCheckHandler();
    }
}
