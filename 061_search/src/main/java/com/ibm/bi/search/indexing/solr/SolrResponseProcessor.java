/*
 * Converts SolrJ responses into the JSON types and plain values used by the rest of the search
 * code, mirroring the conversions in SolrRequestFactory. Schema responses become JsonArrays of
 * JsonObjects. Field types are rebuilt from their attributes plus any analyzer, tokenizer and
 * filter parts. Core status and config overlay replies are walked as nested Solr maps to pull out
 * a timestamp or the user properties. Core listings are checked for initialization failures before
 * any names are returned. The logger is the only state, and it is used only when such failures are
 * reported.
 */
package com.ibm.bi.search.indexing.solr;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.common.SearchMessageKeys;
import com.ibm.bi.search.constants.SchemaProperties;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.request.schema.AnalyzerDefinition;
import org.apache.solr.client.solrj.response.CoreAdminResponse;
import org.apache.solr.client.solrj.response.SimpleSolrResponse;
import org.apache.solr.client.solrj.response.schema.FieldTypeRepresentation;
import org.apache.solr.client.solrj.response.schema.SchemaResponse;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrResponseProcessor
{

	private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final Logger logger;

	public SolrResponseProcessor()
	{
		this(LOG);
	}

	/**
	 * Lets the caller supply the logger that checkForInitFailures writes to; the public
	 * constructor passes the class logger.
	 */
	protected SolrResponseProcessor(Logger logger)
	{
		this.logger = logger;
	}

	public String processUniqueKeyResponse(SchemaResponse.UniqueKeyResponse response)
	{
		return response.getUniqueKey();
	}

	public JsonArray processFieldsResponse(SchemaResponse.FieldsResponse response)
	{
		// One JsonObject per field map, in the order the response lists them.
		JsonArray fieldsArray = new JsonArray();
		Iterator<Map<String, Object>> fieldsItr = response.getFields().iterator();

		while (fieldsItr.hasNext())
		{
			fieldsArray.add(new JsonObject(fieldsItr.next()));
		}

		return fieldsArray;
	}

	public JsonArray processFieldTypesResponse(SchemaResponse.FieldTypesResponse response)
	{
		JsonArray fieldTypesArray = new JsonArray();
		for (FieldTypeRepresentation fieldType : response.getFieldTypes())
		{
			fieldTypesArray.add(unbuildFieldTypeRepresentation(fieldType));
		}
		return fieldTypesArray;
	}

	/**
	 * Converts a FieldTypeRepresentation object into a JsonObject. This is required because Solr returns a
	 * FieldTypeRepresentation object.
	 */
	private static JsonObject unbuildFieldTypeRepresentation(FieldTypeRepresentation fieldType)
	{
		// Attributes form the base object. Analyzer entries are added only when Solr returned
		// them, so a type without analyzers yields just its attributes.
		JsonObject fieldTypeObj = new JsonObject(fieldType.getAttributes());

		if (fieldType.getAnalyzer() != null)
		{
			fieldTypeObj.put(SchemaProperties.ANALYZER.toString(), unbuildAnalyzerDefinition(fieldType.getAnalyzer()));
		}
		if (fieldType.getIndexAnalyzer() != null)
		{
			fieldTypeObj.put(SchemaProperties.INDEX_ANALYZER.toString(), unbuildAnalyzerDefinition(fieldType.getIndexAnalyzer()));
		}
		if (fieldType.getQueryAnalyzer() != null)
		{
			fieldTypeObj.put(SchemaProperties.QUERY_ANALYZER.toString(), unbuildAnalyzerDefinition(fieldType.getQueryAnalyzer()));
		}
		return fieldTypeObj;
	}

	private static JsonObject unbuildAnalyzerDefinition(AnalyzerDefinition analyzer)
	{
		// Same shape as buildAnalyzerDefinition in reverse: attributes first, then tokenizer,
		// filters and charFilters only when non-null.
		JsonObject analyzerDefinition = new JsonObject(analyzer.getAttributes());
		if (analyzer.getTokenizer() != null)
		{
			analyzerDefinition.put(SchemaProperties.TOKENIZER.toString(), unbuildTokenizer(analyzer.getTokenizer()));
		}
		if (analyzer.getFilters() != null)
		{
			analyzerDefinition.put(SchemaProperties.FILTERS.toString(), unbuildFilters(analyzer.getFilters()));
		}
		if (analyzer.getCharFilters() != null)
		{
			// charFilters reuse the filter conversion because both arrive as lists of maps.
			analyzerDefinition.put(SchemaProperties.CHAR_FILTERS.toString(), unbuildFilters(analyzer.getCharFilters()));
		}
		return analyzerDefinition;
	}

	private static JsonObject unbuildTokenizer(Map<String, Object> tokenizer)
	{
		return new JsonObject(tokenizer);
	}

	private static JsonArray unbuildFilters(List<Map<String, Object>> filters)
	{
		JsonArray unbuiltFilters = new JsonArray();
		for (Map<String, Object> filter : filters)
		{
			unbuiltFilters.add(new JsonObject(filter));
		}
		return unbuiltFilters;
	}

	public JsonArray processDynamicFieldsResponse(SchemaResponse.DynamicFieldsResponse response)
	{
		JsonArray dynamicFields = new JsonArray();
		for (Map<String, Object> dynamicField : response.getDynamicFields())
		{
			// Dynamic and copy field entries are flat maps, so both share the same one-step
			// conversion.
			dynamicFields.add(unbuildCopyOrDynamicField(dynamicField));
		}
		return dynamicFields;
	}

	public JsonArray processCopyFieldsResponse(SchemaResponse.CopyFieldsResponse response)
	{
		JsonArray copyFields = new JsonArray();
		for (Map<String, Object> copyField : response.getCopyFields())
		{
			copyFields.add(unbuildCopyOrDynamicField(copyField));
		}
		return copyFields;
	}

	private static JsonObject unbuildCopyOrDynamicField(Map<String, Object> copyField)
	{
		return new JsonObject(copyField);
	}

	/**
	 * Walks from the status section to the named collection's entry. Returns the index section's
	 * last-modified value when present, otherwise the core start time, and null when neither is
	 * set.
	 */
	public Date processLastModifiedResponse(SimpleSolrResponse lastModifiedResponse, String collectionName)
	{
		SimpleOrderedMap collectionData =
				(SimpleOrderedMap)((SimpleOrderedMap)lastModifiedResponse.nl.get(SchemaProperties.STATUS.toString())).get(collectionName);
		if (propertyExistsInMap((SimpleOrderedMap)collectionData.get(SchemaProperties.INDEX.toString()),
				SchemaProperties.LAST_MODIFIED.toString()))
		{
			return (Date)((SimpleOrderedMap)collectionData.get(SchemaProperties.INDEX.toString()))
					.get(SchemaProperties.LAST_MODIFIED.toString());
		}
		else if (propertyExistsInMap(collectionData, SchemaProperties.START_TIME.toString()))
		{
			return (Date)collectionData.get(SchemaProperties.START_TIME.toString());
		}

		return null;
	}

	private static boolean propertyExistsInMap(SimpleOrderedMap map, String property)
	{
		// Treats a missing map as absent, so an entry without an index section falls through to
		// the start-time check.
		return map != null && map.get(property) != null;
	}

	public JsonObject processMetaPropertiesResponse(SimpleSolrResponse response)
	{
		// Always returns an object: the user properties when the overlay carries them, otherwise
		// an empty JsonObject.
		LinkedHashMap<String, ?> overlay = (LinkedHashMap<String, ?>)response.nl.get(SchemaProperties.OVERLAY.toString());
		if (overlay != null && overlay.get(SchemaProperties.USER_PROPS.toString()) != null)
		{
			return new JsonObject((LinkedHashMap<String, ?>)overlay.get(SchemaProperties.USER_PROPS.toString()));
		}
		return new JsonObject();
	}

	public List<String> getCoreNames(CoreAdminResponse response)
	{
		// Failures are checked first, so a response reporting any failed core throws instead of
		// returning a partial list of names.
		checkForInitFailures(response);
		return extractCoreNames(response);
	}

	private void checkForInitFailures(CoreAdminResponse response)
	{
		Map<String, Object> initFailures = getInitFailures(response);
		// An absent or empty initFailures map passes without logging.
		if (initFailures != null && initFailures.size() > 0)
		{
			logger.error("Failed to initialize one or more indices: {}", initFailures);
			// The failure map's text becomes the exception detail, matching what was logged.
			throw new SearchException(SearchMessageKeys.ERROR_CREATING_INDEX, initFailures.toString());
		}
	}

	private static Map<String, Object> getInitFailures(CoreAdminResponse response)
	{
		// Read straight from the raw response under the initFailures key.
		return (Map<String, Object>)response.getResponse().get("initFailures");
	}

	@SuppressWarnings("unchecked")
	private static List<String> extractCoreNames(CoreAdminResponse response)
	{
		List<String> coreNames = new ArrayList<>();
		// Core names are the entry names of the status list, in its order; when there is no status
		// list the result is empty.
		NamedList<NamedList<Object>> coreStatus = response.getCoreStatus();
		if (coreStatus != null)
		{
			for (int i = 0; i < coreStatus.size(); i++)
			{
				coreNames.add(coreStatus.getName(i));
			}
		}
		return coreNames;
	}

}
