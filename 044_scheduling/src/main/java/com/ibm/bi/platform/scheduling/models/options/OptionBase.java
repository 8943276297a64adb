/*
 * Holds a report's schedule options as a name-to-value map and converts it between two JSON
 * shapes: a flat object keyed by option name, and an array of {name, type, value} entries. Each
 * subclass supplies its allowed options through getOptionNameTypes, which the constructors load
 * into a name-to-type table before any input is read. Only names in that table are stored, and
 * static values replace whatever the input holds. For the PowerPlay8Report and
 * PowerPlay8ReportView report types, some names are given special types. Password values of type
 * PdfOptionXMLEncodedXML are encrypted through a shared CAMFactory before they are written out.
 */
package com.ibm.bi.platform.scheduling.models.options;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.BaseModel;
import com.ibm.bi.platform.scheduling.utils.ContentManagerService;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.ibm.bi.soap.xml.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.Charsets;

/**
 * Subclasses must implement getOptionNameTypes and may override getLocalName, getLocalValue and
 * isLocalHidden to change how the flat form of toJSON names, converts or skips entries.
 */
public abstract class OptionBase implements BaseModel {

	/**
	 * Report type names that are compared against reportType in getEffectiveType and
	 * getDefaultFormat; any other value gets the default handling.
	 */
	public static final String NorbeviaReport = "report";
	public static final String PowerPlay8Report = "powerPlay8Report";
	public static final String PowerPlay8ReportView = "powerPlay8ReportView";
	public static final String DataSet2 = "dataSet2";

	// json option value types
	public static final String RunOptionInt = "runOptionInt";
	public static final String RunOptionBoolean = "runOptionBoolean";
	public static final String RunOptionString = "runOptionString";
	public static final String RunOptionData = "runOptionData";
	/**
	 * Neither getValue switch has a case for these two types; array values of these types are
	 * built through createObjectArray instead.
	 */
	public static final String RunOptionLanguageArray = "runOptionLanguageArray";
	public static final String RunOptionStringArray = "runOptionStringArray";
	public static final String RunOptionAnyURI = "runOptionAnyURI";
	public static final String PowerPlay8OptionBoolean = "powerPlay8OptionBoolean";
	public static final String PowerPlay8OptionString = "powerPlay8OptionString";
	public static final String PowerPlay8OptionData = "powerPlay8OptionData";
	public static final String PowerPlay8OptionLanguageArray = "powerPlay8OptionLanguageArray";
	public static final String PowerPlay8OptionOutputFormat = "powerPlay8OptionOutputFormat";
	public static final String PowerPlay8OptionAnyURI = "powerPlay8OptionAnyURI";
	public static final String PowerPlay8OptionSaveAs = "powerPlay8OptionSaveAs";
	public static final String DeliveryOptionString = "deliveryOptionString";
	public static final String DeliveryOptionSearchPathMultipleObjectArray = "deliveryOptionSearchPathMultipleObjectArray";
	public static final String DeliveryOptionAddressSMTPArray = "deliveryOptionAddressSMTPArray";
	public static final String DeliveryOptionMemoPart = "deliveryOptionMemoPart";
	public static final String MemoPartComposite = "memoPartComposite";
	public static final String MemoPartString = "memoPartString";
	public static final String MemoPartMIMEAttachment = "memoPartMIMEAttachment";
	public static final String MobileOptionSearchPathMultipleObjectArray = "mobileOptionSearchPathMultipleObjectArray";
	public static final String PdfOptionBoolean = "pdfOptionBoolean";
	public static final String PdfOptionPrintQuality = "pdfOptionPrintQuality";
	public static final String PdfOptionXMLEncodedXML = "pdfOptionXMLEncodedXML";
	public static final String AsynchOptionInt = "asynchOptionInt";
	public static final String MonitorOptionBoolean = "monitorOptionBoolean";
	public static final String ArchiveOptionSearchPathSingleObject = "archiveOptionSearchPathSingleObject";
	public static final String ArchiveOptionString = "archiveOptionString";
	public static final String ArchiveOptionConflictResolution = "archiveOptionConflictResolution";
	public static final String GenericOptionObjectRef = "genericOptionObjectRef";
	public static final String GenericOptionString = "genericOptionString";
	
