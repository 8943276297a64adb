/*
 * Walks a flat value array stored row-major over the time dimensions and then the series
 * dimensions, turning each offset into a row of per-dimension category indices with the value in
 * the last column; reset rewinds to offset zero.
 */
package com.ibm.bi.predict.dataaccess.jsonstat;

import com.ibm.bi.predict.dataaccess.DataIterator;

import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.stream.IntStream;

/**
 * Class to provide methods for iterating through a JSON object
 *
 */
public class JsonStatDataIterator implements DataIterator {

	/* Raw dataset array */
	private double[] data;

	private int[] fieldSize;
	private int[] fieldIncrement;
	private int pos;


	public JsonStatDataIterator(double[] data, int[] timeDimSizes, int[] seriesDimSizes) {

		this.data = data;

		this.fieldSize = IntStream.concat(Arrays.stream(timeDimSizes), Arrays.stream(seriesDimSizes)).toArray();

		// The stride of each dimension is the product of the sizes after it, e.g. sizes [3,2] give
		// strides [2,1].
		this.fieldIncrement = new int[fieldSize.length];
		for (int fieldIndex=0; fieldIndex<fieldSize.length; fieldIndex++) {
			this.fieldIncrement[fieldIndex] = 1;
			for (int j=fieldIndex+1; j<fieldSize.length; j++) {
				this.fieldIncrement[fieldIndex] *= fieldSize[j];
			}
		}

		this.pos = 0;
	}

	@Override
	public void reset() {
		this.pos = 0;
	}

	@Override
	public boolean hasNext() {
		return this.pos < data.length;
	}

	@Override
	public JsonStatDataRow next() {
		double[] values = new double[fieldSize.length+1];
		if (pos < data.length) {
			int columnIndex = 0;
			int remainder = pos;
			// Splits the offset by the strides: with strides [2,1], offset 5 gives indices 2 and
			// 1, and data[5] follows them.
			for (int fieldIndex=0; fieldIndex<fieldSize.length; fieldIndex++) {
				values[columnIndex] = remainder / fieldIncrement[fieldIndex];
				remainder = remainder % fieldIncrement[fieldIndex];
				columnIndex++;
			}
			values[columnIndex] = data[pos++];
			return new JsonStatDataRow(values);			
		} else {
			throw new NoSuchElementException();
		}
	}

}
