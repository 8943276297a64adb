/*
 * Translates JSON schema descriptions into SolrJ schema-API request objects, and builds the
 * generic requests used for core status and user-property config calls. Field methods copy chosen
 * keys from the incoming JsonObject into SolrProperties maps. Field types are converted
 * recursively: field type, then its analyzers, then each analyzer's tokenizer and filter lists,
 * with each level copying its own properties. The factory keeps no state, so requests can be built
 * in any order. Schema update requests built here can be collected and passed to
 * createMultiUpdateRequest as one batch, and SolrResponseProcessor turns the matching responses
 * back into JSON.
 */
package com.ibm.bi.search.indexing.solr;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.SearchService;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.constants.SchemaProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.request.GenericSolrRequest;
import org.apache.solr.client.solrj.request.RequestWriter;
import org.apache.solr.client.solrj.request.schema.AnalyzerDefinition;
import org.apache.solr.client.solrj.request.schema.FieldTypeDefinition;
import org.apache.solr.client.solrj.request.schema.SchemaRequest;
import org.apache.solr.common.params.MapSolrParams;
import org.apache.solr.common.params.ModifiableSolrParams;

public class SolrRequestFactory
{
	/**
	 * Core admin path; the STATUS action sent here returns per-core details that
	 * processLastModifiedResponse reads for index timestamps.
	 */
	private static final String ADMIN_ENDPOINT = "/admin/cores";

	/**
	 * Config API path that receives the set-user-property command posted by
	 * createCMSchemaInfoUserPropertyRequest.
	 */
	private static final String CONFIG_ENDPOINT = "/config";

	/**
	 * Overlay view of the config, read back by createGetUserPropertyRequest.
	 */
	private static final String OVERLAY_ENDPOINT = "/config/overlay";

	/**
	 * JSON body with three key/value slots under set-user-property; String.format fills them
	 * strictly in the order key, value, key, value, key, value, so the argument order in
	 * generateCmSchemaReqBody must match it.
	 */
	private static final String USER_PROPERTY_BODY_TEMPLATE = "{\"set-user-property\": " + "{\"%s\": \"%s\", \"%s\": \"%s\", \"%s\": \"%s\"}"
			+ "}";

	/**
	 * Copies name and type through addMandatoryProperty and the indexed, stored, required and
	 * multiValued flags through addOptionalProperty. createReplaceFieldRequest uses the same key
	 * list, so keep the two in step or add and replace will send different attribute sets.
	 */
	public SchemaRequest.AddField createAddFieldRequest(JsonObject field)
	{
		SolrProperties fieldProperties = new SolrProperties();
		fieldProperties.addMandatoryProperty(FieldNames.NAME.toString(), field);
		fieldProperties.addMandatoryProperty(FieldNames.TYPE.toString(), field);
		fieldProperties.addOptionalProperty(SchemaProperties.INDEXED.toString(), field);
		fieldProperties.addOptionalProperty(SchemaProperties.STORED.toString(), field);
		fieldProperties.addOptionalProperty(SchemaProperties.REQUIRED.toString(), field);
		fieldProperties.addOptionalProperty(SchemaProperties.MULTI_VALUED.toString(), field);

		return new SchemaRequest.AddField(fieldProperties);
	}

	/**
	 * Same property selection as createAddFieldRequest, wrapped as a replace-field command for a
	 * field that already exists under that name.
	 */
	public SchemaRequest.ReplaceField createReplaceFieldRequest(JsonObject field)
	{
		SolrProperties fieldProperties = new SolrProperties();
		fieldProperties.addMandatoryProperty(FieldNames.NAME.toString(), field);
		fieldProperties.addMandatoryProperty(FieldNames.TYPE.toString(), field);
		fieldProperties.addOptionalProperty(SchemaProperties.INDEXED.toString(), field);
		fieldProperties.addOptionalProperty(SchemaProperties.STORED.toString(), field);
		fieldProperties.addOptionalProperty(SchemaProperties.REQUIRED.toString(), field);
		fieldProperties.addOptionalProperty(SchemaProperties.MULTI_VALUED.toString(), field);

		return new SchemaRequest.ReplaceField(fieldProperties);
	}

