package com.ibm.bi.platform.scheduling.models.schedules;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.BaseModel;
import com.ibm.bi.platform.scheduling.rest.CMSchedule;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.io.Reader;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schedule model read from CMS data, a JSON object or a JSON reader. Only one period object
 * (daily, weekly, monthly, yearly or trigger) is kept. An intraday recurrence can accompany any
 * period except trigger.
 */
@ApiModel(value = "ScheduleInfo", description = "ScheduleInfo model")
public class ScheduleInfo implements BaseModel
{
	private static final Logger logger = LoggerFactory.getLogger(ScheduleInfo.class);
	
	/**
	 * Helper enum for different periods.
	 * <li>never
	 * <li>once
	 * <li>trigger
	 * <li>subscription
	 * <li>daily
	 * <li>weekly
	 * <li>monthlyAbsolute
	 * <li>monthlyRelative
	 * <li>yearlyAbsolute 
	 * <li>yearlyRelative
	 * <li>dailyWithIntradayRecurrence 
	 * <li>weeklyWithIntradayRecurrence
	 * <li>monthlyAbsoluteWithIntradayRecurrence
	 * <li>monthlyRelativeWithIntradayRecurrence
	 * <li>yearlyAbsoluteWithIntradayRecurrence
	 * <li>yearlyRelativeWithIntradayRecurrence
	 */

	public enum SCHEDULE_TYPE {
		/** The instances are not scheduled to run. */
		never,
		/** The instances are scheduled to run once. */
		once,
		/** The instances are scheduled to run upon triggering of a specific event in the system. */
		trigger,
		/** The instances are scheduled to run at subscription. */
		subscription,
		/** The instances are scheduled to run daily. */
		daily,
		/** The instances are scheduled to run weekly. */
		weekly,
		/** The instances are scheduled to run monthly relative to the month. */
		monthlyAbsolute,
		/** The instances are scheduled to run monthly relative to the weeks of the month. */
		monthlyRelative,
		/** The instances are scheduled to run yearly relative to the year. */
		yearlyAbsolute,
		/** The instances are scheduled to run yearly relative to the months of the year. */
		yearlyRelative,
		/** The instances are repeatedly scheduled to run daily. */
		dailyWithIntradayRecurrence,
		/** The instances are repeatedly scheduled to run weekly. */
		weeklyWithIntradayRecurrence,
		/** The instances are repeatedly scheduled to run monthly relative to the month. */
		monthlyAbsoluteWithIntradayRecurrence,
		/** The instances are repeatedly scheduled to run monthly relative to the weeks of the month. */
		monthlyRelativeWithIntradayRecurrence,
		/** The instances are repeatedly scheduled to run yearly relative to the year. */
		yearlyAbsoluteWithIntradayRecurrence,
		/** The instances are repeatedly scheduled to run yearly relative to the months of the year. */
		yearlyRelativeWithIntradayRecurrence;
	}
	
	/**
	 * Helper enum for termination types
	 * <li>indefinite
	 * <li>onDate
	 */
	public enum SCHEDULE_ENDTYPE {
		/** The instances are scheduled to run indefinitely. */
		indefinite,
		/** The instances are scheduled to stop running after the specified date. */
		onDate;
	}
	
	/** Helper enum for the months of the year. */ 
	public enum SCHEDULE_MONTH {
		/**
		 * Constant names are the exact strings read by valueOf and written by name() in the period
		 * classes, so renaming or recasing one changes the accepted JSON values.
		 */
		january, february, march, april, may, june, july, august, september, october, november, december;
	}
	
	/** Helper enum for the weeks of the month. */ 
	public enum SCHEDULE_WEEK {
		first, second, third, fourth, last;
	}
	
	/** Helper enum for the days of the week. */ 
	public enum SCHEDULE_DAY {
		sunday, monday, tuesday, wednesday, thursday, friday, saturday;
	}

	/** The type of the period of schedule execution. */ 
	protected SCHEDULE_TYPE type;
	
	/** If false, the schedule is disabled. */
	protected boolean active;
	
	/** The date string of the start date and time of schedule execution. It is required. */
	protected String startDate;
	
