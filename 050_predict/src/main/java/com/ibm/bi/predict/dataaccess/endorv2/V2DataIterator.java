/*
 * Walks a row list in order; reset starts again from the first row by taking a new iterator over
 * the same list.
 */
package com.ibm.bi.predict.dataaccess.endorv2;

import com.ibm.bi.predict.dataaccess.DataIterator;
import com.ibm.bi.predict.dataaccess.DataRow;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates over rows in V2 data format
 */
public class V2DataIterator implements DataIterator {
	/**
	 * Held only so that reset can take a new iterator.
	 */
	private final List<V2DataRow> rows;
	private Iterator<V2DataRow> rowsIt;
	
	public V2DataIterator(List<V2DataRow> rows) {
		this.rows = rows;
		this.rowsIt = rows.iterator();
	}
	
	@Override
	public boolean hasNext() {
		return rowsIt.hasNext();
	}

	@Override
	public DataRow next() {
		return rowsIt.next();
	}

	@Override
	public void reset() {
		this.rowsIt = rows.iterator();
	}

}
