/*
 * Holds the fields shared by schedule-like models (id, name, report id and type, schedule info,
 * prompt parameters, options) and converts them to and from JSON. Building an instance from a
 * JsonObject or a Reader goes through fromJSON, which fills only the keys that are present, and
 * toJSON writes the fields back out. Setting the id always rebuilds the _meta block through the
 * subclass's createMetaInfo, so the id and its links stay in step. Subclasses supply the server
 * calls for initialize, create and update, while delete and recipient resolution have default
 * behaviour here.
 */
package com.ibm.bi.platform.scheduling.models;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.options.Delivery;
import com.ibm.bi.platform.scheduling.models.options.Options;
import com.ibm.bi.platform.scheduling.models.parameters.Parameter;
import com.ibm.bi.platform.scheduling.models.schedules.ScheduleInfo;
import com.ibm.bi.platform.scheduling.rest.CMBase;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.ibm.bi.rest.RESTClient;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.io.Reader;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ScheduleBase implements BaseModel
{
    /* initialize the logger */
    private static final Logger logger = LoggerFactory.getLogger(ScheduleBase.class);

    private String id;
    private String name;
    private String reportId;
    private String reportType;

    /**
     * Rebuilt by createMetaInfo whenever setId runs; toJSON writes it only together with the id.
     */
    protected _Meta _meta;
    protected ScheduleInfo scheduleInfo;
    protected Parameter[] parameters;
    protected Options options;

    public ScheduleBase() 
    {
    }
    
    /**
     * fromJSON may call setId, so the subclass's createMetaInfo can run here, before the subclass
     * constructor body has executed.
     */
    public ScheduleBase(JsonObject json) throws ScheduleException
    {
        fromJSON(json);
    }
    
    public ScheduleBase(Reader reader) throws ScheduleException
    {
        JsonParser parser = new JsonParser();
        try {
            // Only an IOException from reading is wrapped as schedule_load_failed. The parsed
            // value is cast to JsonObject, so the input must be a JSON object.
            fromJSON((JsonObject) parser.parse(reader));
        }
        catch (IOException e) {
            throw new ScheduleException(SchedulingMessageKeys.schedule_load_failed, e);
        }
    }
    
    @Override
    public void fromJSON(JsonObject json) throws ScheduleException
    {
        // Each key is optional. An absent key leaves the current field value untouched and is only
        // logged at debug level.
        if (json.containsKey("name")) {
            name = json.getString("name");
        }
        else {
            logger.debug("name is empty");
        }
        
        if (json.containsKey("id")) {
            // Goes through setId rather than assigning the field, so _meta is regenerated for the
            // new id.
            setId(json.getString("id"));
        }
        else {
            logger.debug("id is empty");
        }
        
        if (json.containsKey("reportId")) {
            reportId = json.getString("reportId");
        }
        else {
            logger.debug("reportId is empty");
        }
        
        // reportType is read before options because the Options constructor receives
        // getReportType(). If the JSON has no reportType, options are built for the default
        // "report".
        if (json.containsKey("reportType")) {
            reportType = json.getString("reportType");
        }
        else {
            logger.debug("reportType is empty");
        }

        if (json.containsKey("scheduleInfo")) {
            scheduleInfo = new ScheduleInfo(json.getObject("scheduleInfo"));
        }
        else {
            logger.debug("scheduleInfo is empty");
        }
        
        if (json.containsKey("parameters")) {
            parameters = ModelFactory.createModelArray(json.getArray("parameters"), Parameter.class);
        }
        else {
            logger.debug("parameters is empty");
        }

        if (json.containsKey("options")) {
            options = new Options(json.getObject("options"), getReportType());
        }
        else {
            logger.debug("options is empty");
        }
    }
    
    @Override
    public JsonObject toJSON() throws ScheduleException
    {
        JsonObject json = new JsonObject();
        
        // id and _meta are written as a pair, so an id without _meta produces neither key.
        if ((getId() != null) && (_meta != null)) {
            json.put("id", getId());
            json.put("_meta", _meta.toJSON());
        }
        else {
            logger.debug("id is null");
        }
        
        if (getName() != null) {
            json.put("name", getName());
        }
        else {
            logger.debug("name is null");
        }
        
        // reportId is written unconditionally, even when it is null.
        json.put("reportId", getReportId());
        
        if (getScheduleInfo() != null) {
            json.put("scheduleInfo", getScheduleInfo().toJSON());
        }
        else  {
            logger.debug("scheduleInfo is null");
        }

        if (getParameters() != null) {
            JsonArray arr = new JsonArray();
            // Parameters are serialized in array order.
            for (Parameter parameter : getParameters()) {
                arr.add(parameter.toJSON());
            }
            json.put("parameters", arr);
        }
        else {
            logger.debug("parameters is null");
        }
        
        if (getOptions() != null) {
            json.put("options", getOptions().toJSON());
        }
        else {
            logger.debug("options is null");
        } 

        return json;
    }

    @ApiModelProperty(readOnly = true, required = false, value = "unique id for the schedule")
    public String getId()
    {
        return id;
    }
    
    protected void setId(String identifier) 
    { 
        this.id = identifier; 
        // Keeps the _meta links pointing at the current id. Calling createMetaInfo after the
        // assignment lets subclasses build it from getId().
        _meta = createMetaInfo();
    }

    @ApiModelProperty(required = false, value = "name of the the schedule")
    public String getName()
    {
        return name;
    }

    protected void setName(String name)
    {
        this.name = name;
    }

    @ApiModelProperty(readOnly = true, required = true, value = "id of the report to schedule")
    public String getReportId()
    {
        return reportId;
    }

    protected void setReportId(String reportId)
    {
        this.reportId = reportId;
    }
    
    @ApiModelProperty(required = false, value = "type of the report to schedule")
    public String getReportType()
    {
        // Falls back to "report" when no type was set; that value also feeds Options construction
        // in fromJSON.
        return (reportType == null)?"report":reportType;
    }
    
    protected void setReportType(String reportType)
    {
        this.reportType = reportType;
    }

    @ApiModelProperty(required = true, value = "scheduleInfo of the schedule")
    public ScheduleInfo getScheduleInfo()
    {
        return scheduleInfo;
    }

    protected void setScheduleInfo(ScheduleInfo scheduleInfo)
    {
        this.scheduleInfo = scheduleInfo;
    }

    @ApiModelProperty(required = true, value = "prompt parameters")
    public Parameter[] getParameters()
    {
        return parameters;
    }

    protected void setParameters(Parameter[] parameters)
    {
        this.parameters = parameters;
    }
    
    public Options getOptions()
    {
        return options;
    }
    
    protected void setOptions(Options options)
    {
        this.options = options;
    }


    public abstract void initialize(RESTClient rclient, String id) throws ScheduleException;
    public abstract void create(RESTClient rclient, String reportId) throws ScheduleException;
    public abstract void update(RESTClient rclient, String id) throws ScheduleException;
    /**
     * Default removal goes through CMBase with a JSON content type and returns its result
     * unchanged; Subscription adds notification cleanup on top of this.
     */
    public int delete(RESTClient rclient, String id) throws ScheduleException
    {
        CMBase object = new CMBase(rclient);
        return object.delete(id, "application/json");
    }
    
    public void resolveRecipientNames(HttpServletRequest request) throws ScheduleException
    {
        // Tolerates missing options or a missing delivery, in which case there is nothing to
        // resolve and the request is not used.
        Delivery delivery = (getOptions() == null)?null:getOptions().getDelivery();
        if (delivery != null) { 
            delivery.resolveRecipients(request); 
        }            
    }
    
    /**
     * Subclasses build the resource's _meta here. It is called from setId, possibly while the base
     * constructor is still running.
     */
    public abstract _Meta createMetaInfo();

}