	/** The date string of the end date and time of schedule execution. It is required if the endType is onDate. */
	protected String endDate;
	
	/** The type of termination, either indefinite or onDate.  It is required. */
	protected SCHEDULE_ENDTYPE endType;

	/** The schedule is run every N periods. It is required. */
	protected Long everyNPeriods = new Long(0);
	
	/** Timezone ID of the schedule. Such as an abbreviation such as 'PST', a full name such as 'Canada/Newfoundland', or a custom ID such as 'GMT-3:30'.*/
	protected TimeZone timezone;
	
	/** Present if the recurrence of a period is 'daily'. */
	protected DailyInfo daily;
	
	/** Present if the recurrence of a period is 'weekly'. */
	protected WeeklyInfo weekly;
	
	/** Present if the recurrence of a period if 'monthly' relative to the weeks of a month. */
	protected MonthlyRelativeInfo monthlyRelative;

	/** Present if the recurrence of a period if 'monthly' relative to the month. */
	protected MonthlyAbsoluteInfo monthlyAbsolute;
	
	/** Present if the recurrence of a period is 'yearly' relative to the year. */
	protected YearlyAbsoluteInfo yearlyAbsolute;
	
	/** Present if the recurrence of a period is 'yeary' relative to the months of a year. */
	protected YearlyRelativeInfo yearlyRelative;
	
	/** Present if the recurrence is triggered by some event in the system. */
	protected TriggerInfo trigger;
	
	/** Present if the recurrence of a period is intra-day. */
	protected IntradayRecurrence intradayRecurrence;
	
	/** The name of the owner of the schedule */
	protected String ownerName;

	/** The last modification time of the schedule */
	protected String modificationTime;
	
	/**
	 * Constructor from CMS representation
	 * @param schedule CMSchedule object
	 * @throws ScheduleException
	 */
	public ScheduleInfo(CMSchedule schedule) throws ScheduleException {
		
		// valueOf is case-sensitive and throws IllegalArgumentException for an unknown name. The
		// type is set before fromJSON runs, so updateCalculated leaves it as given here.
		this.type = SCHEDULE_TYPE.valueOf(schedule.getScheduleType());
		
		// All the schedule types has base properties.
		fromJSON(schedule.getJson());
		
		// Each WithIntradayRecurrence case deliberately has no break. It builds the recurrence and
		// then falls into its base case, which builds the period object. Adding a break would drop
		// the period object for those types.
		switch (this.type) {
			case dailyWithIntradayRecurrence:
				this.intradayRecurrence = new IntradayRecurrence(schedule.getJson());
			case daily:
				this.daily = new DailyInfo(schedule.getJson());
				break;
			case weeklyWithIntradayRecurrence:
				this.intradayRecurrence = new IntradayRecurrence(schedule.getJson());
			case weekly:
				this.weekly = new WeeklyInfo(schedule.getJson());
				break;
			case monthlyAbsoluteWithIntradayRecurrence:
				this.intradayRecurrence = new IntradayRecurrence(schedule.getJson());
			case monthlyAbsolute:
				this.monthlyAbsolute = new MonthlyAbsoluteInfo(schedule.getJson());
				break;
			case monthlyRelativeWithIntradayRecurrence:
				this.intradayRecurrence = new IntradayRecurrence(schedule.getJson());
			case monthlyRelative:
				this.monthlyRelative = new MonthlyRelativeInfo(schedule.getJson());
				break;
			case yearlyAbsoluteWithIntradayRecurrence:
				this.intradayRecurrence = new IntradayRecurrence(schedule.getJson());
			case yearlyAbsolute:
				this.yearlyAbsolute = new YearlyAbsoluteInfo(schedule.getJson());
				break;
			case yearlyRelativeWithIntradayRecurrence:
				this.intradayRecurrence = new IntradayRecurrence(schedule.getJson());
			case yearlyRelative:
				this.yearlyRelative = new YearlyRelativeInfo(schedule.getJson());
				break;
			case trigger:
				this.trigger = new TriggerInfo(schedule.getJson());
				break;
			// never, once and subscription carry only the base properties read by fromJSON.
			default:
		}
	}
	
