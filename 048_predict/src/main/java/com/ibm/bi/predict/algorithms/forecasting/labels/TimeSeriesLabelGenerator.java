/*
 * Produces the labels for future time points that follow a time series, returning one String array
 * per forecast row with one entry per time component. generate checks the time dimension and then
 * takes one of two paths. For full dates, it projects real dates forward from the first row in row
 * order by the dimension's step, then formats every component from those dates. Otherwise it walks
 * the components from right to left, passing a per-row list of carry-over deltas from each
 * component to the next component on its left. The Calendar field is built only when a week
 * concept is present, and the week helpers read it afterwards.
 */
package com.ibm.bi.predict.algorithms.forecasting.labels;

import com.ibm.bi.predict.algorithms.forecasting.ForecastingAlgorithmContext;
import com.ibm.bi.predict.algorithms.forecasting.concepts.ConceptUtils;
import com.ibm.bi.predict.algorithms.forecasting.concepts.TimeConcept;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeDelta;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeUnit;
import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;
import com.ibm.bi.predict.algorithms.forecasting.util.EndOfMonthUtils;
import com.ibm.bi.predict.algorithms.forecasting.util.TimeUtils;
import com.ibm.bi.predict.utils.Tuple;

import java.text.NumberFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang.StringUtils;

public class TimeSeriesLabelGenerator {
	/**
	 * All date arithmetic and formatting happens in UTC, so day, month and year boundaries do not
	 * move with the host's time zone.
	 */
	private static final TimeZone TIME_ZONE = TimeZone.getTimeZone("UTC");
	private static final ZoneId ZONE_ID = TIME_ZONE.toZoneId();
	private static final String UNSUPPORTED_CONCEPT = "Unsupported concept";
	ForecastingAlgorithmContext context;
	final Locale locale;
	final Locale defaultLocale;
	/**
	 * Built from the context's "locale" value, with grouping turned off (as is
	 * defaultNumberFormat) so a year label stays "2024" rather than "2,024".
	 */
	final NumberFormat numberFormat;
	final NumberFormat defaultNumberFormat;
	/**
	 * Subtracted from the number of time points considered to find the first forecast step, and
	 * also passed to TimeLabel.getNextNLabels on the non-full-date path.
	 */
	final int forecastOffset;
	/**
	 * Stays null unless getLabelsFromDate finds a week concept; getWeekYear and
	 * getLabelForWeekCyclical depend on it being set and cleared there first.
	 */
	Calendar calendar;
	
	public TimeSeriesLabelGenerator(int forecastOffset, ForecastingAlgorithmContext context) {
		this.context = context;
		locale = context.getLocale("locale");
		defaultLocale = Locale.getDefault(Locale.Category.FORMAT);
		numberFormat = NumberFormat.getInstance(locale);
		defaultNumberFormat = NumberFormat.getInstance(defaultLocale);
		numberFormat.setGroupingUsed(false);
		defaultNumberFormat.setGroupingUsed(false);
		this.forecastOffset = forecastOffset;
	}

	/**
	 * Each returned array is indexed by time component, in the same order as the time dimension.
	 * On the non-full-date path the list has exactly numberOfLabelsToGenerate rows; on the
	 * full-date path it has one row per forecast date.
	 */
	public List<String[]> generate(int numberOfLabelsToGenerate) {
		TimeDimension timeDimension = context.getTimeDimension();
		validateInputs(timeDimension);
		if (timeDimension.isFullDate()) {
			return handleFullDates(timeDimension, numberOfLabelsToGenerate);
		} else {
			return handleNonFullDates(timeDimension, numberOfLabelsToGenerate);
		}
	}

	private void validateInputs(TimeDimension timeDimension) {
		if(timeDimension == null) {
			throw new IllegalArgumentException("Time dimension needs to be set for label generation");
		}
		int[] rowOrder = timeDimension.getRowOrder();
		if(rowOrder == null) {
			throw new IllegalArgumentException("Row order needs to be set in time dimension");
		}
		// rowOrder[0] is read as the anchor row on both paths, so at least one row must exist
		// before the later steps index into it.
		if(rowOrder.length < 2) {
			throw new IllegalArgumentException("Row order should have 2 or more values");			
		}
	}

