/*
 * Builds configuration tree nodes from a locale XML document. Plain elements become nodes with
 * serialized values, and parameter elements become nodes keyed by their name attribute. The
 * product and content locale lists each become one JSON-like node per product locale, listing
 * locale display names in that locale sorted by name. Time zone nodes list canonical ICU zones
 * sorted by raw offset, one node per product locale. The locale pass fills productLocalesList,
 * which the content locale step and the later time zone pass both read, and the sorted zone list
 * is cached in a static field shared by all instances.
 */
package com.ibm.bi.config.setup;

import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * This class handles modifications of the /configuration/coglocale.xml file that are
 * required to support localization.
 */
public class CogLocaleConfiguration extends CogXMLConfiguration {
	
	private static final long serialVersionUID = -351722910794800959L;
	private static final Logger log = LoggerFactory.getLogger(CogLocaleConfiguration.class);
	private final static String SUPPORTED_CONTENT_LOCALES = "supportedContentLocales";
	private final static String SUPPORTED_PRODUCT_LOCALES = "supportedProductLocales";
	private final static String TIMEZONES = "timeZones";
	private final static String JSONARRAY_VALUE_LEADING = "{";
	private final static String JSONARRAY_VALUE_ENDING = "}";
	private final static String JSONARRAY_ITEM_DELIMETER = ",";

	//The list of localized items, is used to determine what items need to be localized.
	private static ArrayList<String> localizedParmList = new ArrayList<String>();
	static{
			// These are the generic names that processGlobalLocaleSettings expands into their
			// per-locale "_<locale>" keys.
			localizedParmList.add(SUPPORTED_CONTENT_LOCALES);
			localizedParmList.add(SUPPORTED_PRODUCT_LOCALES);
			localizedParmList.add(TIMEZONES);
	}
	
	//The cached list of canonical time zones, sorted by raw offset
	private static ArrayList<TimeZone> canonicalSortedTimeZoneList = null;
	
	//This list should be initiate in the constructHierarchy method, it stores product locales
	//need to be aware that supportedProductLocales should be listed before supportedContentLocales in coglocale.xml file
	private ArrayList<String> productLocalesList = new ArrayList<String>();
	
	public CogLocaleConfiguration(String filePath) throws ConfigurationException {
		super(filePath);
	}
	
	public CogLocaleConfiguration(URL url) throws ConfigurationException {
		super(url);
	}

	
	
	/**
	 * Constructs hierarchy for the coglocale.xml file.
	 */
	@Override
	protected void constructHierarchy(Document document) {
		// The order matters: constructLocalesHierachy fills productLocalesList, which
		// constructTimeZonesHierarchy iterates; reversed, time zones would only be built for the
		// "en" default.
		constructLocalesHierachy(document);
		constructTimeZonesHierarchy(document);
	}

	private void constructLocalesHierachy(Document document) {
		HierarchicalConfiguration.Node parentNode = getRoot();
		
		Element documentElement = document.getDocumentElement();

		NodeList paramList;
		Element param;
		
		paramList = documentElement.getChildNodes();
		
	    // Only element children are handled, so whitespace text and comment nodes between
	    // parameters are skipped.
	    for (int i=0; i<paramList.getLength(); i++) {
			Node paramNode = paramList.item(i);
			if (paramNode instanceof Element) {
				param = (Element) paramNode;
				addParamToHierachy(parentNode, param);
			}
	    }
	}
	
	private void addParamToHierachy(HierarchicalConfiguration.Node parentNode, Element param){
		String parmName = param.getTagName();
		String value =  null;
		// Non-parameter elements are keyed by their tag name, while parameter and crn:parameter
		// elements are keyed by their name attribute.
		if ( ! "parameter".equals(parmName) && ! "crn:parameter".equals(parmName)) {
			String elementTag = param.getTagName();
			if( elementTag.equals(SUPPORTED_PRODUCT_LOCALES)){
				NodeList nodeList = param.getChildNodes();
				ArrayList<String> list = getList(nodeList);
				constructLocalizedLocaleNode(list, parentNode, elementTag);
				// The list is replaced only here; content locale nodes and time zone nodes later
				// iterate it.
				productLocalesList = list; 
			}else if( elementTag.equals(SUPPORTED_CONTENT_LOCALES)){
				NodeList nodeList = param.getChildNodes();
				ArrayList<String> list = getList(nodeList);
				// With no product locales yet, the content loop below runs over an empty list, so
				// no supportedContentLocales_* nodes are added and only the error is logged.
				if(productLocalesList.isEmpty()){
					log.error("supportedProductLocales should be listed before supportedContentLocales in coglocale.xml");
				}
				constructLocalizedLocaleNode(list, parentNode, elementTag);
			}else
			{
				value = constructValue(param);
				parentNode.addChild(new HierarchicalConfiguration.Node(parmName, value));
			}
		} else {
			parmName = param.getAttribute("name");

			if ( "aliasRoots".equals(parmName)) {
				//aliasRoots keeps its first <value> element serialized as is
				NodeList valueNodes = param.getElementsByTagName("value");
				if (valueNodes != null) {
					// Takes the first value element found among all descendants of the parameter.
					Element valueElem = (Element) valueNodes.item(0);
					value = serialized(valueElem);									
				}
			}else{
				// Other parameters keep only their trimmed text content, so any nested markup is
				// flattened away.
				value = param.getTextContent().trim();
			}
			parentNode.addChild(new HierarchicalConfiguration.Node(parmName, value));
		}
	}
	
