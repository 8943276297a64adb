package com.ibm.bi.manage.services;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.utils.SimpleXmlToJsonParser;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.manage.utils.BiServiceUtils;
import com.ibm.bi.manage.utils.JsonUtils;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.soap.xml.XMLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The primary request of an activities query: its options, exactly one specification, its
 * parameters, and the stateData start and end markers. It is built from the service JSON or from a
 * compressed string, and written back with toJson or compress.
 */
public class PrimaryRequest {

	private static final Logger logger = LoggerFactory.getLogger(PrimaryRequest.class);

	private static final String PRIMARY_REQUEST = "primaryRequest";
	private static final String OPTIONS = "options";
	private static final String SPECIFICATION = "specification";
	private static final String PARAMETERS = "parameters";
	private static final String STATE_DATA = "stateData";

	private final List<Option> requestOptions;
	private final EmfSpecification requestSpecification;
	private final JsonArray requestParameters;
	private final StateData requestStateData;

	/**
	 * Start and end markers that travel as an XML document. A null marker becomes an empty string,
	 * so toString and compress never output the text "null".
	 */
	private class StateData {
		// stateData is passed as an XML string
		final static String FORMAT =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<eventRecordState xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"eventRecordState\">" +
				"<start>%s</start>" +
				"<end>%s</end>" +
			"</eventRecordState>";

		final static String EVENT_RECORD_STATE = "eventRecordState";
		final static String START = "start";
		final static String END = "end";
		
		private final String eventRecordStart;
		private final String eventRecordEnd;

		StateData(String start, String end) {
			this.eventRecordStart = start;
			this.eventRecordEnd = end;
		}

		@Override
		public String toString() {
			return String.format(FORMAT, XMLUtils.escapeElementText(getStart()), XMLUtils.escapeElementText(getEnd()));
		}

		// Property Access Methods (Getters)
		String getStart() {
			return (eventRecordStart == null) ? "" : eventRecordStart;
		}

		String getEnd() {
			return (eventRecordEnd == null) ? "" : eventRecordEnd;
		}

	}

