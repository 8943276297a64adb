package com.ibm.bi.predict.algorithms.forecasting.timedimension;

import com.ibm.bi.predict.algorithms.forecasting.concepts.TimeConcept;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Wraps a single UTC <code>Calendar</code> so that it can be reused for
 * date related operations instead of creating new <code>Calendar</code> objects.
 */
class CalendarWrapper {
	private final static Logger LOGGER = PredictLoggerFactory.getLogger(CalendarWrapper.class);
	
	private final TimeZone timeZone;
	private final ZoneId zoneId;
	private final Calendar calendar;

	/**
	 * Create a new wrapper.
	 */
	CalendarWrapper() {
		this.timeZone = TimeZone.getTimeZone("UTC");
		this.zoneId = this.timeZone.toZoneId();
		this.calendar = Calendar.getInstance(this.timeZone);
		// Starting from a cleared calendar means any field never set later falls back to 1 January
		// 1970, 00:00:00.000 UTC.
		this.calendar.clear();
	}
	
	/**
	 * Get a copy of the date with the milliseconds field set to zero.
	 * 
	 * @return with the milliseconds field set to zero
	 */
	Date getTimeWithZeroMilliSecond() {
		// Only the milliseconds are reset. All other fields keep whatever earlier calls left on
		// the shared calendar.
		this.calendar.set(Calendar.MILLISECOND, 0); 
		return this.calendar.getTime();
	}
	
	/** 
	 * Create a new time by year.
	 * 
	 * @param year the year
	 * @return a date in that year
	 */
	Date getTimeByYear(int year) {
		// Clearing first stops fields from earlier calls leaking in, so the result is always 1
		// January of that year, 00:00 UTC.
		this.calendar.clear();
        this.calendar.set(Calendar.YEAR, year);
        return this.calendar.getTime();
	}
	
	/**
	 * Create a new date by year and quarter.
	 * 
	 * @param year the year
	 * @param quarter the quarter
	 * @return the date in the specified year and quarter
	 */
	Date getTimeByYearAndQuarter(int year, int quarter) {
		this.calendar.clear();
        this.calendar.set(Calendar.YEAR, year);
        // Quarter q maps to month 3*(q-1): quarter 1 is January and quarter 3 is July. The
        // calendar is lenient by default, so quarter 5 rolls into January of the next year.
        this.calendar.set(Calendar.MONTH, Calendar.JANUARY + 3 * (quarter - 1));
        return this.calendar.getTime();
	}

	/**
	 * Set the time that the wrapper is considered to be representing.
	 * 
	 * @param time the time
	 */
	void setTime(Date time) {
		this.calendar.setTime(time);
	}

	/**
	 * @return time zone associated with the wrapper
	 */
	TimeZone getTimeZone() {
		return timeZone;
	}

	/**
	 * Helper function for setting the hour, minute and second of the calendar from <code>Date</code>.
	 * 
	 * @param time the date to set on the calendar
	 */
	void setZonedDateTime(Date time) {
		// The instant is read in the wrapper's UTC zone so the hour, minute and second agree with
		// the calendar. The date fields are left untouched.
		ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(time.toInstant(), this.zoneId);		
		this.calendar.set(Calendar.HOUR_OF_DAY, zonedDateTime.getHour());
		this.calendar.set(Calendar.MINUTE, zonedDateTime.getMinute());
		this.calendar.set(Calendar.SECOND, zonedDateTime.getSecond());
	}

	/**
	 * Apply a numeric component to the calendar.
	 * 
	 * @param timeComponent the component            
	 * @param index the value, shifted by one if the component is zero-indexed but the concept is not
	 */
	void applyComponentToCalendar(TimeComponent timeComponent, int index) {
		boolean isZeroIndexed = false;
		TimeConcept concept = timeComponent.getConcept();
		if(timeComponent.getConcept().isNonTimestamp()) {
			isZeroIndexed = concept.isZeroIndexed();
		}
		int value = index;
		// A zero-indexed component gets one added, unless its non-timestamp concept is itself
		// zero-indexed. For example, month 0 becomes 1, which is January.
		if(timeComponent.isZeroIndexed() && !isZeroIndexed) {
			value = index + 1;
		}
		switch(concept) {
			case YEAR:
				calendar.set(Calendar.YEAR, value);
				break;
			case QUARTER:
				calendar.set(Calendar.MONTH, Calendar.JANUARY + (3 * (value - 1)));
				break;
			case MONTH:
				calendar.set(Calendar.MONTH, Calendar.JANUARY + (value - 1));
				break;
			case WEEK:
				calendar.set(Calendar.WEEK_OF_YEAR, value);
				// Pinning the day to Sunday makes a week number resolve to one definite date.
				calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				break;
			case DAY_OF_YEAR:
				calendar.set(Calendar.DAY_OF_YEAR, value);
				break;
			case DAY_OF_MONTH:
				calendar.set(Calendar.DAY_OF_MONTH, value);	
				break;
			case DAY_OF_WEEK:
				calendar.set(Calendar.DAY_OF_WEEK, value);
				break;
			case HOUR:
				calendar.set(Calendar.HOUR_OF_DAY, value);
				break;
			case MINUTE:
				calendar.set(Calendar.MINUTE, value);
				break;
			case SECOND:
				calendar.set(Calendar.SECOND, value);
				break;
			default:
				// Unhandled concepts leave the calendar unchanged.
				LOGGER.warn("Cannot handle nested concept " + concept);
		}
	}
	
	/**
	 * @return access to the underlying calendar. 
	 */
	Calendar getCalendar() {
		return this.calendar;
	}
}