	/**
	 * The anchor's own labels are passed on as the reference labels that decide the number format
	 * of each component's output.
	 */
	private List<String[]> handleFullDates(TimeDimension timeDimension, int numberOfLabelsToGenerate) {
		int[] rowOrder = timeDimension.getRowOrder();
		int firstLabelPosition = rowOrder[0];
		String[] firstLabels = timeDimension.getDateLabels(firstLabelPosition);
		Date initialDate = timeDimension.getDate(firstLabelPosition);
		ZonedDateTime current = TimeUtils.getZonedDateTime(initialDate, ZONE_ID);
		List<ZonedDateTime> forecastDates = getForecastedDates(timeDimension, current, numberOfLabelsToGenerate);
		return getLabelsFromDate(forecastDates, timeDimension, firstLabels, current);
	}

	/**
	 * Date i is computed as anchor + step * (offset + i) instead of by adding one step again and
	 * again, so month-end clamping does not build up. For example, Jan 31 + 1 month gives Feb 28
	 * or 29, but Jan 31 + 2 months still gives Mar 31.
	 */
	private List<ZonedDateTime> getForecastedDates(TimeDimension timeDimension, ZonedDateTime current,
			int numberOfLabelsToGenerate) {
		TimeDelta step = timeDimension.getTimeDelta();
		/*
		 * The forecast starts at the number of time points considered by the time dimension,
		 * adjusted by the forecast offset.
		 */
		int offset = timeDimension.getNumberOfTimePointsConsidered() - forecastOffset;
		
		// Stays false on the nested-time path, because that path uses a time dimension that is not
		// full-date.
		boolean allLastDay = false;
		
		// for non-timestamped cases, allLastDay function is not apply. 
		if (timeDimension.isFullDate()) {
			allLastDay = EndOfMonthUtils.allLastDay(timeDimension, ZONE_ID);
		}
		
		List<ZonedDateTime> forecastDates = new ArrayList<>();
		for (int i = 0; i < numberOfLabelsToGenerate; i++) {
			Tuple<Long, ChronoUnit> stepSize = step.getStepsAsChronoUnits();
			// A step with no ChronoUnit adds no date for that i, so the list can be shorter than
			// numberOfLabelsToGenerate.
			if (stepSize._2 != null) {
				ZonedDateTime newDate = current.plus((long) stepSize._1 * (offset + i), stepSize._2);
				// Example: an anchor of Feb 28 with a one-month step first gives Mar 28, and this
				// step moves it to Mar 31. Steps in other units are never adjusted.
				if (allLastDay && stepSize._2 == ChronoUnit.MONTHS){
					//If all are last days we will adjust the forecast to use
					//the last day of the month.
					newDate = newDate.withDayOfMonth(EndOfMonthUtils.getDaysInMonth(newDate));
				}
				forecastDates.add(newDate);
			} 
		}
		return forecastDates;
	}
	
	/**
	 * Output rows are sized to forecastDates and filled one column at a time. lastLabels is the
	 * anchor row's labels, indexed by component.
	 */
	private List<String[]> getLabelsFromDate(List<ZonedDateTime> forecastDates, TimeDimension timeDimension, String[] lastLabels, ZonedDateTime initialDate) {
		int numberOfTimeComponents = timeDimension.getNumberOfComponents();
		List<String[]> labelsForAllComponents = initializeListOfArrays(numberOfTimeComponents, forecastDates.size());
		boolean isWeekConceptPresent = ConceptUtils.isWeekConceptPresent(timeDimension);
		if (isWeekConceptPresent) {
			// Must happen before any label function runs, because the year and week functions call
			// calendar.setTime on this instance.
			calendar = Calendar.getInstance(TIME_ZONE);
			calendar.clear();
		}			
		for (int timeComponentIndex = 0; timeComponentIndex < numberOfTimeComponents; timeComponentIndex++) {
			String lastLabel = lastLabels[timeComponentIndex];
			List<String> labelsForOneComponent = getLabelsFromDateForOneComponent(timeDimension, timeComponentIndex,
					lastLabel, forecastDates, initialDate, isWeekConceptPresent);
			addComponentLabelsToList(labelsForAllComponents, labelsForOneComponent, timeComponentIndex);
		}
		return labelsForAllComponents;
	}

