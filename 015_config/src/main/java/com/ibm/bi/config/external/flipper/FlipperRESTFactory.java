package com.ibm.bi.config.external.flipper;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.config.external.FixedDelayPollingSchedulerOnYourExecutor;
import com.ibm.bi.config.util.ConfigurationUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 *  start a thread that periodically ping flipper-service to check if flipper-service is ready. 
 */
public class FlipperRESTFactory {
	private static final Logger LOG = LoggerFactory.getLogger(FlipperRESTFactory.class);
	private volatile boolean clientIsReady = false;
	private ScheduledExecutorService readyCheckScheduledExecSvc;
	private ScheduledFuture<?> scheduledReadyCheck;
	private CountDownLatch latch;
	protected int WAIT_TIMEOUT = 20;
	/**
	 * This singleton is created eagerly. The latch is counted down only by makeReady, which
	 * releases threads waiting in getFlipperRest.
	 */
	private static FlipperRESTFactory instance = new FlipperRESTFactory();
	
	public FlipperRestInterface flipperRest;
	
	FlipperRESTFactory() {
		latch = new CountDownLatch(1);
		
	}
	
	protected void checkTimeout() {
		// This is a system property in minutes, defaulting to 20. Zero or a negative value keeps
		// the current WAIT_TIMEOUT.
		int timeout =  Integer.getInteger("CONFIG_WAIT_TIMEOUT_MINUTE", 20);
		if (timeout > 0) WAIT_TIMEOUT = timeout;
		LOG.debug("checkTimeout - timeout = {}",  WAIT_TIMEOUT);
	}

	public void setIsReady(boolean isready) {
		clientIsReady = isready;
	}
	

	public boolean isReady() {
		return clientIsReady;
	}

	public static FlipperRESTFactory getInstance() {
		return instance;
	}
	
	/*
	 * create and initialize a FlipperREST object.
	 */
	public synchronized void startup(){
		checkTimeout();
		initialize();
	}
	

	
	/**
	 * While not ready, this waits up to WAIT_TIMEOUT minutes and then returns flipperRest anyway.
	 * That is null before startup, or a client for a service not yet ready after a timeout or
	 * interrupt. The method is not synchronized, so no lock is held during the wait.
	 */
	public FlipperRestInterface getFlipperRest() {
		if (!clientIsReady) {
			LOG.debug("getFlipperRest() - flipper service is not ready yet, wait until it's ready.");
			try {
				boolean isready = latch.await(WAIT_TIMEOUT, TimeUnit.MINUTES);
				if (!isready) {
					LOG.error("getFlipperRest - exceed time limit {} minutes and flipper service is still not ready, return.",  WAIT_TIMEOUT);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return flipperRest;
	}
	
	protected int getFlipperSSLPort() {
		if(ConfigurationUtils.runningOnCloud()) {
    	    return ConfigurationUtils.getFlipperPort();
		}
		else {
			try {
				ConfigurationPropertyFactory configPropInst = ConfigurationPropertyFactory.getInstance();
				// On-prem the port comes from CFS.configGroupMemberSyncPort. The method returns -1
				// when that is unset or cannot be read.
				return configPropInst.getIntProperty("CFS.configGroupMemberSyncPort", -1).get();
			} catch (Exception e) {
				LOG.error("Unable to get flipper ssl port. ", e);
			}
			
		}
		return -1;
	}
	
	void initialize() {
		synchronized(this) {
			flipperRest = createFlipperRest();
			// If the service is ready on the first try, makeReady is called directly, which also
			// releases the latch. Otherwise polling starts.
			if ( isFlipperServiceReady() ) {
				makeReady();
			}
			else {
				LOG.info("initialize: flipper service is NOT ready yet, start readyChecker.");
				startReadyChecker();
			}
		}
	}

	protected void startReadyChecker() {
        readyCheckScheduledExecSvc = FixedDelayPollingSchedulerOnYourExecutor.makePollingExecutorService("com.ibm.bi.config.flipperrest.readyChecker");
        // The check runs every 100 ms after a 100 ms initial delay until makeReady cancels it.
        scheduledReadyCheck = readyCheckScheduledExecSvc.scheduleAtFixedRate(this::checkReady, 100, 100, TimeUnit.MILLISECONDS);
    }



	protected FlipperRestInterface createFlipperRest() {
		return new FlipperREST(ConfigurationUtils.getFlipperhost(), getFlipperSSLPort());
	}
	
    protected boolean isFlipperServiceReady() {
    	return flipperRest.testReady();
    }
    
    /**
     * The flag is set first, then polling is stopped, and the latch is released last. The fields
     * are nulled so that a repeated call leaves the scheduler alone.
     */
    protected void makeReady() {
    	clientIsReady = true;
    	stopReadyChecker();
		LOG.info("makeReady: clientIsReady is {}.", clientIsReady);
		latch.countDown();
    }

    /**
     * Stops polling at destroy; startup starts it again while the service is not ready.
     */
    public synchronized void shutdown() {
    	stopReadyChecker();
    }

    private synchronized void stopReadyChecker() {
    	if (scheduledReadyCheck != null) {
    		scheduledReadyCheck.cancel(false);
    		scheduledReadyCheck=null;
    	}
    	if (readyCheckScheduledExecSvc != null) {
    		readyCheckScheduledExecSvc.shutdown();
    		readyCheckScheduledExecSvc=null;
    	}
    }

    //This will be called from the scheduledReadyChecker thread every 100 ms.
    public void checkReady() {
    	try {
    		if (  isFlipperServiceReady() ) {
    			makeReady();
    		}
    	} catch (Exception x) {
    		LOG.error("ReadyChecker - exception when checking if flipper service is ready",x);
    	}
    }

   
}
