/*
 * Prepares data for an explore run. It resolves the target and candidate field names to column
 * indexes in the provider metadata, then hands those indexes to StandardDataPrep with an empty
 * optional argument. The class holds only static methods, and its private constructor blocks
 * instances.
 */
package com.ibm.bi.predict.explore;

import com.ibm.bi.predict.data.DataPrep;
import com.ibm.bi.predict.data.StandardDataPrep;
import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.exceptions.BadParametersException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class ExploreDataPrep {
	private ExploreDataPrep() { }
	
	public static DataPrep prepareData(DataAccessProvider provider, ExploreContext context) {
		return StandardDataPrep.prepareData(provider, context, Optional.empty(), getDriversIndexes(provider, context));
	}
	
	private static int[] getDriversIndexes(DataAccessProvider provider, ExploreContext context) {
		// The set drops a target that is also listed as a candidate. Because it is a HashSet, the
		// order of the resulting index array is unspecified.
		Set<String> drivers = new HashSet<>();
		String target = context.getString("target", null);
		if (target != null) {
			drivers.add(target);
		}
		drivers.addAll(context.getStringList(ExploreContext.EXPLORE_PARAMS_CANDIDATES, new ArrayList<>()));
		int[] driversIndex = drivers.stream()
				  			.map(field -> findIndex(provider, field))
				  			.mapToInt(Integer::intValue)
				  			.toArray();
		return driversIndex;
	}
	
	/**
	 * Scans fields from index 0 and returns the first identifier that matches, so fields [a,b,c]
	 * with "c" give 2. An unknown name throws BadParametersException.
	 */
	private static int findIndex(DataAccessProvider provider, String fieldName) {
	    MetaData meta = provider.getMetaData();
		for(int i = 0; i < meta.fieldCount(); i++) {
			if(fieldName.equals(meta.getFieldIdentifier(i))) {
				return i;
			}
		}

		throw new BadParametersException(fieldName + " isn't a valid data field name.");
	}

}