	private List<String> getLabelsFromDateForOneComponent(TimeDimension timeDimension, int conceptIndex,
			String lastLabel, List<ZonedDateTime> forecastDates, 
			ZonedDateTime initialDate, boolean isWeekConceptPresent) {
		Function<ZonedDateTime, String> timeFunction = getLabelFunction(timeDimension, conceptIndex,
				lastLabel, isWeekConceptPresent);
		// A time dimension whose only component is a TIME timestamp gets the rollover treatment.
		// Every other case maps each date straight through the formatter.
		if (timeDimension.getNumberOfComponents() == 1
				&& timeDimension.getTimestampConcept(0) == TimeConcept.TIME) { 
			return getLabelsForSingleTime(forecastDates, timeFunction, initialDate);
		} else {
			return forecastDates.stream().map(timeFunction).collect(Collectors.toList());
		}
	}

	/**
	 * Labels are formatted only while each date falls on the anchor's day of year. From the first
	 * date on another day, that date and every later one get "+n", where n counts dates rather
	 * than days. Example: anchor day 100 with forecasts on days 100, 100, 101, 101 gives label,
	 * label, "+1", "+2".
	 */
	private List<String> getLabelsForSingleTime(List<ZonedDateTime> forecastDates,
			Function<ZonedDateTime, String> timeFunction, ZonedDateTime initialDate) {
		List<String> generatedLabels = new ArrayList<>();
		if(forecastDates.size() > 0) {
			int firstDayOfYear = initialDate.getDayOfYear();
			boolean detectedRollOver = false;
			int rollOverCounter = 0;
			for (ZonedDateTime date : forecastDates) {
				if (!detectedRollOver) {
					if (date.getDayOfYear() == firstDayOfYear) {
						generatedLabels.add(timeFunction.apply(date));
					} else {
						detectedRollOver = true;
					}
				} 
				if (detectedRollOver) {
					rollOverCounter++;
					// The counter uses the context-locale numberFormat, not the format parsed from
					// any existing label.
					generatedLabels.add("+"+ numberFormat.format(rollOverCounter));
				}
			}
		}
		return generatedLabels;
	}

	/**
	 * Components are processed from right to left, and each one's carry-over list replaces the
	 * previous one, so a component only sees the carry-overs of the component just to its right.
	 * The first component handled starts with an empty list.
	 */
	private List<String[]> handleNonFullDates(TimeDimension timeDimension, int numberOfLabelsToGenerate) {
		int numberOfTimeComponents = timeDimension.getNumberOfComponents();
		List<String[]> labelsForAllComponents = initializeListOfArrays(numberOfTimeComponents, numberOfLabelsToGenerate);	
		//Left to right conceptual ordering e.g. year, month, day and we process the concepts in
		//reverse order
		List<TimeDelta> carryOverList = new ArrayList<>();
		for (int i = numberOfTimeComponents - 1; i >= 0; i--) {
			TimeConcept concept = timeDimension.concept(i);
			// A cyclical TIME component produces day-based carry-overs for the components to its
			// left. Any other component must be a non-timestamp concept, or the call fails.
			if (concept == TimeConcept.TIME && ConceptUtils.isCyclical(i)) {
				Tuple<List<String>, List<TimeDelta>> labelsAndCarryOverForOneComponent = handleNestedTime(timeDimension, i, numberOfLabelsToGenerate);
				carryOverList = labelsAndCarryOverForOneComponent._2;
				addComponentLabelsToList(labelsForAllComponents, labelsAndCarryOverForOneComponent._1, i);
			} else if(concept.isNonTimestamp()) {
				Tuple<List<String>, List<TimeDelta>> labelsAndCarryOverForOneComponent = handleTimeConcept(carryOverList, timeDimension, numberOfLabelsToGenerate, i, locale);
				List<String> labelsForOneComponent = labelsAndCarryOverForOneComponent._1;
				carryOverList = labelsAndCarryOverForOneComponent._2;
				addComponentLabelsToList(labelsForAllComponents, labelsForOneComponent, i);
			} else {
				throw new IllegalArgumentException(UNSUPPORTED_CONCEPT);
			}
		}
		return labelsForAllComponents;
	}

