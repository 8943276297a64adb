/*
 * Computes how strongly each pair of fields in a prepared data frame is associated, and turns the
 * result into relationship results for each grouping. prepareResults builds the frame and checks
 * that there are fields and that the target is one of them. It then fills a symmetric
 * field-by-field table with Cramér's V, taken from a chi-square test on each pair's crosstab. A
 * graph step picks nodes and links that grow out from the target. Each configured grouping then
 * maps those links onto pairs of groups and keeps the strongest link for each pair.
 */
package com.ibm.bi.predict.explore.relationship;

import com.ibm.bi.predict.algorithms.table.FrequencyChiSquareTest;
import com.ibm.bi.predict.data.DataFrame;
import com.ibm.bi.predict.data.DataPrep;
import com.ibm.bi.predict.data.FrequencyTable;
import com.ibm.bi.predict.data.matrix.Matrix;
import com.ibm.bi.predict.data.matrix.MatrixVectorFactory;
import com.ibm.bi.predict.explore.ExploreContext;
import com.ibm.bi.predict.explore.ExploreParams;
import com.ibm.bi.predict.explore.algorithm.ExploreAlgorithm;
import com.ibm.bi.predict.explore.relationship.RelationshipStrengthsGraphAlgorithm.GraphLink;
import com.ibm.bi.predict.explore.result.RelationshipResult;
import com.ibm.bi.predict.explore.result.RelationshipStrength;
import com.ibm.bi.predict.result.ExecutionResult;
import com.ibm.bi.predict.result.Message;
import com.ibm.bi.predict.result.MessageCode;
import com.ibm.bi.predict.result.StatusCode;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class RelationshipStrengthsAlgorithm extends ExploreAlgorithm<RelationshipStrengthsResult> {
	private static final Logger LOGGER = PredictLoggerFactory.getLogger(RelationshipStrengthsAlgorithm.class);
	
	/**
	 * The default value for the ratio of edges to nodes when no maximum number of
	 * relationships is specified. The graph is limited to
	 * ({@code DEFAULT_RATIO_OF_EDGES_TO_NODES} * nnodes) links.<br/>
	 * For nnodes = 10, we end up with roughly 18 most important links.
	 */
	public static final double DEFAULT_RATIO_OF_EDGES_TO_NODES = 1.8;
	/**
	 * Taken from the context once so that every log line of this run carries the same request tag.
	 */
	final String requestId;
	
	public RelationshipStrengthsAlgorithm(ExploreContext context) {
		super(context);
		this.requestId = context.getExploreRequestId();
	}

	@Override
	public RelationshipStrengthsResult prepareResults(DataPrep dataPrep)  {
		LOGGER.debug("PEXRSA - {} - starting algorithm", requestId);
		LOGGER.perfStart();
	
		LOGGER.perfLog("PEXRSA - {} - start makeFrame  ", requestId);
		DataFrame df = dataPrep.makeFrame();
		LOGGER.debug("PEXRSA - {} - Finding relationships in {} records", requestId, df.getNumRows());
		
		// Built before the checks below because the target lookup needs its name-to-index map.
		DataframeIndexer dfIndex = new DataframeIndexer(df);
		RelationshipStrengthsResult result;
		if (df.getNumFields() == 0) {
			LOGGER.warn("PEXRSA - {} - no usable fields were found, returning empty relationships", requestId);
			result = makeEmptyResult();
			result.addWarningMessage(new Message(MessageCode.EXPLORE_RELATIONSHIP_NO_USABLE_FIELDS, context.getLocale("locale")));
		} else if (!dfIndex.dfIndexes.containsKey(context.getString("target", null))) {
			LOGGER.warn("PEXRSA - {} - requested target was not a usable field, returning empty relationships", requestId);
			result = makeEmptyResult();
			result.addWarningMessage(new Message(MessageCode.EXPLORE_RELATIONSHIP_INVALID_TARGET, context.getLocale("locale")));
		} else {
			LOGGER.perfLog("PEXRSA - {} - start field pairs", requestId);
			// A pair whose test throws is left unset in the table; its warning travels inside
			// `table` and is copied into the final result by addMessages at the end of this
			// branch.
			ExecutionResult<FrequencyTable> table = computeFieldRelationships(df);
			
			LOGGER.perfLog("PEXRSA - {} - start graph algorithm", requestId);
			// Unboxing cannot fail here because the branch above already confirmed the target name
			// is a key of the map.
			int target = dfIndex.dfIndexes.get(context.getString("target", null));
			Tuple<List<Integer>, List<GraphLink>> graph = runGraphAlgorithm(dfIndex, table.getContent(), target);
			// The graph returns column indexes, so they are converted to field names for matching
			// against the groupings.
			Set<String> nodes = graph._1.stream().map(ix -> df.getFieldName(ix)).collect(Collectors.toSet());
			List<GraphLink> links = graph._2;
			
			LOGGER.perfLog("PEXRSA - {} - start grouping results", requestId);
			List<RelationshipResult> results = context.getGroupings().stream().map(grouping -> computeGroupingResult(grouping, dfIndex, nodes, links)).collect(Collectors.toList());
			result = new RelationshipStrengthsResult(StatusCode.SUCCESS, results, context);
			// The set removes duplicates, so a target that is also listed as a candidate is
			// counted once; the reported output count is the number of graph nodes.
			Set<String> inputFields = context.getStringList("explore-params.candidates", new ArrayList<>()).stream().collect(Collectors.toSet());
			inputFields.add(context.getString("target", null));
			int nInputFields = inputFields.size();
			int nOutputFields = graph._1.size();
			result.addWarningMessage(new Message(MessageCode.EXPLORE_RELATIONSHIP_FIELD_COUNTS, Collections.emptyList(), context.getLocale("locale"),
					nInputFields, nOutputFields));   
			result.addMessages(table);
		}

		LOGGER.perfLog("PEXRSA - {} - finished", requestId);
		LOGGER.perfStop();
		
		return result;
	}
	
	/**
	 * Creates a "blank" result if the input conditions are unable to return useful data (no usable
	 * fields, or no valid target).
	 * This can currently happen in two cases: when no usable fields were found in the dataset,
	 * and when the requested target was not one of the usable fields.
	 * @return an "empty" {@link RelationshipStrengthsResult} containing a result for each grouping.
	 */
	private RelationshipStrengthsResult makeEmptyResult() {
		String target = context.getString("target", null);
		// A missing target gives an empty field set, so each grouping is still returned, just with
		// no fields and no strengths.
		Set<String> fieldIds = target != null ? Collections.singleton(target) : Collections.emptySet();
		List<RelationshipResult> results = context.getGroupings().stream()
				.map(
						grouping -> new RelationshipResult(RelationshipStrengthGroupingIndexer.createGrouping(grouping.getId(), grouping.getGroups(), fieldIds), new ArrayList<>())
						)
				.collect(Collectors.toList());
		return new RelationshipStrengthsResult(StatusCode.SUCCESS, results, context);
	}
		
	/**
	 * Fills only the upper triangle by loop and mirrors each value, so each unordered pair is
	 * tested once; the diagonal is never set.
	 */
	private ExecutionResult<FrequencyTable> computeFieldRelationships(DataFrame df) {
		int nFields = df.getNumFields();
		int maxCategories = getMaxCategories(df, nFields);
		FrequencyTable scratchTable = new FrequencyTable(maxCategories, maxCategories);
		FrequencyTable resultTable = new FrequencyTable(nFields, nFields);
		ExecutionResult<FrequencyTable> result = new ExecutionResult<>(StatusCode.SUCCESS, resultTable);
		// For example, 4 fields give 6 pair tests: (0,1), (0,2), (0,3), (1,2), (1,3), (2,3).
		for (int i=0; i < nFields; ++i) {
			for (int j=i+1; j < nFields; ++j) {
				computeFieldRelationship(result, df, i, j, scratchTable);
			}
		}
		return result;
	}
	
	private static int getMaxCategories(DataFrame df, int nFields) {
		// Starting at 1 keeps the scratch table at least 1x1 even when every field reports zero
		// categories.
		int max = 1;
		for (int i=0; i < nFields; ++i) {
			int nc = df.getFieldCategories(i);
			if (nc > max)
				max = nc;
		}
		return max;
	}
	
	private Tuple<List<Integer>, List<GraphLink>> runGraphAlgorithm(DataframeIndexer dfIndex, FrequencyTable table, int target) {
		int nfields = table.getNumCols();
		int nnodes = context.getIntOpt("explore-params.nnodes").orElse(-1);
		// A missing, zero, negative or too-large node limit falls back to using every field as a
		// possible node.
		if (nnodes <= 0 || nnodes > nfields)
			nnodes = nfields;
		int nlinks = context.getInt("maxRelationships", 0);
		// Without an explicit limit, the link count scales with the node count: 10 nodes give
		// round(18.0) = 18 links, and 7 nodes give round(12.6) = 13.
		if (nlinks <= 0)
			nlinks = (int)Math.round(DEFAULT_RATIO_OF_EDGES_TO_NODES * nnodes);
		
		// Links weaker than this, 0.1 by default, are not considered by the graph step.
		double minStrength = context.getDouble("minStrength", 0.1);
		RelationshipStrengthsGraphAlgorithm alg = new RelationshipStrengthsGraphAlgorithm(table, target, nnodes, nlinks, minStrength); 
		return alg.run();
	}
	
	private void computeFieldRelationship(ExecutionResult<FrequencyTable> result, DataFrame df, int first, int second, FrequencyTable scratchTable) {
		// Any exception from building the crosstab or running the test only drops this pair; the
		// loop over the other pairs continues.
		try {
			FrequencyChiSquareTest test = getChiSquareTest(df, first, second, scratchTable);
			double strength = strengthMeasure(test);
			FrequencyTable table = result.getContent();
			table.set(first, second, strength);
			table.set(second, first, strength);
		} catch (Exception e) {
			String fi = df.getFieldName(first);
			String fj = df.getFieldName(second);
			LOGGER.warn("PEXRSA - " + requestId + " - Exception computing chisquare from " + context.getLoggableName(fi) + " to " + context.getLoggableName(fj), e);
			List<String> fields = new ArrayList<>();
			fields.add(fi);
			fields.add(fj);
			result.addWarningMessage(new Message(MessageCode.EXPLORE_RELATIONSHIP_EXCEPTION, fields, context.getLocale("locale")));
		}
	}
	
	/**
	 * Cramér's V from the overall chi-square test is the strength used for every link and
	 * threshold downstream.
	 */
	protected static double strengthMeasure(FrequencyChiSquareTest test) {
		return test.computeOverallChiSquare().cramersv;
	}
	
	private RelationshipResult computeGroupingResult(ExploreParams.Grouping grouping, DataframeIndexer dfIndexer, Set<String> nodeIds, List<GraphLink> links) {
		Map<Tuple<String, String>, RelationshipStrength> maxStrengths = new HashMap<>();

		// Maps a field index to the list of group names it belongs to under this grouping; one
		// field may map to several groups.
		RelationshipStrengthGroupingIndexer indexer = new RelationshipStrengthGroupingIndexer(context, grouping, dfIndexer.dfIndexes);
		
		for (GraphLink link : links) {
			List<String> aGroups = indexer.indexToGroup(link.a);
			String aField = dfIndexer.dfNames[link.a];
			List<String> bGroups = indexer.indexToGroup(link.b);
			String bField = dfIndexer.dfNames[link.b];
			
			for (String aGroup : aGroups) {
				for (String bGroup : bGroups) {
					// Links whose fields fall in the same group (v == 0) are skipped, so a group
					// is never related to itself.
					int v = aGroup.compareTo(bGroup);
					// make sure we put the groups in alphabetical order
					if (v < 0) {
						updateRelationshipStrength(maxStrengths, aGroup, aField, bGroup, bField, link.strength);
					} else if (v > 0) {
						updateRelationshipStrength(maxStrengths, bGroup, bField, aGroup, aField, link.strength);
					}
				}
			}
		}
		
		// Only the strongest link per group pair survives, and the results come out strongest
		// first.
		List<RelationshipStrength> strengths = maxStrengths.values().stream().sorted(RelationshipStrengthsAlgorithm::sortStrengths).collect(Collectors.toList());
		return new RelationshipResult(indexer.createGrouping(nodeIds), strengths);
	}
	
	/**
	 * The key is always (smaller group, larger group) because the caller orders the groups first.
	 * For example, links with strength 0.4 and then 0.6 for the same group pair leave 0.6 with
	 * that link's field names.
	 */
	private void updateRelationshipStrength(Map<Tuple<String, String>, RelationshipStrength> maxStrengths,
			String aGroup, String aField, String bGroup, String bField, double strength) {
		Tuple<String, String> key = new Tuple<>(aGroup, bGroup);
		if (maxStrengths.containsKey(key)) {
			RelationshipStrength rs = maxStrengths.get(key);
			// An equal or stronger entry is kept, so on ties the first link seen wins; links
			// arrive in the graph step's order.
			if (rs.getStrength() >= strength)
				return;
		}
		maxStrengths.put(key, new RelationshipStrength(aGroup, bGroup, strength, aField, bField));
	}
	
	/**
	 * Order RelationshipStrength by (descending) strength, with field names as a tie-breaker.
	 */
	private static int sortStrengths(RelationshipStrength s1, RelationshipStrength s2) {
		// The arguments are swapped so that higher strengths sort first.
		int v = Double.compare(s2.getStrength(), s1.getStrength());
		if (v != 0)
			return v;
		v = s1.getA().compareTo(s2.getA());
		if (v != 0)
			return v;
		return s1.getB().compareTo(s2.getB());
	}
	
	/**
	 * Utility class to store field names and indexes.
	 */
	private static class DataframeIndexer {
		// name to index, index to name
		final Map<String, Integer> dfIndexes;
		final String [] dfNames;
		
		/**
		 * If two fields share a name, the later index overwrites the earlier one in the map, while
		 * the array still holds both.
		 */
		DataframeIndexer(DataFrame df) {
			int nFields = df.getNumFields();
			dfIndexes = new HashMap<>();
			dfNames = new String[nFields];
			for (int i=0; i < nFields; ++i) {
				String name = df.getFieldName(i);
				dfIndexes.put(name, i);
				dfNames[i] = name;
			}
		}
	}
	
	/**
	 * Compute the top-level chi-square test for a pair of columns.
	 * The cross-tabulation is built fresh for each pair; {@code scratchTable} is not used.
	 */
	private FrequencyChiSquareTest getChiSquareTest(DataFrame df, int first, int second, FrequencyTable scratchTable) {
		// Counts the co-occurring categories of the two columns; the chi-square test runs on this
		// matrix.
		FrequencyTable crosstab = FrequencyTable.crosstab(df, first, second);
		Matrix matrix = MatrixVectorFactory.matrixFromData(crosstab.getData());
		return new FrequencyChiSquareTest(matrix);
	}

}
