/*
 * Builds JSON requests for a report service's SOAP operations, sends them through the inherited
 * invoke, and turns the SOAP reply back into a JSON object. Operation descriptors are loaded once
 * by the static init from two XML resources and reached through the Function enum. Each request
 * method assembles an options list of {type, name, value} objects, and setOptions appends any
 * caller-registered extra options before the request goes out. Replies are buffered in full,
 * deserialized, used to refresh the bus context, and returned with a trimmed header; SOAP faults
 * are routed to parseFault, which throws when the fault carries an errorCode.
 */
package com.ibm.bi.soap.services;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.Method;
import com.ibm.bi.soap.schema.SoapDeserializer;
import com.ibm.bi.soap.schema.SoapFaultHandler;
import com.ibm.bi.soap.schema.Type;
import com.ibm.bi.soap.schema.TypeLibrary;
import com.ibm.bi.soap.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;

public class ReportService extends SoapService implements SoapFaultHandler {
	/**
	 * Public string constants for attachment encodings; this class does not read them itself.
	 */
	public static final String BASE64 = "base64";
	public static final String MIME = "MIME";
	public static final String MIMECompressed = "MIMECompressed";
	/**
	 * Raw bytes of the most recent SOAP reply, overwritten by every parse and exposed through
	 * getSoapResponse; null until a reply has been parsed.
	 */
	private byte[] soapResponse;

	/**
	 * Options added by addOption, created lazily; null means none. They are appended to the
	 * options of every later request built with setOptions until clearOptions is called.
	 */
	private JsonArray extraOptions = null;

	/**
	 * Operation descriptors filled in by init; they stay null until init has run.
	 */
	private static Method QUERY;
	private static Method RUN;
	private static Method VALIDATE;
	private static Method RUNREPORTSPECIFICATION;
	private static Method RUNMETADATASPECIFICATION;
	private static Method GETCONFIGURATION;
	private static Method WAIT;
	private static Method CANCEL;
	private static Method RELEASE;
	private static Method GETPARAMETERS;
	private static Method NORMALIZESPECIFICATION;

	private static Method ADD;

	/**
	 * Maps operation names to their descriptors. Each constant copies the static field's value
	 * once, when the enum class is initialized, so init must have run before Function is first
	 * touched; otherwise getMethod returns null for that constant for good.
	 */
	public static enum Function {
		query(QUERY), run(RUN), validate(VALIDATE), runReportSpecification(RUNREPORTSPECIFICATION), runMetadataSpecification(RUNMETADATASPECIFICATION), getConfiguration(
				GETCONFIGURATION), wait(WAIT), cancel(CANCEL), release(RELEASE), getParameters(GETPARAMETERS), normalizeSpecification(NORMALIZESPECIFICATION), add(ADD);

		private Method m;

		Function(Method m) {
			this.m = m;
		}

		public Method getMethod() {
			return m;
		}
	};

	/**
	 * All request building uses the bus's JSON factory and context.
	 */
	public ReportService(BiBus bus) {
		super(bus);
	}

	/**
	 * Loads operation descriptors from two class-path resources beside this class. The name
	 * "runSpecification" occurs in both: the first file supplies the metadata variant and the
	 * second the report variant, so the two fields hold different descriptors under the same key.
	 * A name missing from a file leaves its field null.
	 */
	static void init(TypeLibrary typeLib) throws XMLStreamException, IOException {
		ServiceLoader serviceLoader = new ServiceLoader();
		try (InputStream is = ReportService.class.getResourceAsStream("reportService.xml");) {
			HashMap<String, Method> methods = serviceLoader.load(typeLib, is);
			IOUtils.closeQuietly(is);
			QUERY = methods.get("query");
			RUN = methods.get("run");
			VALIDATE = methods.get("validate");

			RUNMETADATASPECIFICATION = methods.get("runSpecification");
			GETCONFIGURATION = methods.get("getConfiguration");
			WAIT = methods.get("wait");
			CANCEL = methods.get("cancel");
			RELEASE = methods.get("release");
			GETPARAMETERS = methods.get("getParameters");
			NORMALIZESPECIFICATION = methods.get("normalizeSpecification");
			
			ADD = methods.get("add");
		}

		try (InputStream is = ReportService.class.getResourceAsStream("reportService_1.xml")) {
			HashMap<String, Method> methods = serviceLoader.load(typeLib, is);
			IOUtils.closeQuietly(is);
			RUNREPORTSPECIFICATION = methods.get("runSpecification");
		}
	}