	/**
	 * construct parent node, which is supportedContentLocales_XXX or supportedProductLocales_XXX
	 * the value of children node is supportedContentLocales or supportedProductLocales    
	 */
	private void constructLocalizedLocaleNode(ArrayList<String> localeList, HierarchicalConfiguration.Node parentNode, String elementTag){
		ArrayList<String> listToLoop ;
		// For content locales, the loop runs over the product locales, so each product language
		// gets a node naming all content locales. For example, product [en, fr] and content [en,
		// de, ja] give supportedContentLocales_en and supportedContentLocales_fr, each with three
		// entries.
		if(elementTag.equals(SUPPORTED_CONTENT_LOCALES)){
			listToLoop = productLocalesList;
		}else{
			listToLoop = localeList;
		}
		Iterator<String> iter = listToLoop.iterator();
		while( iter.hasNext()){
			String localeId = iter.next();
			String parmName = elementTag + "_" + localeId;
			
			String value = constructSortedLocalizedValue(localeList, localeId,elementTag);
			parentNode.addChild(new HierarchicalConfiguration.Node(parmName, value));
		}
	}
	
	/**
	 * Return a sorted JSON array value 
	 * For example, the constructed value is {"en":"English","fr":"French"}
	 */
	private String constructSortedLocalizedValue(ArrayList<String> list, String localeId, String elementTag){
		StringBuilder ret = new StringBuilder(JSONARRAY_VALUE_LEADING);
		// The map is keyed by display name, so entries come out in string order of their localized
		// names, not of their ids; two ids with the same display name keep only the later id.
		TreeMap<String, String> sortedMap = getSortedLocalizedMap(list, localeId);
		Set<String> set = sortedMap.keySet();
		Iterator<String> iter = set.iterator();
		while( iter.hasNext()){
			String localizedName = iter.next();
			// Both callers pass tags containing "Locale", so every entry is written, and a
			// delimiter follows each entry except the last.
			if(elementTag.contains("Locale")){
				ret.append(getOneItem(localizedName, sortedMap.get(localizedName)));
				if( iter.hasNext()){
					ret.append(JSONARRAY_ITEM_DELIMETER);
				}
			}
		}
		ret.append(JSONARRAY_VALUE_ENDING);
		return ret.toString();
	}

	/**
	 * The second argument becomes the key and the first the value, e.g. ("French", "fr") gives
	 * "fr":"French".
	 */
	private StringBuilder getOneItem(String localizedName, String localeId){
		StringBuilder buffer = new StringBuilder();
		buffer.append("\"");
		buffer.append(localeId);
		buffer.append("\"");
		buffer.append(":");
		buffer.append("\"");
		buffer.append(localizedName);
		buffer.append("\"");
		return buffer;
	}
	
	private TreeMap<String, String> getSortedLocalizedMap(ArrayList<String> list, String localeId){
		TreeMap<String, String> sorted = new TreeMap<String, String>();
		Iterator<String> iter = list.iterator();
		while( iter.hasNext()){
			String oneId = iter.next();
			// Gives the name of oneId shown in the language of localeId, e.g. localeId "fr" and
			// oneId "de" give "allemand".
			sorted.put(getLocaleName(localeId, oneId), oneId);
		}
		return sorted;
	}
	
	/**
	 * @return an ArrayList of locales specified in coglocale.xml
	 */
	private ArrayList<String> getList(NodeList localeList){
		ArrayList<String> retList = new ArrayList<String>();
		for (int i=0; i<localeList.getLength(); i++) {
			Node localeNode = localeList.item(i);
			if (localeNode instanceof Element) {
				Element elem = (Element) localeNode;
				String localeId = elem.getAttribute("id");
				retList.add(localeId);
			}
		}
		return retList;
	}
	
	private String constructValue(Element param){
		String elementTag = param.getTagName();
		String value = "<value>";
		// An element with no children yields just "<value></value>".
		if (param.hasChildNodes()){
			String serialized = serialized(param);
			// Drops tag-length+2 leading characters, the size of "<tag>", and tag-length+4
			// trailing characters. The inner markup survives intact only when the serialized form
			// starts with an attribute-free opening tag.
			serialized = serialized.substring(elementTag.length()+2, serialized.length()-elementTag.length()-4);
			value += serialized.trim();
		} 
		value += "</value>";	
		return value;
	}
	