	private Tuple<List<String>, List<TimeDelta>> handleTimeConcept(List<TimeDelta> carryOverList,
			TimeDimension timeDimension,
			int numberOfLabelsToGenerate, int componentIndex, Locale locale) {
		TimeConcept concept = timeDimension.concept(componentIndex);
		TimeLabel timeLabel = getTimeLabel(timeDimension, componentIndex, concept, locale);
		//Start with zero carry over when no lower component has provided one
		if (carryOverList.isEmpty()) {
			initializeCarryOverList(carryOverList,
					numberOfLabelsToGenerate, concept);
		}
		// The label objects receive forecastOffset directly and work out the step position
		// themselves from the time dimension.
		List<Tuple<String, TimeDelta>> labelsAndCarryOverForOneComponent = timeLabel.getNextNLabels(forecastOffset, 
				numberOfLabelsToGenerate, carryOverList);
		return postProcessCyclicalAndIndexingLabels(labelsAndCarryOverForOneComponent, concept);
	}

	/**
	 * Each zero delta uses the current concept's unit, one delta per label to generate.
	 */
	private void initializeCarryOverList(List<TimeDelta> carryOverList, int numberOfLabelsToGenerate, TimeConcept concept) {		
		for(int j=0; j<numberOfLabelsToGenerate; j++) {
			TimeDelta delta = new TimeDelta(0L, concept.getUnit());
			carryOverList.add(delta);
		}		
	}

	/**Splits the generated label and carry over pairs into separate lists.
	 */
	private Tuple<List<String>, List<TimeDelta>> postProcessCyclicalAndIndexingLabels(List<Tuple<String, TimeDelta>> labelsAndCarryOverForOneComponent, 
			TimeConcept concept) {
		List<String> labelsForOneComponent = new ArrayList<>();
		List<TimeDelta> carryOvers = new ArrayList<>();
		// The pairs are split in order, so the i-th label and the i-th carry-over both still
		// belong to forecast row i, which the later components depend on.
		labelsAndCarryOverForOneComponent.stream().forEach(value -> {
			labelsForOneComponent.add(value._1);
			carryOvers.add(value._2);
		});
		return Tuple.of(labelsForOneComponent, carryOvers);
	}

	//TODO: Do we need to consider TimeDelta other than DAY?
	private Tuple<List<String>, List<TimeDelta>> handleNestedTime(TimeDimension timeDimension,
			int conceptIndex, int numberOfLabelsToGenerate) {
		// Only when the step unit counts as a unit of time are real dates projected. Otherwise the
		// anchor's time label repeats for every row, with a zero-day carry-over.
		int initialRowIndex = timeDimension.getRowOrder()[0];
		String initialLabel = timeDimension.getDateLabels(initialRowIndex)[conceptIndex];
		TimeUnit deltaUnit = timeDimension.getTimeDelta().getUnit();
		if(TimeUtils.isUnitOfTime(deltaUnit)) {
			return generateNestedTimeLabels(initialLabel, numberOfLabelsToGenerate,
					timeDimension, conceptIndex);
		} else {
			return reuseNestedTimeLabels(initialLabel, numberOfLabelsToGenerate);
		}
	}

	/**
	 * Every row gets the anchor label unchanged, and nothing carries over to the components on the
	 * left.
	 */
	private Tuple<List<String>, List<TimeDelta>> reuseNestedTimeLabels(
			String initialLabel, int numberOfLabelsToGenerate) {
		List<TimeDelta> carryOverFromThisComponent = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		IntStream.range(0, numberOfLabelsToGenerate).forEach(j -> {
			labels.add(initialLabel);
			carryOverFromThisComponent.add(new TimeDelta(0L, TimeUnit.DAY));
		});
		return Tuple.of(labels, carryOverFromThisComponent);
	}