	/**
	 * Constant names must match exactly, including case, when converted by stringArrayToEnum,
	 * because Enum.valueOf is case-sensitive.
	 */
	protected enum SCHEDULE_OUTPUTFORMAT {
		HTML, PDF, XLWA, spreadsheetML, xlsxData, CSV, XML, dataSet
	}
	
	/**
	 * Shared by every instance and created lazily on the first encryption; it stays null if
	 * creation fails, so a later call tries again.
	 */
	private static CAMFactory camfactory = null;
	/**
	 * Synchronized, and it checks for null again inside, so threads that race past the
	 * unsynchronized check in encryptData still create only one factory. The caught exception is
	 * not attached to the ScheduleException that is thrown.
	 */
	private static synchronized void initializeCAM() throws ScheduleException {
		if (camfactory == null) {
			try {
				camfactory = new CAMFactory("scheduling-service");
			} catch (CAMCryptoException e) {
				throw new ScheduleException(SchedulingMessageKeys.cam_init_failed);
			}
		}
	}
	
	// regex to detect encodedXML
	private static final Pattern encodedXMLPattern = Pattern.compile(".*credential.*encryptedValue.*/encryptedValue.*/credential.*", Pattern.DOTALL);
	
	/**
	 * Must be non-null, because getEffectiveType and getDefaultFormat switch on it and a switch on
	 * a null String throws NullPointerException.
	 */
	protected final String reportType;

	/**
	 * The order matters: reportType is assigned first because initializeMapping resolves effective
	 * types from it, and the mapping must exist before fromJSON, since putOption drops any name it
	 * does not know. A null json leaves the options empty.
	 */
	public OptionBase(JsonObject json, String reportType) throws ScheduleException {
		this.reportType = reportType;
		initializeMapping();

		fromJSON(json);
	}

	/**
	 * Builds the option map from the array form; a null array leaves it empty.
	 */
	public OptionBase(JsonArray arrJson, String reportType) throws ScheduleException {
		this.reportType = reportType;
		initializeMapping();
		if (arrJson != null) {
			fromJSONArray(arrJson);
		}
	}

	/**
	 * One entry of a subclass's option list: the option name, its declared type, and an optional
	 * fixed value.
	 */
	protected static class NameTypePair {
		private String name;
		private String type;
		// optional static value
		private Object staticValue;

		public NameTypePair(String name, String type) {
			this.name = name;
			this.type = type;
		}

		/**
		 * A non-null staticValue makes fromJSON store this value for the name whatever the input
		 * holds.
		 */
		public NameTypePair(String name, String type, Object staticValue) {
			this.name = name;
			this.type = type;
			this.staticValue = staticValue;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		/**
		 * A null static value counts as no static value, so it cannot force an option to null.
		 */
		public boolean hasStaticValue() {
			return staticValue != null;
		}

		public Object getStaticValue() {
			return staticValue;
		}
	}

	// option map
	private HashMap<String, Object> options = new HashMap<String, Object>();

	/**
	 * Names with no mapping are silently ignored. For example, putOption("foo", x) does nothing
	 * unless getOptionNameTypes listed "foo". A null value is stored as a key with null.
	 */
	protected void putOption(String name, Object value) {
		if (hasOptionMapping(name)) {
			options.put(name, value);
		}
	}

	private Set<Entry<String, Object>> getOptions() {
		return options.entrySet();
	}

	protected Object getOptionValue(String name) {
		return options.get(name);
	}

	/**
	 * Returns the default both when the name was never stored and when it was stored with null.
	 */
	protected Object getOptionValue(String name, Object defaultValue) {
		Object value = getOptionValue(name);
		return (value==null ? defaultValue : value);
	}

	// option type mapping
	private HashMap<String, String> nameTypeMap = new HashMap<String, String>();
	/**
	 * Holds only the names whose pair had a non-null static value; hasStaticValue checks this map,
	 * not the pair.
	 */
	private HashMap<String, Object> staticValueMap = new HashMap<String, Object>();

