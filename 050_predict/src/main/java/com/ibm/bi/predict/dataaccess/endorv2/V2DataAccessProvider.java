/*
 * Serves fixed metadata, and on each getDataIterator call a new iterator from the supplied
 * factory.
 */
package com.ibm.bi.predict.dataaccess.endorv2;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataIterator;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.dataaccess.MetaData;

import java.util.function.Supplier;

/**
 * DataAccessProvider for data based on v2 json data from endor
 */
public class V2DataAccessProvider implements DataAccessProvider {
	private final MetaData metadata;
	private final Supplier<DataIterator> iteratorFn;
	
	public V2DataAccessProvider(MetaData metadata, Supplier<DataIterator> iteratorFn) {
		this.metadata = metadata;
		this.iteratorFn = iteratorFn;
	}
	
	@Override
	public MetaData getMetaData() {
		return metadata;
	}

	@Override
	public DataIterator getDataIterator() {
		return iteratorFn.get();
	}

	/**
	 * No decorator is attached, so callers receive null.
	 */
	@Override
	public Decorator getDecorator() {
		return null;
	}

}