	/**
	 * Dynamic fields pass the whole input through addAllProperties instead of picking named keys
	 * as regular fields do.
	 */
	public SchemaRequest.AddDynamicField createAddDynamicFieldRequest(JsonObject dynamicField)
	{
		SolrProperties dynamicFieldProps = new SolrProperties();
		dynamicFieldProps.addAllProperties(dynamicField);

		return new SchemaRequest.AddDynamicField(dynamicFieldProps);
	}

	public SchemaRequest.ReplaceDynamicField createReplaceDynamicFieldRequest(JsonObject dynamicField)
	{
		SolrProperties dynamicFieldProps = new SolrProperties();
		dynamicFieldProps.addAllProperties(dynamicField);

		return new SchemaRequest.ReplaceDynamicField(dynamicFieldProps);
	}

	/**
	 * Expects source and dest as string values and handles only one destination. The ArrayList
	 * copy yields a modifiable list rather than the fixed-size view from Arrays.asList.
	 */
	public SchemaRequest.AddCopyField createAddCopyFieldRequest(JsonObject copyField)
	{
		return new SchemaRequest.AddCopyField(copyField.getString(SchemaProperties.SOURCE.toString()),
				new ArrayList<>(Arrays.asList(copyField.getString(SchemaProperties.DEST.toString()))));
	}

	public SchemaRequest.AddFieldType createAddFieldTypeRequest(JsonObject fieldType)
	{
		FieldTypeDefinition definition = buildFieldTypeDefinition(fieldType);
		return new SchemaRequest.AddFieldType(definition);
	}

	public SchemaRequest.ReplaceFieldType createReplaceFieldTypeRequest(JsonObject fieldType)
	{
		FieldTypeDefinition definition = buildFieldTypeDefinition(fieldType);
		return new SchemaRequest.ReplaceFieldType(definition);
	}

	/**
	 * Bundles any mix of the add and replace requests built above into a single schema request.
	 */
	public SchemaRequest.MultiUpdate createMultiUpdateRequest(List<SchemaRequest.Update> updates)
	{
		return new SchemaRequest.MultiUpdate(updates);
	}

	/**
	 * Build a FieldTypeDefinition object from a JsonObject. This is required by Solr.
	 */
	private static FieldTypeDefinition buildFieldTypeDefinition(JsonObject fieldType)
	{
		FieldTypeDefinition fieldTypeDef = new FieldTypeDefinition();

		// Each analyzer slot is converted only when its key is present, so a type may carry one
		// shared analyzer, separate index and query analyzers, or none.
		if (fieldType.containsKey(SchemaProperties.ANALYZER.toString()))
		{
			fieldTypeDef.setAnalyzer(buildAnalyzerDefinition(fieldType.getObject(SchemaProperties.ANALYZER.toString())));
		}
		if (fieldType.containsKey(SchemaProperties.INDEX_ANALYZER.toString()))
		{
			fieldTypeDef.setIndexAnalyzer(buildAnalyzerDefinition(fieldType.getObject(SchemaProperties.INDEX_ANALYZER.toString())));
		}
		if (fieldType.containsKey(SchemaProperties.QUERY_ANALYZER.toString()))
		{
			fieldTypeDef.setQueryAnalyzer(buildAnalyzerDefinition(fieldType.getObject(SchemaProperties.QUERY_ANALYZER.toString())));
		}

		// Attributes are taken from the whole fieldType object and are set after the analyzer
		// slots.
		fieldTypeDef.setAttributes(addAllTopLevelProperties(fieldType));
		return fieldTypeDef;
	}

	/**
	 * Tokenizer becomes a single property map, while filters and charFilters arrays go through the
	 * same buildFilters routine, since both are lists of property maps.
	 */
	private static AnalyzerDefinition buildAnalyzerDefinition(JsonObject analyzer)
	{
		AnalyzerDefinition analyzerDefinition = new AnalyzerDefinition();
		if (analyzer.containsKey(SchemaProperties.TOKENIZER.toString()))
		{
			analyzerDefinition.setTokenizer(buildTokenizer(analyzer.getObject(SchemaProperties.TOKENIZER.toString())));
		}
		if (analyzer.containsKey(SchemaProperties.FILTERS.toString()))
		{
			analyzerDefinition.setFilters(buildFilters(analyzer.getArray(SchemaProperties.FILTERS.toString())));
		}
		if (analyzer.containsKey(SchemaProperties.CHAR_FILTERS.toString()))
		{
			analyzerDefinition.setCharFilters(buildFilters(analyzer.getArray(SchemaProperties.CHAR_FILTERS.toString())));
		}
		return analyzerDefinition;
	}

