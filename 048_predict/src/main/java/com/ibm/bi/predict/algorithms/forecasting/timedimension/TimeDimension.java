package com.ibm.bi.predict.algorithms.forecasting.timedimension;

import com.ibm.bi.predict.algorithms.forecasting.concepts.ConceptDisambiguator;
import com.ibm.bi.predict.algorithms.forecasting.concepts.ConceptUtils;
import com.ibm.bi.predict.algorithms.forecasting.concepts.TimeConcept;
import com.ibm.bi.predict.algorithms.forecasting.concepts.TimestampConceptMatch;
import com.ibm.bi.predict.algorithms.forecasting.concepts.validation.ConceptValidationResult;
import com.ibm.bi.predict.algorithms.forecasting.concepts.validation.ConceptValidator;
import com.ibm.bi.predict.algorithms.forecasting.concepts.validation.NestedConceptValidator;
import com.ibm.bi.predict.algorithms.forecasting.concepts.validation.TimestampConceptValidator;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersException;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersExceptionKey;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeDelta;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeSorter;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeUnit;
import com.ibm.bi.predict.algorithms.forecasting.util.TimeUtils;
import com.ibm.bi.predict.data.Category;
import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Represents a collection of {@link DataColumn}s that together comprise the "Time" in a time-series.
 * Each {@code DataColumn} represents one component of the overall time dimension. Some time dimensions
 * can have several components, e.g. the "Year, Month" combination.
 */
public class TimeDimension {
    private final static Logger LOGGER = PredictLoggerFactory.getLogger(TimeDimension.class);
    
    private final TimeComponent[] components;
    private final CalendarWrapper calendarWrapper;
    private int[] rowOrder;
    private Locale locale;
    private TimeDelta timeDelta;
    private int numberOfTimePointsConsidered;
    private int lastNPointsIgnored;
    private Set<Integer> invalidRowIndices  = new HashSet<>();
    private Set<Category> invalidCategories  = new HashSet<>();
    private boolean isSeriesTooShort;
    private TimeIndexMapper timeMapper;
    private int prevRowYear;

    /**
     * Field order matters here: locale and calendarWrapper are passed to every component in
     * createComponents, and validation needs the finished components. numberOfTimePointsConsidered
     * counts rows before any invalid rows are removed.
     */
    TimeDimension(Locale locale, DataColumn[] base) {
        if(base.length == 0) {
            throw new ForecastingParametersException(
                    "At least one time column is required", ForecastingParametersExceptionKey.DATA_VALUE);
        }
        this.locale = locale;
        this.numberOfTimePointsConsidered = base[0].rowCount();
        this.calendarWrapper = new CalendarWrapper();
        this.components = createComponents(base);
        validateComponents();
    }

    public Set<Integer> getInvalidRowIndices() {
        // Returns the live set, so callers see later additions.
        return invalidRowIndices;
    }
    
    public Set<Category> getInvalidCategories() {
        return invalidCategories;
    }    

    /**
     * Sets the invalidRowIndices to the given set of row indices. The ordering 
     * of the set is not important. All future operations that depend on invalidRowIndices 
     * will use the given set (e.g. the {@link #setInvalidCategories} method).
     * @param invalidRowIndices  the set of indices indicating invalid rows to use in all future 
     * operations that depend on invalidRowIndices.
     */
    public void setInvalidRowIndices(Set<Integer> invalidRowIndices) {
        // The set is stored as given, not copied, and removeInvalidRows adds to this same set.
        this.invalidRowIndices = invalidRowIndices;
    }

    /**
     * Get the data column backing the given component in the {@code TimeDimension}.
     */
    public DataColumn getDataColumn(int componentIndex) {
        return components[componentIndex].getBaseData();
    }

    /**
     * Set the data column backing the given component in the {@code TimeDimension}.
     *  Note that this method does not check for type compatability between the data column
     * being set and the data column of the row index provided. It assumes the new column
     * maintains time concepts and the time dimension.
     * 
     * @param componentIndex, the index value of the time dimension 
     * @param column, the data column that replaces the base column of the time dimension represented.
     */
    public void setDataColumn(int componentIndex, DataColumn column) {
        components[componentIndex].setBase(column);
    }