	/**
	 * Runs from the superclass constructor, so a subclass's getOptionNameTypes cannot rely on the
	 * subclass's own instance fields, which have not been assigned yet. If a name appears twice,
	 * the later pair overwrites the earlier one.
	 */
	private void initializeMapping() {
		NameTypePair[] nameTypes = getOptionNameTypes();
		if (nameTypes != null) {
			for (int i = 0; i < nameTypes.length; i++) {
				// Stores the effective type, not the declared one. For example, with reportType
				// "powerPlay8Report", the pair ("print", RunOptionBoolean) is stored as
				// PowerPlay8OptionBoolean.
				nameTypeMap.put(nameTypes[i].getName(), getEffectiveType(nameTypes[i].getName(), nameTypes[i].getType()));
				if (nameTypes[i].hasStaticValue()) {
					staticValueMap.put(nameTypes[i].getName(), nameTypes[i].getStaticValue());
				}
			}
		}
	}

	private Set<Entry<String, String>> getOptionMapping() {
		return nameTypeMap.entrySet();
	}

	protected boolean hasOptionMapping(String name) {
		return nameTypeMap.containsKey(name);
	}

	protected String getType(String name) {
		return nameTypeMap.get(name);
	}

	/**
	 * Returns the options this subclass accepts; null means no options, so every input is ignored.
	 */
	abstract protected NameTypePair[] getOptionNameTypes();

	protected boolean hasStaticValue(String name) {
		return staticValueMap.containsKey(name);
	}

	protected Object getStaticValue(String name) {
		return staticValueMap.get(name);
	}

	/* static methods */
	protected static JsonObject getValue(String name, String type, Object value) throws ScheduleException {
		// Returns null when value is null or when the type has no case here; otherwise it builds
		// the {name, type, value} entry used by toJSONArray.
		JsonObject json = null;
		if (value != null) {
			switch (type) {
			case RunOptionInt:
			case AsynchOptionInt:
				// Integer options are expected to be held as Long, which is what the readers below
				// produce through getLong; for example, 30L becomes the int 30.
				json = createOption(name, type, ((Long)value).intValue());
				break;		
			case RunOptionString:
			case RunOptionData:
			case PdfOptionPrintQuality:
			case DeliveryOptionString:
			case PowerPlay8OptionString:
			case PowerPlay8OptionData:
			case PowerPlay8OptionOutputFormat:
			case PowerPlay8OptionAnyURI:
			case PowerPlay8OptionSaveAs:
			case ArchiveOptionSearchPathSingleObject:
			case ArchiveOptionString:
			case ArchiveOptionConflictResolution:
			case GenericOptionObjectRef:
			case GenericOptionString:
				json = createOption(name, type, value);
				break;
			case PdfOptionXMLEncodedXML:
				// The stored plain text is encrypted here, unless it already looks encoded.
				json = createPdfOptionXMLEncodedXML(name, (String)value);
				break;
			case PdfOptionBoolean:
			case RunOptionBoolean:
			case MonitorOptionBoolean:
			case PowerPlay8OptionBoolean:
				json = createOption(name, type, ((Boolean)value).booleanValue());
				break;
			}
		}
		return json;
	}
	
	/**
	 * Reads the value under valueName with the reader that matches the type: Long for ints, String
	 * for strings and the encoded XML, and Boolean for flags. A type with no case gives null.
	 */
	protected static Object getValue(JsonObject json, String type, String valueName) throws ScheduleException {
		Object value = null;
		switch (type) {
		case RunOptionInt:
		case AsynchOptionInt:
			value = json.getLong(valueName);
			break;
		case RunOptionString:
		case RunOptionData:
		case PdfOptionPrintQuality:
		case DeliveryOptionString:
		case PdfOptionXMLEncodedXML:
		case PowerPlay8OptionString:
		case PowerPlay8OptionData:
		case PowerPlay8OptionOutputFormat:
		case PowerPlay8OptionAnyURI:
		case PowerPlay8OptionSaveAs:
		case ArchiveOptionSearchPathSingleObject:
		case ArchiveOptionString:
		case ArchiveOptionConflictResolution:
		case GenericOptionObjectRef:
		case GenericOptionString:
			value = json.getString(valueName);
			break;
		case PdfOptionBoolean:
		case RunOptionBoolean:
		case MonitorOptionBoolean:
		case PowerPlay8OptionBoolean:
			value = json.getBoolean(valueName);
			break;
		}
		return value;
	}

