package com.ibm.bi.platform.expressbus;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constants and utility methods shared by ExpressBus classes
 */
public class ExpressBus {

    /**
     * Used only for trace output when formatValueType falls back from one type to the next.
     */
    private static final Logger logger = LoggerFactory.getLogger( ExpressBus.class );
    /**
     * Keys that might be present in JSON response from SOAP services
     */
    public static final String COUNT_KEY = "count";
    public static final String DETAILS_KEY = "details";
    public static final String EVENT_ID_KEY = "eventID";
    // Key-name used to specify child objects for a folder
    public static final String OBJECTS_KEY = "objects";
    public static final String OPTIONS_KEY = "options";
    public static final String PARENTPATH_KEY = "parentPath";
    public static final String PARAMETERS_KEY = "parameters";
    public static final String PROPERTIES_KEY = "properties";
    public static final String SEARCHPATH_KEY = "searchPath";
    public static final String SEARCHPATHS_KEY = "searchPaths";
    public static final String SORTBY_KEY = "sortBy";
    public static final String START_TIME_KEY = "startTime";

    public static final String REQUEST_TIMEOUT_KEY = "requestTimeout";
    /**
     * Constants used to recreate StoreID and EventID for SOAP calls
     */
    public static final String EVENT_SPEC_FORMAT = "<monitorServiceSpecification xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xts=\"http://developer.norbevia.com/schemas/xts/\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:async=\"http://developer.norbevia.com/schemas/xts/cogadmin/iAsyncRequest/1/\"><scope><eventID>%s</eventID></scope><filters></filters></monitorServiceSpecification>";
    public static final String STORE_ID_FORMAT = "storeID('%s')";

    /**
     * Constants used to nest error messages from SOAP responses to outgoing
     * REST response
     */
    public static final String RESPONSE_ERROR_FORMAT = "error: %s";

    /**
     * Returns a storeID given the specified id string formatted in a manner
     * expected by CM.
     * @param id The id to format. If null, null is returned.
     * @return id formatted in a manner expected by CM
     */
    public static String formatStoreID(String id)
    {
        // Null passes through unchanged. Otherwise the id is wrapped verbatim, e.g. "abc" becomes
        // storeID('abc'), with no quoting or escaping of the id.
        return id == null ? null : String.format(STORE_ID_FORMAT, id);
    }

    /**
     * Formats an event specification given the specified event id in a
     * manner expected by CM. 
     * @param eventId The id of the event to format. Cannot be null.
     * @return eventId formatted in a manner expected by CM
     */
    public static String formatEventSpec(String eventId)
    {
        // The id is placed inside the eventID element as is, without XML escaping. A null id is
        // not rejected; String.format writes it as the text null.
        return String.format(EVENT_SPEC_FORMAT, eventId);
    }
    
    /**
     * @param errorMessage The error message to format. May be empty or null.
     * @return The specified errorMessage formatted in a manner expected
     * in the body of an outgoing JSON response. If the errorMessage is null
     * or empty, the empty string is returned.
     */
    public static String formatErrorForResponse(String errorMessage)
    {
        // Null and empty both map to "", never to "error: ". For example, "timeout" becomes
        // "error: timeout".
        return (errorMessage != null ) && !errorMessage.isEmpty() ? String.format(RESPONSE_ERROR_FORMAT, errorMessage) : "";
    }

    /**
     * Returns the specified json.getArray( key ) value if and only if it
     * is valid with respect to the incoming JSON request.
     * @param json The json object containing the json value to get
     * @param key The of the value to return
     * @return json.getArray( key ) value with respect to the incoming JSON request.
     * @throws that propagates from json.getArray( key ) if corresponding value is erroneous
     */
    public static JsonArray getValidJsonArray( JsonObject json, String key ) throws Exception{
        // A null object yields null rather than an exception.
        if( json == null ) return null;
        try {
            return json.getArray( key );
        }
        catch( ClassCastException cce ) {
            // Only a type mismatch is caught here. It is rethrown as a plain Exception whose
            // message names the key and the offending value, e.g. a string where an array was
            // expected.
            throw new Exception( "Value " + json.get( key ).toString() + " of '" + key + "' in JSON payload is not valid: " + cce.getMessage() );
        }
    }

