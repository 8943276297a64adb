package com.ibm.bi.predict.algorithms.tree.testutilities;

import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.data.DataPrep;
import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.FieldType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** Create human-friendly names for attributes, their categories or values
 */
public class LabelGenerator {
	/**
	 * This shared instance starts with no names. Binned columns passed through nameOf cache their
	 * labels in it for every later caller.
	 */
	public final static LabelGenerator SIMPLE = new LabelGenerator();
	
	private final Map<String,String[]> namesMap;
	
	private LabelGenerator() {
		// A LinkedHashMap keeps columns in insertion order.
		namesMap = new LinkedHashMap<>();
	}
	
	public static LabelGenerator makeFor(DataAccessProvider dataAccess) {
		LabelGenerator generator = new LabelGenerator();
		generator.useDataAccess(dataAccess);
		return generator;
	}
	
	public static LabelGenerator makeFor(DataPrep prep) {
		LabelGenerator generator = new LabelGenerator();
		generator.useDataPrep(prep);
		return generator;
	}
	
	// Populate category names map from data prep
	private void useDataPrep(DataPrep prep) {
		// Get all columns, especially binned ones
		Stream.concat(
				prep.driverColumns().stream(), 
				Stream.of(prep.targetColumn()))
		.filter(column -> column.getType() == FieldType.CATEGORICAL
				|| column.hasStatus(DataColumn.Status.BINNED)
		)
		.forEach(column -> {
			// Binned non-categorical columns also get labels from their categories here, so
			// binnedDataNames is never used for them. A repeated column id is replaced by the
			// later column's labels.
			String[] ss = namesMap.put(column.getId(), getFieldCategoryLabels(column));
		});		
	}

	// Populate category names map from given data access provider
	private void useDataAccess(DataAccessProvider dataAccess) {
		MetaData metaData = dataAccess.getMetaData();
		for (int i = 0; i < metaData.fieldCount(); i++) 
			if (metaData.getFieldType(i) == FieldType.CATEGORICAL) 
				namesMap.put(metaData.getFieldIdentifier(i), getFieldCategoryLabels(metaData, i));
	}

	// Make a list of names based on the names of the categories 
	// within the given column.  Uses the Category.toString() method 
	// as the name for the category.
	private static String[] getFieldCategoryLabels(DataColumn column) {
		int nCats = column.getCategoryCount();
		String[] names = new String[nCats];

		for (int i = 0; i < nCats; i++)
			names[i] = column.getCategories().get(i).toString();
		
		return names;
	}
	
	// Make a list of names based on the names of the categories 
	// within the given column identified by columnIndex
	private static String[] getFieldCategoryLabels(MetaData metaData, int columnIndex) {
		// Returns the number of categories for the field, which sizes the label array.
		int nCats = metaData.getFieldCategories(columnIndex);
		String[] names = new String[nCats];
		
		for (int i = 0; i < nCats; i++) 
			names[i] = metaData.getFieldCategoryLabel(columnIndex, i);
		
		return names;
	}

	private static final List<String> ORDINALS = 
			Arrays.asList("first", "second", "third", "fourth", "fifth", "sixth", "seventh", "eighth", "ninth", "tenth");

	/**
	 * Indexed by the true bin count, 0 to 5. Larger counts are handled before this table is
	 * reached.
	 */
	private static final String[][] BINNED = {
			{},
			{"any"},
			{"lower", "higher"},
			{"low", "middle", "high"},
			{"lowest", "lower", "higher", "highest"},
			{"lowest", "low", "middle", "high", "highest"}};
	
	/** Provide English names for the values of binned data, one for each actual bin
	 * (not including added missing or zero inflated). More than 10 bins are simply counted.
	 * @param column 
	 * @return
	 */
	static String[] binnedDataNames(DataColumn column) {
		if ( !column.hasStatus(DataColumn.Status.BINNED) )
			throw new IllegalArgumentException("This method generates labels for binned data");
		
		List<String> labels = new ArrayList<>();
		int trueCategoryCount = getTrueCategoryCount(column);

		// Twelve bins give "1/12" .. "12/12". Zero and missing labels are added below as for
		// the other paths.
		if ( trueCategoryCount > 10 ) // 1. ... the number is too big for human labels, count?
			IntStream
			.rangeClosed(1, trueCategoryCount)
			.mapToObj(n -> n+"/"+trueCategoryCount)
			.forEach(labels::add);
		else if ( trueCategoryCount > 5 ) // 2. ... the number is > 5 so use ordinals
			labels.addAll(ORDINALS.subList(0, trueCategoryCount));
		else // 3. ... otherwise add the human-friendly names 
			Collections.addAll(labels, BINNED[trueCategoryCount]);
		
		// Labels follow category order: zero first, then the bins, then missing last. For example,
		// three bins with both statuses give zero, low, middle, high, missing.
		if ( column.hasStatus(DataColumn.Status.ZERO_INFLATED) ) // 4. Add the friendly name for the zero-category
			labels.add(0, "zero");
		if ( column.hasStatus(DataColumn.Status.ADDED_MISSING) ) // 5. Add the friendly name for the missing category  
			labels.add("missing");

		return // 6. Collect into an array
			labels.toArray(new String[labels.size()]);		
	}

	/**
	 * Five categories with both ADDED_MISSING and ZERO_INFLATED leave 3 true bins.
	 */
	private static int getTrueCategoryCount(DataColumn column) {
		int trueCategoryCount = column.getCategoryCount();
		if ( column.hasStatus(DataColumn.Status.ADDED_MISSING) )
			trueCategoryCount--;
		if ( column.hasStatus(DataColumn.Status.ZERO_INFLATED) )
			trueCategoryCount--;
		return trueCategoryCount;
	}
	
	/**
	 * Return a human friendly name for the value of a column. 
	 * Numerics are generally the string representations of their 
	 * values except if they are binned data in which case aliases
	 * are produced.  Categorical values use the names of their categories
	 * if these are known.  If categorical names are not known soe nonesense 
	 * names are produced.
	 * @param column
	 * @param value
	 * @return
	 */
	public String nameOf(DataColumn column, Double value) {
		// The names map is checked first, so any column already in it is labelled by category,
		// whatever its type.
		if (namesMap.containsKey(column.getId()))
			return nameOfCategoricalColumnValue(column, value);	
		
		// DATETIME values are read as epoch milliseconds and shown in the default time zone.
		if (column.getType() == FieldType.DATETIME)
			return nameOfDateColumnValue(value);

		// TODO: What about binned categorical?
		return nameOfNumericColumnValue(column, value);
	}
	
	private String nameOfNumericColumnValue(DataColumn column, Double value) {
		if (column.hasStatus(DataColumn.Status.BINNED)){
			// Generate names for binned values if not already done so
			String[] knownLabels = namesMap.computeIfAbsent(column.getId(), 
					c -> 
					// Lambda to be run if key is not present
					binnedDataNames(column)
			);
			// The value is truncated to an int index and must lie within the label array.
			return knownLabels[value.intValue()];
		}
		
		return Double.toString(value);
	}
	
	private static String nameOfDateColumnValue(Double value){
		return new Date(value.longValue()).toString();
	}

	private String nameOfCategoricalColumnValue(DataColumn column, Double value){
		String[] knownLabels = namesMap.get(column.getId());
		
		if (knownLabels == null)
			// return a nonsense label
			return "category_" + value.intValue();
		
		// Stored labels must match the column's current category count.
		if ( column.getCategoryCount() != knownLabels.length )
			throw new IllegalStateException("Problem");

		return knownLabels[value.intValue()];
	}
	
}
