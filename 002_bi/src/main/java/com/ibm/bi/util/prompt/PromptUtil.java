/*
 * Turns a JSON array of prompt answers into SOAP XML fragments for report parameters and
 * form-field variables, looking up each answer's use value by string search in the report response
 * text given at construction. callGetPromptParametersValuesFunc is the entry point for parameters.
 * In "random" mode it picks values from the select options in the response; otherwise it
 * dispatches on promptType to one builder, which wraps each prompt in a bus:parameterValue item
 * and concatenates them in array order. getPromptParameters instead copies parameter items that
 * already exist in the response, and generateformFieldVars builds the form-field items that
 * accompany a request. The response, type and mode are set once in the constructor and only read
 * afterwards.
 */
package com.ibm.bi.util.prompt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ibm.bi.util.ContentUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.slf4j.Logger;

/**
 * Builds Norbevia SOAP parameter and form-field XML fragments from prompt JSON. Values are found by
 * plain string search in reportResponse, not by parsing XML. Every prompt must have a "name", and
 * most builders also need "value".
 */
public class PromptUtil {
        /**
         * Raw response text searched with indexOf, substring and ContentUtil by every lookup;
         * never reassigned after construction.
         */
        final String		reportResponse;
        Logger log;
    	
    	/**
    	 * Chooses the builder in callGetPromptParametersValuesFunc. It must be non-null whenever
    	 * prompts are non-empty and the mode is not random, because a switch on a null String
    	 * throws NullPointerException.
    	 */
    	String promptType;
    	String promptMode;
    	
    	public PromptUtil(String reportRes, Logger logger, String promptType, String promptMode){
    		this.reportResponse = reportRes;
    		this.log = logger;
    		this.promptType = promptType;
    		
    		// A null mode is stored as "" so that promptMode.equals("random") later cannot throw.
    		if(promptMode==null){
    			this.promptMode = "";
    		}else{
    			this.promptMode = promptMode;
    		}
    	}

    /**
     * returns the parameter if we find one, or the empty parameters if it is a new report that has no prompt associated with it
     */
    public String getPromptParameters() {
    	// Default result is an empty parameterValue[0] array. It is returned when the response has
    	// no asynchDetailParameterValues item, or when that item declares a count of "0".
    	String promptParam ="<bus:parameters xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xsi:type=\"SOAP-ENC:Array\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" SOAP-ENC:arrayType=\"bus:parameterValue[0]\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"/>";
    	if(reportResponse.contains("asynchDetailParameterValues")){
			String res = ContentUtil.getOptional(reportResponse, "<item xsi:type=\"bus:asynchDetailParameterValues\">", "</item>");
			// valueCount is the text between the array-type prefix and the closing bracket, e.g.
			// "2" for arrayType="bus:parameterValue[2]">, and is reused unchanged as the count in
			// the rebuilt wrapper.
			String valueCount = ContentUtil.getOptional(res, "SOAP-ENC:arrayType=\"bus:parameterValue[", "]\">");
			if(!"0".equals(valueCount)){
				// Takes everything from the asynch item up to the end of its parameters element;
				// that closing tag is cut off by the search, so it is appended again before the
				// next search.
				String itemsRaw 		= ContentUtil.getOptional(reportResponse, "<item xsi:type=\"bus:asynchDetailParameterValues\">", "</bus:parameters>");
				// Cuts from the end of the array header, the first ]"> after the item start, up to
				// the closing tag, leaving only the inner parameter items.
				String items 			= ContentUtil.getOptional(itemsRaw+"</bus:parameters>",  "]\">", "</bus:parameters>");
		    	// Rebuilds the same wrapper around the copied items, so the existing prompt
		    	// answers can be sent back as they were received.
		    	promptParam = "<bus:parameters xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xsi:type=\"SOAP-ENC:Array\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" SOAP-ENC:arrayType=\"bus:parameterValue["+valueCount+"]\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">" + items + "</bus:parameters>";
			}
    	}
    	return promptParam;
    }
    
