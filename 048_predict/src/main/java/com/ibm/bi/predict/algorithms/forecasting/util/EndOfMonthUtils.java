package com.ibm.bi.predict.algorithms.forecasting.util;

import com.ibm.bi.predict.algorithms.forecasting.concepts.ConceptUtils;
import com.ibm.bi.predict.algorithms.forecasting.concepts.TimeConcept;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeLimits;
import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;

import java.time.Month;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * Util for determine if a date is at the end of the month.
 *
 */
public class EndOfMonthUtils {

	/**
	 * Private constructor for a static util.
	 */
	private EndOfMonthUtils() {}

	/**
	 * Utility to calculate number of days in the month for an input date.
	 * 
	 * @param date
	 * @return
	 */
	public static int getDaysInMonth(ZonedDateTime date) {
		// get month from date
		final Month month = date.getMonth();
		//get if it is a leap year
		final boolean isLeapYear = TimeLimits.isLeapYear(date.getYear());
		// get length of month, ie number of days
		return month.length( isLeapYear );
	}
	
	/**
	 * Utility to calculate number of days in the month for an input index and
	 * time dimension.
	 * 
	 * @param labelIndex
	 * @param time
	 * @return
	 */
	public static int getDaysInMonth(int labelIndex, TimeDimension time) {		
		// labelIndex is a position in row order; rowOrder maps it to the position where the label
		// values are stored.
		final int labelPosition = time.getRowOrder()[labelIndex]; 
		double [] values = time.getLabelValues(labelPosition);
		//need to increment month by 1 as it's zero indexed then do a mod to 
		//correct december		
		if ( time.isComponentZeroIndexed(0)) {
			// Shifts zero-indexed months 0..11 to 1..12 by writing into the array returned by
			// getLabelValues.
			values[0] += 1;
		}
		// Maps 12 to 0. For example, December stored as 11 becomes 12 after the shift and then 0
		// here.
		final int month =  ((int)values[0])%12;
		//will be 12
		if (month == 0) {
			// The labels give no year, so February is always counted as 28 days.
			return Month.of(12).length(false);
		}
		return Month.of( month ).length(false);
	}
	
	/**
	 * Checks whether {@code date} falls on the last day of its month.
	 * 
	 * @param date
	 * @return
	 */
	public static boolean isLastDayOfMonth(ZonedDateTime date) {
		// For example, 2024-02-29 gives 29 == 29 and returns true; 2023-02-28 also returns true.
		return getDaysInMonth(date) == date.getDayOfMonth();
	}	
	
	/**
	 * Checks to see if the values for the date ( {@code labelValues}) represent the 
	 * last day in the month. Assume {@code labelValues} contain the values for a given
	 * index in the {@code time}. The underlying assumption is that the day of month
	 * and month are set as the highest concepts. If they are not, false is returned.
	 * 
	 * @param labelIndex
	 * @param labelValues
	 * @param time
	 * @return true if {@code labelValues} is the last day of the month, otherwise false.
	 */
	public static boolean isLastDayOfMonth(final int labelIndex, final double[] labelValues, final TimeDimension time) {

		// If month and day of month aren't the first two an easy check is returned
		if (! hasMonthAndDayAsHighestConcepts(time)) {
			// Returns false whenever the concepts are in another order, even for a date that is a
			// month end.
			return false;
		}

		// If heading into here we have the highest concept as month and the
		// second highest as day of month
		return (int) labelValues[1] == getDaysInMonth(labelIndex, time);
	}
	
	/**
	 * Check if all dates in a given time dimension are at the end of the month,
	 * returns false if this isn't the case.
	 * 
	 * @param timeDimension
	 * @param zoneId
	 * @return true if all days in {@code timeDimension} are last day of the month.
	 */
	public static boolean allLastDay(TimeDimension timeDimension, ZoneId zoneId ) {
		final int [] rowOrder = timeDimension.getRowOrder();
		for ( int i = 0; i < rowOrder.length; i++) {
			// Each date is converted in zoneId, so the day of month is the one seen in that zone.
			Date date = timeDimension.getDate( rowOrder[i] );
			ZonedDateTime current = TimeUtils.getZonedDateTime( date, zoneId );
			if (current.getDayOfMonth( ) != getDaysInMonth(current)) {
				return false;
			}
		}
		// An empty time dimension yields true.
		return true;
	}	
	
	/**
	 * Checks to see if two highest most concepts are month and day respectively
	 * 
	 * @param timeDimension
	 * @return	true if month and day are highest two concept, otherwise false
	 */
	public static boolean hasMonthAndDayAsHighestConcepts(TimeDimension timeDimension) {
		// Fewer than two components cannot hold both month and day.
		if ( timeDimension.getNumberOfComponents() < 2) {
			return false;
		}
		
		// Any concept accepted by ConceptUtils.isMonth may come first; the second must be exactly
		// DAY_OF_MONTH.
		return ConceptUtils.isMonth( timeDimension.concept(0) ) &&
				timeDimension.concept(1) == TimeConcept.DAY_OF_MONTH ;
	}		
	
}