	/**
	 * Null options are ignored. The array is created on first use from the bus's factory. Repeated
	 * calls accumulate, and the same object is added again if passed twice.
	 */
	public void addOption(JsonObject option) {
		if (option != null) {
			if (this.extraOptions == null) {
				JsonFactory json = bus.getJsonFactory();
				this.extraOptions = (JsonArray) json.createArray();
			}
			this.extraOptions.add(option);
		}
	}

	/**
	 * Dropping the array (rather than emptying it) resets to the lazy state addOption expects.
	 */
	public void clearOptions() {
		this.extraOptions = null;
	}

	/**
	 * Appends the extra options after the operation's own ones, so per-call options come first,
	 * then stores the combined list under "options". The extra option objects themselves are added
	 * to each request, not copies.
	 */
	private void setOptions(Map request, List options) {
		JsonFactory json = bus.getJsonFactory();
		if (this.extraOptions != null) {
			for (Object option : this.extraOptions) {
				options.add(option);
			}
		}
		request.put(json.createString("options"), options);
	}

	/**
	 * Queries the object at searchPath, asking for a fixed set of properties plus the parent's
	 * objectClass and searchPath, with the specification in report format, upgrade on and
	 * prompting off. Both wait thresholds are always sent.
	 */
	public Map query(String searchPath, long nPrimaryWaitThreshold, long nSecondaryWaitThreshold) throws Exception {
		JsonFactory json = this.bus.getJsonFactory();
		Map queryRequest = json.createObject();
		queryRequest.put(json.createString("objectPath"), json.createString(searchPath));
		List options = json.createArray();

		// Every option follows the same shape, for example {type: "asynchOptionInt", name:
		// "primaryWaitThreshold", value: 5000} for a threshold of 5000.
		Map primaryWaitThreshold = json.createObject();
		primaryWaitThreshold.put(json.createString("type"), json.createString("asynchOptionInt"));
		primaryWaitThreshold.put(json.createString("name"), json.createString("primaryWaitThreshold"));
		primaryWaitThreshold.put(json.createString("value"), json.createLong(nPrimaryWaitThreshold));
		options.add(primaryWaitThreshold);

		Map secondaryWaitThreshold = json.createObject();
		secondaryWaitThreshold.put(json.createString("type"), json.createString("asynchOptionInt"));
		secondaryWaitThreshold.put(json.createString("name"), json.createString("secondaryWaitThreshold"));
		secondaryWaitThreshold.put(json.createString("value"), json.createLong(nSecondaryWaitThreshold));
		options.add(secondaryWaitThreshold);

		Map propertiesOption = json.createObject();
		propertiesOption.put(json.createString("type"), json.createString("contentManagerQueryOptionPropEnumArray"));
		propertiesOption.put(json.createString("name"), json.createString("properties"));
		List propList = json.createArray();
		propList.add(json.createString("defaultName"));
		propList.add(json.createString("searchPath"));
		propList.add(json.createString("specification"));
		propList.add(json.createString("metadataModel"));
		propList.add(json.createString("permissions"));
		propList.add(json.createString("searchPath"));
		propList.add(json.createString("module"));
		propList.add(json.createString("paths"));
		propList.add(json.createString("modificationTime"));
		propList.add(json.createString("runInAdvancedViewer"));
		propertiesOption.put(json.createString("value"), propList);
		options.add(propertiesOption);

		// Reference properties name a related object ("parent") and the properties to fetch from
		// it, nested as a one-item array of refProp objects.
		Map optionRefProp = json.createObject();
		optionRefProp.put(json.createString("type"), json.createString("contentManagerQueryOptionRefPropArray"));
		optionRefProp.put(json.createString("name"), json.createString("referenceProperties"));
		Map refPropItem = json.createObject();
		refPropItem.put(json.createString("type"), json.createString("refProp"));
		refPropItem.put(json.createString("refPropName"), json.createString("parent"));
		List properties = json.createArray();
		properties.add(json.createString("objectClass"));
		properties.add(json.createString("searchPath"));
		refPropItem.put(json.createString("properties"), properties);
		List refPropList = json.createArray();
		refPropList.add(refPropItem);
		optionRefProp.put(json.createString("value"), refPropList);
		options.add(optionRefProp);

		Map rsQueryOptionSpecFormat = json.createObject();
		rsQueryOptionSpecFormat.put(json.createString("type"), json.createString("reportServiceQueryOptionSpecificationFormat"));
		rsQueryOptionSpecFormat.put(json.createString("name"), json.createString("specificationFormat"));
		rsQueryOptionSpecFormat.put(json.createString("value"), json.createString("report"));
		options.add(rsQueryOptionSpecFormat);

		Map upgradeOption = json.createObject();
		upgradeOption.put(json.createString("type"), json.createString("reportServiceQueryOptionBoolean"));
		upgradeOption.put(json.createString("name"), json.createString("upgrade"));
		upgradeOption.put(json.createString("value"), json.createBoolean(Boolean.TRUE));
		options.add(upgradeOption);
		
		Map runOption = json.createObject();
		runOption.put(json.createString("type"), json.createString("runOptionBoolean"));
		runOption.put(json.createString("name"), json.createString("prompt"));
		runOption.put(json.createString("value"), json.createBoolean(false));
		options.add(runOption);

		setOptions(queryRequest, options);

		return (Map) invoke(Function.query.getMethod(), queryRequest);
	}

