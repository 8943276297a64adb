package com.ibm.bi.report.rsvpmanager;

import com.ibm.bi.report.rsvpmanager.impl.RsvpManagerImpl;

public class RsvpManagerFactory {
	/**
	 * One manager is created when the class loads and shared by all callers of getInstance.
	 */
	private static RsvpManager theRsvpManager = new RsvpManagerImpl();

	public static RsvpManager getInstance() throws RsvpManagerException {
		return theRsvpManager;
	}
}