    /**
     * Returns whether the time component at the given index is indexed from zero.
     * If {@code componentIndex} is beyond the last component, returns false.
     */
    public boolean isComponentZeroIndexed(int componentIndex) {
        // An index past the last component returns false instead of throwing.
        if (components.length > componentIndex) {
            return components[componentIndex].isZeroIndexed();
        } else {
            return false;
        }
    }
    
    /**
     * Returns whether the time component at the given index is numeric.
     * If {@code componentIndex} is invalid, returns false.
     */
    public boolean isComponentNumeric(int componentIndex) {
        if (components.length > componentIndex && componentIndex>=0) {
            return components[componentIndex].isNumeric();
        } else {
            return false;
        }
    }
    
    public Optional<Integer> getIndexOfUnit(TimeUnit unit){
        for(int i=0; i<components.length; i++) {
            // The first component with this unit wins; the result is empty if none has it.
            if(unit == components[i].getConcept().getUnit()) {
                return Optional.of(i);
            }
        }
        return Optional.empty();
    }
    
    /**
     * Returns whether the time component at the given index is long (value greater than Integer.MAX_VALUE).
     */
    public boolean isComponentLong(int componentIndex) {
        return components[componentIndex].isLong();
    }

    /**
     * Set whether the the time component is zero indexed. If true, the numeric value that represents the
     * time value in the dataset starts at 0. If false the it starts from 1.
     * @param componentIndex, the index of the time component to be set
     * @param isZeroIndexed, is set as the zero indexed status of time component
     */
    public void setIsComponentZeroIndexed(int componentIndex, boolean isZeroIndexed) {
        components[componentIndex].setIsZeroIndexed(isZeroIndexed);
    }

    /**
     * Returns the time concept associated with the ith component of the time dimension.
     */
    public TimeConcept concept(int columnIndex) {
        return components[columnIndex].getConcept();
    }

    /**
     * Returns an array containing all the different time concepts represented in the time dimension.
     */
    public TimeConcept[] allConcepts() {
        TimeConcept[] concepts = new TimeConcept[components.length];
        for(int i=0; i<components.length; i++) {
            concepts[i] = components[i].getConcept();
        }
        return concepts;
    }


    public int getNumberOfComponents() {
        return components.length;
    }

    /**
     * Returns the locale associated with the time dimension.
     */
    public Locale getLocale() {
        return locale;
    }
    
    /**
     * Returns a {@code DataColumn} that consolidates all the components
     * of this time dimension into one column.
     */
    public DataColumn consolidate() {
        if(components.length == 1) {
            return components[0].getBaseData();
        } else {
            // With several components the combined column is the parent of the first component's
            // base column.
            return components[0].getBaseData().getParent();
        }
    }
    
    /**
     * Returns a {@code Date} containing as much of the time information corresponding to the given row as possible.
     */
    public Date getDate(int rowIndex) {
        // The outermost component sets the calendar, and each inner component then refines it in
        // order. A NaN key in any component yields null rather than a partial date.
        Date top = getDate(rowIndex, 0);
        if(top == null) {
            return null;
        }
        // calendarWrapper is one instance shared with every component, so calls on the same
        // dimension must not overlap.
        calendarWrapper.setTime(top);
        for(int i=1; i<components.length; i++) {
            double v = getDoubleComponentValueForRow(i, rowIndex);
            if(Double.isNaN(v)) {
                return null;
            }
            // Time-of-day components replace the calendar's time from their own date instead of
            // applying one integer value.
            if(ConceptUtils.isTime(components[i].getConcept())){
            	setInnerTimeConcept(rowIndex, i);
            }
            else {
                calendarWrapper.applyComponentToCalendar(components[i], (int)v);
            }            
        }
        
        return calendarWrapper.getTimeWithZeroMilliSecond();
    }

    /**
     * Returns a {@code Date} corresponding to the given time component
     * at the given row index.
     */
    public Date getDate(int rowIndex, int columnIndex) {
        return components[columnIndex].toDate(rowIndex);
    }

    /**
     * Returns the key value of the given time component for the given row.
     */
    public double getDoubleComponentValueForRow(int componentIndex, int rowIndex) {
    	return components[componentIndex].getKeyValue(rowIndex);
    }

