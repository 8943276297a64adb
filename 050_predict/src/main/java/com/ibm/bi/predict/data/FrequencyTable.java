package com.ibm.bi.predict.data;

import com.ibm.bi.predict.math.NumericUtils;

import java.util.Arrays;
import java.util.Optional;

/**
 * Dense rows x cols table of weighted counts, indexed by category codes.
 */
public class FrequencyTable {

	private final int rows;
	private final int cols;
	private final double[][] data;
	
	/**
	 * Constructor for FrequencyTable.
	 * 
	 * @param rows  the number of rows for the table
	 * @param cols  the number of columns for the table
	 */
	public FrequencyTable(final int rows, final int cols) {
		if(rows<=0) throw new IllegalArgumentException("Number of rows must be positive");
		if(cols<=0) throw new IllegalArgumentException("Number of columns must be positive");
		this.rows = rows;
		this.cols = cols;
		this.data = new double[rows][cols];
	}
	
	/**
	 * Constructor for FrequencyTable.
	 * 
	 * @param data  an array of x * y dimension, where x = number of rows, y = number of columns
	 */
	public FrequencyTable(final double[][] data) {
		// The shape is taken from the first row. Each row is copied to that length, so longer rows
		// are cut and shorter ones are padded with 0.0. The caller's array is not shared.
		if(data==null || data.length==0 || data[0].length==0) throw new IllegalArgumentException("Input data array is null or empty");
		this.rows = data.length;
		this.cols = data[0].length;
		this.data = new double[this.rows][];
		for(int r=0;r<this.rows;++r)
			this.data[r] = Arrays.copyOf(data[r], this.cols);	
	}
	
	/**
	 * Get number of rows.
	 * 
	 * @return number of row
	 */
	public final int getNumRows() { return this.rows; }
	/**
	 * Get number of columns.
	 * 
	 * @return number of columns
	 */
	public final int getNumCols() { return this.cols; }
	/**
	 * Provide a reference to the inner data structure of the frequency table.
	 * 
	 * @return  the frequency table
 	 */
	public final double[][] getData() { return this.data; }
	/**
	 * Reset all frequency counts to 0.0.
	 */
	public final void clear() {
		for(int r=0;r<this.rows;++r)
			for(int c=0;c<this.cols;++c)
				this.data[r][c] = 0.0;
	}
	
	/**
	 * Set the frequency counts for a given (row,col) to a given value v.
	 * If you just want to increment the frequency count use the add() method.
	 * 
	 * @param r  row
	 * @param c  column
	 * @param v  the value to set
	 */
	public final void set(final int r, final int c, final double v) {
		this.data[r][c] = v;
	}
	
	/**
	 * Increment the frequency counts for a given (row,col) pair by a given weight v.
	 * 
	 * @param r  row
	 * @param c  column
	 * @param v  the count/weight to add
	 */
	public final void add(final int r, final int c, final double v) {
		this.data[r][c] += v;
	}
	
	/**
	 * Generate a row x col frequency table for cols colM and colN of data.
	 * Optionally, a scratch FrequencyTable can be supplied to hold the frequency counts.
	 * For each row in the data array, provided that
	 * <ul>
	 * <li>none of the values of (data[row][colM], data[row][colN], data[row][colW]) are missing</li>
	 * </ul> 
	 * add weight data[row][colW] to FrequencyTable[data[row][colM]][data[row][colN])].
	 * For this to work,
	 * <ul>
	 * <li>data[row][colM] and data[row][colN]) need to present categorical values in [0..m) and [0..n) respectively,</li>
	 * </ul>
	 * where
	 * <ul>
	 * <li>m is the number of categories/levels of colM,</li>
	 * <li>n is the number of categories/levels of colN.</li>
	 * </ul>
	 * If colW is negative then the weights are assumed to be 1.
	 * Without a scratch table the returned FrequencyTable has an m rows x n cols dimensions.
	 * 
	 * The colM and colN columns can be the target and any driver column.   
	 * 
	 * @param data    the data frame with categorical values encoded in [0..cat) for each column
	 * @param colM    a row  column index
	 * @param colN    a col column index
	 * @param colW    a weight column index
	 * @param scratch an optional table that is cleared and reused for the counts
	 * @return  the FrequencyTable holding frequency counts for the rows and columns specified  
	 */
	public static FrequencyTable crosstab(final DataFrame data, final int colM, final int colN, final int colW, Optional<FrequencyTable> scratch) {
		// Indexes are bounded only by the frame's field count. Category codes must stay below the
		// counts from getFieldCategories, or add() throws.
		final int nFields = data.getNumFields();
		// colW has no lower bound, and any negative value means unit weights.
		if (colM<0 || colM>=nFields || colN<0 || colN>=nFields || colW >= nFields) throw new IllegalArgumentException("Illegal column number");
		
		// create a frequency table if one is not presented
		final int m = data.getFieldCategories(colM);
		final int n = data.getFieldCategories(colN);
		FrequencyTable result;
				
		// A supplied scratch is not resized. It must be at least m x n, or add() throws
		// ArrayIndexOutOfBoundsException. Clearing zeroes the whole scratch, including cells
		// outside m x n.
		if (scratch.isPresent()) {
			result = scratch.get();
			result.clear();
		} else {
			result = new FrequencyTable(m, n);
		}
		
		final int numRows = data.getNumRows();
		for(int row=0; row<numRows; ++row) {
			final double valueM = data.getValue(colM, row);
			final double valueN = data.getValue(colN, row);
			final double valueW = colW < 0 ? 1.0 : data.getValue(colW, row);
			
			// A row is skipped when any of the three values is missing, so a missing weight drops
			// the row instead of counting as 0 or 1.
			if(NumericUtils.isMissingValue(valueM) || NumericUtils.isMissingValue(valueN) || NumericUtils.isMissingValue(valueW)) continue;
			
			// Codes are truncated to int, so 1.9 counts in cell 1. Example: rows (0,1), (0,1) and
			// (1,2) with unit weights end with [0][1] = 2 and [1][2] = 1. With weights 0.5, 2 and
			// 1 they end at 2.5 and 1.
			result.add((int)valueM, (int)valueN, valueW);
		}
		
		return result;
	}
	