    /**
     * Returns "" when prompts is empty and the mode is not random. Random mode ignores promptType
     * entirely. Both "select" and any unlisted type, value included, reach the same single-value
     * builder.
     */
    public String callGetPromptParametersValuesFunc(JsonArray prompts) {
    	String prompts_parameter_values = "";
    	
    	// if promptMode is random
    	if(promptMode.equals("random")){
    		prompts_parameter_values = getRandomPromptParametersValues(prompts);
    	}else if(prompts.size()>0){   // promptType can be text, value, value-multiselect, date-promptReportPage, interval-range, interval-scope, search
    		switch(promptType){
	    		case "select":{ prompts_parameter_values = getValuePromptParametersValues(prompts); break;}
	        	case "date-time":{ prompts_parameter_values = getDateTimePromptParametersValues(prompts); break;}
	        	case "date-promptReportPage":{ prompts_parameter_values = getDatePromptReportPageParametersValues(prompts); break;}
	        	case "text":{ prompts_parameter_values = getTextOrIntervalPromptParametersValues(prompts); break;}
	        	case "interval-scope":{prompts_parameter_values = getTextOrIntervalPromptParametersValues(prompts); break;}
	        	case "interval-range":{ prompts_parameter_values = getTextOrIntervalRagePromptParametersValues(prompts); break;}
	        	case "text-range":{ prompts_parameter_values = getTextOrIntervalRagePromptParametersValues(prompts); break;}
	        	case "tree":{ prompts_parameter_values=  getTreePromptParametersValues(prompts); break;} 
	        	case "value-multiselect":{ prompts_parameter_values = getMultiSelectValuePromptParametersValues(prompts); break;}
	        	case "search": { prompts_parameter_values = getSearchPromptParametersValues(prompts); break;}
	        	default:{ prompts_parameter_values = getValuePromptParametersValues(prompts); break;} // prompt type value 
    		}
    	}
    	return prompts_parameter_values;
    	
    }

	/**
	 * For each prompt, picks one displayed option at random from the response and looks up its use
	 * value. Prompts with no match are skipped, so the result can hold fewer items than the array.
	 * Only "name" is read from each prompt.
	 */
	public String getRandomPromptParametersValues(JsonArray prompts) {
    	String prompts_parameter_values = "";
		String key,value,useValue,parameter_value;
		Random r = new Random();
		for(int i=0; i<prompts.size(); i++) {
			
			JsonObject prompt = prompts.get(i).getAsJsonObject();
			log.debug("JsonObject is: " + prompt.toString());
			key=prompt.get("name").getAsString();
			
			value = ""; // search for a list of prompt values

			// Takes the text from the select element whose parameter attribute equals the key up
			// to the end of its option list; the display values are collected from this slice.
			String selectOptionsRaw = ContentUtil.getOptional(reportResponse, "<selectValue specname=\"selectValue\" parameter=\"" + key + "\"", "</selectOptions>");
			
			// if there is a select list
			if (selectOptionsRaw!=null) {
				// Each option's display text is taken between displayValue=" and the " > that
				// closes its element.
				String[] selectOptions = ContentUtil.getMultiOptional(selectOptionsRaw, "displayValue=\"", "\" >");
				
				// select a value from that list, if it has any.
				if (selectOptions.length > 0) {
				// Uniform choice: with 3 options, nextInt(3) gives index 0, 1 or 2.
				int idx = r.nextInt(selectOptions.length); 
				value = selectOptions[idx];
				}
			}
	
			// The " > ending matches the end marker used to collect the options above. With no
			// select list or no options in it, value is "" and the match is made on an empty displayValue.
			int rbIndex = reportResponse.indexOf("\" displayValue=\"" + value + "\" >");
			if(rbIndex==-1) {
				log.debug("no selectable value found for random prompt " + key);
				continue;
			}
			
			// Searches backwards from the match for the nearest useValue attribute; adding 10, the
			// length of useValue=", moves past its opening quote. For useValue="2015-04-28"
			// displayValue="Apr 28, 2015" >, the slice up to rbIndex is 2015-04-28.
			int lbIndex = reportResponse.substring(0, rbIndex).
							lastIndexOf("useValue=\"") + 10; 
			
			useValue = reportResponse.substring(lbIndex, rbIndex);
			log.debug("use value=" + useValue);
			
			// Display is the chosen option text and use is the looked-up value, both inserted into
			// the XML as they are.
			parameter_value="<item xsi:type=\"bus:parameterValue\"><bus:name xsi:type=\"xsd:string\">" +
						 	key+
						 	"</bus:name>"+
						 	"<bus:value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:parmValueItem[]\">" +
							"<item xsi:type=\"bus:simpleParmValueItem\">"+
							"<bus:inclusive xsi:type=\"xsd:boolean\">true</bus:inclusive>"+
							"<bus:display xsi:type=\"xsd:string\">"+value+"</bus:display>"+
							"<bus:use xsi:type=\"xsd:string\">"+useValue+"</bus:use>"+
						 	"</item>"+
						 	"</bus:value>"+
							"</item>";
			prompts_parameter_values = prompts_parameter_values + parameter_value;
		}
		return prompts_parameter_values;
	}
    