	/**
	 * Unlike query, each option here is sent only when its boxed argument is non-null. For
	 * getParameters(path, 1000L, null, true) the options are primaryWaitThreshold 1000 and
	 * layoutParameters true, followed by any extra options.
	 */
	public Map getParameters(String searchPath, Long nPrimaryWaitThreshold, Long nSecondaryWaitThreshold, Boolean layoutParameters) throws Exception {
		JsonFactory json = this.bus.getJsonFactory();
		Map getParametersRequest = json.createObject();
		getParametersRequest.put(json.createString("objectPath"), json.createString(searchPath));
		// An empty parameterValues array is always sent, so no parameter values are supplied.
		List parameterValues = json.createArray();
		getParametersRequest.put(json.createString("parameterValues"), parameterValues);
		List options = json.createArray();

		if (nPrimaryWaitThreshold != null) {
			Map primaryWaitThreshold = json.createObject();
			primaryWaitThreshold.put(json.createString("type"), json.createString("asynchOptionInt"));
			primaryWaitThreshold.put(json.createString("name"), json.createString("primaryWaitThreshold"));
			primaryWaitThreshold.put(json.createString("value"), json.createLong(nPrimaryWaitThreshold));
			options.add(primaryWaitThreshold);
		}

		if (nSecondaryWaitThreshold != null) {
			Map secondaryWaitThreshold = json.createObject();
			secondaryWaitThreshold.put(json.createString("type"), json.createString("asynchOptionInt"));
			secondaryWaitThreshold.put(json.createString("name"), json.createString("secondaryWaitThreshold"));
			secondaryWaitThreshold.put(json.createString("value"), json.createLong(nSecondaryWaitThreshold));
			options.add(secondaryWaitThreshold);
		}

		if (layoutParameters != null) {
			Map layoutParametersOption = json.createObject();
			layoutParametersOption.put(json.createString("type"), json.createString("runOptionBoolean"));
			layoutParametersOption.put(json.createString("name"), json.createString("layoutParameters"));
			layoutParametersOption.put(json.createString("value"), json.createBoolean(layoutParameters));
			options.add(layoutParametersOption);
		}

		setOptions(getParametersRequest, options);
		return (Map) invoke(Function.getParameters.getMethod(), getParametersRequest);
	}

