/*
 * Holds the top-level options of a schedule and converts them to and from two shapes: a keyed JSON
 * object, and a flat array of named run-option entries. fromJSON and fromJSONArray fill the
 * fields, and create nested Delivery and Pdf objects only when those classes' isValid checks find
 * their options in the input. toJSON writes only the fields that are set. toJSONArray also writes
 * the set fields, then always appends four fixed run options. The default report type is "report".
 */
package com.ibm.bi.platform.scheduling.models.options;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Top-level options object for a schedule
 *
 */
@ApiModel(value = "Options", description = "Options model")
public class Options extends OptionBase {

	private Delivery delivery;
	private Pdf pdf;
	/**
	 * Stays null when the input has no outputLocale; both writers then skip it.
	 */
	private String[] outputLocale;
	private Boolean burst;
	private Boolean prompt;
	private Boolean background;
	private String saveToCloud;
	private String cloudName;
	/**
	 * Kept as enum values; the getter converts them back to a fresh String[] on each call.
	 */
	private List<SCHEDULE_OUTPUTFORMAT> outputFormat;

	public Options(JsonObject json) throws ScheduleException { this(json, "report"); }
	public Options(JsonObject json, String type) throws ScheduleException { super(json, type); }
	public Options(JsonArray arr) throws ScheduleException { this(arr, "report"); }
	public Options(JsonArray arr, String type) throws ScheduleException { super(arr, type); }

	@Override
	protected NameTypePair[] getOptionNameTypes() {
		// Returns null because this class keeps its values in its own fields instead of the base
		// class's name/type table.
		return null;
	}
	
	@Override
	public void fromJSON(JsonObject json) throws ScheduleException {
		burst = createSimpleBooleanOption("burst", null, json);
		// Unlike burst and background, prompt gets false rather than null as its second argument.
		prompt = createSimpleBooleanOption("prompt", false, json);
		background = createSimpleBooleanOption("background", null, json);
		
		// Must come after burst is read: createDelivery calls forwardOptions, which copies
		// getBurst() into the delivery JSON. Moving it earlier would forward false whatever the
		// input said.
		delivery = createDelivery(json);
		pdf = createPdf(json);
		
		outputLocale = createSimpleStringArrayOption("outputLocale", null, json);
		saveToCloud = createSimpleStringOption("saveToCloud", null, json);
		cloudName = createSimpleStringOption("cloudName", null, json);

		SCHEDULE_OUTPUTFORMAT defaultFormat = this.getDefaultFormat();
		// The single-element array built from getDefaultFormat() is passed as the fallback list,
		// e.g. {"PDF"} when that is the default.
		String[] tempOutputFormat = createSimpleStringArrayOption("outputFormat", new String[]{defaultFormat.name()}, json);
		outputFormat = OptionBase.stringArrayToEnum(SCHEDULE_OUTPUTFORMAT.class, tempOutputFormat);
	}

	@Override
	public void fromJSONArray(JsonArray arrJson) throws ScheduleException {
		burst = createSimpleBooleanOption("burst", null, arrJson);
		prompt = createSimpleBooleanOption("prompt", false, arrJson);
		background = createSimpleBooleanOption("background", null, arrJson);

		delivery = createDelivery(arrJson);
		pdf = createPdf(arrJson);

		// Array entries are looked up by their run-option type as well as by name, so the locale
		// entry must be typed "runOptionLanguageArray".
		outputLocale = createSimpleStringArrayOption("runOptionLanguageArray", "outputLocale", null, arrJson);

		SCHEDULE_OUTPUTFORMAT defaultFormat = this.getDefaultFormat();
		String[] tempOutputFormat = createSimpleStringArrayOption("runOptionStringArray", "outputFormat", new String[]{defaultFormat.name()}, arrJson);
		outputFormat = OptionBase.stringArrayToEnum(SCHEDULE_OUTPUTFORMAT.class, tempOutputFormat);
	}
	
	@Override
	public JsonObject toJSON() throws ScheduleException {
		JsonObject json = new JsonObject();
		if (getDelivery() != null)
			json.put("delivery", getDelivery().toJSON());
		if (getPdf() != null)
			json.put("pdf", getPdf().toJSON());
		if (getBurst() != null)
			json.put("burst", getBurst());
		if (getPrompt() != null)
			json.put("prompt", getPrompt());
		if (getOutputLocale() != null)
			json.put("outputLocale", new JsonArray((Object[])getOutputLocale()));
		if (getBackground() != null)
			json.put("background", getBackground());
		// Tests the enum field but writes getOutputFormat(), so the JSON carries format names as
		// strings.
		if (outputFormat != null)
			json.put("outputFormat", new JsonArray((Object[]) getOutputFormat()));
		if (getSaveToCloud() != null)
			json.put("saveToCloud", getSaveToCloud());
		if (getCloudName() != null)
			json.put("cloudName", getCloudName());
		return json;
	}
	