    /**
     * Single-value builder: each prompt needs "name" and "value". The value becomes the display
     * text, and its use value comes from the helper, which matches on that display text in the
     * response.
     */
    private String getValuePromptParametersValues(JsonArray prompts) {
    	String prompts_parameter_values = "";
		String key,value,useValue,parameter_value;
		for(int i=0; i<prompts.size(); i++) {
			JsonObject prompt = prompts.get(i).getAsJsonObject();

			log.debug("JsonObject is: " + prompt.toString());
			key = prompt.get("name").getAsString(); 	// "p_Date"
			value = prompt.get("value").getAsString(); 	// "Apr 28, 2015"
			useValue = getPromptParameterValueHelper(prompt);
			parameter_value="<item xsi:type=\"bus:parameterValue\"><bus:name xsi:type=\"xsd:string\">" +
						 	key+
						 	"</bus:name>"+
						 	"<bus:value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:parmValueItem[]\">" +
							"<item xsi:type=\"bus:simpleParmValueItem\">"+
							"<bus:inclusive xsi:type=\"xsd:boolean\">true</bus:inclusive>"+
							"<bus:display xsi:type=\"xsd:string\">"+value+"</bus:display>"+
							"<bus:use xsi:type=\"xsd:string\">"+useValue+"</bus:use>"+
						 	"</item>"+
						 	"</bus:value>"+
							"</item>";
			prompts_parameter_values = prompts_parameter_values + parameter_value;
		}
		return prompts_parameter_values;
	}
    
    /**
     * Same lookup as the single-value builder, but each answer is wrapped as a hierarchical item
     * with a nil outer inclusive flag, the simple item nested as its value, and an empty subNodes
     * array.
     */
    private String getTreePromptParametersValues(JsonArray prompts) {
    	String prompts_parameter_values = "";
	   	String key,value,useValue,parameter_value;
		for(int i=0; i<prompts.size(); i++) {
			JsonObject prompt = prompts.get(i).getAsJsonObject();

			log.debug("JsonObject is: " + prompt.toString());
			key = prompt.get("name").getAsString(); 	// "p_Date"
			value = prompt.get("value").getAsString(); 	// "Apr 28, 2015"
			useValue = getPromptParameterValueHelper(prompt); 
			parameter_value="<item xsi:type=\"bus:parameterValue\"><bus:name xsi:type=\"xsd:string\">" +
						 	key+
						 	"</bus:name>"+
						 	"<bus:value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:parmValueItem[]\">" +
							"<item xsi:type=\"bus:hierarchicalParmValueItem\">"+
							"<bus:inclusive xsi:nil=\"true\" xsi:type=\"xs:boolean\"/>"+
							"<bus:value xsi:type=\"bus:simpleParmValueItem\">"+
							"<bus:inclusive xsi:type=\"xsd:boolean\">true</bus:inclusive>"+
							"<bus:display xsi:type=\"xsd:string\">"+value+"</bus:display>"+
							"<bus:use xsi:type=\"xsd:string\">"+useValue+"</bus:use>"+
						 	"</bus:value>"+
						 	"<bus:subNodes SOAP-ENC:arrayType=\"bus:hierarchicalParmValueItem[]\" xsi:type=\"SOAP-ENC:Array\"/>"+
						 	"</item>"+
						 	"</bus:value>"+
							"</item>";
			prompts_parameter_values = prompts_parameter_values + parameter_value;
		}
		return prompts_parameter_values;
    }
	