	private String getLocaleName(String localeToDisplayWith, String localeToDisplay){
		return ULocale.getDisplayName(localeToDisplay, localeToDisplayWith);
	}
	
	
	protected void constructTimeZonesHierarchy(Document document) {
		HierarchicalConfiguration.Node rootNode = getRoot();
		// Without product locales, "en" is added to the shared list itself, so at least
		// timeZones_en is produced.
		if(productLocalesList.isEmpty()){
			productLocalesList.add("en");
		}
		Iterator<String> iter = productLocalesList.iterator();
		while( iter.hasNext()){
			String localeId = iter.next();
			String parmName = TIMEZONES + "_" + localeId;
			Element tzsElement = document.createElement(parmName);
			String value = constructTimeZoneValue(document, tzsElement, localeId);
			rootNode.addChild(new HierarchicalConfiguration.Node(parmName, value));
		}
	}

	/**
	 * Lookup localized canonical time zones, construct a JSON Array string value
	 * of the form {"timeZoneId":"(GMT offset) location name",...}.
	 */
	protected String constructTimeZoneValue(Document doc, Element tzParentElement, String localeId) {
		// Each canonical zone is written as its ID key mapped to "(GMT offset) location" in this
		// locale, in the cached offset order.
		ULocale locale = new ULocale(localeId);
		StringBuilder tzBuf = new StringBuilder(JSONARRAY_VALUE_LEADING);
		
		// Process canonical time zones
		ArrayList<TimeZone> tzList = getCanonicalTimeZones();
		TimeZone tz;
		int size = tzList.size();
		for (int i = 0; i < size; i++) {
			tz = tzList.get(i);
			tzBuf.append(getOneItem(getTimeZoneDisplayName(tz, locale),tz.getID()));
		    if( i < size-1){
		    	tzBuf.append(JSONARRAY_ITEM_DELIMETER);
		    }
		}	
		tzBuf.append(JSONARRAY_VALUE_ENDING);
		return tzBuf.toString();
	}
	
	private static ArrayList<TimeZone> getCanonicalTimeZones() {
		// The first call from any instance builds the list; every later call returns that same
		// list object.
		if ( canonicalSortedTimeZoneList != null ) {
			return canonicalSortedTimeZoneList;
		}

		// Get the set of canonical ICU time zone IDs
		Set<String> idlist = TimeZone.getAvailableIDs (
				TimeZone.SystemTimeZoneType.CANONICAL,
				null, null
		);

		// We'll need our own list to contain this time zones so we can sort it
		ArrayList<TimeZone> tzList = new ArrayList<TimeZone>();

		// Build that list of time zones
		for (String id : idlist) {
			TimeZone tz = TimeZone.getTimeZone (id);
			if (tz != null) {
				String region = TimeZone.getRegion(tz.getID());
				// Zones with a null region or the world region code "001" are left out of the
				// list.
				if ( region == null || "001".equals(region) ) {
					// Skip this time zone -- it has no region, or it has the UN region
					continue;
				} else {
					tzList.add(tz);
				}
			}
		}
		// Sort the time zones by their raw GMT offset
		sortTimeZoneListByOffset(tzList);

		canonicalSortedTimeZoneList = tzList;
		return canonicalSortedTimeZoneList;
	}
	
	private String getTimeZoneDisplayName(TimeZone tz, ULocale locale) {
		// Uses the standard-time GMT form and the generic location name, giving values like
		// "(GMT+01:00) France Time".
		return "(" + tz.getDisplayName (false, TimeZone.LONG_GMT, locale) + ")"
	            + " "
	            + tz.getDisplayName (false, TimeZone.GENERIC_LOCATION, locale);
	}	
	
	private static void sortTimeZoneListByOffset(final List<TimeZone> tzList) {
		try {
			Collections.sort(tzList, 
		    	new Comparator<TimeZone>() {
			       @Override
				    public int compare(TimeZone tz1, TimeZone tz2) {
				    	   // Raw offsets exclude daylight saving time. The sort is stable, so
				    	   // zones with equal offsets keep the iteration order of the ID set.
				    	   int offset1 = tz1.getRawOffset();
				    	   int offset2 = tz2.getRawOffset();
				    	   
				    	   if ( offset1 > offset2 ) {
				    		   return 1;
				    	   } else if ( offset2 > offset1 ) {
				    		   return -1;
				    	   } else {
				    		   return 0;
				    	   }
				       }
			}); 
		} catch (Exception e) {
			// Ignore sorting failures and log a debug message.
			if(log.isDebugEnabled())
				log.debug("Unable to sort time zone list: " + e);
		}

	}
	
	public void processGlobalLocaleSettings(ArrayList<String> globalSettings){
		// For each generic name present in globalSettings, every configuration key starting with
		// name+"_" is appended to that list, e.g. timeZones adds timeZones_en and timeZones_fr.
		// Calling this twice appends the keys again.
		for(String localizedParam: localizedParmList){
			if( globalSettings.contains(localizedParam)){
				Iterator<String> it = getKeys();
				while(it.hasNext()){
					String key = it.next();					
					if(key != null && key.startsWith(localizedParam + "_")){
						globalSettings.add(key);
					}
				}	
			}
		}
	}

}