	/**
	 * Runs the object at searchPath with no parameter values; its only options are the extra ones
	 * from addOption.
	 */
	public Map run(String searchPath) throws Exception {
		JsonFactory json = this.bus.getJsonFactory();
		Map runRequest = json.createObject();
		runRequest.put(json.createString("objectPath"), json.createString(searchPath));
		List parameterValues = json.createArray();
		runRequest.put(json.createString("parameterValues"), parameterValues);
		List options = json.createArray();
		setOptions(runRequest, options);
		return (Map) invoke(Function.run.getMethod(), runRequest);
	}

	/**
	 * Same request shape as run, sent to the validate operation.
	 */
	public Map validate(String searchPath) throws Exception {
		JsonFactory json = this.bus.getJsonFactory();
		Map validateRequest = json.createObject();
		validateRequest.put(json.createString("objectPath"), json.createString(searchPath));
		List parameterValues = json.createArray();
		validateRequest.put(json.createString("parameterValues"), parameterValues);
		List options = json.createArray();
		setOptions(validateRequest, options);
		return (Map) invoke(Function.validate.getMethod(), validateRequest);
	}

	/**
	 * Each field is sent only when its argument is non-null and non-empty; if both are empty the
	 * request is an empty object. The specification text is wrapped in a typed object rather than
	 * sent as a bare string.
	 */
	public Map normalizeSpecification(String objectPath, String specification) throws Exception {
		JsonFactory json = this.bus.getJsonFactory();
		Map normalizeSpecificationRequest = json.createObject();
		if ((objectPath != null) && !objectPath.isEmpty())
			normalizeSpecificationRequest.put(json.createString("objectPath"), json.createString(objectPath));
		if ((specification != null) && !specification.isEmpty()) {
			Map specificationMap = json.createObject();
			specificationMap.put(json.createString("type"), json.createString("reportServiceReportSpecification"));
			specificationMap.put(json.createString("value"), json.createString(specification));
			normalizeSpecificationRequest.put(json.createString("specification"), specificationMap);
		}
		return (Map) invoke(Function.normalizeSpecification.getMethod(), normalizeSpecificationRequest);
	}

	/**
	 * The three fields are set only when parentPath is non-empty, so an empty or null parentPath
	 * sends an empty request. The options here come straight from the caller; setOptions is not
	 * used, so extra options are not added.
	 */
	public Map add(String parentPath, JsonObject authoredReport, JsonObject options) throws Exception {
		JsonFactory json = this.bus.getJsonFactory();
		Map addRequest = json.createObject();
		if ((parentPath != null) && !parentPath.isEmpty()){
			addRequest.put(json.createString("parentPath"), json.createString(parentPath));
			addRequest.put(json.createString("object"), authoredReport);
			addRequest.put(json.createString("options"), options);
		}

		return (Map) invoke(Function.add.getMethod(), addRequest);
	}