    /**
     * Maps a prompt's display value to the use value written next to it in the response. Both
     * search forms find the first occurrence only, and the useValue attribute is expected to come
     * before displayValue in the same element.
     */
    private String getPromptParameterValueHelper(JsonObject prompt) {
    	//JsonObject is: {"name":"p_Date","type":"select","display":"Date","value":"Apr 28, 2015"}
    	//<selectValue specname="selectValue" parameter="p_Date"...
    	log.debug("JsonObject is: " + prompt.toString());
    	String value = prompt.get("value").getAsString();
		int rbIndex = reportResponse.indexOf("\" displayValue=\"" + value + "\""); // examples: displayValue="Apr 28, 2015"  displayValue="Agent 1768" displayValue="January, 2014"
		
		// Falls back to a displayValue written inside escaped markup, ending in "/&gt;. Only the
		// first match in the response is used; a value found in neither form is its own use value.
		if(rbIndex==-1) {
			rbIndex = reportResponse.indexOf("\" displayValue=\"" + value + "\"/&gt;");
		}
		if(rbIndex==-1) {
			return value;
		}
		int lbIndex = reportResponse.substring(0, rbIndex).
						lastIndexOf("useValue=\"") + 10; // examples: useValue="2015-04-28"  useValue="[consumer].[Agent 1768]"  useValue="2014-01-01,2014-01-31"
		// The slice runs from just after the opening quote of the nearest preceding useValue up to
		// the quote that starts the displayValue attribute.
		String useValue = reportResponse.substring(lbIndex, rbIndex);
		log.debug("use value=" + useValue);
		  // Only &amp; is turned back into &. Other escaped entities are left in the use value.
		  int index=  useValue.indexOf("&amp;");// contains HTML string hence decoding it
		     String updatedUseValue=useValue;
		    // Example: a use value of A&amp;B is returned as A&B; one with no &amp; is returned
		    // unchanged.
		    if(index!=-1){
		 
		    updatedUseValue= useValue.replace("&amp;", "&");
		    }
		return updatedUseValue;
	}
    
    /**
     * Used for "text" and "interval-scope": the prompt's value is written as both display and use
     * value, with no lookup in the response.
     */
    private String getTextOrIntervalPromptParametersValues(JsonArray prompts) {
    	String prompts_parameter_values = "";
	   	String key;
	   	String value;
		for(int i=0; i<prompts.size(); i++) {
			JsonObject prompt = prompts.get(i).getAsJsonObject();

			log.debug("JsonObject is: " + prompt.toString());
			key = prompt.get("name").getAsString(); 	// "p_Date"
			value = prompt.get("value").getAsString(); 	// "Apr 28, 2015"
			
			// The key search only writes a debug log line; a key absent from the response is still
			// emitted.
			int index=reportResponse.indexOf(key);
		    if(index==-1){log.debug("prompt text parameter name "+ key +" not found in the report response");}
		    
			String parameter_value="<item xsi:type=\"bus:parameterValue\"><bus:name xsi:type=\"xsd:string\">" +
						 	key+
						 	"</bus:name>"+
						 	"<bus:value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:parmValueItem[]\">" +
							"<item xsi:type=\"bus:simpleParmValueItem\">"+
							"<bus:inclusive xsi:type=\"xsd:boolean\">true</bus:inclusive>"+
							"<bus:display xsi:type=\"xsd:string\">"+value+"</bus:display>"+
							"<bus:use xsi:type=\"xsd:string\">"+value+"</bus:use>"+
						 	"</item>"+
						 	"</bus:value>"+
							"</item>";
			prompts_parameter_values = prompts_parameter_values + parameter_value;
		}
		return prompts_parameter_values;
    }
	 
