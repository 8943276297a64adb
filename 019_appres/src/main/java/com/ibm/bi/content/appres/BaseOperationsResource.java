/*
 * Wraps the inherited BiBus creation calls in Suppliers, so a BiBus is made only when get() runs,
 * and a new one on each call. Any failure is logged through the subclass's logger and rethrown as
 * an unchecked ContentException, which fits Supplier.get's lack of a throws clause.
 */
package com.ibm.bi.content.appres;

import com.ibm.bi.norbevia.content.core.exceptions.ContentException;
import com.ibm.bi.content.apps.resources.BaseResource;
import com.ibm.bi.soap.services.BiBus;

import java.util.function.Supplier;

import org.slf4j.Logger;

public abstract class BaseOperationsResource extends BaseResource {

	protected abstract Logger logger();

	protected Supplier<BiBus> getBiBusSupplier()
	{
		return new Supplier<BiBus>() {
			@Override
			public BiBus get() {
				try {
					return getNewBiBus();
				}
				catch (Exception e) {
					logger().error("Error creating BiBus.  This is likely a code or packaging problem.", e);
					throw new ContentException("Error creating BiBus", e);
				}
			}
		};
	}

	/**
	 * serviceID is captured once and passed unchanged to getTrustedBiBus on every get().
	 */
	protected Supplier<BiBus> getTrustedBiBusSupplier(final String serviceID)
	{
		return new Supplier<BiBus>() {
			@Override
			public BiBus get() {
				try {
					return getTrustedBiBus(serviceID);
				}
				catch (Exception e) {
					logger().error("Error creating trusted BiBus.  This is likely a code or packaging problem.", e);
					throw new ContentException("Error creating trusted BiBus", e);
				}
			}
		};
	}

}