	/**
	 * Same as the reader above, but always reads the "value" key used by array entries.
	 */
	protected static Object getValue(JsonObject json, String type) throws ScheduleException {
		Object value = null;
		switch (type) {
		case RunOptionInt:
		case AsynchOptionInt:
			value = json.getLong("value");
			break;
		case RunOptionString:
		case RunOptionData:
		case PdfOptionPrintQuality:
		case DeliveryOptionString:
		case PowerPlay8OptionString:
		case PowerPlay8OptionData:
		case PowerPlay8OptionOutputFormat:
		case PowerPlay8OptionAnyURI:
		case PowerPlay8OptionSaveAs:
		case ArchiveOptionSearchPathSingleObject:
		case ArchiveOptionString:
		case ArchiveOptionConflictResolution:
		case PdfOptionXMLEncodedXML:
		case GenericOptionObjectRef:
		case GenericOptionString:
			value = json.getString("value");
			break;
		case PdfOptionBoolean:
		case RunOptionBoolean:
		case MonitorOptionBoolean:
		case PowerPlay8OptionBoolean:
			value = json.getBoolean("value");
			break;
		}
		return value;
	}

	/**
	 * Identity hook: the flat JSON key is the option name unless a subclass overrides it.
	 */
	protected String getLocalName(String name) {
		return name;
	}
	
	/**
	 * Identity hook for the value written by toJSON; subclasses can convert stored values here.
	 */
	protected Object getLocalValue(Entry<String, Object> option)
			throws ScheduleException {
		return option.getValue();
	}

	/**
	 * By default every stored option is written by toJSON.
	 */
	protected boolean isLocalHidden(Entry<String, Object> option) {
		return false;
	}

	/**
	 * Walks the mapping, not the input's keys, so extra input keys are ignored. For each name, a
	 * static value wins; otherwise the value is read only if the local key is present. Options
	 * already stored are kept when their key is absent. Example: mapping {a: RunOptionInt}, input
	 * {"a": 5, "b": 1} stores a = 5L and ignores b.
	 */
	@Override
	public void fromJSON(JsonObject json) throws ScheduleException {
		if (json != null) {
			Set<Entry<String, String>> entries = getOptionMapping();
			for (Entry<String, String> entry : entries) {
				String name = entry.getKey();
				String localName = getLocalName(name);
				if (hasStaticValue(name)) {
					Object value = getStaticValue(name);
					putOption(name, value);
				} else {
					if (json.containsKey(localName)) {
						String type = entry.getValue();
						Object value = getValue(json, type, localName);
						putOption(name, value);
					}
				}
			}
		}
	}

	/**
	 * Writes every stored option under its local name, skipping hidden ones. The order of keys
	 * follows HashMap iteration and is not defined.
	 */
	@Override
	public JsonObject toJSON() throws ScheduleException {
		JsonObject json = new JsonObject();
		Set<Entry<String, Object>> options = getOptions();
		for (Entry<String, Object> option : options) {
			if (!isLocalHidden(option)) {
				json.put(getLocalName(option.getKey()), getLocalValue(option));
			}
		}
		return json;
	}

	/*
	 * handle option array
	 */
	public void fromJSONArray(JsonArray arrJson) throws ScheduleException {
		// Each element must be a JsonObject, or the cast throws ClassCastException. The value is
		// read with the entry's own "type", not the mapped type. Entries with unmapped names are
		// skipped, and static values are not applied on this path.
		if (arrJson != null) {
			for (Object artifact : arrJson) {
				JsonObject json = (JsonObject) artifact;
				String name = json.getString("name");
				if (hasOptionMapping(name)) {
					String type = json.getString("type");
					Object value = getValue(json, type);
					putOption(name, value);
				}
			}
		}
	}

	/**
	 * Writes each stored option with its mapped effective type, so stored password text is
	 * encrypted during this conversion.
	 */
	public JsonArray toJSONArray() throws ScheduleException {
		JsonArray arr = new JsonArray();
		Set<Entry<String, Object>> options = getOptions();
		for (Entry<String, Object> option : options) {
			String name = option.getKey();
			arr.add(getValue(name, getType(name), option.getValue()));
		}
		return arr;
	}