	private Tuple<List<String>, List<TimeDelta>> generateNestedTimeLabels(String initialLabel,
			int numberOfLabelsToGenerate, TimeDimension timeDimension,
			int conceptIndex) {
		// Reads the date for this one component of the anchor row, not the whole row's date.
		Date initialDate = timeDimension.getDate(timeDimension.getRowOrder()[0], conceptIndex);
		ZonedDateTime current = TimeUtils.getZonedDateTime(initialDate, ZONE_ID);
		List<ZonedDateTime> forecastDates = getForecastedDates(timeDimension, current, numberOfLabelsToGenerate);
		ZonedDateTime previousDate = current;
		// Passes false for the week flag, so this path never needs the Calendar field.
		List<String> labels = getLabelsFromDateForOneComponent(timeDimension, conceptIndex, initialLabel, forecastDates, current, false);
		//Time delta is in days from the time dimension
		List<TimeDelta> carryOverFromThisComponent = new ArrayList<>();
		// The carry-over is the number of calendar days from the previous forecast, starting from
		// the initial date. Initial day 100 with forecasts on days 100, 101 and 101 gives 0, 1, 0.
		for (int j = 0; j < forecastDates.size(); j++) {
			ZonedDateTime zonedDateTime = forecastDates.get(j);
			// Comparing local dates counts calendar days crossed, so a step from 23:00 to 01:00
			// the next day counts as 1, not 0.
			long days = ChronoUnit.DAYS.between(previousDate.toLocalDate(), zonedDateTime.toLocalDate());
			carryOverFromThisComponent.add(new TimeDelta(days, TimeUnit.DAY));
			previousDate = zonedDateTime;
		}
		return Tuple.of(labels, carryOverFromThisComponent);
	}

	/**
	 * This uses the time dimension's own locale, not the context locale held in the field.
	 * Timestamp components are formatted with their format string. Every other component's output
	 * format follows how lastLabel parsed as a number.
	 */
	private Function<ZonedDateTime, String> getLabelFunction(TimeDimension timeDimension, int timeComponentIndex,
			String lastLabel, boolean isWeekConceptPresent) {
		Function<ZonedDateTime, String> timeFunction;
		TimeConcept concept = timeDimension.concept(timeComponentIndex);
		Locale locale = timeDimension.getLocale();
		boolean isZeroIndexed = timeDimension.isComponentZeroIndexed(timeComponentIndex);
		if (concept.isTimestamp()) {
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern(timeDimension.getFormatString(timeComponentIndex));
			return parameter -> parameter.format(formatter);
		}
		else {
			timeFunction = null;
			// When present, the NumberFormat in this result formats all numeric outputs. When it
			// is empty, numbers are written with Integer.toString.
			Optional<Tuple<NumberFormat, Double>> labelInfo = LabelUtils.getDoubleValue(lastLabel, numberFormat, defaultNumberFormat);
			// YEAR is checked before the cyclical test, so a year component never reaches the
			// cyclical switch.
			if (concept == TimeConcept.YEAR) {
				timeFunction = parameter -> getLabelForYear(labelInfo, parameter, isWeekConceptPresent, isZeroIndexed, timeDimension.isTwoDigitYear());
			} else if(ConceptUtils.isCyclical(timeComponentIndex)){
				timeFunction = getLabelFunctionForCyclicalConcepts(timeDimension, timeComponentIndex, concept, locale,
						lastLabel, isZeroIndexed, labelInfo);
			} else {
				throw new IllegalArgumentException(UNSUPPORTED_CONCEPT);
			}
		}
		return timeFunction;		
	}

	/**
	 * The steps run in this order: week-year replaces the calendar year, then zero-indexing
	 * subtracts one, then two-digit years keep the remainder. For example, 2000, zero-indexed and
	 * two-digit, becomes 1999 and then 99.
	 */
	private String getLabelForYear(Optional<Tuple<NumberFormat, Double>> labelInfo, ZonedDateTime forecastedDate,
			boolean isWeekConceptPresent, boolean isZeroIndexed, boolean isTwoDigitYear) {
		int year = forecastedDate.getYear();
		if (isWeekConceptPresent) year = getWeekYear(forecastedDate); 
		if (isZeroIndexed) year--;
		if (isTwoDigitYear) year = year % 100;
		return formatIntegerOutput(labelInfo, year);
	}

	/**
	 * Calendar.getWeekYear follows the calendar's week rules, so a date in the last days of
	 * December can report the next year.
	 */
	private int getWeekYear(ZonedDateTime dateTime) {
		calendar.setTime(Date.from(dateTime.toInstant()));
		return calendar.getWeekYear();
	}

