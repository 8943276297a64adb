/*
 * Parses query parameters for upcoming activities and adds a time window and a grouping to the
 * shared base. Both parse methods treat a missing string as an empty JSON object and still run
 * every extraction step, so startTime, endTime, sort, order and groupBy always receive defaults.
 * The default window runs from the current moment to the last second of the current day. It uses
 * the system default time zone and is written as ISO-8601 text with the zone offset.
 */
package com.ibm.bi.manage.apimodel;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.manage.services.Filters;
import com.ibm.bi.manage.utils.BiServiceUtils;
import com.ibm.bi.manage.utils.JsonUtils;
import com.ibm.bi.platform.commons.messages.Message;
import com.wordnik.swagger.annotations.ApiModel;

import java.time.ZonedDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApiModel
public class UpcomingActivitiesQueryParams extends ActivitiesQueryParams
{
    private static final Logger logger = LoggerFactory.getLogger(UpcomingActivitiesQueryParams.class);

    /**
     * Stored as text in the same form the defaults produce; request values are kept as given and
     * are not parsed or compared with each other here.
     */
    private String startTime;
    private String endTime;
    private String groupBy;

    @Override
    public void parseFiltersString(String filter)
    {
        // Starting from an empty object instead of null lets the steps below run for a missing
        // filter and apply their defaults.
        JsonObject filters = new JsonObject();

        if (filter != null && !filter.isEmpty())
        {
            try
            {
                filters = JsonObject.parseString(filter, true);
            }
            catch (Exception e)
            {
                // Malformed filter JSON is logged and reported as an invalid filters value.
                if (logger.isErrorEnabled()) BiServiceUtils.logInternalErrorException(logger, "decomposeFilters", e);
                throw new AdminException(new Message(MessageKeys.INVALID_FIELD_VALUE, "filters").getMessage());
            }
        }

        // Each helper sets its default first and then overrides it from the JSON, so an absent
        // filter leaves startTime at now and endTime at 23:59:59.999 today.
        this.getStartTimeFromFilters(filters);
        this.getEndTimeFromFilters(filters);
        this.getScopeFromFilters(filters);

        // A Filters object is built even from an empty JSON object, so filters is replaced on
        // every call that does not throw.
        Filters filtersObject = new Filters(filters);
        this.setFilters(filtersObject);
    }

    @Override
    public void parseSortByString(String sortBy)
    {
        // As with filters, an absent sortBy leaves an empty object, which gives sort startTime,
        // order ascending and groupBy none.
        JsonObject sortByJson = new JsonObject();

        if (sortBy != null && !sortBy.isEmpty())
        {
            try
            {
                sortByJson = JsonObject.parseString(sortBy, true);
            }
            catch (Exception e)
            {
                if (logger.isErrorEnabled()) BiServiceUtils.logInternalErrorException(logger, "decomposeSortBy", e);
                throw new AdminException(new Message(MessageKeys.INVALID_FIELD_VALUE, "sortBy").getMessage());
            }
        }

        this.getSortFromSortBy(sortByJson);
        this.getOrderFromSortBy(sortByJson);
        // groupBy is extracted only by this subclass and shares the sortBy JSON with sort and
        // order.
        this.getGroupByFromSortBy(sortByJson);
    }

    protected void getStartTimeFromFilters(JsonObject filtersJson)
    {
        // The default is computed before the JSON is checked, so it is recomputed on each parse
        // even when the request supplies a start time.
        this.setStartTime(this.getDefaultStartTime());

        if (filtersJson != null && !filtersJson.isEmpty())
        {
            String startTime = JsonUtils.getValidString(filtersJson, "startTime", false);
            if (startTime != null && !startTime.isEmpty())
            {
                this.setStartTime(startTime);
            }
        }
    }