	/**
	 * Generate a row x col frequency table for cols colM and colN of data.
	 * The method can include a weight col colW.
	 * For each row in the data array FrequencyTable[data[row][colM]][data[row][colN])] is incremented by the weight, guarded by the condition
	 * <ul>
	 * <li>none of the values of (data[row][colM], data[row][colN], data[row][colW]) are missing</li>
	 * </ul>  
	 * For this to work,
	 * <ul>
	 * <li>data[row][colM] and data[row][colN]) need to present categorical values in [0..m) and [0..n) respectively,</li>
	 * </ul>
	 * where
	 * <ul>
	 * <li>m is the number of categories/levels of colM,</li>
	 * <li>n is the number of categories/levels of colN.</li>
	 * </ul>
	 * If colW is negative then the weights are assumed to be 1.
	 * The returned FrequencyTable has an m rows x n cols dimensions.
	 * 
	 * The colM and colN columns can be the target and any driver column.   
	 * 
	 * @param data    the data frame with categorical values encoded in [0..cat) for each column
	 * @param colM    a row  column index
	 * @param colN    a col column index
	 * @param colW    a weight column index
	 * @return  the FrequencyTable holding frequency counts for the rows and columns specified  
	 */
	public static FrequencyTable crosstab(final DataFrame data, final int colM, final int colN, final int colW) {
		return crosstab(data, colM, colN, colW, Optional.empty());
	}
	
	/**
	 * Generate a row x col frequency table for cols colM and colN of data.
	 * For each row in the data array FrequencyTable[data[row][colM]][data[row][colN])] is incremented by 1, guarded by the condition
	 * <ul>
	 * <li>none of the values of (data[row][colM], data[row][colN]) are missing</li>
	 * </ul>  
	 * For this to work,
	 * <ul>
	 * <li>data[row][colM] and data[row][colN]) need to present categorical values in [0..m) and [0..n) respectively,</li>
	 * </ul>
	 * where
	 * <ul>
	 * <li>m is the number of categories/levels of colM,</li>
	 * <li>n is the number of categories/levels of colN.</li>
	 * </ul>
	 * All weights are assumed to be 1.
	 * The returned FrequencyTable has an m rows x n cols dimensions.
	 * 
	 * The colM and colN columns can be the target and any driver column.   
	 * 
	 * @param data    the data frame with categorical values encoded in [0..cat) for each column
	 * @param colM    a row  column index
	 * @param colN    a col column index
	 * @return  the FrequencyTable holding frequency counts for the rows and columns specified  
	 */
	public static FrequencyTable crosstab(final DataFrame data, final int colM, final int colN) {
		return crosstab(data, colM, colN, -1, Optional.empty());
	}
	
	/**
	 * Generate a row x col frequency table for cols colM and colN of data using
	 * the table scratch as the counts table.
	 * For each row in the data array FrequencyTable[data[row][colM]][data[row][colN])] is incremented by 1, guarded by the condition
	 * <ul>
	 * <li>none of the values of (data[row][colM], data[row][colN]) are missing</li>
	 * </ul>  
	 * For this to work,
	 * <ul>
	 * <li>data[row][colM] and data[row][colN]) need to present categorical values in [0..m) and [0..n) respectively,</li>
	 * </ul>
	 * where
	 * <ul>
	 * <li>m is the number of categories/levels of colM,</li>
	 * <li>n is the number of categories/levels of colN.</li>
	 * </ul>
	 * All values of scratch are set to zero prior to carrying out the computation.
	 * 
	 * The colM and colN columns can be the target and any driver column.   
	 * 
	 * @param data    the data frame with categorical values encoded in [0..cat) for each column
	 * @param colM    a row  column index
	 * @param colN    a col column index
	 * @param scratch the FrequencyTable which is assumed to have the same m rows x n cols dims as data[colM] x data[colN] 
	 * @return  the scratch FrequencyTable holding frequency counts for the rows and columns specified  
	 */
	public static FrequencyTable crosstab(final DataFrame data, final int colM, final int colN, FrequencyTable scratch) {
		return crosstab(data, colM, colN, -1, Optional.of(scratch));
	}
}