	/**
	 * The MONTH and DAY_OF_WEEK functions build a new CyclicalTextLabels for each date and pass
	 * lastLabel, so the output follows that label's text or numeric style.
	 */
	private Function<ZonedDateTime, String> getLabelFunctionForCyclicalConcepts(TimeDimension timeDimension,
			int componentIndex, TimeConcept concept, Locale locale, String lastLabel, boolean isZeroIndexed,
			Optional<Tuple<NumberFormat, Double>> labelInfo) {
		Function<ZonedDateTime, String> timeFunction;
		switch (concept) {
		case MONTH:
			timeFunction = dateTime -> {
				// java.time months run from 1 to 12, so zero-indexed months run from 0 to 11.
				int month = isZeroIndexed ? dateTime.getMonth().getValue() - 1 : dateTime.getMonth().getValue();
				CyclicalTextLabels monthOfTheYear = new CyclicalTextLabels(locale, timeDimension, componentIndex);
				return monthOfTheYear.getLabelsFromIntegerValues(lastLabel, Arrays.asList(month), isZeroIndexed).get(0);
			};
			break;
		case DAY_OF_WEEK:
			timeFunction = dateTime -> {
				// DayOfWeek values run from 1 (Monday) to 7 (Sunday). The value is taken modulo
				// the concept's cycle length and always passed as zero-indexed. A numeric result
				// is then raised by one for one-indexed components, and text names come back
				// unchanged.
				int dayOfWeek = dateTime.getDayOfWeek().getValue() % concept.getCycleLength();
				CyclicalTextLabels daysOfWeek = new CyclicalTextLabels(locale, timeDimension, componentIndex);
				String result = daysOfWeek.getLabelsFromIntegerValues(lastLabel, Arrays.asList(dayOfWeek), true).get(0);
				if (!isZeroIndexed && StringUtils.isNumeric(result)) {
					return String.valueOf(Integer.parseInt(result) + 1);
				} else {
					return result;
				}
			};
			break;
		case DAY_OF_MONTH: 
			if (isZeroIndexed) {
				timeFunction = dateTime -> formatIntegerOutput(labelInfo, dateTime.getDayOfMonth() - 1);
			} else {
				timeFunction = dateTime -> formatIntegerOutput(labelInfo, dateTime.getDayOfMonth());
			}
			break;
		case DAY_OF_YEAR: 
			if (isZeroIndexed) {
				timeFunction = dateTime -> formatIntegerOutput(labelInfo, dateTime.getDayOfYear() - 1);
			} else {
				timeFunction = dateTime -> formatIntegerOutput(labelInfo, dateTime.getDayOfYear());
			}
			break;
		// Hour, minute and second use their java.time ranges as they are, with no zero-index
		// adjustment.
		case HOUR:
			timeFunction = dateTime -> formatIntegerOutput(labelInfo, dateTime.getHour());					
			break;
		case MINUTE:
			timeFunction = dateTime -> formatIntegerOutput(labelInfo, dateTime.getMinute());					
			break;
		case SECOND:
		case SECOND_MINUTE:
			timeFunction = dateTime -> formatIntegerOutput(labelInfo, dateTime.getSecond());
			break;
		case QUARTER:
			timeFunction = dateTime -> getLabelFunctionForQuarterCyclical(dateTime, lastLabel, isZeroIndexed, labelInfo);
			break;
		case WEEK:
			timeFunction = dateTime -> getLabelForWeekCyclical(labelInfo, isZeroIndexed, dateTime);
			break;
			default: throw new IllegalArgumentException(UNSUPPORTED_CONCEPT);
		} 
		return timeFunction;
	}

	/**
	 * WEEK_OF_YEAR follows the same Calendar week rules as getWeekYear, and zero-indexing moves
	 * week 1 to week 0.
	 */
	private String getLabelForWeekCyclical(Optional<Tuple<NumberFormat, Double>> labelInfo, boolean isZeroIndexed,
			ZonedDateTime dateTime) {
		calendar.setTime(Date.from(dateTime.toInstant()));
		int calendarWeek = calendar.get(Calendar.WEEK_OF_YEAR);
		int week = isZeroIndexed ? calendarWeek - 1 : calendarWeek;
		return formatIntegerOutput(labelInfo, week);
	}