    /**
     * Range builder: reads "startValue" and "endValue" instead of "value". Each bound is used as
     * both display and use text, and the end bound is written before the start inside the
     * boundRangeParmValueItem.
     */
    private String getTextOrIntervalRagePromptParametersValues(JsonArray prompts) {
    	String prompts_parameter_values = "";
	   	String key, useValueLB, useValueRB;
		for(int i=0; i<prompts.size(); i++) {
			JsonObject prompt = prompts.get(i).getAsJsonObject();

			log.debug("JsonObject is: " + prompt.toString());
			key = prompt.get("name").getAsString(); 	// "p_Date"
			useValueLB = prompt.get("startValue").getAsString();
			useValueRB = prompt.get("endValue").getAsString();
			// As in the text builder, a missing key is only logged.
			int index=reportResponse.indexOf(key);
		        if(index==-1){log.debug("prompt text range  parameter name "+ key +" not found in the report response");}

			String parameter_value="<item xsi:type=\"bus:parameterValue\"><bus:name xsi:type=\"xsd:string\">" +
						 	key+
						 	"</bus:name>"+
						 	"<bus:value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:parmValueItem[]\">" +
								"<item xsi:type=\"bus:boundRangeParmValueItem\">"+
								"<bus:inclusive xsi:type=\"xsd:boolean\">true</bus:inclusive>"+
								"<bus:end xsi:type=\"bus:simpleParmValueItem\">"+
								"<bus:inclusive xsi:type=\"xsd:boolean\">true</bus:inclusive>"+
								"<bus:display xsi:type=\"xsd:string\">"+useValueRB+"</bus:display>"+
								"<bus:use xsi:type=\"xsd:string\">"+useValueRB+"</bus:use>"+
								"</bus:end>"+
								"<bus:start xsi:type=\"bus:simpleParmValueItem\">"+
								"<bus:inclusive xsi:type=\"xsd:boolean\">true</bus:inclusive>"+
								"<bus:display xsi:type=\"xsd:string\">"+useValueLB+"</bus:display>"+
								"<bus:use xsi:type=\"xsd:string\">"+useValueLB+"</bus:use>"+
								"</bus:start>"+
								"</item>"+
							"</bus:value>"+
							"</item>";
					 
			prompts_parameter_values = prompts_parameter_values + parameter_value;
		}
		return prompts_parameter_values;
    }
    
    

	/**
	 * Like the report-page date builder, but a midnight time is appended to the converted date, so
	 * the use value is a full date-time string.
	 */
	private String getDateTimePromptParametersValues(JsonArray prompts) {
    	String prompts_parameter_values = "";
		String key, value, useValue;
		String parameter_value;
		for(int i=0; i<prompts.size(); i++) {
			JsonObject prompt = prompts.get(i).getAsJsonObject();
			// {"name":"p_date_time_valid_range","type":"date-time","display":"Date","value":"Oct 11, 2015"}
			log.debug("JsonObject is: " + prompt.toString());
			key = prompt.get("name").getAsString(); 	// "p_Date"
			value = prompt.get("value").getAsString(); 	// "Apr 28, 2015"
			useValue = getDatePromptReportParametersUseValue(key, value);  // 2015-04-28
			// The time suffix is fixed; any time of day in the prompt value is not read, because
			// the conversion reads only the month, day and year.
			useValue=useValue+" 00:00:00.000"; // 2015-04-28 00:00:00.000
			parameter_value="<item xsi:type=\"bus:parameterValue\"><bus:name xsi:type=\"xsd:string\">" +
						 	key+
						 	"</bus:name>"+
						 	"<bus:value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:parmValueItem[]\">" +
							"<item xsi:type=\"bus:simpleParmValueItem\">"+
							"<bus:inclusive xsi:type=\"xsd:boolean\">true</bus:inclusive>"+
							"<bus:display xsi:type=\"xsd:string\">"+value+"</bus:display>"+
							"<bus:use xsi:type=\"xsd:string\">"+useValue+"</bus:use>"+
						 	"</item>"+
						 	"</bus:value>"+
							"</item>";
			prompts_parameter_values = prompts_parameter_values + parameter_value;
		}
		return prompts_parameter_values;
	}
    
	
	/**
	 * Display keeps the prompt's text, e.g. "Apr 28, 2015", while use carries the converted
	 * yyyy-MM-dd form.
	 */
	private String getDatePromptReportPageParametersValues(JsonArray prompts) {
    	String prompts_parameter_values = "";
		String key, value, useValue, parameter_value;
		for(int i=0; i<prompts.size(); i++) {
			JsonObject prompt = prompts.get(i).getAsJsonObject();
			log.debug("JsonObject is: " + prompt.toString());
			key = prompt.get("name").getAsString(); 	// "p_Date"
			value = prompt.get("value").getAsString(); 	// "Apr 28, 2015"
			useValue = getDatePromptReportParametersUseValue(key, value);  // 2015-04-28 Example 
							
			parameter_value="<item xsi:type=\"bus:parameterValue\"><bus:name xsi:type=\"xsd:string\">" +
						 	key+
						 	"</bus:name>"+
						 	"<bus:value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:parmValueItem[]\">"	+
							"<item xsi:type=\"bus:simpleParmValueItem\">"+
							"<bus:inclusive xsi:type=\"xsd:boolean\">true</bus:inclusive>"+
							"<bus:display xsi:type=\"xsd:string\">"+value+"</bus:display>"+
							"<bus:use xsi:type=\"xsd:string\">"+useValue+"</bus:use>"+	
							"</item>"+
							"</bus:value>"+
							"</item>";
			prompts_parameter_values = prompts_parameter_values + parameter_value;
		}
		return prompts_parameter_values;
    }
	