	/**
	 * Constructs a <code>PrimaryRequest</code> from the supplied <code>JsonObject</code>. All
	 * primary-request fields in the <code>JsonObject</code> are validated.
	 * 
	 * @param response    - a <code>JsonObject</code> containing a primary-request
	 * @throws AdminException
	 */
	public PrimaryRequest(JsonObject response) throws AdminException {
		// Only AdminException is caught and rewrapped as INTERNAL_ERROR. Other runtime exceptions
		// pass through unchanged.
		try {
			final String path = PRIMARY_REQUEST;
			JsonObject primaryRequestJson = JsonUtils.getValidJsonObject(response, path, true);
			if (logger.isDebugEnabled()) {
				logger.debug("\n#PrimaryRequest(JsonObject):\nprimaryRequestJson={}", primaryRequestJson);
			}
			
			JsonArray optionsJson = JsonUtils.getValidJsonArray(primaryRequestJson, OPTIONS, false);
			this.requestOptions = getOptionsFromJson(optionsJson);

			// Only the first element of the specification array is used. Any further elements are
			// ignored.
			JsonObject specificationJson = JsonUtils.getJsonObjectAtIndex(JsonUtils.getValidJsonArray(primaryRequestJson, SPECIFICATION, true), 0, true);
			this.requestSpecification = getSpecificationFromJson(specificationJson);

			JsonArray parametersJson = JsonUtils.getValidJsonArray(primaryRequestJson, PARAMETERS, false);
			this.requestParameters = parametersJson;

			// stateData must parse as XML with an eventRecordState element that contains both
			// start and end.
			String stateDataXml = JsonUtils.getValidString(primaryRequestJson, STATE_DATA, true);
			this.requestStateData = setStateData(stateDataXml);

		} catch (AdminException e) {
			BiServiceUtils.logInternalErrorException(logger, "PrimaryRequest(JsonObject)", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}

	/**
	 * Constructs a <code>PrimaryRequest</code> from the supplied <code>String</code> that contains
	 * compressed primary-request values.
	 * 
	 * @param compressed    - an encoded <code>String</code> containing a compressed primary-request
	 * @throws AdminException
	 */
	public PrimaryRequest(String compressed) {
		if (logger.isDebugEnabled()) {
			logger.debug("\n#PrimaryRequest(String):\ncompressed={}", BiServiceUtils.sanitize(compressed));
		}

		// Fields are read by index, so this order must match the order in which compress() adds
		// its values. Position 0 is the type, 1 and 2 are the two options, 3 and 4 are the sort, 5
		// to 7 are JSON objects, 8 is the parameters and 9 and 10 are the state.
		final String[] expectedFormat = { "(specificationType)", // Used to determine name for the type within the specification fragment
				Option.PRIMARY_WAIT_THRESHOLD,
				Option.MAXIMUM_OBJECTS,
				"sortItem",
				"order",
				"scope",
				"filters",
				"summary",
				PARAMETERS,
				"start",
				"end" };

		// Convert the value of the passed string into an array (which should be the same length as 
		// the expected format). Empty values result in empty strings being placed, rather than
		// being omitted.
		String[] compressedArray = compressed.split("\\|", -1);

		// Make sure we have the expected encoded elements
		if (compressedArray.length != expectedFormat.length) {
			if (logger.isErrorEnabled()) {
				logger.error("\n#PrimaryRequest(String):\nExpected format of compressed primaryRequest info={}\nactual={}",
					Arrays.toString(expectedFormat), BiServiceUtils.sanitize(Arrays.toString(compressedArray)));
			}
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}

		// An empty wait or max-objects field makes Long.parseLong throw, so both must be present.
		// Scope, filters and summary may be empty and become empty objects. Every failure is
		// reported as INTERNAL_ERROR.
		try {
			// Reconstruct the options
			this.requestOptions = createOptionsFromCompressedString(compressedArray[1], compressedArray[2]);

			// Reconstruct the specification
			final String specificationType = compressedArray[0];
			JsonObject sort = EmfSpecification.buildSortObject(compressedArray[3], compressedArray[4]); // sortItem and order
			JsonObject scope = createJsonObjectFromCompressedString(compressedArray[5]);
			JsonObject filters = createJsonObjectFromCompressedString(compressedArray[6]);
			JsonObject summary = createJsonObjectFromCompressedString(compressedArray[7]);
			this.requestSpecification = new EmfSpecification(specificationType, sort, scope, filters, summary);

			// Reconstruct the parameters
			// compress() writes no parameters as ""
			this.requestParameters = compressedArray[8].isEmpty() ? new JsonArray() : JsonArray.parseString(compressedArray[8], true);

			// Reconstruct the StateData
			String start = compressedArray[9];
			String end = compressedArray[10];
			this.requestStateData = new StateData(start, end);

		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "PrimaryRequest(String)", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}

	/**
	 * Creates asynch-option-int and paging-option-int <code>Option</code> values from the supplied strings.
	 * 
	 * @param compressedStringWait        a <code>String</code> containing an encoded asynch-option-int value
	 * @param compressedStringMaxObjects  a <code>String</code> containing an encoded paging-option value
	 * @return a <code>List<Option></code> containing two values
	 * @throws NumberFormatException
	 */
	private List<Option> createOptionsFromCompressedString(String compressedStringWait, String compressedStringMaxObjects) throws NumberFormatException {
		// Both values must be decimal long strings. For example, "" or "1.5" throws
		// NumberFormatException to the caller.
		Long primaryWaitThreshold = Long.parseLong(compressedStringWait);
		Long maximumObjects = Long.parseLong(compressedStringMaxObjects);

		List<Option> options = new ArrayList<Option>();
		options.add(new Option(Option.PRIMARY_WAIT_THRESHOLD, Option.ASYNCH_OPTION_INT, primaryWaitThreshold));
		options.add(new Option(Option.MAXIMUM_OBJECTS, Option.PAGING_OPTION_INT, maximumObjects));

		return options;
	}

	/**
	 * Creates a <code>JsonObject</code> from the supplied <code>String</code> argument, if one exists.
	 * 
	 * @param compressedString        a <code>String</code> containing an encoded JSON value, or an
	 *                                empty <code>String</code>
	 * @return a <code>JsonObject</code> (empty if the argument is <code>null</code> or empty)
	 */
	private JsonObject createJsonObjectFromCompressedString(String compressedString) throws AdminException {
		if (compressedString == null || compressedString.isEmpty()) {
			return new JsonObject();
		}
		try {
			return JsonObject.parseString(compressedString, true);
		} catch (Exception e) {
			// This error is INVALID_FIELD_VALUE, but the String constructor catches it and
			// rethrows it as INTERNAL_ERROR.
			BiServiceUtils.logInternalErrorException(logger, String.format("createJsonObjectFromCompressedString('%s')", compressedString), e);
			throw new AdminException(new Message(MessageKeys.INVALID_FIELD_VALUE, "primary-request").getMessage());
		}
	}

	/**
	 * Returns the compressed <code>PrimaryRequest</code> object as a <code>String</code> containing
	 * encoded values separated by delimiters. Null and empty values are present in the output.
	 * 
	 * @return a compressed <code>PrimaryRequest</code> object encoded as a String
	 */
	public String compress() {
		// The values are added in the positional order the String constructor expects. Both
		// options are always present here: the JSON path rejects requests that lack them, and the
		// String path always creates both.
		List<String> compressedList = new ArrayList<String>();
		compressedList.add(getSpecification().getType());
		compressedList.add(getOptionByName(Option.PRIMARY_WAIT_THRESHOLD).getValue().toString());
		compressedList.add(getOptionByName(Option.MAXIMUM_OBJECTS).getValue().toString());
		compressedList.add(getSpecification().getSort().getString("sortItem"));
		compressedList.add(getSpecification().getSort().getString("order"));
		compressedList.add(getCompressedStringValue(getSpecification().getScope()));
		compressedList.add(getCompressedStringValue(getSpecification().getFilters()));
		compressedList.add(getCompressedStringValue(getSpecification().getSummary()));
		compressedList.add(getCompressedStringValue(getParameters()));
		compressedList.add(getStateData().getStart());
		compressedList.add(getStateData().getEnd());

		return BiServiceUtils.encodeQueryParam(compressedList);
	}

	/**
	 * Null and empty both compress to "". The String constructor reads "" back as an empty
	 * JsonObject.
	 */
	String getCompressedStringValue(JsonObject json) {
		return ((json == null) || (json.isEmpty())) ? "" : json.toString();
	}

	String getCompressedStringValue(JsonArray json) {
		return ((json == null) || (json.isEmpty())) ? "" : json.toString();
	}

	/**
	 * Creates a JsonObject representation of the primary request for output.
	 * 
	 * @return a <code>JsonObject</code> representation of the primary request
	 */
	public JsonObject toJson() {
		JsonObject primaryRequest = new JsonObject();

		JsonArray optionsArray = new JsonArray();
		for (Option option : this.getOptions()) {
			optionsArray.add(option.toJson());
		}
		primaryRequest.put("options", optionsArray);

		JsonArray specificationArray = new JsonArray().addItem(this.requestSpecification.toJson());
		primaryRequest.put("specification", specificationArray);

		primaryRequest.put("parameters", this.requestParameters);

		// stateData is written back as an XML string, the same form setStateData parses on input.
		primaryRequest.put("stateData", this.getStateData().toString());

		return primaryRequest;
	}

	/**
	 * Returns the list of request <code>Option</code> objects.
	 * 
	 * @return a <code>List<Option></code> containing the contents of "options"
	 */
	public List<Option> getOptions() {
		return requestOptions;
	}

	/**
	 * Get the Option that has the supplied value as its "name".
	 * 
	 * @param name        - a <code>String</code>
	 * @return the <code>Option</code> that has the supplied "name", or <code>null</code> if there is none
	 */
	public Option getOptionByName(String name) {
		// If several options share a name, any one of them may be returned. A null name throws
		// NullPointerException.
		return this.requestOptions.stream().filter(option -> name.equals(option.getName())).findAny().orElse(null);
	}
	
	/**
	 * Validates the raw "options" JSON fragment of the primary request and builds the list of
	 * <code>Option</code> objects from the contents of that fragment.
	 * @param optionsJson    a <code>JsonArray</code> containing the contents of "options" in the
	 *                       raw primary request
	 * @return a <code>List<Option></code> containing the contents of "options"
	 * @throws AdminException
	 */
	private List<Option> getOptionsFromJson(JsonArray optionsJson) {

		// An option entry that fails to parse, for example one that is not an object or lacks a
		// name or type, is logged and skipped. Only the absence of the two required option names
		// is fatal. Duplicate names are kept.
		boolean hasPrimaryWaitThreshold = false;
		boolean hasMaximumObjects = false;
		List<Option> options = new ArrayList<Option>();

		// Process the options we have and add them to the list
		for (Object o : optionsJson) {
			try {
				JsonObject optionsObject = (JsonObject)o;
				String optionName = JsonUtils.getValidString(optionsObject, Option.NAME, true);
				String optionType = JsonUtils.getValidString(optionsObject, Option.TYPE, true);
				Object optionValue = optionsObject.get(Option.VALUE);
				options.add(new Option(optionName, optionType, optionValue));
				if (optionName.equals(Option.PRIMARY_WAIT_THRESHOLD)) hasPrimaryWaitThreshold = true;
				if (optionName.equals(Option.MAXIMUM_OBJECTS)) hasMaximumObjects = true;

			} catch (Exception e) {
				if (logger.isErrorEnabled()) {
					logger.error("\n#getOptionsFromJson:\nError processing option={}\n{}: {}", o, e.getClass().getName(), e.getMessage());
				}
			}
		}

		// There MUST be entries for primaryWaitThreshold and maximumObjects in the list. If those values
		// are missing, then log an error message and throw an exception.
		final String errMsgFormat = "\n#setOptions: '{}' is missing or invalid\noptionsJson={}";
		if (!hasPrimaryWaitThreshold) {
			logger.error(errMsgFormat, Option.PRIMARY_WAIT_THRESHOLD, optionsJson);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
		if (!hasMaximumObjects) {
			logger.error(errMsgFormat, Option.MAXIMUM_OBJECTS, optionsJson);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}

		return options;
	}

	/**
	 * Returns the contents of "specification" in this <code>PrimaryRequest</code>.
	 * 
	 * @return an <code>EmfSpecification</code> containing the contents of "specification"
	 */
	public EmfSpecification getSpecification() {
		return requestSpecification;
	}
	
	/**
	 * Validates the raw "specification" JSON fragment of the primary request and builds an
	 * <code>EmfSpecification</code> from the contents of that fragment.
	 * @param specificationJson    a <code>JsonObject</code> containing the contents of "specification"
	 *                             in the raw primary request
	 * @throws AdminException
	 */
	private EmfSpecification getSpecificationFromJson(JsonObject specificationJson) {
		String type;
		JsonObject sort;
		JsonObject scope;
		JsonObject filters;
		JsonObject summary;
		try {
			// Retrieve the type of the specification
			type = JsonUtils.getValidString(specificationJson, "type", true);
			
			// Retrieve then parse the spec and strip off the top two levels so that
			// we have the "sort" item and others we care about.
			String specificationXml = JsonUtils.getValidString(specificationJson, "value", true);
			// The parsed XML must contain a member named by type, and sort, scope, filters and
			// summary are read from inside it. So type must match the root element of value. Sort
			// is required; the other three are optional.
			JsonObject xmlToJson = SimpleXmlToJsonParser.parse(specificationXml);
			JsonObject specificationContent = JsonUtils.getValidJsonObject(xmlToJson, type, true);
			
			// Retrieve the sort, scope, filters, and summary.
			sort = JsonUtils.getValidJsonObject(specificationContent, "sort", true);
			scope = JsonUtils.getValidJsonObject(specificationContent, "scope", false);
			filters = JsonUtils.getValidJsonObject(specificationContent, "filters", false);
			summary = JsonUtils.getValidJsonObject(specificationContent, "summary", false);

		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "getSpecificationFromJson", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());

		}

		return new EmfSpecification(type, sort, scope, filters, summary);
	}

	/**
	 * Returns the contents of "parameters" in this <code>PrimaryRequest</code>.
	 * 
	 * @return a <code>JsonArray</code> containing the contents of "parameters"
	 */
	public JsonArray getParameters() {
		return requestParameters;
	}

	public StateData getStateData() {
		return requestStateData;
	}

	/**
	 * This parses the XML and returns a new StateData without assigning any field; the caller
	 * stores the result. A parse failure or a missing element becomes INTERNAL_ERROR.
	 */
	private StateData setStateData(String stateDataXML) {
		String start;
		String end;
		try {
			JsonObject stateDataJson = SimpleXmlToJsonParser.parse(stateDataXML);
			if (logger.isDebugEnabled()) {
				logger.debug("\n#setStateData:\nstateDataJson={}", stateDataJson);
			}
			JsonObject eventRecordStateObject = JsonUtils.getValidJsonObject(stateDataJson, StateData.EVENT_RECORD_STATE, true);
			start = JsonUtils.getValidString(eventRecordStateObject, StateData.START, true);
			end = JsonUtils.getValidString(eventRecordStateObject, StateData.END, true);

		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "setStateData", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());			
		}

		return new StateData(start, end);
	}

}
