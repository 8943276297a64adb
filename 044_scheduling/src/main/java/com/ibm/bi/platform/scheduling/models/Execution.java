/*
 * Models a one-off report run, either immediate or at a given time. The constructor parses JSON
 * through the overridable fromJSON. fromJSON strips name and scheduleInfo, stores the optional
 * executionTime and passes the rest to ScheduleBase; toJSON adds executionTime back when it is
 * set. create(request, reportId) is the entry point. It sets both id and report id to the report
 * id, then calls MonitorService with the background option for a run-now, or
 * EventManagementService for a run-later. Of the RESTClient-based lifecycle methods, initialize
 * and update do nothing and create always throws.
 */
package com.ibm.bi.platform.scheduling.models;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.options.Options;
import com.ibm.bi.platform.scheduling.models.schedules.ScheduleInfo;
import com.ibm.bi.platform.scheduling.utils.BIService;
import com.ibm.bi.platform.scheduling.utils.EventManagementService;
import com.ibm.bi.platform.scheduling.utils.MonitorService;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.ibm.bi.rest.RESTClient;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApiModel(value = "Execution", description = "Execution model")
public class Execution extends ScheduleBase
{

    private static final Logger logger = LoggerFactory.getLogger(Execution.class);

    protected final static String executionTimeKey = "executionTime";

    private String executionTime;

    /**
     * fromJSON is overridable, so a subclass version such as DataSetExecution's runs here. This
     * base version calls model.remove without a null check, so a null object throws
     * NullPointerException.
     */
    public Execution(JsonObject o) throws ScheduleException
    {
        fromJSON(o);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.bi.platform.scheduling.models.BaseModel#fromJSON(com.ibm.bi.json.JsonObject)
     */
    @Override
    public void fromJSON(JsonObject model) throws ScheduleException
    {
        // Remove unsupported values from the json object
        model.remove("name");
        // The removal changes the caller's JsonObject, so these keys are gone from it afterwards.
        model.remove("scheduleInfo");

        logger.debug(String.format("Execution#fromJSON: json = %s", model));

        // For run now executions, there is no executionTime property
        String executionTimeValue = model.getString(Execution.executionTimeKey);

        // A missing key leaves the field as it was; this method never resets it to null.
        if (executionTimeValue != null)
        {
            setExecutionTime(executionTimeValue);
        }

        logger.debug(getExecutionTime() == null ? "    Run now" : "    Run later at: " + getExecutionTime());

        super.fromJSON(model);

    }

    @Override
    public JsonObject toJSON() throws ScheduleException
    {
        JsonObject json = super.toJSON();

        // A run-now execution has no executionTime key, so a toJSON/fromJSON round trip keeps it a
        // run-now.
        if (getExecutionTime() != null)
        {
            json.put(Execution.executionTimeKey, getExecutionTime());
        }

        logger.debug("Execution#toJSON: " + (getExecutionTime() == null ? "Run now" : "Run later at: " + getExecutionTime()));

        return json;
    }

    /**
     * This changes the Options object returned by getOptions, so the background flag stays on the
     * model. Null options stay null, and no flag is sent.
     */
    protected Options getOptionsBackgroundRun() throws ScheduleException
    {
        Options options = getOptions();

        if (options != null)
        {
            options.setBackground(true);
        }

        return options;
    }

    public JsonObject create(HttpServletRequest request, String reportId) throws ScheduleException
    {

        // The execution has no id of its own: both id and report id take the report id.
        setId(reportId);
        setReportId(reportId);
        JsonObject json = null;

        if (getExecutionTime() == null)
        {
            // Execute right away

            try
            {

                MonitorService monitorService = new MonitorService(request);

                // Need to specify the background run option for the run now
                // versions
                Options options = getOptionsBackgroundRun();

                // A ScheduleException is rethrown unchanged; any other failure becomes
                // monitor_service_failed with status 500.
                json = monitorService.run(Execution.buildObjectPath(reportId), options, getParameters());

            } catch (ScheduleException e)
            {
                throw e;
            } catch (Exception e)
            {
                throw new ScheduleException(SchedulingMessageKeys.monitor_service_failed, e);
            }
        } else
        {
            // Execute later, in EMS queue
            try
            {

                EventManagementService ems = new EventManagementService(request);

                // A scheduled run passes the options as they are, without the background flag.
                json = ems.run(Execution.buildObjectPath(reportId), getExecutionTime(), getOptions(), getParameters());

            } catch (ScheduleException e)
            {
                throw e;
            } catch (Exception e)
            {
                throw new ScheduleException(SchedulingMessageKeys.ems_service_failed, e);
            }
        }

        return json;
    }

    /**
     * @param reportId
     * @return
     */
    public static String buildObjectPath(String reportId)
    {
        // The id is inserted verbatim between the quotes; for example "abc" gives storeID('abc').
        return String.format("storeID('%s')", reportId);
    }

    @Override
    @ApiModelProperty(hidden = true)
    public String getName()
    {
        // Always null, so a name never appears on an execution; schedule info below is treated the
        // same way.
        return null;
    }

    @Override
    @ApiModelProperty(hidden = true)
    public ScheduleInfo getScheduleInfo()
    {
        return null;
    }

    @ApiModelProperty(required = false, value = "The date and time to execute", example = "2019-06-20T12:35:00Z")
    public String getExecutionTime()
    {
        return executionTime;
    }

    /**
     * The string is stored as given; no timestamp parsing or validation happens here.
     */
    protected void setExecutionTime(String executionTime) throws ScheduleException
    {
        this.executionTime = executionTime;
    }

    @Override
    public _Meta createMetaInfo()
    {
        // The path is built from "execution" and the id, which after create is the report id.
        return new _Meta("application/vnd.ibm.bi.platform.execution+json", BIService.getPath("execution", getId()),
                "application/vnd.ibm.bi.platform.execution+json");
    }

    @Override
    public void initialize(RESTClient client, String id) throws ScheduleException
    {
        // noop
    }

    /**
     * Always fails with unexpected_error wrapping UnsupportedOperationException (status 500);
     * executions must be started through create(HttpServletRequest, String).
     */
    @Override
    public void create(RESTClient client, String id) throws ScheduleException
    {
        // Should not be called
        throw new ScheduleException(SchedulingMessageKeys.unexpected_error, new UnsupportedOperationException());
    }

    @Override
    public void update(RESTClient client, String id) throws ScheduleException
    {
        // noop
    }

}