	// this function convert a date like Apr 28, 2015 to 2015-04-28
	private String getDatePromptReportParametersUseValue(String key, String value) {
		// Expects "Mmm d, yyyy": a three-letter English month, one space, the day, a comma, one
		// space, then four year digits. Without a comma, indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException.
		String useValue;
	   	// The key lookup only logs; the conversion works on the value string alone.
	   	int index = reportResponse.indexOf(key);
		if(index==-1){log.debug("prompt date time parameter name "+ key +" not found in the report response");}

		// convert Apr 28, 2015 to 2015-04-28
		String monthName =	value.substring(0, 3);
		// The day runs from index 4 to the comma. For "Apr 8, 2015" it is "8", padded to "08".
		String day   =  value.substring(4, value.indexOf(","));
		if(day.length() < 2){
			day = "0" + day;
		}
		// The year starts two characters after the comma and is always four characters long: for
		// "Apr 8, 2015" the comma is at 5, so the year is read from index 7 to 11, giving "2015",
		// and the result is "2015-04-08".
		int lbIindex = value.indexOf(",") + 2;
		String year  =  value.substring(lbIindex, lbIindex + 4);
		int monthNumber = 0;
		try {
		    // The month name is parsed as English. "Apr" gives MONTH 3, plus 1 is 4.
		    // If parsing fails, monthNumber stays 0 and the result is "2015-00-28".
		    Date date = new SimpleDateFormat("MMM", Locale.ENGLISH).parse(monthName);
		    Calendar cal = Calendar.getInstance();
		    cal.setTime(date);
		    monthNumber =  cal.get(Calendar.MONTH) + 1;
		} catch (ParseException e) {
		    e.printStackTrace();
		}
	        
		// Pads the month to two digits: 4 gives "04", while 11 stays "11".
		if(monthNumber < 10){
			useValue = year+"-"+"0"+monthNumber+"-"+day;
		}else{
			useValue = year+"-"+monthNumber+"-"+day; // 2015-04-28		
		}
		return useValue;
	}
	
    /**
     * Only "name" is read. Each prompt gets an empty parmValueItem array, and the search text
     * itself is written into the form fields by getSearchFormFieldVars.
     */
    private String getSearchPromptParametersValues(JsonArray prompts) {
    	String prompts_parameter_values = "";
		String key, parameter_value;
		for(int i=0; i<prompts.size(); i++) {
			JsonObject prompt = prompts.get(i).getAsJsonObject();
			
			log.debug("JsonObject is: " + prompt.toString());
			key = prompt.get("name").getAsString(); 	// "p_Agent"
			
			int index=reportResponse.indexOf(key);
		    if(index==-1){log.debug("prompt text parameter name "+ key +" not found in the report response");}
			
			parameter_value="<item xsi:type=\"bus:parameterValue\"><bus:name xsi:type=\"xsd:string\">" +
						 	key+
						 	"</bus:name>"+
						 	"<bus:value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:parmValueItem[]\"/>"+
						 	"</item>";
			prompts_parameter_values = prompts_parameter_values + parameter_value;
		}
		return prompts_parameter_values;
	}
	
