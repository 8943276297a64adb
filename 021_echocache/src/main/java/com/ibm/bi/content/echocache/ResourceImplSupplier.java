package com.ibm.bi.content.echocache;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * Created for {@link EchoCacheResource} to consume.  By the time it's called, {@link EchoCacheResourceImpl} may not be available yet,
 * in which case this class returns <code>null</code>.
 *
 */
class ResourceImplSupplier implements Supplier<EchoCacheResourceImpl> {

	private AtomicReference<EchoCacheResourceImpl> impl = new AtomicReference<EchoCacheResourceImpl>(null);

	@Override
	public EchoCacheResourceImpl get() {
		return impl.get();
	}
	
	/**
	 * Replaced on each cache start. Readers using get() see the latest value without locking.
	 * Stopping a cache does not clear it.
	 */
	public synchronized void setImpl(EchoCacheResourceImpl impl) {
		this.impl.set(impl);
	}

}
