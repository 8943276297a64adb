package com.ibm.bi.predict.service;

import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.source.DataSource;

import java.util.Collections;
import java.util.List;

/**
 * An interface for accessing data.
 * 
 * This is most convenient way of passing in a DataAccessProvider or DataSource to a
 * PredictServiceRequest. Two static methods are provided, fromDataAccessProvider and
 * fromDataSource, for creating a DataProvider from a the appropriate types.
 * 
 * Only the "asDataAccessProvider" or "asDataSource" methods need to implemented, based on the
 * DataProvider being created. By default dataColumns returns an empty list.
 */
public interface DataProvider {

	/**
	 * Returns the data columns
	 * 
	 * @return the data columns
	 */
	default List<DataColumn> dataColumns() {
		return Collections.emptyList();
	}

	/**
	 *  Returns a DataAccessProvider containing the data to run the analysis on. 
	 *  
	 *  This allows someone to pass in a DataAccessProvider and guarantees that it may be used in the Analysis module. 
	 *
	 *  @return the DataAccessProvider
	 */
	default DataAccessProvider asDataAccessProvider() {
		// Null means the provider has no DataAccessProvider; callers must check before use, since
		// the defaults and fromDataSource leave it null.
		return null;
	}

	/**
	 *  Returns the DataSource containing the data, or null if there is none.
	 */
	default DataSource asDataSource() {
		return null;
	}

	/**
	 * Returns a DataProvider based on the specified DataAccessProvider.
	 * 
	 */
	static DataProvider fromDataAccessProvider(DataAccessProvider dataProvider) {
		// Overrides only asDataAccessProvider, so asDataSource stays null and dataColumns stays
		// empty; a null argument is returned unchanged.
		return new DataProvider() {
			public DataAccessProvider asDataAccessProvider() {
				return dataProvider;
			}
		};
	}

	 /**
     * Returns a DataProvider based on the specified DataSource.
     * 
     */
    static DataProvider fromDataSource(DataSource dataSource) {
		// Counterpart of fromDataAccessProvider: here asDataAccessProvider stays null.
		return new DataProvider() {
			public DataSource asDataSource() {
				return dataSource;
			}
		};
	}

	/**
	 * @return empty DataProvider
	 * 
	 */
	static DataProvider empty() {
		// Keeps every default: no columns and null from both accessors.
		return new DataProvider() {
		};
	}

}
