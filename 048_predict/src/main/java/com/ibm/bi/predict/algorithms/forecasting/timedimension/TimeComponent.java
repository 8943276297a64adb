package com.ibm.bi.predict.algorithms.forecasting.timedimension;

import com.ibm.bi.predict.algorithms.forecasting.concepts.ConceptUtils;
import com.ibm.bi.predict.algorithms.forecasting.concepts.TimeConcept;
import com.ibm.bi.predict.algorithms.forecasting.concepts.TimestampConceptMatch;
import com.ibm.bi.predict.algorithms.forecasting.concepts.validation.ConceptValidationResult;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersException;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersExceptionKey;
import com.ibm.bi.predict.algorithms.forecasting.util.TextDateNames;
import com.ibm.bi.predict.algorithms.forecasting.util.TimeUtils;
import com.ibm.bi.predict.data.Category;
import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Date;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * One column of the time dimension, read according to its TimeConcept. Each row can become a
 * numeric key, a dense rank of that key, a label, or a UTC date.
 */
public class TimeComponent {
	
	private static final Logger LOGGER = PredictLoggerFactory.getLogger(TimeComponent.class);

	/** The underlying data column. */
	private DataColumn base;
	
	/** The column's index in time dimension */
	final private int indexInTimeDimension;
	
	/** The time concept. */
	final private TimeConcept concept;
	
	/** For use with timestamps. */
	final private Optional<TimestampConceptMatch> match;

	/** The date formatter. */
	private DateFormat dateFormatter;

	/** The order. */
	private Map<Double, Integer> order;
	
	/** The locale. */
	private Locale locale;
	
	/** Validation information */
	private ConceptValidationResult validationResult;
	
	/** Calendar used for date related operations */
	private final CalendarWrapper calendarWrapper;
	
	/** If concept is YEAR, is it two-digit */
	private boolean isTwoDigitYear = false;
	
	/**
	 * Instantiates a new time component.
	 *
	 * @param base the base
	 * @param indexInTimeDimension Position in the time dimension
	 * @param concept the concept
	 * @param match information of match with timestamp patterns
	 * @param locale the locale
	 * @param calendarWrapper wrapper to use for any calendar operations.
	 */
	public TimeComponent(DataColumn base, int indexInTimeDimension, TimeConcept concept, 
			Optional<TimestampConceptMatch> match, Locale locale, CalendarWrapper calendarWrapper) {
		this(base, indexInTimeDimension, concept, match, new ConceptValidationResult(concept), locale, calendarWrapper);
	}

	public TimeComponent(DataColumn base, int indexInTimeDimension, TimeConcept concept, 
			Optional<TimestampConceptMatch> match, ConceptValidationResult validationResult, 
			Locale locale, CalendarWrapper calendarWrapper) {
		this.base = base;
		this.indexInTimeDimension = indexInTimeDimension;
		this.concept = concept;
		this.match = match;
		this.locale = locale;
		this.validationResult = validationResult;
		this.calendarWrapper = calendarWrapper;
		// This must run last. calculateCentury reads every row through getKeyValue, which depends
		// on base, concept, match, locale and validationResult.
		this.century = calculateCentury();
	}
	
	/**
	 * Does this concept use a zero-indexed representation of values?
	 * @return is zero indexed
	 */
	boolean isZeroIndexed() {
		return validationResult.isZeroIndexed();
	}
	void setIsZeroIndexed(boolean isZeroIndexed) {
		validationResult.setIsZeroIndexed(isZeroIndexed);
	}

	/**
	 * Gets the base data.
	 *
	 * @return the base data
	 */
	DataColumn getBaseData() {
		return base;
	}
	
	/**
	 * Sets the base.
	 *
	 * @param bd the new base
	 */
	public void setBase (DataColumn bd) {
		this.base = bd;
	}

	/**
	 * Gets the concept.
	 *
	 * @return the concept
	 */
	TimeConcept getConcept() {
		return concept;
	}
	
	/**
	 * Get information of match with timestamp patterns
	 * @return matched format
	 */
	Optional<TimestampConceptMatch> getMatch() {
		return match;
	}
	
	/**
	 * Reset order.
	 */
	public void resetOrder() {
		order = null;
	}
	