	/* handle common methods in options */
	protected static JsonObject createOption(String name, String type, Object value) {
		// Base shape shared by every array entry: name, type and value.
		JsonObject json = new JsonObject();
		json.put("name", name);
		json.put("type", type);
		json.put("value", value);
		return json;
	}
	
	/**
	 * Same shape as createOption, but the value is a JSON array built from the given strings.
	 */
	protected JsonObject createObjectArray(String name, String type, String[] value) {
		JsonObject json = new JsonObject();
		json.put("name", name);
		json.put("type", type);
		json.put("value", new JsonArray((Object[]) value));
		return json;
	}

	// special mapping for powerPlay8
	private static String getPowerPlay8Type(String name, String type) {
		// Overrides the type only for the listed option names; any other name keeps the type that
		// was passed in.
		switch (name) {
		case "data":
			return PowerPlay8OptionData;
		case "print":
		case "email":
		case "emailAsAttachment":
		case "emailAsURL":
		case "saveOutput":
		case "prompt":
			return PowerPlay8OptionBoolean;
		case "outputFormat":
			return PowerPlay8OptionOutputFormat;
		case "printer":
		case "printerAddress":
			return PowerPlay8OptionString;
		case "outputLocale":
			return PowerPlay8OptionLanguageArray;
		case "outputLocation":
			return PowerPlay8OptionAnyURI;
		case "saveAs":
			return PowerPlay8OptionSaveAs;
		default:
			return type;
		}
	}
	
	/**
	 * Only the PowerPlay8Report and PowerPlay8ReportView report types remap names; all others keep
	 * the declared type.
	 */
	protected String getEffectiveType(String name, String type) {
		String effectiveType = type;
		switch (reportType) {
		case PowerPlay8Report:
		case PowerPlay8ReportView:
			effectiveType = OptionBase.getPowerPlay8Type(name, type);
			break;
		}
		return effectiveType;
	}

	/**
	 * PowerPlay8Report and PowerPlay8ReportView give PDF, DataSet2 gives dataSet, and every other
	 * report type gives HTML.
	 */
	protected SCHEDULE_OUTPUTFORMAT getDefaultFormat() {
		switch (reportType) {
		case PowerPlay8Report:
		case PowerPlay8ReportView:
			return SCHEDULE_OUTPUTFORMAT.PDF;
		case DataSet2:
			return SCHEDULE_OUTPUTFORMAT.dataSet;
		default:
			return SCHEDULE_OUTPUTFORMAT.HTML;
		}
	}
	
	/**
	 * Each helper below builds one array entry, with the type run through getEffectiveType, so a
	 * PowerPlay8 name such as "print" gets its special type.
	 */
	protected JsonObject createRunOptionBoolean(String name, boolean value) {
		return createOption(name, getEffectiveType(name, RunOptionBoolean), value);
	}

	protected JsonObject createPdOptionBoolean(String name, boolean value) {
		return createOption(name, getEffectiveType(name, PdfOptionBoolean), value);
	}

	protected JsonObject createRunOptionString(String name, String value) {
		return createOption(name, getEffectiveType(name, RunOptionString), value);
	}

	protected JsonObject createRunOptionData(String name, String value) {
		return createOption(name, getEffectiveType(name, RunOptionData), value);
	}

	protected JsonObject createRunOptionLanguageArray(String name, String[] value) {
		return createObjectArray(name, getEffectiveType(name, RunOptionLanguageArray), value);
	}

	protected JsonObject createDeliveryOptionString(String name, String value) {
		return createOption(name, getEffectiveType(name, DeliveryOptionString), value);
	}

	protected JsonObject createArchiveOptionSearchPathSingleObject(String name, String value) {
		return createOption(name, getEffectiveType(name, ArchiveOptionSearchPathSingleObject), value);
	}

	protected JsonObject createArchiveOptionString(String name, String value) {
		return createOption(name, getEffectiveType(name, ArchiveOptionString), value);
	}

	protected JsonObject createArchiveOptionConflictResolution(String name, String value) {
		return createOption(name, getEffectiveType(name, ArchiveOptionConflictResolution), value);
	}