	/**
	 * Runs a report specification held in reportSpec with both wait thresholds, XHTML output,
	 * prompts off and an HTML-fragment prompt format. It uses the descriptor loaded from the
	 * second resource file. The encoding argument is not read by this method.
	 */
	public Map runReportSpecification(StringBuilder reportSpec, long nPrimaryWaitThreshold, long nSecondaryWaitThreshold, String encoding) throws Exception {

		JsonFactory json = this.bus.getJsonFactory();
		Map runReportSpecRequest = json.createObject();

		Map specification = json.createObject();
		specification.put(json.createString("type"), json.createString("reportServiceReportSpecification"));
		specification.put(json.createString("value"), json.createString(reportSpec.toString()));
		runReportSpecRequest.put(json.createString("specification"), specification);

		List parameterValues = json.createArray();
		runReportSpecRequest.put(json.createString("parameterValues"), parameterValues);

		List options = json.createArray();

		Map primaryWaitThreshold = json.createObject();
		primaryWaitThreshold.put(json.createString("type"), json.createString("asynchOptionInt"));
		primaryWaitThreshold.put(json.createString("name"), json.createString("primaryWaitThreshold"));
		primaryWaitThreshold.put(json.createString("value"), json.createLong(nPrimaryWaitThreshold));
		options.add(primaryWaitThreshold);

		Map secondaryWaitThreshold = json.createObject();
		secondaryWaitThreshold.put(json.createString("type"), json.createString("asynchOptionInt"));
		secondaryWaitThreshold.put(json.createString("name"), json.createString("secondaryWaitThreshold"));
		secondaryWaitThreshold.put(json.createString("value"), json.createLong(nSecondaryWaitThreshold));
		options.add(secondaryWaitThreshold);

		// The outputFormat value is an array even though only one format is listed.
		Map outputFormat = json.createObject();
		outputFormat.put(json.createString("type"), json.createString("runOptionStringArray"));
		outputFormat.put(json.createString("name"), json.createString("outputFormat"));
		List formatList = json.createArray();
		formatList.add(json.createString("XHTML"));
		outputFormat.put(json.createString("value"), formatList);
		options.add(outputFormat);

		Map xslURL = json.createObject();
		xslURL.put(json.createString("type"), json.createString("runOptionAnyURI"));
		xslURL.put(json.createString("name"), json.createString("xslURL"));
		xslURL.put(json.createString("value"), json.createString("null.xsl"));
		options.add(xslURL);

		Map promptFormat = json.createObject();
		promptFormat.put(json.createString("type"), json.createString("runOptionString"));
		promptFormat.put(json.createString("name"), json.createString("promptFormat"));
		promptFormat.put(json.createString("value"), json.createString("HTMLFragment"));
		options.add(promptFormat);

		Map prompt = json.createObject();
		prompt.put(json.createString("type"), json.createString("runOptionBoolean"));
		prompt.put(json.createString("name"), json.createString("prompt"));
		prompt.put(json.createString("value"), json.createBoolean(Boolean.FALSE));
		options.add(prompt);

		Map outputLocation = json.createObject();
		outputLocation.put(json.createString("type"), json.createString("runOptionAnyURI"));
		outputLocation.put(json.createString("name"), json.createString("outputLocation"));
		outputLocation
				.put(json.createString("value"), json.createString("http://developer.norbevia.com/ceba/constants/temporaryObjectLocationEnum#serverFileSystem"));
		options.add(outputLocation);

		// Extra options come after the fixed ones, so they follow outputLocation in the list.
		setOptions(runReportSpecRequest, options);

		return (Map) invoke(Function.runReportSpecification.getMethod(), runReportSpecRequest);
	}

	/**
	 * Convenience form with no parameter values; the overload substitutes an empty array for the
	 * null.
	 */
	public Map runMetadataSpecification(StringBuilder metadataSpec, long nPrimaryWaitThreshold, long nSecondaryWaitThreshold, String encoding) throws Exception {
		return runMetadataSpecification(metadataSpec, nPrimaryWaitThreshold, nSecondaryWaitThreshold, encoding, null);
	}