	/**
	 * Get the row indices of invalid rows
	 * @return invalid row indices
	 */
	Set<Integer> getInvalidRowIndices() {
		Set<Integer> invalidRows = new HashSet<>();
		Set<String> invalidValues = getInvalidFieldValues();
		for(int i = 0; i < base.rowCount(); i++) {
			// Rows are matched by their full label, so numeric values are compared in
			// Double.toString form, such as "2015.0".
			if(invalidValues.contains(this.getValidationLabel(i))) {
				invalidRows.add(i);
			}
		}
		return invalidRows;
	}
	
	/**
	 * Get invalid values
	 * @return invalid values
	 */
	Set<String> getInvalidFieldValues() {
		if(match.isPresent()) {
			// Timestamp concepts take their invalid values from the pattern match, and all other
			// concepts from the validation result.
			return match.get().unmatchedValues;
		} else {
			if(concept.isTimestamp()) {
				throw new IllegalArgumentException("Timestamp concept should have had match information");
			}
			return validationResult.getInvalidValues();
		}
	}
	void setInvalidFieldValues(Set<String> invalidFieldValues) {
		validationResult.setInvalidValues(invalidFieldValues);
	}

	/**
	 * Should this field be indexed as categoricals?
	 * @param isIndexing
	 */
	public void setTreatAsCategorical(boolean isIndexing) {
		validationResult.setTreatAsCategorical(isIndexing);
		
	}

	/**
	 * Get whether this field is treated as categories
	 * @return is treated as categories
	 */
	public boolean getTreatAsCategorical() {
		return validationResult.isTreatAsCategorical();
	}
	
	/**
	 * Set IsLong
	 * @param isLong
	 */
	public void setIsLong(boolean isLong) {
		validationResult.setLong(isLong);
	}

	/**
	 * Set IsNumeric
	 * @param isNumeric
	 */
	public void setIsNumeric(boolean isNumeric) {
		validationResult.setIsNumeric(isNumeric);		
	}
	
	/**
	 * Is this field accepted as a long. 
	 * @return is this field accepted as a long
	 */
	public boolean isLong() {
		return validationResult.isLong();
	}
	
	/**
	 * Is this field accepted as valid.
	 * @return is this field accepted as valid
	 */
	public boolean isValid() {
		return validationResult.isValid();
	}

	/**
	 * Is the column composed of numbers or string categories?
	 * @return is numeric
	 */
	public boolean isNumeric() {
		return validationResult.isNumeric();
	}
	
	/**
	 * Get the validation result
	 * @return results 
	 */
	public ConceptValidationResult getValidationResult() {
		return validationResult;
	}

	/**
	 * Set validation result
	 * @param validationResult
	 */
	public void setValidationResult(ConceptValidationResult validationResult) {
		this.validationResult = validationResult;		
	}

	/**
	 * Remove invalid rows
	 * @param invalidRowIndices
	 */
	public void removeInvalidRows(Set<Integer> invalidRowIndices) {
		base = base.copyWithoutRows(invalidRowIndices);
	}
	
	/**
	 * Is the field a two digit year?
	 * @return is two digit year
	 */
	public boolean isTwoDigitYear() {
		return isTwoDigitYear;
	}
	
	/**
	 * Convert a two-digit year to a four digit year
	 * @param year
	 * @return the four-digit year
	 */
	public int toFourDigitYear(int year) {
		// Only 0 to 99 is shifted. With century 2000, 15 becomes 2015; with century 1900, 87
		// becomes 1987. With century 0 the year is unchanged.
		if(year >= 0 && year < 100) { 
			return century + year; 
		} else {
			return year;
		}
	}

	/**
	 * To date.
	 *
	 * @param index the index
	 * @return the date
	 */
	Date toDate(int index) {
		double val = getKeyValue(index);
		if (Double.isNaN(val)) {
			return null;
		}
		if (concept == TimeConcept.YEAR) {
			if (val >= 0 && val < 100) {
		        // isTwoDigitYear only becomes true as a side effect of converting such a row here.
		        // Before that it reports false.
		        if(!isTwoDigitYear) {
		        	isTwoDigitYear = true;
		        }
		        int year = toFourDigitYear((int) val);
		        return calendarWrapper.getTimeByYear(year);
			} else {
				return calendarWrapper.getTimeByYear((int) val);
			}
        } else {
			// For non-numerical columns the stored value is an index into the distinct categories.
			Category cat = base.getCategories().get((int) base.getValue(index));
			if (concept == TimeConcept.YEAR_QUARTER) {
				if(match.isPresent()) {
					// Year-quarter text goes through java.time, whose patterns carry a quarter
					// field.
					return parseYearQuarter(cat.toString(), match.get().formatString);
				} else {
					throw new IllegalStateException("Concept match not set for YEAR_QUARTER");
				}
			}
			try {
				return dateFormatter().parse(cat.toString());
			}
			catch (ParseException e) {
				LOGGER.warn("Could not parse date item:" + cat, e);
				// An unparseable row yields null, the same result as a NaN key.
				return null;
			}
		}
	}