	@Override
	public JsonArray toJSONArray() throws ScheduleException {
		JsonArray arr = new JsonArray();
		if (getDelivery() != null)
			arr.addAll(getDelivery().toJSONArray());
		if (getPdf() != null)
			arr.addAll(getPdf().toJSONArray());
		if (getBurst() != null)
			arr.add(createRunOptionBoolean("burst", getBurst()));
		if (getPrompt() != null)
			arr.add(createRunOptionBoolean("prompt", getPrompt()));
		if (getOutputLocale() != null)
			arr.add(createRunOptionLanguageArray("outputLocale", getOutputLocale()));
		// Only a true background flag is emitted, as a monitor option; false and null both leave
		// it out, whereas toJSON writes false.
		if (getBackground() != null && getBackground())
			arr.add(createMonitorOptionBoolean("background", true));
		if (outputFormat != null)
			arr.add(createOutputFormat("outputFormat", getOutputFormat()));
		if (getSaveToCloud() != null)
			arr.add(createGenericOptionObjectRef("runOptionEnum#saveToCloud", getSaveToCloud()));
		if (getCloudName() != null)
			arr.add(createGenericOptionString("runOptionEnum#cloudName", getCloudName()));
		// These four entries are added to every array regardless of the fields: all data, bursting
		// distribution disabled, default prefetch, key limit 0.
		arr.add(createRunOptionData("data", "runWithAllData"));
		arr.add(createRunOptionString("burstDistribution", "disabled"));
		arr.add(createRunOptionString("burstQueryPrefetch", "default"));
		arr.add(createRunOptionInt("burstKeyLimit", 0));
		return arr;
	}

	@ApiModelProperty(required = false, value = "Delivery options")
	public Delivery getDelivery() { return delivery; }

	@ApiModelProperty(required = false, value = "PDF options")
	public Pdf getPdf() { return pdf; }

	@ApiModelProperty(required = false, value = "Output locales")
	public String[] getOutputLocale() { return outputLocale; }

	@ApiModelProperty(required = false, value = "Controls report bursting")
	public Boolean getBurst() { return burst; }

	@ApiModelProperty(required = false, value = "Controls report prompting on each run") 							
	public Boolean getPrompt() { return prompt; }

	@ApiModelProperty(required = false, value = "List of output formats to be genereated by the schedule run", allowableValues="HTML, PDF, XLWA, spreadsheetML, xlsxData, CSV, XML, dataSet") 							
	public String[] getOutputFormat() { 
		return enumToStringArray(SCHEDULE_OUTPUTFORMAT.class, outputFormat);
	}

	@ApiModelProperty(required = false, value = "Specifies whether the task should be run in the background") 	
	public Boolean getBackground() { return background; }

	@ApiModelProperty(required = false, value = "Cloud-specific option [required when saving to cloud]: Object ID of the location object where the output is to be saved") 	
	public String getSaveToCloud() { return saveToCloud; }

	@ApiModelProperty(required = false, value = "Cloud-specific option [optional]: Alternate name for file when saved to cloud (replaces report name)") 							
	public String getCloudName() { return cloudName; }

	/**
	 * Sets whether the task should be run in the background
	 * 
	 * @param background
	 */
	public void setBackground(boolean background) { this.background = background; }

	/**
	 * Forwards options to child objects
	 * 
	 * @param json
	 * @return the given json with the forwarded options added
	 */
	protected JsonObject forwardOptions(JsonObject json) {
		// Puts "burst" into the given object itself and returns that same object. An unset burst
		// becomes false rather than being left out.
		json.put("burst", (getBurst() != null) ? getBurst() : false);
		return json;
	}
	
	protected Delivery createDelivery(JsonObject json) throws ScheduleException {
		// isValid looks at the outer object, but only the "delivery" sub-object, with burst added,
		// is handed on with this instance's reportType.
		return (Delivery.isValid(json))  ? new Delivery(forwardOptions(json.getObject("delivery")), this.reportType) : null;
	}

	protected Pdf createPdf(JsonObject json) throws ScheduleException {
		return (Pdf.isValid(json)) ? new Pdf(json.getObject("pdf"), this.reportType) : null;
	}

	protected Delivery createDelivery(JsonArray arrJson) throws ScheduleException {
		// In array form the whole array is passed on, and Delivery picks out its own entries.
		// Burst is not forwarded here.
		return (Delivery.isValid(arrJson))  ? new Delivery(arrJson) : null;
	}

	protected Pdf createPdf(JsonArray arrJson) throws ScheduleException {
		// Pdf(JsonArray) uses the "report" type, not this instance's reportType.
		return (Pdf.isValid(arrJson)) ? new Pdf(arrJson) : null;
	}

}