	protected JsonObject createPdfOptionPrintQuality(String name, String value) {
		return createOption(name, getEffectiveType(name, PdfOptionPrintQuality), value);
	}
	
	protected JsonObject createRunOptionInt(String name, int value) {
		return createOption(name, getEffectiveType(name, RunOptionInt), value);
	}

	protected JsonObject createAsynchOptionInt(String name, int value) {
		return createOption(name, getEffectiveType(name, AsynchOptionInt), value);
	}
	
	protected JsonObject createMonitorOptionBoolean(String name, boolean value) {
		return createOption(name, getEffectiveType(name, MonitorOptionBoolean), value);
	}

	/**
	 * For PowerPlay8 reports, "outputFormat" maps to a single-string type, so only formats[0] is
	 * written and formats must not be empty. For example, {"PDF", "HTML"} gives "PDF". Every other
	 * case writes the whole array.
	 */
	protected JsonObject createOutputFormat(String name, String[] formats) {
		String type = getEffectiveType(name, RunOptionStringArray);
		switch (type) {
		case PowerPlay8OptionOutputFormat:
			return createOption(name, type, formats[0]);
		default:
			return createObjectArray(name, type, formats);
		}
	}

	/**
	 * Wraps the value as a composite memo with two inline parts: a fixed text part, and an HTML
	 * attachment holding the value. The type is DeliveryOptionMemoPart and does not go through
	 * getEffectiveType.
	 */
	protected JsonObject createDeliveryOptionMemoPart(String name, String value) {
		JsonObject valueJson = new JsonObject();
		valueJson.put("type", MemoPartComposite);
		valueJson.put("contentDisposition", "inline");
		valueJson.put("contentType", "alternative");
		JsonArray parts = new JsonArray();
		JsonObject part = new JsonObject();
		part.put("type", MemoPartString);
		part.put("contentDisposition", "inline");
		part.put("text", "Body");
		parts.add(part);
		part = new JsonObject();
		part.put("type", MemoPartMIMEAttachment);
		// The value is encoded as UTF-8 and then Base64; a null value throws NullPointerException
		// here.
		part.put("data", Base64.encodeBase64String(value.getBytes(Charsets.UTF_8)));
		part.put("dataType", "text/html");
		part.put("contentDisposition", "inline");
		part.put("name", "");
		// The attachment's dataSize is always written as 0, whatever the length of the data.
		part.put("dataSize", Integer.valueOf(0));
		parts.add(part);
		valueJson.put("parts", parts);
		return createOption(name, DeliveryOptionMemoPart, valueJson);
	}
	
	protected JsonObject createGenericOptionObjectRef(String name, String value) {
		return createOption(name, getEffectiveType(name, GenericOptionObjectRef), value);
	}
	
	protected JsonObject createGenericOptionString(String name, String value) {
		return createOption(name, getEffectiveType(name, GenericOptionString), value);
	}
	
	/**
	 * Each call opens a new encrypting session on the shared factory and returns the encrypted
	 * bytes as Base64. Crypto failures are rethrown as ScheduleException, with the cause attached.
	 */
	protected static String encryptData(String value) throws ScheduleException {
		if (camfactory == null) {
			initializeCAM();
		}
		try {
			EncryptingSession es = camfactory.createEncryptingSession();
			return Base64.encodeBase64String(es.encryptData(value.getBytes()));
		} catch(CAMCryptoException e) {
			throw new ScheduleException(SchedulingMessageKeys.data_encryption_failed, e);
		}
	}
	
	/**
	 * The plain value is XML-escaped, wrapped in credential/password, encrypted, and then wrapped
	 * in credential/encryptedValue. A value that already matches the encoded pattern is passed
	 * through unchanged, so writing the same options again does not encrypt twice.
	 */
	protected static JsonObject createPdfOptionXMLEncodedXML(String name, String value) throws ScheduleException {
		String xmlEncodedValue;
		if (!isAlreadyEncodedXML(value)) {
			String encryptFormat = "<credential><password>%s</password></credential>";
			String valueFormat = "<credential><encryptedValue>%s</encryptedValue></credential>";
			xmlEncodedValue = String.format(valueFormat, encryptData(String.format(encryptFormat, XMLUtils.escapeElementText(value))));
		} else {
			xmlEncodedValue = value;
		}
		return createOption(name, PdfOptionXMLEncodedXML, xmlEncodedValue);
	}
	
