package com.ibm.bi.predict.dataaccess.wrappers;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataIterator;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.json.JsonDecorator;
import com.ibm.bi.predict.source.DataSource;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.json.JSONObject;

/**
 * Provides access to data contained in a datasource through the DataAccessProvider interface
 */
public class DataSourceWrappedDataAccessProvider implements DataAccessProvider {
	private final DataSource dataSource;
	private final MetaData metadata;
	private final Decorator decorator;
	
	/**
	 * Build DataAccessProvider from a DataSource and JSONObject containing data payload
	 * Use default field type mapping based on built-in data types
	 * @param dataSource
	 * @param inputData
	 */
	public DataSourceWrappedDataAccessProvider(DataSource dataSource, JSONObject inputData) {
		// An empty map leaves every field on the built-in type mapping.
		this(dataSource, inputData, Collections.emptyMap());
	}

	/**
	 * Build DataAccessProvider from a DataSource and JSONObject containing data payload
	 * Override built-in data type mappings with supplied field type mapping
	 * @param dataSource
	 * @param inputData
	 * @param fieldIdToDataType
	 */
	public DataSourceWrappedDataAccessProvider(DataSource dataSource, JSONObject inputData, Map<String,String> fieldIdToDataType) {
		this.dataSource = dataSource;
		// Metadata and decorator are built once and shared by every iterator this provider
		// returns.
		this.metadata = new SourceMetaDataAsMetaData(dataSource, fieldIdToDataType);
		this.decorator = new JsonDecorator(inputData);
	}

	@Override
	public MetaData getMetaData() {
		return metadata;
	}

	@Override
	public DataIterator getDataIterator() {
		// Each call returns a fresh iterator, which scans the whole source once to build its group
		// labels before yielding rows.
		return new DataSourceWrappedAsDataIterator(dataSource);
	}

	@Override
	public Decorator getDecorator() {
		return decorator;
	}
	
}