    /**
     * Returns an array containing an integer for each time element indicating its index.
     */
    public int[] getDateKey(int rowIndex) {
        int[] result = new int[components.length];
        for(int i=0; i<result.length; i++) {
            result[i] = components[i].indexValueForRow(rowIndex);
        }
        return result;
    }
    
    /**
     * Retrieve the date labels for all time components of the given row as a string array.
     * Each element in the array contains the label of the corresponding time component.
     */
    public String[] getDateLabels(int rowIndex) {
        String[] result = new String[components.length];
        for(int i=0; i<result.length; i++) {
            result[i] = components[i].getDateLabel(rowIndex);
        }
        return result;
    }
    
    /**
     * Retrieve the date labels for the time component with the given {@link TimeUnit}.
     */
    public String getDateLabel(int rowIndex, TimeUnit unit) {
        for(int i=0; i<components.length; i++) {
            if(components[i].getConcept().getUnit() == unit) {
                return components[i].getDateLabel(rowIndex);
            }
        }
        return null;
    }
    
    /**
     * Retrieve the day of week label for given row when the time is represented by year, month, day
     * or by week and day of week.
     * @param rowIndex, the index value of the row for which the day of week label is desired
     * @param locale, the locale object corresponding to the label
     * @return the day of week label
     */
    public String getDayOfWeekFromNestedTime(int rowIndex, Locale locale) {
        
        // Returns null for any layout where canDetermineDayOfWeek finds no way to derive the
        // weekday.
        if(!canDetermineDayOfWeek()) {
            return null;
        }
        String[] labels = getDateLabels(rowIndex);
        String format = null;
        // Week plus day-of-week needs no date parsing. getWeekdays is indexed by the Calendar day
        // constants, where 1 is Sunday, so the last label must lie in 1 to 7.
        if(components.length==2 && components[0].getConcept()==TimeConcept.WEEK) {
            DateFormatSymbols dfs = new DateFormatSymbols(locale);
            int dayNum = Integer.parseInt(labels[labels.length-1]);
            return dfs.getWeekdays()[dayNum];
        }
        // Numeric months parse with MM, while named months parse with MMMM in the given locale.
        if(isComponentNumeric(1)) {
            format = "MM/dd/yyyy";
        } else {
            format = "MMMM/dd/yyyy";
        }
        // MM and dd count from 1, so zero-indexed month and day labels are shifted up by one; for
        // example, month 0 becomes 1.
        if(isComponentZeroIndexed(1)){
            labels[1] = Integer.toString(Integer.parseInt(labels[1])+1);   
        }
        
        if(isComponentZeroIndexed(2)){
            labels[2] = Integer.toString(Integer.parseInt(labels[2])+1);   
        }
        // yyyy would read "21" literally as year 21, so one- or two-digit years go through
        // toFourDigitYear first.
        if(labels[0].length()<=2) { //check if two-digit year
            int year = Integer.parseInt(labels[0]);
            if((year>=0) && (year<100)) {
                year = components[0].toFourDigitYear(year);
                prevRowYear = year;
                labels[0] = String.valueOf(year);
            }        
        }    
        DateFormat df = new SimpleDateFormat(format, locale);
        // Labels are joined as month/day/year to fit both patterns, e.g. 3/7/2021 or March/7/2021.
        String dateStr = labels[1] + '/' +labels[2] + '/' +labels[0];
        
        try {
            // The date is parsed in the default time zone, and converting it back with
            // systemDefault recovers the same calendar day.
            return df.parse(dateStr).toInstant().atZone(ZoneId.systemDefault())
                    .toLocalDate().getDayOfWeek().getDisplayName(TextStyle.FULL, locale);
        } catch (ParseException e) {
            LOGGER.warn("Failed to parse date and extract day-of-week name. Continuing without date labels.", e);
            return null;
        }
    }
    
