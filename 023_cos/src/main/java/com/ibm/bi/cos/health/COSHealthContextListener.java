/*
 * Registers as a servlet context listener and gives the inherited health listener a new
 * COSHealthCheck on each getHealthCheck call.
 */
package com.ibm.bi.cos.health;

import com.codahale.metrics.health.HealthCheck;
import com.ibm.bi.health.HealthContextListener;

import javax.servlet.annotation.WebListener;

@WebListener
public class COSHealthContextListener extends HealthContextListener {

	/*
	 * (non-Javadoc)
	 * @see com.ibm.bi.health.HealthContextListener#getHealthCheck()
	 */
	@Override
	protected HealthCheck getHealthCheck() {
		return new COSHealthCheck();
	}

}