	/**
	 * Gets the date label.
	 *
	 * @param index the index
	 * @return the date label
	 */
	String getDateLabel(int index) {
		return getLabel(index, true);
	}

	/**
	 * Used by the validator to check for duplicates/overlaps.
	 * 
	 * @param index row index
	 * @return complete label representing the value
	 */
	String getValidationLabel(int index) {
		return getLabel(index, false);
	}
	
	/**
	 * Get the distinct categories as a list.
	 * @return categories
	 */
	List<String> getCategories() {
		if(base.getType() != FieldType.NUMERICAL) {
			return base.getCategories().stream().map(v -> v.toString()).collect(Collectors.toList());
		}
		return new ArrayList<>();
	}
	
	/**
	 * Index value at row.
	 *
	 * @param index the index
	 * @return the int
	 */
	int indexValueForRow(int index) {
		// This returns the dense rank of the row's key among the distinct sorted keys: keys 2015,
		// 2017, 2015 give 0, 1, 0. The ranking is cached, and only resetOrder clears it.
		return order().get(getKeyValue(index));
	}

	/**
	 * Get the date by parsing a string containing a year and quarter
	 * 
	 * @param yearQuarter String containing year and quarter portions.  For example, 2015q4
	 * @param pattern date format pattern for example: yyyy'q'q
	 * @return the parsed value
	 */
	Date parseYearQuarter(String yearQuarter, String pattern) {
		DateTimeFormatter parser = DateTimeFormatter.ofPattern(pattern);
		int year = Year.parse(yearQuarter, parser).getValue();
		int quarter;
		try {
			// This throws DateTimeException when the pattern yields no resolvable quarter.
			quarter = parser.parse(yearQuarter).get(IsoFields.QUARTER_OF_YEAR);
		} catch(DateTimeException dte) {
			//Fall back to reading the digit after the 'q' or 'Q' marker
			int qIndex = yearQuarter.indexOf('q'); 
			if(qIndex == -1) {
				qIndex = yearQuarter.indexOf('Q');
			}
			// The fallback reads exactly one character after the first 'q' (else 'Q'), so "2015q4"
			// gives 4.
			quarter = Integer.parseInt(yearQuarter.substring(qIndex + 1, qIndex + 2));
		}
		return calendarWrapper.getTimeByYearAndQuarter(year, quarter);
	}
	
	/**
	 * Get a the numeric value of a field row.
	 *  
	 * @param row index of row to return value for
	 * @return the value
	 */
	double getKeyValue(int row) {
		if(base.getType() == FieldType.NUMERICAL) {
			return base.getValue(row);
		} else {
			return getCategoryValue((int) base.getValue(row));
		}
	}
	
	/**
	 * Gets the label.
	 *
	 * @param index the index
	 * @param asInt the as int
	 * @return the label
	 */
	private String getLabel(int index, boolean asInt) {
		String label = null;
		if (base.getType() == FieldType.NUMERICAL) {
			if (asInt) {
				// The date label truncates to an int, while the validation label keeps the full
				// double, so 2015.5 and 2015 are only told apart during validation.
				label = Integer.toString((int) base.getValue(index));
			}
			else {
				label = Double.toString(base.getValue(index));
			}
		}
		else {
			label = base.getCategories().get((int) base.getValue(index)).toString();
		}
		return label;

	}
	