    /**
     * Retrieve the day of week label for given row only when the time is represented by timestamp.
     * @param rowIndex, the index value of the row for which the day of week label is desired
     * @param locale, the locale object corresponding to the label
     * @return the day of week label
     */
    public String getDayOfWeekFromTimestamp(int rowIndex, Locale locale) {
        String format = getFormatString(0); //the time component corresponding to timestamp is always the first element
        String label  =  getDateLabels(rowIndex)[0];
        // Uses the format matched for the first component, so this applies only when that
        // component has a timestamp match.
        DateFormat df = new SimpleDateFormat(format, locale);
        try {
            return df.parse(label).toInstant().atZone(ZoneId.systemDefault())
                    .toLocalDate().getDayOfWeek().getDisplayName(TextStyle.FULL, locale);
        } catch (ParseException e) {
            LOGGER.warn("Failed to parse date and extract day-of-week name. Continuing without date labels.", e);
            return null;
        }
    }
    /**
     * Retrieve the column header label of the date field.
     * @return the column header of the date column.
     */
    public String getTimeColumnHeader() {
        String[] result = new String[components.length];
        for(int i=0; i<result.length; i++) {
            result[i] = components[i].getBaseData().getMeta().getLabel();
        }
        return String.join(" | ", result);

    }
    
    public String getTimeComponentHeader(int componentIndex) {
        return components[componentIndex].getBaseData().getMeta().getLabel();
    }
    /**
     * Retrieves the key values of each time component for the given row,
     * truncated towards zero.
     */
    public double[] getLabelValues(int rowIndex) {
        double[] values = new double[components.length];
        for(int i=0; i<values.length; i++) {
            values[i] = truncate(components[i].getKeyValue(rowIndex));
        }
        return values;
    }

    /**
     * Retrieve the format string for the given component. Returns null if the component
     * has no timestamp match.
     */
    public String getFormatString(int componentIndex) {
        Optional<TimestampConceptMatch> match = components[componentIndex].getMatch();
        if(match.isPresent()) {
            return match.get().formatString;
        } else {
            return null;
        }
    }

    /**
     * Get the timestamp concept for the given component, or null if the component
     * has no timestamp match.
     */
    public TimeConcept getTimestampConcept(int componentIndex) {
        Optional<TimestampConceptMatch> match = components[componentIndex].getMatch();
        if(match.isPresent()) {
            return match.get().concept;
        } else {
            return null;
        }
    }

    /**
     * Mixes each base column's hash in component order; for example, two columns give 37*(37*13 +
     * h0) + h1. This agrees with equals, which compares the same columns.
     */
    @Override
    public int hashCode() {
        int hash = 13;
        for(TimeComponent component : components) {
            hash = 37*hash + component.getBaseData().hashCode();
        }
        return hash;
    }