    /**
     * Returns the JsonArray value at the specified key of the specified json
     * @param json The json array containing the json value to get
     * @param index index of the value to return
     * @return json.getArray( index ) value with respect to the incoming JSON request.
     * @throws any exception that propagates from json.getArray( key ) if corresponding
     * value is erroneous
     */
    public static JsonArray getValidJsonArray( JsonArray json, int index ) throws Exception{
        // Null and empty arrays both yield null, so index 0 of an empty array returns null instead
        // of throwing.
        if(json == null || json.isEmpty() ) return null;
        try {
            return json.getArray( index );
        }
        catch( ClassCastException cce ) {
            throw new Exception("Value " + json.get(index).toString() + " at index " + index + " in JSON payload is not valid: " + cce.getMessage());
        }
        catch( IndexOutOfBoundsException obe ) {
            // An out-of-range index on a non-empty array propagates as IndexOutOfBoundsException,
            // not as the wrapped Exception.
            throw obe;
        }
    }

    /**
     * Returns the JsonArray value at the specified key of the specified json
     * @param json The json object containing the json value to get
     * @param key The of the value to return
     * @return json.getObject( key ) value with respect to the incoming JSON request.
     * @throws any exception that propagates from json.getObject( key ) if corresponding
     * value is erroneous
     */
    public static JsonObject getValidJsonObject( JsonObject json, String key ) throws Exception {
        if( json == null ) return null;
        try {
            return json.getObject( key );
        }
        catch( ClassCastException cce ) {
            // Same wrapping rule as getValidJsonArray: only ClassCastException is turned into a
            // message naming the key and value.
            throw new Exception("Value " + json.get(key).toString() + " of '" + key + "' in JSON payload is not valid: " + cce.getMessage());
        }
    }

    /**
     * Returns the specified json.getObject( index ) value if and only if it
     * is valid with respect to the incoming JSON request.
     * @param json The json array containing the json value to get
     * @param index index of the value to return
     * @return json.getObject( index ) value with respect to the incoming JSON request.
     * @throws any exception that propagates from json.getObject( index ) if corresponding
     * value is erroneous
     */
    public static JsonObject getValidJsonObject( JsonArray json, int index ) throws Exception{
        // As with the array overload, null or empty input returns null before any index is
        // checked.
        if(json == null || json.isEmpty() ) return null;
        try {
            return json.getObject( index );
        }
        catch( ClassCastException cce ) {
            throw new Exception("Value " + json.get(index).toString() + " at index " + index+ " in JSON payload is not valid: " + cce.getMessage());
        }
        catch( IndexOutOfBoundsException obe ) {
            throw obe;
        }
    }

    /**
     * Returns the specified json.getString( key ) value if and only if it
     * is valid with respect to the incoming JSON request.
     * @param json The json object containing the json value to get
     * @param key key of the value to return
     * @return json.getString( key ) value with respect to the incoming JSON request.
     * @throws any exception that propagates from json.getString( key ) if corresponding value
     * is erroneous
     */
    public static String getValidString( JsonObject json, String key ) throws Exception {
        // A null object yields null; a value of the wrong type becomes an Exception naming the
        // key.
        if( json == null ) return null;
        try {
            return json.getString( key );
        }
        catch( ClassCastException cce ) {
            throw new Exception("Value " + json.get(key).toString() + " of '" + key + "' in JSON payload is not valid: " + cce.getMessage());
        }
    }

    /**
     * Returns the specified json.getNumber( key ) value if and only if it
     * is valid with respect to the incoming JSON request.
     * @param json The json object containing the json value to get
     * @param key key of the value to return
     * @return json.getNumber( key ) value with respect to the incoming JSON request.
     * @throws any exception that propagates from json.getNumber( key ) if corresponding value
     * is erroneous
     */
    public static Number getValidNumber( JsonObject json, String key ) throws Exception {
        if( json == null ) return null;
        try {
            return json.getNumber( key );
        }
        catch( ClassCastException cce ) {
            throw new Exception("Value " + json.get(key).toString() + " of '" + key + "' in JSON payload is not valid: " + cce.getMessage());
        }
    }

    /**
     * Returns the specified json.getNumber( index ) value if and only if it
     * is valid with respect to the incoming JSON request.
     * @param json The json array containing the json value to get
     * @param index index of the value to return
     * @return json.getNumber( index ) value with respect to the incoming JSON request.
     * @throws any exception that propagates from json.getNumber( index ) if corresponding value
     * is erroneous
     */
    public static Number getValidNumber( JsonArray json, int index ) throws Exception{
        // Null or empty arrays give null; bad indexes on non-empty arrays still throw
        // IndexOutOfBoundsException.
        if(json == null || json.isEmpty() ) return null;
        try {
            return json.getNumber( index );
        }
        catch( ClassCastException cce ) {
            throw new Exception("Value " + json.get(index).toString() + " at index " + index+ " in JSON payload is not valid: " + cce.getMessage());
        }
        catch( IndexOutOfBoundsException obe ) {
            throw obe;
        }
    }