	/**
	 * Each pass assigns rather than appends, so the last prompt alone decides the result. If its
	 * type is "search", the result is the search fields for every prompt in the array; otherwise
	 * it is the two fixed fields. An empty array gives "".
	 */
	public String generateformFieldVars(JsonArray prompts) {
		String form_field_vars = "";
		for(int i=0; i<prompts.size(); i++) {
			JsonObject prompt = prompts.get(i).getAsJsonObject();

			log.debug("JsonObject is: " + prompt.toString());
			
			String type = "";
			// "type" is optional here: a prompt without it counts as non-search, unlike "name",
			// which the builders always read.
			if(prompt.get("type")!=null) {
				type = prompt.get("type").getAsString();
			}
			if(type.equals("search")) {
				form_field_vars = getSearchFormFieldVars(prompts);
			}
			else {
				form_field_vars = "<item xsi:type=\"bus:formFieldVar\">" +
						  "<name xsi:type=\"xsd:string\">_ContextBlockSize</name>"+
						  "<value xsi:type=\"xsd:string\">1000000</value>"+
						  "</item>"+
						  "<item xsi:type=\"bus:formFieldVar\">"+
						  "<name xsi:type=\"xsd:string\">ignoreXHTMLStrict</name>"+
						  "<value xsi:type=\"xsd:string\">true</value>"+
						  "</item>";	
			}	
		}
		
		return form_field_vars;
	}
	 
	private String getSearchFormFieldVars(JsonArray prompts) {
		String search_form_field_vars = "";
		for(int i=0; i<prompts.size(); i++) {
			JsonObject prompt = prompts.get(i).getAsJsonObject();
				
			log.debug("JsonObject is: " + prompt.toString());
			String key = prompt.get("name").getAsString(); 	// "p_Agent"
			String promptValue = prompt.get("value").getAsString();
			
			// Finds the search control whose parameter attribute is the key. A key without one
			// adds no fields for that prompt.
			int index = reportResponse.indexOf("<selectWithSearch specname=\"selectWithSearch\" parameter=\"" + key +"\"");
			if(index==-1){log.debug("prompt text parameter name "+ key +" not found in the report response"); continue;}
			
			// A key without a selectWithSearch element is skipped above. The response is sliced from
			// that element onward.
			String tempStr = reportResponse.substring(index);
			// The first " columnName after the control marks the end of the prompt id. lastIndexOf
			// then picks the nearest name=" before it, and adding 6 (the length of name=") skips
			// past the quote. For name="x1" columnName the id is x1. This expects a columnName
			// attribute after the control, because substring throws if indexOf returns -1.
			int rbIndex = tempStr.indexOf("\" columnName");
			String temp = tempStr.substring(0, rbIndex);
			int lbIndex = temp.lastIndexOf("name=\"");
			String promptId = temp.substring(lbIndex+6); // text after name=" up to " columnName
			
			// The key names the _searchParameter value, the _sws_ options field and the p_ choices
			// field, while the match, case, search-value, show, submit and anywhere flags are
			// named by the prompt id. The prompt's value is sent only as the search value.
			String search_form_field_var = "<item xsi:type=\"bus:formFieldVar\">"+
											"<name xsi:type=\"xsd:string\">_promptControl</name>"+
											"<value xsi:type=\"xsd:string\">search</value>"+
											"</item>"+
											"<item xsi:type=\"bus:formFieldVar\">"+
											"<name xsi:type=\"xsd:string\">_searchParameter</name>"+
											"<value xsi:type=\"xsd:string\">" + key + "</value>"+
											"</item>"+
											"<item xsi:type=\"bus:formFieldVar\">"+
											"<name xsi:type=\"xsd:string\">_promptIdBasedNames</name>"+
											"<value xsi:type=\"xsd:string\">true</value>"+
											"</item>"+
										    "<item xsi:type=\"bus:formFieldVar\">"+
										    "<name xsi:type=\"xsd:string\">encoding</name>"+
										    "<value xsi:type=\"xsd:string\">UTF-8</value>"+
										    "</item>"+
										    "<item xsi:type=\"bus:formFieldVar\">"+
										    "<name xsi:type=\"xsd:string\">_sws_" + key + "</name>"+ 					// _sws_p_Agent
										    "<value xsi:type=\"xsd:string\">&lt;selectOptions&gt;&lt;/selectOptions&gt;</value>"+
										    "</item>"+
										    "<item xsi:type=\"bus:formFieldVar\">"+
										    "<name xsi:type=\"xsd:string\">_sws_" + promptId + "_matchAll</name>"+
										    "<value xsi:type=\"xsd:string\">false</value>"+
										    "</item>"+
										    "<item xsi:type=\"bus:formFieldVar\">"+
										    "<name xsi:type=\"xsd:string\">_sws_" + promptId + "_caseInsensitive</name>"+
										    "<value xsi:type=\"xsd:string\">true</value>"+
										    "</item>"+
										    "<item xsi:type=\"bus:formFieldVar\">"+
										    "<name xsi:type=\"xsd:string\">_sws_" + promptId + "_searchValue</name>"+
										    "<value xsi:type=\"xsd:string\">" + promptValue + "</value>"+
										    "</item>"+
										    "<item xsi:type=\"bus:formFieldVar\">"+
										    "<name xsi:type=\"xsd:string\">_sws_" + promptId + "_showOptions</name>"+
										    "<value xsi:type=\"xsd:string\">true</value>"+
										    "</item>"+
										    "<item xsi:type=\"bus:formFieldVar\">"+
										    "<name xsi:type=\"xsd:string\">_sws_" + promptId + "_submit</name>"+
										    "<value xsi:type=\"xsd:string\">true</value>"+
										    "</item>"+
										    "<item xsi:type=\"bus:formFieldVar\">"+
										    "<name xsi:type=\"xsd:string\">_sws_" + promptId + "_matchAnywhere</name>"+
										    "<value xsi:type=\"xsd:string\">false</value>"+
										    "</item>"+
										    "<item xsi:type=\"bus:formFieldVar\">"+
										    "<name xsi:type=\"xsd:string\">p_" + key + "</name>"+							// p_p_Agent
										    "<value xsi:type=\"xsd:string\">&lt;selectChoices&gt;&lt;/selectChoices&gt;</value>"+
										    "</item>";
			
			search_form_field_vars = search_form_field_vars + search_form_field_var;
		}
			
		return search_form_field_vars;
	}
	
