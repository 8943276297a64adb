/*
 * Holds RSVP server settings, reading the port, host and light-thread flag from environment
 * variables and three XML documents from class-path resources beside this class. init must run
 * before the getters are used; until then the port is 5555, the host localhost, the flag false and
 * the XML strings null.
 */
package com.ibm.bi.report.rsvpmanager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class RsvpConfig {

	private Integer portNumber = 5555;
	private String host = "localhost";
	private String config;
	private String cclConfig;
	private String warmup;
	private boolean lightThreads = false;

	public void init() throws RsvpManagerException {
		Map<String, String> env = System.getenv();

		String portStr = env.get("reportservice_rsvp_port");
		try {
			// A missing or non-numeric value makes parseInt throw, which leaves the default port
			// in place.
			portNumber = Integer.parseInt(portStr);
		} catch (NumberFormatException e) {
		}

		String hostStr = env.get("reportservice_rsvp_host");
		if (hostStr != null) {
			host = hostStr;
		}
		
		String lightThreadsStr = env.get("reportservice_rsvp_lightthreads");
		try {
			int value = Integer.parseInt(lightThreadsStr);
			// For example 2 enables light threads, while 0 or a negative value disables them;
			// unparsable text keeps false.
			lightThreads = (value > 0);
		} catch (NumberFormatException e) {
		}


		// Resource names resolve relative to this class's package.
		try (InputStream is = this.getClass().getResourceAsStream("rsvpConfig.xml");) {
			// RSVP Configuration.
			config = IOUtils.toString(is, "UTF-8");
		} catch (IOException e) {
			throw new RsvpManagerException(e);
		}

		try (InputStream is = this.getClass().getResourceAsStream("rsvpCclConfig.xml");) {
			// CCL configuration.
			cclConfig = IOUtils.toString(is, "UTF-8");
		} catch (IOException e) {
			throw new RsvpManagerException(e);
		}
		
		try (InputStream is = this.getClass().getResourceAsStream("rsvpWarmupRequest.xml");) {
			// RSVP warmup request
			warmup = IOUtils.toString(is, "UTF-8");
		} catch (IOException e) {
			throw new RsvpManagerException(e);
		}


	}
	
	public Integer getPortNumber() {
		return portNumber;
	}

	public String getHost() {
		return host;
	}

    public String getConfig() {
		return config;
	}

	public String getCclConfig() {
		return cclConfig;
	}
	
	public String getWarmupRequest() {
		return warmup;
	}
	
	public boolean getLightThreads() {
		return lightThreads;
	}
}