    /**
     * Parses and formats a parameter value. The parameter value can be
     * received as part of an HTTP request as a String. It may need to be converted
     * to another object for use downstream.
     * @param parameterValueString The String value of the parameter to convert. Can contain multiple
     *                             parameter values, as each parameter that the object accepts would have
     *                             its own value.
     * @return A JsonArray of the parameters within the parameterValueString.
     * Each parameter is either a primitive value or a JsonObject
     */
    public static JsonArray parseParameterValues (String parameterValueString)
    {
        // Build the JsonArray of JsonObjects represented by the input parameters
        JsonArray parameterValues = new JsonArray();
        // Null or empty input gives an empty array, never null.
        if( parameterValueString == null || parameterValueString.isEmpty() ) return parameterValues;

        int startIndex = 0;

        // The loop also runs when startIndex equals the length, so a trailing comma adds one more
        // value parsed from an empty string. Each pass advances startIndex by at least one, so the
        // loop always ends.
        while( startIndex <= parameterValueString.length() ){
            String nextParameterValue = getNextParameterValue( parameterValueString.substring(startIndex, parameterValueString.length()) );
            parameterValues.add( ExpressBus.formatValueType( nextParameterValue ) );
            // For "1,[2,3],abc" (length 11): "1" moves startIndex to 2, "[2,3]" moves it to 8, and
            // "abc" moves it to 12, which ends the loop with three values.
            startIndex += nextParameterValue.length() + 1; // compute next startIndex value accounting for subsequent ","
        }

        return parameterValues;
    }


    /**
     * Processes bracket matching logic to extract next valid json from unprocessedString
     * @param unprocessedString The String to parse
     * @return valid JSON substring of unprocessedString
     */
    private static String getNextParameterValue( String unprocessedString )
    {
        String nextParameterValue = "";
        // Depths are clamped at zero below. Without the clamp, a stray closing bracket would leave
        // a negative count, and later commas would stop splitting.
        int objectDepth = 0, arrayDepth = 0;

        // Splits on the first comma outside all braces and brackets. Quotes are not tracked, so a
        // comma inside a string value at depth zero still ends the value.
        for(int i = 0; i < unprocessedString.length(); i++){
            char c = unprocessedString.charAt(i);
            // The separating comma is not part of the returned value; parseParameterValues adds 1
            // to skip it.
            if(c == ',' && (objectDepth + arrayDepth) == 0) return nextParameterValue;
            else if( c == '{' ) objectDepth++;
            else if( c == '[' ) arrayDepth++;
            else if( c == '}' ) objectDepth = Math.max( 0, objectDepth - 1 );
            else if( c == ']' ) arrayDepth = Math.max( 0, arrayDepth - 1 );
            nextParameterValue += c;
        }

        // With no top-level comma, the rest of the string is the value.
        return nextParameterValue;
    }

    /**
     * Returns an instance of the appropriate type, given the contents of the specified
     * String representation of that type. The type is restricted to:
     * - Double
     * - JsonArray
     * - JsonObject
     * Plus the String itself and null values
     * @param currentParameterValue The string representation of the argument
     * @return An object of the correct type, varying between primitive and
     * JsonArray of JsonObjects which are allowable arguments for the BiBus API
     */
    private static Object formatValueType( String currentParameterValue ) {
        // parseParameterValues never passes null here.
        if(currentParameterValue == null) return null; // just in case
        // Order matters: object first, then array, then number, then the raw string. Each failed
        // attempt is only logged at trace level, so malformed JSON quietly becomes a Double or a
        // String.
        try{
            JsonObject objectValue = JsonObject.parseString(currentParameterValue, false /*don't expand generics*/);
            return objectValue;
        }
        catch ( Exception e ) {
            logger.trace( "ExpressBus#formatValueType: Cannot parse {} as JsonObject", currentParameterValue);
            try{
                JsonArray arrayValue = JsonArray.parseString(currentParameterValue, false /*don't expand generics*/);
                return arrayValue;
            }
            catch ( Exception e1 ) {
                logger.trace("ExpressBus#formatValueType: Cannot parse {} as JsonArray", currentParameterValue);
                try{
                    // Double.parseDouble trims surrounding whitespace and accepts forms such as
                    // "1e3" (1000.0), "NaN" and "Infinity", so a value like " 2" after a comma
                    // arrives as 2.0.
                    Double doubleValue = Double.parseDouble(currentParameterValue);
                    return doubleValue;
                }
                catch ( NumberFormatException nfe ) {
                    logger.trace("ExpressBus#formatValueType: Cannot parse {} as Double", currentParameterValue);
                    // Anything that fails all three parses is returned unchanged.
                    return currentParameterValue; // treat as String
                }
            }
        }
    }

    /**
     * Private constructor. This class is not meant to be instantiated
     */
    private ExpressBus() {}
}