	/**
	 * One parameterValue item per prompt, holding one bus:value per comma-separated element of
	 * "value", in the order they appear.
	 */
	private String getMultiSelectValuePromptParametersValues(JsonArray prompts) {
		String prompts_parameter_values = "";
		String key,values;
		for(int i=0; i<prompts.size(); i++) {
			JsonObject prompt = prompts.get(i).getAsJsonObject();
			  	
			log.debug("JsonObject is: " + prompt.toString());
			key = prompt.get("name").getAsString(); 	// "p_Date"
			values = prompt.get("value").getAsString(); 	// "Apr 28, 2015"  
			
			log.debug("JsonObject is: "+prompt.toString() );
			// Values are split on every comma and trimmed. "a, b" gives "a" and "b", and a
			// display value that contains a comma cannot be chosen.
			String[] elements=values.split(",");
			String  parameter_value="<item xsi:type=\"bus:parameterValue\"><bus:name xsi:type=\"xsd:string\">" +
				 	key+
				 	"</bus:name>";
				 
				 for(int j=0;j<elements.length;j++) {
					 String displayVal=elements[j].trim() ;
					 // The match ends at the closing quote, as in the single-value helper, so any
					 // element form is found. Each chosen value gets its own bus:value wrapper inside the one
					 // parameterValue item.
					 int rbIndexRes = reportResponse.indexOf("\" displayValue=\"" + displayVal + "\""); 
					 // A value not found in the response is its own use value.
					 String useValue = displayVal;
					 if(rbIndexRes!=-1) {
					 // Same backward search as the single-value helper: the nearest preceding
					 // useValue attribute, skipping its 10-character prefix. Unlike the helper,
					 // neither the escaped-markup form nor &amp; is handled.
					 int lbIndexRes = reportResponse.substring(0, rbIndexRes).
								lastIndexOf("useValue=\"") + 10;
					 useValue = reportResponse.substring(lbIndexRes, rbIndexRes);
					 }
					 log.debug("use value=" + useValue);
					 String par_item_value="<bus:value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:parmValueItem[]\">"+
											"<item xsi:type=\"bus:simpleParmValueItem\">"+
											"<bus:inclusive xsi:type=\"xsd:boolean\">true</bus:inclusive>"+
											"<bus:display xsi:type=\"xsd:string\">"+displayVal+"</bus:display>"+
											"<bus:use xsi:type=\"xsd:string\">"+useValue+"</bus:use></item></bus:value>";
					 parameter_value=parameter_value + par_item_value;
				 
				 }
				 // Closes the parameterValue item opened before the inner loop. With an empty
				 // value string, split still yields one empty element, so one empty-display entry
				 // is written.
				 parameter_value=parameter_value + "</item>";
				 prompts_parameter_values = prompts_parameter_values + parameter_value;
		}
		return prompts_parameter_values;
	}
}