	private String formatIntegerOutput(Optional<Tuple<NumberFormat, Double>> labelInfo, int value) {
		if (labelInfo.isPresent()) {
			NumberFormat format = labelInfo.get()._1;
			return format.format(value);
		} else {
			return Integer.toString(value);
		}
	}

	/**
	 * Months map to quarters by ceil(month / 3). For example, May (5) gives ceil(1.67) = 2, or 1
	 * when zero-indexed. Numeric labels use the parsed format. Otherwise the text part from
	 * parseQuarter goes before the number when the label's number does not start it, as in "Q3",
	 * and after the number when it does.
	 */
	private String getLabelFunctionForQuarterCyclical(ZonedDateTime dateTime, String lastLabel,
			boolean isZeroIndexed, Optional<Tuple<NumberFormat, Double>> labelInfo) {
		double monthValue = dateTime.getMonthValue();
		int quarterValue = (int) Math.ceil(monthValue / 3.0);
		if (isZeroIndexed)  quarterValue--;
		String quarterNumber = Integer.toString(quarterValue);
		if (labelInfo.isPresent()) {
			NumberFormat format = labelInfo.get()._1;
			return format.format(quarterValue);
		} else {
			Tuple<String, Integer> quarter = TimeUtils.parseQuarter(lastLabel);
			return lastLabel.indexOf(quarter._2.toString()) != 0 ? quarter._1 + quarterNumber : quarterNumber + quarter._1;
		}
	}

	/**
	 * Day-of-week and month components get text labels when they are cyclical or non-numeric,
	 * unless they are treated as categorical. Every other component gets cyclical or plain index
	 * labels, depending on isCyclical.
	 */
	private TimeLabel getTimeLabel(TimeDimension timeDimension, int componentIndex, TimeConcept concept, Locale locale) {
		boolean isNumeric = timeDimension.isComponentNumeric(componentIndex);
		boolean isTextIndexingConcept = ConceptUtils.isTextIndexingConcept(concept, componentIndex);
		if ((handleAsDayOfTheWeek(concept, componentIndex, isNumeric) || handleAsMonthOfTheYear(concept, componentIndex, isNumeric)) 
				&& !timeDimension.isTreatAsCategorical(componentIndex)) {
			CyclicalTextLabels textLabels = new CyclicalTextLabels(locale, timeDimension, componentIndex);
			textLabels.setTreatAsIndexing(isTextIndexingConcept);
			return textLabels;
		} else {
			if (ConceptUtils.isCyclical(componentIndex)) {
				return new CyclicalIndexLabels(locale, timeDimension, componentIndex);
			} else {
				return new IndexLabels(locale, timeDimension, componentIndex);
			}
		}
	}

	/**
	 * isCyclical is checked by component position, not by concept.
	 */
	private boolean handleAsDayOfTheWeek(TimeConcept concept, int indexInTimeDimension, boolean isNumeric) {
		return concept == TimeConcept.DAY_OF_WEEK && (ConceptUtils.isCyclical(indexInTimeDimension) || !isNumeric);
	}

	private boolean handleAsMonthOfTheYear(TimeConcept concept, int indexInTimeDimension, boolean isNumeric) {
		return concept == TimeConcept.MONTH && (ConceptUtils.isCyclical(indexInTimeDimension) || !isNumeric);
	}

	/**
	 * Every row starts with null entries, and each entry is filled in once that component's column
	 * has been computed.
	 */
	private List<String[]> initializeListOfArrays(int numberOfTimeComponents, int lengthOfList) {
		List<String[]> labelsForAllComponents = new ArrayList<>();
		IntStream.range(0, lengthOfList).forEach(i -> labelsForAllComponents.add(new String[numberOfTimeComponents]));
		return labelsForAllComponents;
	}

	/**
	 * Writes column componentIndex of each row in place. labels must have at least as many entries
	 * as there are rows, or labels.get throws.
	 */
	private void addComponentLabelsToList(List<String[]> labelsForAllComponents, List<String> labels, int componentIndex) {
		for (int i = 0; i < labelsForAllComponents.size(); i++) {
			String[] labelsForOneRow = labelsForAllComponents.get(i);
			labelsForOneRow[componentIndex] = labels.get(i);
			labelsForAllComponents.set(i, labelsForOneRow);
		}
	}

}
