/*
 * Model of a recurring schedule attached to a report, kept in step with CMSchedule objects.
 * initialize and initializeFromReportId load a CMSchedule and copy its name, ids, schedule info,
 * parameters and options into the model. create and update pick a CMSchedule implementation from
 * the schedule type in scheduleInfo, push the model's fields and record the resulting id. A
 * report's schedule is taken to be the first "schedule" child of the report. checkEmpty reports
 * whether id, name and schedule info are all still unset.
 */
package com.ibm.bi.platform.scheduling.models;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.schedules.ScheduleInfo;
import com.ibm.bi.platform.scheduling.rest.CMBase;
import com.ibm.bi.platform.scheduling.rest.CMSchedule;
import com.ibm.bi.platform.scheduling.rest.CMScheduleFactory;
import com.ibm.bi.platform.scheduling.utils.BIService;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.ibm.bi.rest.RESTClient;
import com.wordnik.swagger.annotations.ApiModel;

import java.io.IOException;
import java.io.Reader;

@ApiModel(value = "Schedule", description = "Schedule model")
public class Schedule extends ScheduleBase
{

    public Schedule()
    {
        super();
    }

    public Schedule(JsonObject json) throws ScheduleException
    {
        super(json);
    }

    public Schedule(Reader bodyReader) throws ScheduleException
    {
        super(bodyReader);
    }

    @Override
    public void initialize(RESTClient restClient, String id) throws ScheduleException
    {
        // The schedule is fetched by its own id; the report id comes from the schedule's parent,
        // and the report type is not set here.
        CMSchedule cmSchedule = getCMSchedule(restClient, id);

        setScheduleInfo(new ScheduleInfo(cmSchedule));
        setName(cmSchedule.getDefaultName());
        setId(cmSchedule.getId());
        setReportId(cmSchedule.getParent().getId());
        setParameters(cmSchedule.getParameters());
        setOptions(cmSchedule.getOptions());
    }

    public void initializeFromReportId(RESTClient restClient, String reportId) throws ScheduleException
    {
        // The id is null when the report has no schedule. Only the report id is then set, so on a
        // freshly built model checkEmpty returns true.
        setId(findScheduleId(restClient, reportId));
        setReportId(reportId);
        if (getId() != null)
        {
            CMSchedule cmSchedule = getCMSchedule(restClient, getId());

            // The report type is taken from the schedule's parent and is set only when a schedule
            // exists.
            setReportType(cmSchedule.getParent().getType());
            setScheduleInfo(new ScheduleInfo(cmSchedule));
            setName(cmSchedule.getDefaultName());
            setParameters(cmSchedule.getParameters());
            setOptions(cmSchedule.getOptions());
        }
    }

    /**
     * @param restClient
     * @param id
     * @return
     * @throws ScheduleException
     */
    protected CMSchedule getCMSchedule(RESTClient restClient, String id) throws ScheduleException
    {
        return CMScheduleFactory.create(restClient, id);
    }

    @Override
    public void create(RESTClient restClient, String reportId) throws ScheduleException
    {
        try
        {
            // scheduleInfo must be set before create or update, because its schedule type picks
            // the implementation. Only IOException is mapped, to schedule_create_failed with the
            // report id as message parameter.
            CMSchedule cmSchedule = CMScheduleFactory.create(scheduleInfo.getScheduleType(), restClient);
            setId(cmSchedule.create(reportId, getName(), scheduleInfo, parameters, options));
            setReportId(reportId);
        } catch (IOException e)
        {
            throw new ScheduleException(SchedulingMessageKeys.schedule_create_failed, e, reportId);
        }
    }

    @Override
    public void update(RESTClient restClient, String scheduleId) throws ScheduleException
    {
        try
        {
            CMSchedule cmSchedule = CMScheduleFactory.create(scheduleInfo.getScheduleType(), restClient);
            // The id is recorded only after the update call returns without error.
            cmSchedule.update(scheduleId, getName(), scheduleInfo, parameters, options);
            setId(scheduleId);
        } catch (IOException e)
        {
            throw new ScheduleException(SchedulingMessageKeys.schedule_update_failed, e, scheduleId);
        }
    }

    public void update(RESTClient restClient, String reportId, String scheduleId) throws ScheduleException
    {
        // Records the report id before delegating, because the two-argument update never sets it.
        setReportId(reportId);
        update(restClient, scheduleId);
    }
    
    public int delete(RESTClient restClient, String reportId, String scheduleId) throws ScheduleException
    {
    	setReportId(reportId);
    	// A null schedule id skips the inherited delete and reports 200 as if it succeeded.
    	return scheduleId == null ? 200 : delete(restClient, scheduleId);
    }

    @Override
    public _Meta createMetaInfo()
    {
        return new _Meta("application/vnd.ibm.bi.platform.schedule+json", BIService.getPath("schedules", getId()),
                "application/vnd.ibm.bi.platform.schedule+json");
    }

    public boolean checkEmpty()
    {
        // Parameters and options are not considered; only id, name and schedule info count.
        return getId() == null && getName() == null && getScheduleInfo() == null;
    }

    public String findScheduleId(RESTClient restClient, String reportId) throws ScheduleException
    {
        String schId = null;
        try
        {
            CMBase report = new CMBase(restClient);
            // Only the first schedule child is used, and any others are ignored.
            CMBase[] schedules = report.getChildren(reportId, "schedule", "application/json");
            if (schedules != null && schedules.length > 0)
            {
                schId = schedules[0].getId();
            }
        } catch (ScheduleException e)
        {
            // Schedule doesn't Exist
            schId = null;
        }
        // Any ScheduleException while listing children, not only a missing schedule, yields null;
        // other exceptions propagate.
        return schId;
    }
}
