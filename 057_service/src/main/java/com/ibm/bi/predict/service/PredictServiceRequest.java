package com.ibm.bi.predict.service;

import com.ibm.bi.predict.data.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A PredictServiceRequest is the representation of the JSON input for model scoring.
 * <p>
 * The inputs are as follows:
 * 
 * <pre>
 * {@code
 * 
 * {
 *   "data": {
 *     "fields": {"label": {"kind": "String"} ...}
 *     "rows": [
 * 	           ["Iris-setosa", 5.2"] ...
 *     ] 
 *   },
 *   "context":
 * }
 * }
 * </pre>
 * 
 * @see DataProvider
 * @see PredictContextFactory
 * 
 */
public class PredictServiceRequest {

    private final Supplier<DataProvider> data;
    private final Context context;
    private final Locale locale;
    private final HashMap<String, Object> extraInfo;

    
    /**
     * Constructor for a PredictServiceRequest.
     * 
     * @param data   The data to use
     * @param context The Context to use
     * @param locale The locale to use
     * 
     */
    public PredictServiceRequest(final DataProvider data, final Context context, final Locale locale) {
    	// Wraps the fixed provider in a supplier so both constructor forms share one field;
    	// getData then returns this same instance every time.
    	this(() -> data, context, locale);
    }
	
    /**
     * Constructor for a PredictServiceRequest to be used when the DataProvider is obtained
     * from a supplier each time it is requested
     * 
     * @param data   The data to use
     * @param context The Context to use
     * @param locale The locale to use
     * 
     */
    public PredictServiceRequest(final Supplier<DataProvider> data, final Context context, final Locale locale) {
        this.data = data;
        this.context = context;
        this.locale = locale;
        // Starts empty so putExtraInfo works without an initial map.
        extraInfo = new HashMap<String, Object>();
    }

    /**
     * Constructor for a PredictServiceRequest.
     * 
     * @param data   The data to use
     * @param context The Context to use
     * @param locale The locale to use
     * @param extraInfo Additional information to pass to the model scoring
     * 
     */    
    public PredictServiceRequest(final DataProvider data, final Context context, final Locale locale, final Map<String, Object> extraInfo) {
    	this(() -> data, context, locale, extraInfo);
    }
    
    /**
     * Constructor for a PredictServiceRequest to be used when the DataProvider is obtained
     * from a supplier each time it is requested
     * 
     * @param data   The data to use
     * @param context The Context to use
     * @param locale The locale to use
     * @param extraInfo Additional information to pass to the model scoring
     * 
     */
    public PredictServiceRequest(final Supplier<DataProvider> data, final Context context, final Locale locale, final Map<String, Object> extraInfo) {
        this.data = data;
        this.context = context;
        this.locale = locale;
        this.extraInfo = new HashMap<String, Object>();
        // Copies into a new map so later changes to the caller's map don't reach this request; a
        // null map makes putAll throw NullPointerException.
        this.extraInfo.putAll(extraInfo); 
    }
    
    /**
     * Returns the DataProvider for the request.
     * 
     * @return the DataProvider
     */
    public DataProvider getData() {
        // Calls the supplier on every call, so with a supplier constructor two calls may give
        // different providers; keep the result if one is needed.
        return data.get();
    }

    /**
     * Returns the Context for the request.
     * 
     * @return the Context
     */
    public Context getContext() {
        return context;
    }

    /**
     * Returns the Locale for the request.
     * 
     * @return the Locale
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Adds extra information to pass to be used in the model scoring
     * 
     * This information must be in a JSON compatible format
     */
    public void putExtraInfo(String name, Object value) {
        // Replaces any earlier value for the same name.
        extraInfo.put(name, value);
    }

    /**
     * Returns the extra information that will be used by the model scoring
     * 
     * @return the extra information associated with the request
     */
    public Object getExtraInfo(String name) {
        // Null both when the name is absent and when it maps to null.
        return extraInfo.get(name);
    }

    /**
     * Returns the extra information that will be used by the model scoring
     * 
     * @return the extra information associated with the request
     */
    public HashMap<String, Object> getExtraInfo() {
        // Returns the live map, not a copy; changes made through it affect this request.
        return extraInfo;
    }
}