	/**
	 * Runs a metadata specification with wait thresholds, prompts off, interactive mode, output
	 * returned when available, and the attachment encoding set from encoding. A non-null
	 * parameters array is placed into the request as it is, so it becomes part of the request
	 * object.
	 */
	public Map runMetadataSpecification(StringBuilder metadataSpec, long nPrimaryWaitThreshold, long nSecondaryWaitThreshold, String encoding, JsonArray parameters)
			throws Exception {

		JsonFactory json = this.bus.getJsonFactory();
		Map runMetadataSpecRequest = json.createObject();

		Map specification = json.createObject();
		specification.put(json.createString("type"), json.createString("reportServiceMetadataSpecification"));
		specification.put(json.createString("value"), json.createString(metadataSpec.toString()));
		runMetadataSpecRequest.put(json.createString("specification"), specification);

		List parameterValues = parameters != null ? parameters : json.createArray();
		runMetadataSpecRequest.put(json.createString("parameterValues"), parameterValues);

		List options = json.createArray();

		Map primaryWaitThreshold = json.createObject();
		primaryWaitThreshold.put(json.createString("type"), json.createString("asynchOptionInt"));
		primaryWaitThreshold.put(json.createString("name"), json.createString("primaryWaitThreshold"));
		primaryWaitThreshold.put(json.createString("value"), json.createLong(nPrimaryWaitThreshold));
		options.add(primaryWaitThreshold);

		Map secondaryWaitThreshold = json.createObject();
		secondaryWaitThreshold.put(json.createString("type"), json.createString("asynchOptionInt"));
		secondaryWaitThreshold.put(json.createString("name"), json.createString("secondaryWaitThreshold"));
		secondaryWaitThreshold.put(json.createString("value"), json.createLong(nSecondaryWaitThreshold));
		options.add(secondaryWaitThreshold);

		Map prompt = json.createObject();
		prompt.put(json.createString("type"), json.createString("runOptionBoolean"));
		prompt.put(json.createString("name"), json.createString("prompt"));
		prompt.put(json.createString("value"), json.createBoolean(Boolean.FALSE));
		options.add(prompt);

		Map promptFormat = json.createObject();
		promptFormat.put(json.createString("type"), json.createString("runOptionString"));
		promptFormat.put(json.createString("name"), json.createString("promptFormat"));
		promptFormat.put(json.createString("value"), json.createString("XHTMLFRGMT"));
		options.add(promptFormat);

		Map interactive = json.createObject();
		interactive.put(json.createString("type"), json.createString("genericOptionBoolean"));
		interactive.put(json.createString("name"), json.createString("http://developer.norbevia.com/ceba/constants/runOptionEnum#interactive"));
		interactive.put(json.createString("value"), json.createBoolean(Boolean.TRUE));
		options.add(interactive);

		Map xslURL = json.createObject();
		xslURL.put(json.createString("type"), json.createString("runOptionAnyURI"));
		xslURL.put(json.createString("name"), json.createString("xslURL"));
		xslURL.put(json.createString("value"), json.createString("V5html_viewer.xsl"));
		options.add(xslURL);

		Map returnOutputWhenAvailable = json.createObject();
		returnOutputWhenAvailable.put(json.createString("type"), json.createString("runOptionBoolean"));
		returnOutputWhenAvailable.put(json.createString("name"), json.createString("returnOutputWhenAvailable"));
		returnOutputWhenAvailable.put(json.createString("value"), json.createBoolean(Boolean.TRUE));
		options.add(returnOutputWhenAvailable);

		// Unlike the report run, the encoding argument is used here, as the attachmentEncoding
		// option's value.
		Map asyncOptionEncoding = json.createObject();
		asyncOptionEncoding.put(json.createString("type"), json.createString("asynchOptionEncoding"));
		asyncOptionEncoding.put(json.createString("name"), json.createString("attachmentEncoding"));
		asyncOptionEncoding.put(json.createString("value"), json.createString(encoding));
		options.add(asyncOptionEncoding);

		setOptions(runMetadataSpecRequest, options);

		return (Map) invoke(Function.runMetadataSpecification.getMethod(), runMetadataSpecRequest);

	}

	/**
	 * Fetches configuration values for the given keys. The two locales are recorded as user
	 * preference variables on the bus's SoapContext before the request is built, so they are in
	 * place when invoke sends it. An empty keys array yields an empty properties list.
	 */
	public Map getConfiguration(String[] keys, String productLocale, String contentLocale) throws Exception {
		SoapContext soapContext = bus.getContext();
		soapContext.addUserPreferenceVars("productLocale", productLocale);
		soapContext.addUserPreferenceVars("contentLocale", contentLocale);

		JsonFactory json = this.bus.getJsonFactory();
		Map configurationRequest = json.createObject();
		List properties = json.createArray();
		for (int i = 0; i < keys.length; i++) {
			properties.add(json.createString(keys[i]));
		}
		configurationRequest.put(json.createString("properties"), properties);

		return (Map) invoke(Function.getConfiguration.getMethod(), configurationRequest);
	}

