/*
 * Parses query parameters for current activities and adds a run type and an offset to the shared
 * base. When a filters string is present, it becomes a scope and a Filters object. The sortBy
 * string is parsed, and its sort and order are extracted. Parse failures are logged and rethrown
 * as AdminException naming the bad field.
 */
package com.ibm.bi.manage.apimodel;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.manage.services.Filters;
import com.ibm.bi.manage.utils.BiServiceUtils;
import com.ibm.bi.platform.commons.messages.Message;
import com.wordnik.swagger.annotations.ApiModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApiModel
public class CurrentActivitiesQueryParams extends ActivitiesQueryParams
{
    private static final Logger logger = LoggerFactory.getLogger(CurrentActivitiesQueryParams.class);

    private String runType;
    private Long offset;

    @Override
    public void parseFiltersString(String filters)
    {
        // A null or empty filters string skips all parsing, leaving filters and scope as they
        // were.
        if (filters != null && !filters.isEmpty())
        {
            try
            {
                JsonObject filtersJson = JsonObject.parseString(filters, true);

                // The scope is read before Filters is built, and both read from the same parsed
                // object.
                this.getScopeFromFilters(filtersJson);

                Filters filtersObject = new Filters(filtersJson);
                this.setFilters(filtersObject);
            }
            catch (Exception e)
            {
                // Any exception in the try block is reported as an invalid filters value,
                // including one from scope extraction or the Filters constructor. The original
                // exception reaches only the error log.
                if (logger.isErrorEnabled()) BiServiceUtils.logInternalErrorException(logger, "parseFiltersString", e);
                throw new AdminException(new Message(MessageKeys.INVALID_FIELD_VALUE, "filters").getMessage());
            }
        }
    }

    @Override
    public void parseSortByString(String sortBy)
    {
        JsonObject sortByJson;

        try
        {
            // sortBy is passed to the parser even when null or empty, and any exception it throws
            // becomes an invalid sortBy error.
            sortByJson = JsonObject.parseString(sortBy, true);
        }
        catch (Exception e)
        {
            if (logger.isErrorEnabled()) BiServiceUtils.logInternalErrorException(logger, "parseSortByString", e);
            throw new AdminException(new Message(MessageKeys.INVALID_FIELD_VALUE, "sortBy").getMessage());
        }

        // Runs only after a successful parse; sort defaults to startTime and order to ascending
        // when the keys are absent.
        this.getSortFromSortBy(sortByJson);
        this.getOrderFromSortBy(sortByJson);
    }

    public String getRunType()
    {
        return runType;
    }

    public void setRunType(String runType)
    {
        this.runType = runType;
    }

    /**
     * An empty or null runType falls back to defaultValue, whereas the two-argument setOffset
     * falls back only on null.
     */
    public void setRunType(String runType, String defaultValue)
    {
        this.runType = (runType == null || runType.length() == 0 ? defaultValue : runType);
    }

    public Long getOffset()
    {
        return offset;
    }

    public void setOffset(Long offset)
    {
        this.offset = offset;
    }

    public void setOffset(Long offset, Long defaultValue)
    {
        this.offset = (offset == null ? defaultValue : offset);
    }
}
