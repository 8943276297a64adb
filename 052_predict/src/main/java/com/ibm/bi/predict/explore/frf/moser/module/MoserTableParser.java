/*
 * Turns a JSON data module into the table characteristics FRF uses. build parses the module, then
 * asks the content service for the database provider of each database use spec on the executor,
 * under a time limit. It then creates one table per table id with its provider, namespace and
 * fields, and links tables through the module's relationships. A provider lookup failure or
 * timeout does not stop the build: every table then gets the UNKNOWN provider.
 */
package com.ibm.bi.predict.explore.frf.moser.module;

import com.ibm.bi.predict.explore.frf.datamodel.DatabaseProvider;
import com.ibm.bi.predict.explore.frf.datamodel.FieldCharacteristics;
import com.ibm.bi.predict.explore.frf.datamodel.Relationship;
import com.ibm.bi.predict.explore.frf.datamodel.TableCharacteristics;
import com.ibm.bi.predict.explore.frf.framework.FRFContext;
import com.ibm.bi.predict.explore.frf.moser.ContentService;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Builds the table characteristics used by FRF from a Norbevia data module.
 */
public class MoserTableParser {
	private static final Logger LOGGER = PredictLoggerFactory.getLogger(MoserTableParser.class);
	private final FRFContext context;
	/**
	 * Receives the message of each failed namespace lookup before the exception is rethrown.
	 */
	private final Consumer<String> diagnostics;
	
	public MoserTableParser(FRFContext context, Consumer<String> diagnostics) {
		this.context = context;
		this.diagnostics = diagnostics;
	}

	public List<TableCharacteristics> build(ExecutorService executor, ContentService contentService, JSONObject tempModule) throws Exception {
		MoserModule moserModule = getMoserModule(tempModule);
		Map<String, DatabaseProvider> providers = getProviderMap(executor, contentService, moserModule);
		return makeTableCharacteristics(moserModule, providers);
	}

	private MoserModule getMoserModule(JSONObject tempModule) throws Exception {
		try {
			return new MoserModule(tempModule);
		} catch (Exception e) {
			LOGGER.debug("Error while producing new MoserModule", e);
			throw e;
		}
	}

	/**
	 * The wait is a third of the configured timeout, so the 20000 ms default allows 6666 ms. On
	 * timeout or any failure the task is cancelled with interruption and an empty map is returned.
	 */
	private Map<String, DatabaseProvider> getProviderMap(ExecutorService executor, ContentService contentService, MoserModule moserModule) {
		final Map<String, String> idToStore = moserModule.getUseSpecStoreIds();
		Future<Map<String, DatabaseProvider>> providerFuture = executor.submit(() -> getProviders(contentService, idToStore));
		try {
			return providerFuture.get(context.getInt("frf.config.moserTimeoutInMillis", 20_000) / 3L, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			providerFuture.cancel(true);
			LOGGER.debug("return empty providers, possibly due to timeout", e);
			return Collections.emptyMap();
		}
	}

	/**
	 * Keyed by use spec identifier, and filled sequentially, so one slow store delays the whole
	 * map.
	 */
	private Map<String, DatabaseProvider> getProviders(ContentService contentService, Map<String, String> idToStore) {
		Map<String, DatabaseProvider> providers = new HashMap<>();
		for (Map.Entry<String, String> e : idToStore.entrySet()) {
			providers.put(e.getKey(), contentService.getProvider(e.getValue()));
		}
		return providers;
	}

	/**
	 * Every table is created before any relationship is set, so both ends can be found by id. The
	 * ids come from a key set, so toMap sees no duplicates.
	 */
	private List<TableCharacteristics> makeTableCharacteristics(MoserModule moserModule, Map<String, DatabaseProvider> providers) {
		List<TableCharacteristics> tables = moserModule.tableIds().stream()
				.map(id -> makeTable(id, moserModule, providerForTable(moserModule, providers, id), namespaceId(moserModule, id))).collect(Collectors.toList());

		Map<String, TableCharacteristics> tableByID = tables.stream().collect(Collectors.toMap(TableCharacteristics::id, t -> t));
		// Relationships are stored per direction, so defineRelationship is called once for each
		// stored direction.
		moserModule.relationships().forEach((id, relationships) -> setTableRelationships(id, relationships, tableByID));
		return tables;
	}

	public static TableCharacteristics makeTable(String id, MoserModule moserModule, DatabaseProvider provider, String namespaceId) {
		TableCharacteristics table = new TableCharacteristics(id, provider, namespaceId);
		makeFieldCharacteristics(table, moserModule.fields(id));
		return table;
	}

	/**
	 * A missing datatype becomes "NULL". A missing idForExpression is built as table id plus field
	 * name: table "t1" with field "amount" gives "t1.amount". One malformed field aborts the whole
	 * build.
	 */
	private static void makeFieldCharacteristics(TableCharacteristics table, List<JSONObject> fieldDefinitions) {
		if (fieldDefinitions == null) {
			return;
		}
		String tableId = table.id();
		for (JSONObject queryItem : fieldDefinitions) {
			try {
				String fieldName = queryItem.getString("identifier");
				String dataType = queryItem.optString("datatype", "NULL");
				String idForExpression = queryItem.optString("idForExpression", null);
				if(idForExpression == null) {
					idForExpression = tableId + "." + fieldName;
				}
				table.addField(new FieldCharacteristics(idForExpression, fieldName, dataType));
			} catch (JSONException e) {
				throw new RuntimeException("Error parsing field definition", e);
			}
		}
	}

	/**
	 * Entries whose key or target is not a built table are logged and skipped, not thrown.
	 */
	private void setTableRelationships(String id, List<Relationship> rel, Map<String, TableCharacteristics> map) {
		TableCharacteristics table = map.get(id);
		if (table == null) {
			LOGGER.error("Unknown table as key in relationships: {}", id);
			return;
		}
		for (Relationship r : rel) {
			TableCharacteristics other = map.get(r.id());
			if (other == null) {
				LOGGER.error("Unknown table as value in relationships: {}", r.id());
				continue;
			}
			TableCharacteristics.defineRelationship(table, other, r.cardinality());
		}
	}

	/**
	 * The table's ref segment must equal a database use spec identifier to find a provider. An
	 * empty or unmatched ref gives UNKNOWN.
	 */
	private DatabaseProvider providerForTable(MoserModule moserModule, Map<String, DatabaseProvider> providers, String tableName) {
		String ref = moserModule.tableRefs().get(tableName);
		return providers.getOrDefault(ref, DatabaseProvider.UNKNOWN);
	}

	private String namespaceId(MoserModule moserModule, String tableName) {
		String ref = moserModule.tableRefs().get(tableName);
		try {
			return moserModule.namespaceId(tableName, ref);
		} catch (Exception e) {
			diagnostics.accept(e.getMessage());
			throw e;
		}
	}
}
