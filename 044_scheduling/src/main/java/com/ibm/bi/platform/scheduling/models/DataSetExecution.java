/*
 * An execution that always produces dataset output. The inherited constructor calls the overriding
 * fromJSON here. It throws away everything in the incoming JSON except executionTime and puts in
 * fixed options: dataSet output format, with save delivery and notification turned off. The
 * rebuilt object then goes through Execution's parsing. create runs the report at once through
 * MonitorService when no execution time was given, or queues it through EventManagementService for
 * that time. Unlike Execution.create, it sets no id or report id and does not force the background
 * option.
 */
package com.ibm.bi.platform.scheduling.models;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.options.Options;
import com.ibm.bi.platform.scheduling.models.parameters.Parameter;
import com.ibm.bi.platform.scheduling.utils.EventManagementService;
import com.ibm.bi.platform.scheduling.utils.MonitorService;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApiModel(value = "DataSetExecution", description = "Dataset execution model")
public class DataSetExecution extends Execution{

	 private static final Logger logger = LoggerFactory.getLogger(DataSetExecution.class);
	
	public DataSetExecution(JsonObject o) throws ScheduleException {
		super(o);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.bi.platform.scheduling.models.Execution#fromJSON(com.ibm.bi.json.JsonObject)
	 */
	@Override
	public void fromJSON(JsonObject model) throws ScheduleException {
		// A null body is treated as empty, which gives a run-now execution that carries only the
		// fixed options.
		if (model == null)
			model = new JsonObject();

		logger.debug("DataSetExecution#fromJSON: json = " + model.toString());

		String executionTimeValue = model.getString("executionTime");

		// The incoming object is replaced, so parameters, name and any options sent by the client
		// are dropped; for example {"executionTime":"T","parameters":[...]} becomes
		// {"executionTime":"T","options":{...}}.
		model = new JsonObject();

		if (executionTimeValue != null)
		{
			model.put("executionTime", executionTimeValue);
		}

		// The fixed options must be in place before super.fromJSON so that the base parsing reads
		// them into the model.
		model = addDataSetExecutionOptionsJson(model);


		super.fromJSON(model);

	}

	

	@Override
	public JsonObject create(HttpServletRequest request, String reportId) throws ScheduleException
	{
		logger.debug("DataSetExecution#create:");

		// Example: report id "abc" gives the path storeID('abc'); the id and report id are not
		// stored on this model, and getReportId returns null anyway.
		String objectPath = buildObjectPath(reportId);

		logger.debug(String.format("    objectPath = %s", objectPath));
		logger.debug(String.format("    options = %s", (getOptions() == null) ? "NULL" : getOptions().toJSON().toString()));
		logger.debug(String.format("    parameters = %s",
				(getParameters() == null) ? "NULL" : getParameters().toString()));

		// A null time means run now; any other string goes to the scheduled path, and its format
		// is not checked here.
		if( getExecutionTime() == null)
			return runNow(request, objectPath);
		else
			return runLater(request, objectPath, getExecutionTime());

	}
	
	/**
	 * A ScheduleException passes through with its own status; any other failure becomes
	 * monitor_service_failed with status 500. Options are sent without the background flag that
	 * Execution.create sets.
	 */
	private JsonObject runNow(HttpServletRequest request, String objectPath) throws ScheduleException
	{
		logger.debug("DataSetExecution#runNow");

		try
		{
			MonitorService monitorService = new MonitorService(request);
			return monitorService.run(objectPath, getOptions(), getParameters());
			
		} catch (ScheduleException e)
		{
			throw e;
		} catch (Exception e)
		{
			throw new ScheduleException(SchedulingMessageKeys.monitor_service_failed, e);
		}		

	}		

	/**
	 * @param request
	 * @param objectPath
	 * @param executionTime
	 * @return
	 * @throws ScheduleException
	 */
	private JsonObject runLater(HttpServletRequest request, String objectPath, String executionTime) throws ScheduleException
	{
		logger.debug("DataSetExecution#runLater");

		try
		{
			logger.debug(String.format("    options = %s", (options == null) ? "NULL" : options.toJSON().toString()));

			// Failures other than ScheduleException become ems_service_failed with status 500.
			EventManagementService ems = new EventManagementService(request);
			return ems.run(objectPath, executionTime, getOptions(), getParameters());
		}
		catch( ScheduleException e ) {
			throw e;
		}
		catch (Exception e) {
			throw new ScheduleException( SchedulingMessageKeys.ems_service_failed, e );
		}
	}


	/*
	 * This method builds the options json with a dataSet attribute
	 * 
	 * Format is: "options":{"delivery":{"save":{"notify":false}},"outputFormat":["dataSet"]}
	 */

	private JsonObject addDataSetExecutionOptionsJson(JsonObject json)
	{
		
		// create the options json
		JsonObject optionsJson = new JsonObject();
		
		// create the notify json
		JsonObject notifyJson = new JsonObject();
		notifyJson.put("notify", false);
		
		// create the save option
		JsonObject saveOptionJson = new JsonObject();
		saveOptionJson.put("save", notifyJson);
		
		// create the outputFormat json
		JsonArray outputFormatArrayJson = new JsonArray();
		outputFormatArrayJson.add("dataSet");
		
		// put in the delivery and the outputFormat in option json
		optionsJson.put("delivery", saveOptionJson);
		optionsJson.put("outputFormat",outputFormatArrayJson);
		 
		// put options json into outer json
		
		json.put("options", optionsJson);
		
		// The caller's object is changed in place, and any existing "options" key is overwritten.
		return json;
	}

	

	/**
	 * This getter and the ones below are hidden from the API documentation.
	 */
	@Override
	@ApiModelProperty(hidden = true)
	public String getId() {
		return super.getId();
	}
	
	@Override
	@ApiModelProperty(hidden = true)
	public String getReportId() {
		// Always null, whatever report id the base class holds.
		return null;
	}
	
	@Override
	@ApiModelProperty(hidden = true)
	public String getReportType() {
		return super.getReportType();
	}
	
	@Override
	@ApiModelProperty(hidden = true)
	public Parameter[] getParameters()
	{
		return super.getParameters();
	}	
	
	@Override
	@ApiModelProperty(hidden = true)
	public Options getOptions()
	{
		return super.getOptions();
	}	

	
}