    /**
     * Two {@code TimeDimension}s are considered equal if they have the same components in the
     * same order.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(!(o instanceof TimeDimension)) return false;
        TimeDimension other = (TimeDimension)o;
        if(components.length != other.components.length) return false;
        for(int i=0; i<components.length; i++) {
            // Columns are compared by reference, so distinct column objects with equal content
            // make the dimensions unequal.
            if(components[i].getBaseData() != other.components[i].getBaseData()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether any of the components are {@code TIME} concepts.
     */
    public boolean includesTime() {
        for(TimeComponent component : components) {
            if(ConceptUtils.includesTime(component.getConcept())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a list of the valid categories for the time component at the given column index.
     */
    public List<String> getValidConceptCategories(int columnId) {
        TimeComponent component = components[columnId];
        List<String> categoryList = component.getCategories();
        Set<String> invalidCategorySet = component.getInvalidFieldValues();
        // The LinkedHashSet drops duplicate categories while keeping the order in which they first
        // appear.
        return new ArrayList<>(categoryList.stream().filter(catString -> !invalidCategorySet.contains(catString))
                .collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    /**
     * Returns whether this time dimension represents a full date, i.e. it is a timestamp
     * or a year with nested components.
     */
    public boolean isFullDate() {
        TimeConcept outerConcept = components[0].getConcept();
        // A year counts as a full date only when at least one component is nested under it.
        return outerConcept.isTimestamp() ||
                (outerConcept == TimeConcept.YEAR && components.length > 1);
    }
    
    /**
     * True when the first component is a timestamp, the first three units are year, month and day
     * (more components may follow), or there are exactly week and day-of-week.
     */
    public boolean canDetermineDayOfWeek() {
        return components[0].getConcept().isTimestamp() ||
                (components.length>=3 && 
                (components[0].getConcept().getUnit()==TimeUnit.YEAR && 
                components[1].getConcept().getUnit()==TimeUnit.MONTH &&
                components[2].getConcept().getUnit()==TimeUnit.DAY)) ||
                (components.length==2 &&
                (components[0].getConcept().getUnit()==TimeUnit.WEEK && 
                components[1].getConcept()==TimeConcept.DAY_OF_WEEK));
    }

    public int rowCount() {
        return components[0].getBaseData().rowCount();
    }

    /**
     * Set the order in which the rows in the data should be sorted by time.
     */
    public void setRowOrder(int[] rowOrder) {
        this.rowOrder = rowOrder;
    }
    
    public int[] getRowOrder() {
        return rowOrder;
    }

    public TimeDelta getTimeDelta() {
        return timeDelta;
    }

    public void setTimeDelta(TimeDelta timeDelta) {
        this.timeDelta = timeDelta;
    }

    public int getNumberOfTimePointsConsidered() {
        return numberOfTimePointsConsidered;
    }

    public void setNumberOfTimePointsConsidered(int numberOfTimePointsConsidered) {
        this.numberOfTimePointsConsidered = numberOfTimePointsConsidered;
    }


    public int getLastNPointsIgnored() {
        return lastNPointsIgnored;
    }

    public void setLastNPointsIgnored(int lastNPointsIgnored) {
        this.lastNPointsIgnored = lastNPointsIgnored;
    }

    public boolean isTreatAsCategorical(int componentIndex) {
        return components[componentIndex].getTreatAsCategorical();
    }
    /**
     * Returns an object that can be used to map from individual time metrics to time indices,
     * and vice versa.
     */
    public TimeIndexMapper getTimeIndexMapper() {
        return timeMapper;
    }

    /**
     * Sets the TimeIndexMapper of this TimeDimension.
     * @param timeMapper index mapper object of the specifies time dimension
     */
    public void setTimeIndexMapper(TimeIndexMapper timeMapper) {
        this.timeMapper = timeMapper;
    }

    public boolean isTwoDigitYear() {
        return Arrays.stream(components).anyMatch(TimeComponent::isTwoDigitYear);
    }

    /**
     * An empty concept list, or one with no recognised id, yields UNKNOWN rather than failing.
     * Ambiguous lists are resolved using the parent concept id.
     */
    @SuppressWarnings("unchecked")
    static TimeConcept findBestConcept(DataColumn dataColumn, String parentConceptId) {
        List<Tuple<String, Double>> concepts = dataColumn.getMeta().getConcepts();
        if(concepts.isEmpty()) {
            LOGGER.warn("No concepts passed in");
            return TimeConcept.UNKNOWN;
        } if(ConceptDisambiguator.conceptsAreAmbiguous(concepts, parentConceptId)) {
            return ConceptDisambiguator.disambiguateConcepts(concepts, parentConceptId);
        } else {
            // Sorted by score, highest first, and ids that TimeConcept does not know are skipped,
            // so the best-scoring known id wins.
            Optional<TimeConcept> bestTimeConcept = concepts.stream()
                .sorted((c1, c2) -> Double.compare(c2._2, c1._2))
                .map(c -> c._1)
                .filter(TimeConcept::containsKey)
                .findFirst()
                .map(TimeConcept::idToConcept);
            return bestTimeConcept.orElseGet(() -> {
                LOGGER.warn("No valid concepts found in concept list: {}", concepts);
                return TimeConcept.UNKNOWN;
            });
        } 
    }

    private TimeComponent[] createComponents(DataColumn[] base) {
        TimeComponent[] timeComponents = new TimeComponent[base.length];
        String parentConceptId = null;
        for(int i=0; i<base.length; i++) {
            // Each column is resolved against the concept chosen for the previous column, and the
            // first column has no parent.
            TimeConcept concept = findBestConcept(base[i], parentConceptId);
            LOGGER.debug("Selected concept: {}", concept);
            parentConceptId = concept.id();
            
            Optional<TimestampConceptMatch> match = Optional.empty();
            if(concept.isTimestamp()) {
                // re-match the timestamp concept against the values present in the column
                Map<String, Integer> frequencyMap = 
                        TimeUtils.getFieldValuesInformation(base[i], concept, i).getValueFrequencyMap();
                // The concept may change to the one that fits the values actually present, and the
                // match keeps the format string used later for parsing.
                TimestampConceptMatch result = TimestampConceptValidator.match(concept, frequencyMap.keySet());
                concept = result.concept;
                match = Optional.of(result);
            }
            
            // This reads the previous component, so this branch must not be taken for index 0.
            if(ConceptUtils.isCyclical(i)) {
                concept = promoteCyclical(concept, timeComponents[i-1].getConcept(), i);
            } 
            timeComponents[i] = new TimeComponent(base[i], i, concept, match, locale, calendarWrapper);
        }
        return timeComponents;
    }

    /**
     * Only a day-of-month nested directly under a year becomes day-of-year; every other pair keeps
     * its concept.
     */
    private TimeConcept promoteCyclical(TimeConcept concept, 
                                        TimeConcept parentConcept, 
                                        int index) {
        if(index == 1 && concept == TimeConcept.DAY_OF_MONTH && parentConcept == TimeConcept.YEAR) {
            return TimeConcept.DAY_OF_YEAR;
        } else {
            return concept;
        }
    }

    /**
     * Each component gets its validation result before any row is removed, so every result refers
     * to the original row indices.
     */
    private void validate() {
        boolean isValid = true;
        for(int i=0; i<components.length; i++){
            ConceptValidationResult result = ConceptValidator.validateValues(components[i].getConcept(), i,
                    components[i].getBaseData(), components[i].getMatch(), locale);
            setComponentValidationResult(i, result);
            if(!result.isValid()) isValid = false;
        }
        if(!isValid) {
            removeInvalidRows();
        }
    }

    public void setComponentValidationResult(int componentIndex,
            ConceptValidationResult validationResult) {
        components[componentIndex].setValidationResult(validationResult);
        
    }
    
    /**
     * Every component has already been validated, so the invalid set is the union of their bad
     * rows. A row that is bad in any one component is dropped from all of them.
     */
    private void removeInvalidRows() {
        Arrays.stream(components).forEach(component ->
            invalidRowIndices.addAll(component.getInvalidRowIndices()));
        
        // If the union covers every row there is nothing left to forecast, so this fails before
        // anything is removed.
        if(invalidRowIndices.size() >= components[0].getBaseData().rowCount()) {
            throw new ForecastingParametersException("All rows were determined to have invalid time labels.", 
                    ForecastingParametersExceptionKey.DATA_VALUE);
        }
        // Must run before the components drop their rows, because it reads the consolidated column
        // at the original row indices.
        setInvalidCategories();

        for(int i=0; i<components.length; i++){
            components[i].removeInvalidRows(invalidRowIndices);
        }
        
        // With several components the consolidated column is the parent of the first base column,
        // so that parent is also rebuilt without the invalid rows.
        if(components.length > 1) {
            DataColumn column = components[0].getBaseData(); 
            column.setParent(column.getParent().copyWithoutRows(invalidRowIndices));
        }
                
    }

    private void setInnerTimeConcept(int rowIndex, int conceptIndex) {
    		Date timeDate = getDate(rowIndex, conceptIndex);
    		calendarWrapper.setZonedDateTime(timeDate);    	
    }
    
    private void validateComponents() {
        NestedConceptValidator.validateConcepts(allConcepts());
        validate();
    }

    /**
     * Rounds toward zero: 2.7 gives 2.0, -2.7 gives -2.0, and NaN stays NaN.
     */
    private static double truncate(double v) {
        return v<0 ? -Math.floor(Math.abs(v)) : Math.floor(v);
    }

    /**
     * Each value in the consolidated column is a category index; the category at every invalid row
     * is recorded.
     */
    private void setInvalidCategories() {
        DataColumn parent = consolidate(); 
        for(Integer i : invalidRowIndices) {
            double catIndex = parent.getValue(i);
            invalidCategories.add(parent.getCategory((int)catIndex));
        }
    }
    
    /**
     * With this function sorted  row order can be re-initiated. This the case where some of the 
     * rows are removed due to validation. 
     */
    public int[] newRowOrder() {
        
        // Each component's order is reset before sorting again, for use after rows have been
        // removed.
        for(int i=0; i<components.length; i++) {
            components[i].resetOrder();
        }
        int[] newRowOrder = TimeSorter.findRowOrder(this);
        setRowOrder(newRowOrder);
        return newRowOrder;  
    }

    /* static interface */
    
    /**
     * Builds a {@code TimeDimension} from the given array of {@link DataColumn}s and
     * computes its row order and time delta.
     * 
     * @throws ForecastingParametersException if no column is given or all rows have invalid time labels
     */ 
    public static TimeDimension makeForColumns(Locale locale, DataColumn ...columns)
            throws ForecastingParametersException {
        TimeDimension timeDimension = new TimeDimension(locale, columns);
        setCalculatedFields(timeDimension, true);
        return timeDimension;
    }
    
    /**
     * The row order is set before the delta, which is computed from this same dimension.
     */
    private static void setCalculatedFields(TimeDimension timeDimension, boolean setDelta) {
        timeDimension.setRowOrder(TimeSorter.findRowOrder(timeDimension));
        if(setDelta) {
            timeDimension.setTimeDelta(TimeDelta.getTimeDelta(timeDimension));
        }
    }

	public void setIsSeriesTooShort(boolean seriesTooShort) {
		isSeriesTooShort = seriesTooShort;
	}

	public boolean isSeriesTooShort() {
		return isSeriesTooShort;
	}
    
    /** 
     * Calculates cycle length for this time dimension by integer division 
     * of the cycle length with the time delta step.
     * 
     * @return cycleLength calculation result
     */
    public int findCycleLengthByTimeDelta() {
		TimeDelta delta = getTimeDelta();
		long steps = delta.getSteps();
		TimeUnit unit = delta.getUnit();
				
		// Needs the time delta to be set. Integer division: a cycle of 12 with a 3-step delta
		// gives 4, and a unit with no known cycle gives 0.
		return (int) (getCycleLengthFromConcept(unit) / steps);    	
    }

    /**
     * Finds cycle length of a time unit. If the first concept of this time dimension with the
     * given unit has a positive cycle length, that value is returned. Otherwise the smallest
     * positive cycle length among all TimeConcepts of that unit is returned, or 0 if there is none.
     *   
     * @param unit TimeUnit for which cycleLength will be calculated 
     * @return Cycle length in terms of the given TimeUnit.  
     */
    private  int getCycleLengthFromConcept(TimeUnit unit) {
    	
    	TimeConcept[] all = this.allConcepts();
    	int[] cyclelenthArray = Arrays.stream(all).filter(tc->tc.getUnit()==unit).
    			mapToInt(TimeConcept::getCycleLength).toArray();
    	
    	// Only the first concept of this unit is consulted. If its length is not positive, the
    	// smallest length for the unit from the static map is used, or 0 if the map has none.
    	if(cyclelenthArray.length > 0 && cyclelenthArray[0] > 0){
    		return cyclelenthArray[0];
    	}
    	else {
    		if(timeUnitCycleLengthMap.containsKey(unit))
    			return timeUnitCycleLengthMap.get(unit);
    		else
    			return 0;
    	}
    }
    
    /**
     * Declared before the static block, so the map exists when the block fills it.
     */
    private static Map<TimeUnit, Integer> timeUnitCycleLengthMap = new HashMap<>();
    
    static {
    	// Keeps the smallest positive cycle length over all TimeConcepts for each unit. For
    	// example, lengths 12 and 4 for one unit keep 4. Units with no positive length are absent
    	// from the map.
    	for(TimeConcept tc: TimeConcept.values()) {
    		if(tc.getCycleLength() > 0) {
    			if (!timeUnitCycleLengthMap.containsKey(tc.getUnit())) {
    				timeUnitCycleLengthMap.put(tc.getUnit(),tc.getCycleLength());
    			} else {
    				if(tc.getCycleLength() < timeUnitCycleLengthMap.get(tc.getUnit())){
    					timeUnitCycleLengthMap.put(tc.getUnit(),tc.getCycleLength());
    				}
    			}
    		}
    	}
    }
}