	/**
	 * Matches when "credential", "encryptedValue", "/encryptedValue" and "/credential" appear in
	 * that order anywhere in the string. DOTALL lets the text between them span several lines.
	 */
	protected static boolean isAlreadyEncodedXML(String xml) throws ScheduleException {
		// check to see if the xml already seems encodedXML (combination of credential & encryptedValue)
		return encodedXMLPattern.matcher(xml).matches();
	}

	/**
	 * Reads a flat boolean under name, or returns the default when the key is absent.
	 */
	protected Boolean createSimpleBooleanOption(String name, Boolean defaultValue, JsonObject json) {
		if (json.containsKey(name)) {
			return json.getBoolean(name);
		}
		return defaultValue;
	}

	/**
	 * Only entries whose type is exactly RunOptionBoolean are considered, with no effective-type
	 * remapping, and the first entry with a matching name wins.
	 */
	protected Boolean createSimpleBooleanOption(String name, Boolean defaultValue, JsonArray arrJson) {
		for (Object artifact : arrJson) {
			JsonObject json = (JsonObject) artifact;
			if (RunOptionBoolean.equals(json.getString("type")) && name.equals(json.getString("name"))) {
				return json.getBoolean("value");
			}
		}
		return defaultValue;
	}

	/**
	 * The JSON array's elements are copied into a String array sized to match.
	 */
	protected String[] createSimpleStringArrayOption(String name, String[] defaultValue, JsonObject json) {
		if (json.containsKey(name)) {
			JsonArray value = json.getArray(name);
			return value.toArray(new String[value.size()]);
		}
		return defaultValue;
	}

	/**
	 * Matches on the effective type, so for PowerPlay8 "outputFormat" the single string value is
	 * returned as a one-element array. Other types read the value as an array. The first match
	 * wins, and the default is returned if nothing matches.
	 */
	protected String[] createSimpleStringArrayOption(String type, String name, String[] defaultValue, JsonArray arrJson) {
		String effectiveType = getEffectiveType(name, type);
		for (Object artifact : arrJson) {
			JsonObject json = (JsonObject) artifact;
			if (effectiveType.equals(json.getString("type")) && name.equals(json.getString("name"))) {
				switch(effectiveType) {
				case PowerPlay8OptionOutputFormat:
					return new String[]{ json.getString("value") };
				default:
					JsonArray value = json.getArray("value");
					return value.toArray(new String[value.size()]);
				}
			}
		}
		return defaultValue;
	}

	protected String createSimpleStringOption(String name, String defaultValue, JsonObject json) {
		if (json.containsKey(name)) {
			return json.getString(name);
		}
		return defaultValue;
	}

	/**
	 * Keeps the input order. A string that names no constant makes Enum.valueOf throw
	 * IllegalArgumentException.
	 */
	protected static <T extends Enum<T>> List<T> stringArrayToEnum(Class<T> clazz, String[] values) {
		List<T> list = new ArrayList<T>();
		for (String value : values) {
			list.add(Enum.valueOf(clazz, value));
		}
		return list;
	}

	/**
	 * Gives the constant names in list order, the reverse of stringArrayToEnum.
	 */
	protected static <T extends Enum<T>> String[] enumToStringArray(Class<T> clazz, List<T> values) {
		List<String> list = new ArrayList<String>(values.size());
		for (Enum<T> value : values) {
			list.add(value.name());
		}
		return list.toArray(new String[list.size()]);
	}
	
	// retrieve recipients list -- override
	protected User[][] getRecipientsList() {
		// The default of null means there are no recipients, so resolveRecipients does nothing.
		return null;
	}
	
	// resolve all recipients' names
	protected void resolveRecipients(ContentManagerService cm) throws ScheduleException {
		// Null and empty lists are skipped, as are null rows; each remaining row is passed as a
		// whole to User.resolveUserName together with the content manager service.
		User[][] recipientsList = getRecipientsList();
		if (recipientsList != null && recipientsList.length > 0) {
			for (User[] recipients : recipientsList) {
				if (recipients != null) {
					User.resolveUserName(cm, recipients);
				}
			}
		}
	}
}