	/**
	 * Gets the category value.
	 *
	 * @param index the index
	 * @return the category value
	 */
	private double getCategoryValue (int index) {
		// PERIOD concepts and categorical fields use the category's position as the key, not its
		// text.
		if(useIndex()) {
			return index;
		}
		Category category = base.getCategory(index);
		//Categories of a numeric field are assumed to contain only numeric data.
		if(validationResult.isNumeric()) {
			// A category that is not numeric throws NumberFormatException here.
			return Double.parseDouble(category.toString());
		}
		Tuple<String, Integer> categoryParts = TimeUtils.parsePlusLabels(category.toString().toLowerCase(), concept);
		if (NumericUtils.tryParseDouble(categoryParts._1)) {
			return Double.parseDouble(categoryParts._1);
		}
		if (ConceptUtils.isDayOfWeek(concept)) {
		  // The second part counts whole cycles, 7 days each. A name at index 3 with count 2 gives
		  // 3 + 14 = 17.
		  return findStringCategoryIndex(categoryParts._1) + categoryParts._2 * 7;
		}
		else if(ConceptUtils.isMonth(concept)) {
		  // Here each cycle is 12 months. A name at index 3 with count 2 gives 3 + 24 = 27.
		  return findStringCategoryIndex(categoryParts._1) + categoryParts._2 * 12;
		}
		else if(concept == TimeConcept.QUARTER) {
			return TimeUtils.parseQuarter(categoryParts._1)._2;
		}
		else if(concept == TimeConcept.TIME) {
			if(match.isPresent()) {
				return TimeUtils.getTimeValueToPrecisionOfSeconds(categoryParts._1, match.get().formatString);
			} else {
				throw new IllegalStateException("Concept match not set for TIME concept");
			}
		}
		else if(ConceptUtils.isIndexing(indexInTimeDimension)) {
			return index;
		}
		else {
		  return 0;
		}
	}
	
	/**
	 * Should the index be used to lookup by index?
	 * 
	 * @return to get values, use index
	 */
	private boolean useIndex() {
		return concept == TimeConcept.PERIOD || validationResult.isTreatAsCategorical();
	}

	/**
	 * Find string category index.
	 *
	 * @param categoryString the category string
	 * @return the double
	 */
	private double findStringCategoryIndex(String categoryString) {
	    // The name is looked up in the component's locale, then in the JVM default locale. An
	    // unknown name fails with a DATA_VALUE parameter exception.
	    TextDateNames.TextDateNamesItem item = TextDateNames.findDateItem(categoryString, concept, locale, Locale.getDefault());
	    if (item == null) {
	      throw new ForecastingParametersException("The category string is invalid", ForecastingParametersExceptionKey.DATA_VALUE);
	    }
	    if(isZeroIndexed()) {
	    	return item.getIndex();
	    } else { 
	    	// The name list is counted from 0, so a one-indexed column adds 1: the first name
	    	// becomes 1.
	    	return item.getIndex() + 1;
	    }
	}

	/**
	 * Order.
	 *
	 * @return the map
	 */
	private Map<Double, Integer> order() {
		if (order != null) {
			return order;
		}

		// Keys are deduplicated before ranking, so repeated values share a rank with no gaps.
		List<Double> sortedValues = IntStream.range(0, base.rowCount()).mapToDouble(index -> getKeyValue(index)).distinct().sorted().boxed().collect(Collectors.toList());
		
		order = new HashMap<>();
		for (int index = 0; index < sortedValues.size(); index++) {
			order.put(sortedValues.get(index), index);
		}
		return order;

	}	
	
	/**
	 * Date formatter.
	 *
	 * @return the date format
	 */
	private DateFormat dateFormatter() {
		if (dateFormatter == null) {
			if(match.isPresent()) {
				
				// The formatter is built once and reused. It takes UTC from the wrapper so parsed
				// dates agree with dates built on the calendar.
				dateFormatter = new SimpleDateFormat(match.get().formatString);
				dateFormatter.setTimeZone(calendarWrapper.getTimeZone());
			} else {
				throw new IllegalStateException("Concept match was not set for TimeDimension concept: " + concept);
			}
			
		}
		return dateFormatter;
	}
	
	/** Century to represent two-digit years. */ 
	private int century;
	
	/**
	 * Calculate the century for two-digit years.
	 * We assume centuries are either 2000 or 1900. 
	 * 
	 * @return century
	 */
	private int calculateCentury() {
		if(base == null || concept != TimeConcept.YEAR) {
			return 0; //NO-OP value
		}
		// On an empty column min is +Infinity and max is -Infinity, so the 1900 test below holds.
		// A NaN key makes both min and max NaN, giving 0.
		DoubleSummaryStatistics stats = IntStream.range(0, base.rowCount()).mapToDouble(index -> getKeyValue(index)).summaryStatistics();
		double min = stats.getMin();
		double max = stats.getMax();
		// Values from 0 to 50 up to below 100 resolve as 2000s, so 5 and 80 become 2005 and 2080.
		if(min >= 0 && min <= 50 && max < 100) {//two-digit years resolved as 2000s
			return 2000;
		}
		if(min > 50 && max < 100) {//two-digit years resolved as 1900s
			return 1900;
		}
		return 0;//NO-OP value
	}
	
}