	/**
	 * Waits on an earlier asynchronous request: primaryRequest is sent as the "conversation"
	 * together with fresh wait thresholds, an empty parameterValues list and any extra options.
	 */
	public Map wait(JsonObject primaryRequest, long nPrimaryWaitThreshold, long nSecondaryWaitThreshold) throws Exception {
		JsonFactory json = this.bus.getJsonFactory();
		Map waitRequest = json.createObject();
		waitRequest.put(json.createString("conversation"), primaryRequest);

		List parameterValues = json.createArray();
		waitRequest.put(json.createString("parameterValues"), parameterValues);

		List options = json.createArray();

		Map primaryWaitThreshold = json.createObject();
		primaryWaitThreshold.put(json.createString("type"), json.createString("asynchOptionInt"));
		primaryWaitThreshold.put(json.createString("name"), json.createString("primaryWaitThreshold"));
		primaryWaitThreshold.put(json.createString("value"), json.createLong(nPrimaryWaitThreshold));
		options.add(primaryWaitThreshold);

		Map secondaryWaitThreshold = json.createObject();
		secondaryWaitThreshold.put(json.createString("type"), json.createString("asynchOptionInt"));
		secondaryWaitThreshold.put(json.createString("name"), json.createString("secondaryWaitThreshold"));
		secondaryWaitThreshold.put(json.createString("value"), json.createLong(nSecondaryWaitThreshold));
		options.add(secondaryWaitThreshold);

		setOptions(waitRequest, options);

		return (Map) invoke(Function.wait.getMethod(), waitRequest);

	}

	/**
	 * Sends only the conversation; no options are built, so extra options are not added.
	 */
	public Map cancel(JsonObject primaryRequest) throws Exception {
		JsonFactory json = this.bus.getJsonFactory();
		Map cancelRequest = json.createObject();
		cancelRequest.put(json.createString("conversation"), primaryRequest);

		return (Map) invoke(Function.cancel.getMethod(), cancelRequest);
	}

	/**
	 * Same shape as cancel, sent to the release operation.
	 */
	public Map release(JsonObject primaryRequest) throws Exception {
		JsonFactory json = this.bus.getJsonFactory();
		Map releaseRequest = json.createObject();
		releaseRequest.put(json.createString("conversation"), primaryRequest);

		return (Map) invoke(Function.release.getMethod(), releaseRequest);
	}

	/**
	 * Walks the fault XML to its end, gathering text in textBuilder and clearing it after every
	 * end element. At each end element the text collected since the previous one is stored under a
	 * key chosen by the element name. For example, <errorCode> RSV-1 </errorCode> stores the
	 * whitespace-collapsed text under "errorCode" and remembers it as faultCode. messageString
	 * texts are gathered in one list, which the "exception" end element places into detail under
	 * "messages". A SoapException with HTTP 400 and the detail map is thrown only when a non-empty
	 * errorCode was seen; otherwise the method returns normally.
	 */
	@Override
	public void parseFault(DeserializationContext dc) throws XMLStreamException, SoapException {

		String tagContent = null;
		StringBuilder textBuilder = new StringBuilder();
		Map detail = dc.json.createObject();
		List<String> exceptionMessages = dc.json.createArray();
		String faultCode = null;
		while (dc.reader.hasNext()) {
			int event = dc.reader.next();
			switch (event) {

			case XMLStreamConstants.START_ELEMENT:

				break;
			case XMLStreamConstants.CHARACTERS:

				tagContent = dc.reader.getText();
				textBuilder.append(tagContent);
				break;
			case XMLStreamConstants.ATTRIBUTE:

				break;

			case XMLStreamConstants.END_ELEMENT:

				if ("faultcode".equals(dc.reader.getLocalName())) {

					detail.put(dc.json.createString("faultcode"), XMLUtils.collapseWhiteSpace(textBuilder.toString()));

				} else if ("faultstring".equals(dc.reader.getLocalName())) {

					detail.put(dc.json.createString("faultstring"), XMLUtils.collapseWhiteSpace(textBuilder.toString()));

				} else if ("severity".equals(dc.reader.getLocalName())) {

					detail.put(dc.json.createString("severity"), XMLUtils.collapseWhiteSpace(textBuilder.toString()));

				} else if ("errorCode".equals(dc.reader.getLocalName())) {

					faultCode = XMLUtils.collapseWhiteSpace(textBuilder.toString());
					detail.put(dc.json.createString("errorCode"), faultCode);

				} else if ("messageString".equals(dc.reader.getLocalName())) {

					if (exceptionMessages != null) {

						exceptionMessages.add(XMLUtils.collapseWhiteSpace(textBuilder.toString()));
					}

				} else if ("exception".equals(dc.reader.getLocalName())) {
					// The list itself goes into the map, so a messageString that ends after this
					// point still appears under "messages".
					detail.put(dc.json.createString("messages"), exceptionMessages);
				}

				textBuilder.setLength(0);
				break;

			}

		}

		if (faultCode != null && !"".equals(faultCode)) {
			throw new SoapException(HttpServletResponse.SC_BAD_REQUEST, faultCode, detail);

		}

	}

