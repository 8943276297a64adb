/*
 * Holds PDF output options, such as page layout, passwords and permission flags, in the base
 * class's option table, which getOptionNameTypes defines. The two isValid methods let a parent
 * decide whether to build this object at all. In the object form the parent needs a "pdf" key. In
 * the array form the parent needs at least one entry named after a PDF option. The getters read
 * values back from the table by name and cast them to the expected type. The six permission
 * getters also pass false to getOptionValue.
 */
package com.ibm.bi.platform.scheduling.models.options;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(value = "Pdf", description = "PDF option model")
public class Pdf extends OptionBase {

	public Pdf(JsonObject json) throws ScheduleException { this(json, "report"); }
	public Pdf(JsonObject json, String type) throws ScheduleException { super(json, type); }
	public Pdf(JsonArray arr) throws ScheduleException { this(arr, "report"); }
	public Pdf(JsonArray arr, String type) throws ScheduleException { super(arr, type); }

	public static boolean isValid(JsonObject json) {
		// A null object, or one without a "pdf" key, yields false.
		return (json != null) ? json.containsKey("pdf") : false;
	}

	public static boolean isValid(JsonArray arrJson) {
		if (arrJson != null) {
			// Stops at the first entry whose name matches one of the eleven PDF option names. A
			// null or empty array yields false. Each element must be a JsonObject, or the cast
			// throws. A null name makes the String switch throw NullPointerException.
			for (Object artifact : arrJson) {
				JsonObject json = (JsonObject) artifact;
				final String name = json.getString("name");
				switch (name) {
					// The names here must match those in getOptionNameTypes, or a PDF-only array
					// would not be recognised.
					case "outputPageOrientation":
					case "outputPageDefinition":
					case "userPassword":
					case "ownerPassword":
					case "allowPrintQuality":
					case "allowModifications":
					case "allowAnnotations":
					case "allowFieldCompletion":
					case "allowAssembly":
					case "allowAccessibilitySupport":
					case "allowContentCopy":
						return true;
				}
			}
		}
		return false;
	}

	@Override
	protected NameTypePair[] getOptionNameTypes() {
		// Pairs each option name with its run-option type. The two passwords use their own
		// encoded-XML type, and print quality has its own type, separate from the boolean
		// permissions.
		return new NameTypePair[] {
				new NameTypePair("outputPageOrientation", "runOptionString"),
				new NameTypePair("outputPageDefinition", "runOptionString"),
				new NameTypePair("userPassword", "pdfOptionXMLEncodedXML"),
				new NameTypePair("ownerPassword", "pdfOptionXMLEncodedXML"),
				new NameTypePair("allowPrintQuality", "pdfOptionPrintQuality"),
				new NameTypePair("allowModifications", "pdfOptionBoolean"),
				new NameTypePair("allowAnnotations", "pdfOptionBoolean"),
				new NameTypePair("allowFieldCompletion", "pdfOptionBoolean"),
				new NameTypePair("allowAssembly", "pdfOptionBoolean"),
				new NameTypePair("allowAccessibilitySupport", "pdfOptionBoolean"),
				new NameTypePair("allowContentCopy", "pdfOptionBoolean")};
	}

	@ApiModelProperty(required = false, value = "PDF page orientation") 							
	public String getOutputPageOrientation() { return (String)getOptionValue("outputPageOrientation"); }

	@ApiModelProperty(required = false, value = "PDF paper size") 							
	public String getOutputPageDefinition() { return (String)getOptionValue("outputPageDefinition"); }

	@ApiModelProperty(required = false, value = "Encrypted PDF user password") 							
	public String getUserPassword() { return (String)getOptionValue("userPassword"); }

	@ApiModelProperty(required = false, value = "Encrypted PDF owner password") 							
	public String getOwnerPassword() { return (String)getOptionValue("ownerPassword"); }

	@ApiModelProperty(required = false, value = "Printing quality options") 							
	public String getAllowPrintQuality() { return (String)getOptionValue("allowPrintQuality"); }

	@ApiModelProperty(required = false, value = "Allow changes to modify the document's content") 							
	public Boolean getAllowModifications() { return (Boolean)getOptionValue("allowModifications",false); }

	@ApiModelProperty(required = false, value = "Allow changes to add or modify text annotations") 							
	public Boolean getAllowAnnotations() { return (Boolean)getOptionValue("allowAnnotations",false); }

	@ApiModelProperty(required = false, value = "Allow changes to fill in forms and sign the document") 							
	public Boolean getAllowFieldCompletion() { return (Boolean)getOptionValue("allowFieldCompletion",false); }

	@ApiModelProperty(required = false, value = "Allow changes to assemble the document (insert, delete, or rotate pages and create navigation elements)") 							
	public Boolean getAllowAssembly() { return (Boolean)getOptionValue("allowAssembly",false); }

	@ApiModelProperty(required = false, value = "Allow to content extraction to for screen reader devices") 							
	public Boolean getAllowAccessibilitySupport() { return (Boolean)getOptionValue("allowAccessibilitySupport",false); }

	@ApiModelProperty(required = false, value = "Allow to content extraction to copy text, images and other content") 							
	public Boolean getAllowContentCopy() { return (Boolean)getOptionValue("allowContentCopy",false); }

}