	private static SolrProperties buildTokenizer(JsonObject tokenizer)
	{
		return addAllTopLevelProperties(tokenizer);
	}

	private static List<Map<String, Object>> buildFilters(JsonArray filters)
	{
		List<Map<String, Object>> builtFilters = new ArrayList<Map<String, Object>>();
		// Every array element must be a JSON object; any other element type fails the cast with a
		// ClassCastException.
		for (Object filter : filters)
		{
			builtFilters.add(addAllTopLevelProperties((JsonObject)filter));
		}
		return builtFilters;
	}

	/**
	 * Shared leaf conversion used at every level of the field-type tree: field type attributes,
	 * tokenizer and each filter.
	 */
	private static SolrProperties addAllTopLevelProperties(JsonObject object)
	{
		SolrProperties properties = new SolrProperties();
		properties.addAllProperties(object);
		return properties;
	}

	/**
	 * Requests STATUS for just the named core; processLastModifiedResponse later looks up this
	 * same name inside the status section of the reply.
	 */
	public GenericSolrRequest createLastModifiedRequest(String collectionId)
	{
		Map<String, String> lastModifiedParams = new HashMap<>();
		lastModifiedParams.put("action", "STATUS");
		lastModifiedParams.put("core", collectionId);
		return new GenericSolrRequest(SolrRequest.METHOD.GET, ADMIN_ENDPOINT, new MapSolrParams(lastModifiedParams));
	}

	public GenericSolrRequest createCMSchemaInfoUserPropertyRequest(String cmInstance, String cmVersion)
	{
		// POST with empty params; the command travels only in the body, which
		// setUserPropertyReqBody attaches before the request is returned.
		GenericSolrRequest cmSchemaInfoReq = new GenericSolrRequest(SolrRequest.METHOD.POST, CONFIG_ENDPOINT, new ModifiableSolrParams());
		setUserPropertyReqBody(cmSchemaInfoReq, generateCmSchemaReqBody(cmInstance, cmVersion));

		return cmSchemaInfoReq;
	}

	private static String generateCmSchemaReqBody(String cmInstance, String cmVersion)
	{
		// Fills the template with the given instance and version plus SearchService.getVersion.
		// For example, instance "a" and version "1" give three pairs whose values are "a", "1" and
		// the search service version.
		return String.format(USER_PROPERTY_BODY_TEMPLATE, SchemaProperties.INSTANCE.toString(), cmInstance, SchemaProperties.VERSION.toString(),
				cmVersion, SchemaProperties.SEARCH_VERSION.toString(), SearchService.getVersion());
	}

	private static void setUserPropertyReqBody(GenericSolrRequest userPropertyReq, String body)
	{
		// Sends the body as JSON text so the config API parses it as a command.
		RequestWriter.ContentWriter writer = new RequestWriter.StringPayloadContentWriter(body, "application/json");
		userPropertyReq.setContentWriter(writer);
	}

	public GenericSolrRequest createGetUserPropertyRequest()
	{
		// Reads the config overlay, where properties set by createCMSchemaInfoUserPropertyRequest
		// appear; processMetaPropertiesResponse extracts them.
		return new GenericSolrRequest(SolrRequest.METHOD.GET, OVERLAY_ENDPOINT, new ModifiableSolrParams());
	}

	/**
	 * Parameterless read requests for schema parts, each answered through a matching process
	 * method in SolrResponseProcessor.
	 */
	public SchemaRequest.UniqueKey createUniqueKeyRequest()
	{
		return new SchemaRequest.UniqueKey();
	}

	public SchemaRequest.Fields createFieldsRequest()
	{
		return new SchemaRequest.Fields();
	}

	public SchemaRequest.FieldTypes createFieldTypesRequest()
	{
		return new SchemaRequest.FieldTypes();
	}

	public SchemaRequest.DynamicFields createDynamicFieldsRequest()
	{
		return new SchemaRequest.DynamicFields();
	}

	public SchemaRequest.CopyFields createCopyFieldsRequest()
	{
		return new SchemaRequest.CopyFields();
	}
}