    protected void getEndTimeFromFilters(JsonObject filtersJson)
    {
        this.setEndTime(this.getDefaultEndTime());

        if (filtersJson != null && !filtersJson.isEmpty())
        {
            String endTime = JsonUtils.getValidString(filtersJson, "endTime", false);
            if (endTime != null && !endTime.isEmpty())
            {
                this.setEndTime(endTime);
            }
        }
    }

    /**
     * 
     * This function provides the default 'startTime' that is used when not provided by the original request.
     * In this particular case, this is implemented as the date/time at time of request execution.
     *
     */
    private String getDefaultStartTime()
    {
        ZonedDateTime now = ZonedDateTime.now();
        // The year is not padded, and milliseconds are fixed at 000 rather than read from the
        // clock. At 09:07:04 with offset +01:00, the time part reads T09:07:04.000+01:00, and at
        // UTC the offset prints as Z.
        return String.format("%s-%s-%sT%s:%s:%s.000%s",
                Integer.toString(now.getYear()),
                zeroPad(now.getMonthValue()),
                zeroPad(now.getDayOfMonth()),
                zeroPad(now.getHour()),
                zeroPad(now.getMinute()),
                zeroPad(now.getSecond()),
                now.getOffset().toString());
    }

    /**
     * 
     * This function provides the default 'endTime' that is used when not provided by the original
     * request. In this particular case, this is implemented as the date/time of the end of the
     * current day.
     *
     */
    private String getDefaultEndTime()
    {
        // Only hour, minute and second move to 23:59:59; the .999 comes from the format literal,
        // and the offset is the one in effect at that adjusted time.
        ZonedDateTime now = ZonedDateTime.now().withHour(23).withMinute(59).withSecond(59);
        return String.format("%s-%s-%sT%s:%s:%s.999%s",
                Integer.toString(now.getYear()),
                zeroPad(now.getMonthValue()),
                zeroPad(now.getDayOfMonth()),
                zeroPad(now.getHour()),
                zeroPad(now.getMinute()),
                zeroPad(now.getSecond()),
                now.getOffset().toString());
    }

    /**
     * 
     * This function converts numbers to strings and adds a leading zero to single digits, in order to support
     * pre-setting 'startTime' and 'endTime' values via string formatting.
     * 
     * Example: 1 returns 01, 2 returns 02, 11 returns 11.
     */
    private String zeroPad(int number)
    {
        return String.format("%1$02d", number);
    }

    /**
     * Private, unlike the other helpers: groupBy defaults to none and is replaced only by a
     * non-empty groupBy value.
     */
    private void getGroupByFromSortBy(JsonObject sortByJson)
    {
        this.setGroupBy("none");
        if (sortByJson != null && !sortByJson.isEmpty())
        {
            String groupBy = JsonUtils.getValidString(sortByJson, "groupBy", false);
            if (groupBy != null && !groupBy.isEmpty())
            {
                this.setGroupBy(groupBy);
            }
        }
    }

    public String getStartTime()
    {
        return startTime;
    }

    public void setStartTime(String startTime)
    {
        this.startTime = startTime;
    }

    public void setStartTime(String startTime, String defaultValue)
    {
        // Null or empty falls back to defaultValue; parseFiltersString uses the one-argument
        // setter with its own defaulting instead.
        this.startTime = (startTime == null || startTime.length() == 0 ? defaultValue : startTime);
    }

    public String getEndTime()
    {
        return endTime;
    }

    public void setEndTime(String endTime)
    {
        this.endTime = endTime;
    }

    public void setEndTime(String endTime, String defaultValue)
    {
        // Follows the same fallback rule as setStartTime, so an empty endTime string is never
        // stored through this setter.
        this.endTime = (endTime == null || endTime.length() == 0 ? defaultValue : endTime);
    }

    public String getGroupBy()
    {
        return groupBy;
    }

    public void setGroupBy(String groupBy)
    {
        this.groupBy = groupBy;
    }

    public void setGroupBy(String groupBy, String defaultValue)
    {
        this.groupBy = (groupBy == null || groupBy.length() == 0 ? defaultValue : groupBy);
    }
}