	/**
	 * Construct from a Json object
	 * @param json JsonObject schedule object model
	 * @throws ScheduleException
	 */
	public ScheduleInfo(JsonObject json) throws ScheduleException {
		
		// A null json returns at once and leaves the defaults: active false, everyNPeriods 0, type
		// null.
		fromJSON(json);
	}

	/**
	 * Construct from a reader
	 * @param reader Reader Json reader for a schedule object model
	 * @throws ScheduleException
	 */
	public ScheduleInfo(Reader reader) throws ScheduleException {
		
		// Only an IOException is wrapped as schedule_load_failed. The parsed top-level value must
		// be a JSON object for the cast to succeed.
		JsonParser parser = new JsonParser();
		try {
			fromJSON((JsonObject) parser.parse(reader));
		} catch (IOException e) {
			throw new ScheduleException(SchedulingMessageKeys.schedule_load_failed, e);
		}
	}
	
	/**
	 * Infers the type from which period object is present, only when no type was set. never, once
	 * and subscription are never inferred. The type stays null when no period object exists. Must
	 * run after the period and intradayRecurrence fields are filled.
	 */
	private void updateCalculated() {
		
		if (type == null) {
			if (daily != null) {
				if (this.intradayRecurrence != null) {
					this.type = SCHEDULE_TYPE.dailyWithIntradayRecurrence;
				}
				else {
					this.type = SCHEDULE_TYPE.daily;
				}
			}
			else if (weekly != null) {
				if (this.intradayRecurrence != null) {
					this.type = SCHEDULE_TYPE.weeklyWithIntradayRecurrence;
				}
				else {
					this.type = SCHEDULE_TYPE.weekly;
				}
			}
			else if (monthlyRelative != null) {
				if (this.intradayRecurrence != null) {
					this.type = SCHEDULE_TYPE.monthlyRelativeWithIntradayRecurrence;
				}
				else {
					this.type = SCHEDULE_TYPE.monthlyRelative;
				}
			}
			else if (monthlyAbsolute != null) {
				if (this.intradayRecurrence != null) {
					this.type = SCHEDULE_TYPE.monthlyAbsoluteWithIntradayRecurrence;
				}
				else {
					this.type = SCHEDULE_TYPE.monthlyAbsolute;
				}
			}
			else if (yearlyAbsolute != null) {
				if (this.intradayRecurrence != null) {
					this.type = SCHEDULE_TYPE.yearlyAbsoluteWithIntradayRecurrence;
				}
				else {
					this.type = SCHEDULE_TYPE.yearlyAbsolute;
				}
			}
			else if (yearlyRelative != null) {
				if (this.intradayRecurrence != null) {
					this.type = SCHEDULE_TYPE.yearlyRelativeWithIntradayRecurrence;
				}
				else {
					this.type = SCHEDULE_TYPE.yearlyRelative;
				}
			}
			else if (trigger != null) {
				this.type = SCHEDULE_TYPE.trigger;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.scheduling.models.BaseModel#fromJSON(com.ibm.bi.json.JsonObject)
	 */
	@Override
	public void fromJSON(JsonObject json) throws ScheduleException {
		
		// A null json leaves every field unchanged rather than failing.
		if (json == null) return;	// nothing to do here
		
		this.startDate = json.getString("startDate");
		
		if (json.containsKey("endDate")) {
			this.endDate = json.getString("endDate");
		}
		
		// This replaces the default 0 with whatever getLong returns, even when the key is absent.
		this.everyNPeriods = json.getLong("everyNPeriods");
		
		if (json.containsKey("active")) {
			this.active = json.getBoolean("active");
		}
		else {
			// A missing "active" key means enabled, unlike a null json, which leaves active false.
			this.active = true;
		}
		
		// "timezone" wins over "timeZoneID" when both are present. TimeZone.getTimeZone maps an
		// unrecognised ID to GMT rather than failing.
		if (json.containsKey("timezone")) {
			this.timezone = TimeZone.getTimeZone(json.getString("timezone"));
		}
		else if (json.containsKey("timeZoneID")) {
			String timezone = json.getString("timeZoneID");
			if (timezone != null) {
				this.timezone = TimeZone.getTimeZone(timezone);
			}
		}
		
		// Any value other than "indefinite" (any case) becomes onDate, including a missing
		// endType.
		if ("indefinite".equalsIgnoreCase(json.getString("endType"))) {
			this.endType = SCHEDULE_ENDTYPE.indefinite;
		}
		else {
			this.endType = SCHEDULE_ENDTYPE.onDate;
		}
		
		// Only the first key found in this order is read. Later period keys in the same object are
		// ignored.
		if (json.containsKey("daily")) {
			this.daily = new DailyInfo(json.getObject("daily"));
		}
		else if (json.containsKey("weekly")) {
			this.weekly = new WeeklyInfo(json.getObject("weekly"));
		}
		else if (json.containsKey("monthlyAbsolute")) {
			this.monthlyAbsolute = new MonthlyAbsoluteInfo(json.getObject("monthlyAbsolute"));
		}
		else if (json.containsKey("monthlyRelative")) {
			this.monthlyRelative = new MonthlyRelativeInfo(json.getObject("monthlyRelative"));
		}
		else if (json.containsKey("yearlyAbsolute")) {
			this.yearlyAbsolute = new YearlyAbsoluteInfo(json.getObject("yearlyAbsolute"));
		}
		else if (json.containsKey("yearlyRelative")) {
			this.yearlyRelative = new YearlyRelativeInfo(json.getObject("yearlyRelative"));
		}
		else if (json.containsKey("trigger")) {
			this.trigger = new TriggerInfo(json.getObject("trigger"));
		}
		
		// Read regardless of the period, so it is kept even alongside a trigger.
		if (json.containsKey("intradayRecurrence")) {
			this.intradayRecurrence = new IntradayRecurrence(json.getObject("intradayRecurrence"));
		}
		else {		
			logger.debug("intradayRecurrence is empty");
		}
		
		// When "owner" is present, "ownerName" is ignored, even if the owner array is null or
		// empty. Only the first owner's defaultName is used.
		if (json.containsKey("owner")) {
			JsonArray ownerArray = json.getArray("owner");
			if (ownerArray != null && ownerArray.size() > 0) {
				this.ownerName = ownerArray.getObject(0).getString("defaultName");
			}
		}
		else if (json.containsKey("ownerName")) {
			this.ownerName = json.getString("ownerName");
		}
		
		this.modificationTime = json.getString("modificationTime");
		
		// Must stay last, because the inferred type depends on the fields set above.
		updateCalculated();
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.scheduling.models.BaseModel#toJSON()
	 */
	@Override
	public JsonObject toJSON() throws ScheduleException {
		
		JsonObject json = new JsonObject();
		
		json.put("active", new Boolean(this.active));
		
		// "type" is written but fromJSON never reads it. A round trip relies on updateCalculated
		// inferring the type again from the period object.
		json.put("type", getType());
		
		json.put("startDate", this.startDate);
		
		// Written even when null, unlike ownerName and modificationTime.
		json.put("endDate", this.endDate);
		
		// endType must be set. fromJSON always sets it for a non-null json.
		json.put("endType", this.endType.toString());
		
		json.put("everyNPeriods", this.everyNPeriods);
		
		if (this.timezone != null) {
			json.put("timezone", getTimezone());
		}
		
		if (this.intradayRecurrence != null) {
			json.put("intradayRecurrence", this.intradayRecurrence.toJSON());
		}
		
		// Same precedence as updateCalculated, so at most one period key is emitted.
		if (this.daily != null) {
			json.put("daily", this.daily.toJSON());
		}
		else if (this.weekly != null) {
			json.put("weekly", this.weekly.toJSON());
		}
		else if (this.monthlyRelative != null) {
			json.put("monthlyRelative", this.monthlyRelative.toJSON());
		}
		else if (this.monthlyAbsolute != null) {
			json.put("monthlyAbsolute", this.monthlyAbsolute.toJSON());
		}
		else if (this.yearlyAbsolute != null) {
			json.put("yearlyAbsolute", this.yearlyAbsolute.toJSON());
		}
		else if (this.yearlyRelative != null) {
			json.put("yearlyRelative", this.yearlyRelative.toJSON());
		}
		else if (this.trigger != null) {
			json.put("trigger", this.trigger.toJSON());
		}
		
		if (this.ownerName != null) {
			json.put("ownerName", this.ownerName);
		}

		if (this.modificationTime != null) {
			json.put("modificationTime", this.modificationTime);
		}
		
		return json;
	}

	/**
	 * @return the type
	 */
	@ApiModelProperty(required = false, value = "The type of the resource")
	public String getType() {
		return type == null ? null : type.toString();
	}

	/**
	 * @return the active
	 */
	@ApiModelProperty(required = false, value = "flag indicating whether the schedule is disabled or not")
	public boolean getActive() {
		return active;
	}

	/**
	 * @return the startDate
	 */
	@ApiModelProperty(required = true, value = "The startDate of the resource")
	public String getStartDate() {
		return startDate;
	}

	/**
	 * @return the endDate
	 */
	@ApiModelProperty(required = false, value = "The endDate of the resource")
	public String getEndDate() {
		return endDate;
	}

	/**
	 * @return the endType
	 */
	@ApiModelProperty(required = true, value = "The endType of the resource")
	public String getEndType() {
		return endType == null ? null : endType.toString();
	}

	/**
	 * @return the everyNPeriods
	 */
	@ApiModelProperty(required = true, value = "The everyNPeriods of the resource")
	public Long getEveryNPeriods() {
		return everyNPeriods;
	}
	
	/**
	 * @return the intradayRecurrence
	 */
	@ApiModelProperty(required = false, value = "IntradayRecurrence object of the resource")
	public IntradayRecurrence getIntradayRecurrence() {
		return intradayRecurrence;
	}
	
	/**
	 * @return the daily
	 */
	@ApiModelProperty(required = false, value = "Daily object of the resource")
	public DailyInfo getDaily() {
		return daily;
	}

	/**
	 * @return the weekly
	 */
	@ApiModelProperty(required = false, value = "Weekly object of the resource")
	public WeeklyInfo getWeekly() {
		return weekly;
	}

	/**
	 * @return the monthlyRelative
	 */
	@ApiModelProperty(required = false, value = "Monthly relative object of the resource")
	public MonthlyRelativeInfo getMonthlyRelative() {
		return monthlyRelative;
	}

	/**
	 * @return the monthlyAbsolute
	 */
	@ApiModelProperty(required = false, value = "Monthly absolute object of the resource")
	public MonthlyAbsoluteInfo getMonthlyAbsolute() {
		return monthlyAbsolute;
	}

	/**
	 * @return the yearlyAbsolute
	 */
	@ApiModelProperty(required = false, value = "Yearly absolute object of the resource")
	public YearlyAbsoluteInfo getYearlyAbsolute() {
		return yearlyAbsolute;
	}

	/**
	 * @return the yearlyRelative
	 */
	@ApiModelProperty(required = false, value = "Yearly relative object of the resource")
	public YearlyRelativeInfo getYearlyRelative() {
		return yearlyRelative;
	}

	/**
	 * @return the trigger
	 */
	@ApiModelProperty(required = false, value = "Trigger object of the resource")
	public TriggerInfo getTrigger() {
		return trigger;
	}

	/**
	 * @return the ownerName
	 */
	@ApiModelProperty(required = false, value = "name of resource owner")
	public String getOwnerName() {
		return ownerName;
	}

	/**
	 * @return the modificationTime
	 */
	@ApiModelProperty(required = false, value = "Last modification time of the resource")
	public String getModificationTime() {
		return modificationTime;
	}

	/**
	 *INTERNAL ONLY!
	 *  
	 * @return the schedule type
	 */
	@ApiModelProperty(hidden = true)
	public SCHEDULE_TYPE getScheduleType() {
		return type;
	}

	/**
	 * @return the timezone
	 */
	@ApiModelProperty(required = false, value = "Timezone ID of the schedule." +
			" Such as an abbreviation such as 'PST', a full name such as 'Canada/Newfoundland', or a custom ID such as 'GMT-3:30'.")
	public String getTimezone() {
		// Returns the resolved ID, which is "GMT" if the input ID was not recognised.
		return timezone != null ? timezone.getID() : null;
	}
}