	/**
	 * Returning this routes faults found while deserializing replies to parseFault above.
	 */
	@Override
	protected SoapFaultHandler getSoapFaultHandler() {
		return this;
	}

	/**
	 * Public way to parse a reply stream that did not come from invoke, for a given operation.
	 */
	public JsonObject parseResponse(InputStream responseStream, Function function) throws XMLStreamException, SoapException {
		return parseResponseStream(responseStream, function.getMethod());
	}

	/**
	 * Reads the whole stream into soapResponse first, so the raw bytes stay available after
	 * parsing, then deserializes from that in-memory copy.
	 */
	private JsonObject parseResponseStream(InputStream in, Method m) throws XMLStreamException, SoapException {
		try {
			this.soapResponse = IOUtils.toByteArray(in);
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
		try (InputStream is = new ByteArrayInputStream(this.soapResponse);) {
			// The deserializer is given the bus header type, the operation descriptor and this
			// class's fault handler, so faults raise SoapException through parseFault.
			TypeLibrary typeLib = BiBus.getTypeLibrary();
			Type biBusHeader = typeLib.getSchemaByName("bus").getType("biBusHeader");
			SoapDeserializer d = new SoapDeserializer(typeLib, bus.getJsonFactory(), bus.getBaseUrl());
			final JsonObject result = (JsonObject) d.parseSOAPResponse(is, biBusHeader, m, this.getSoapFaultHandler());
			// The bus context is updated from the full header before it is trimmed; moving this
			// after the trim would hide the other header entries from the context.
			this.bus.getContext().updateFromResponse(result.get(bus.getJsonFactory().createString("header")));
			Map header = (Map) result.get(bus.getJsonFactory().createString("header"));
			// Only hdrSession, tracking and routing are copied, and only those present; the
			// returned result's header holds at most these three entries.
			JsonObject resultHeader = new JsonObject();
			//leave only parts of header visible by default
			if (header.containsKey("hdrSession")){
				resultHeader.put("hdrSession", header.get("hdrSession"));
			}
			if (header.containsKey("tracking")){
				resultHeader.put("tracking", header.get("tracking"));
			}
			if (header.containsKey("routing")){
				resultHeader.put("routing", header.get("routing"));
			}
			result.put("header", resultHeader);
			return result;
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}

	}
	
	/**
	 * Returns the array itself, not a copy, and it is replaced by the next parse.
	 */
	public byte[] getSoapResponse(){
		return soapResponse;
	}

	/**
	 * Parses an HTTP reply for operation m; I/O failures, including a missing entity, are rethrown
	 * as XMLStreamException.
	 */
	@Override
	protected Object parseResponse(CloseableHttpResponse response, Method m) throws XMLStreamException, SoapException {
		try {
			return parseResponseStream(this.getResponseStream(response), m);
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	/**
	 * A reply with no entity becomes an IOException, which the caller turns into an
	 * XMLStreamException.
	 */
	private InputStream getResponseStream(CloseableHttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			throw new IOException("no entity");
		}

		return entity.getContent();
	}
}
