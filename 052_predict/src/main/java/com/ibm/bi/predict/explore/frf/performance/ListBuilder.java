/*
 * Builds ranked lists of fields to offer next to the target fields, keeping only fields whose
 * addition still gives an acceptable predicted query speed. build collects every non-target field
 * once across all tables. executeModel then sorts those fields by relevance and adds them
 * greedily: a field joins the recommended list while the speed function predicts FAST, and the
 * alternate list while it predicts FAST or MEDIUM. If neither list gets anything, table distances
 * are computed from the target tables and the pass reruns with distance-based relevance. Results
 * stay in mutable fields read through the accessors after build; a model over one table skips the
 * speed function entirely.
 */
package com.ibm.bi.predict.explore.frf.performance;

import com.ibm.bi.predict.explore.frf.datamodel.FieldCharacteristics;
import com.ibm.bi.predict.explore.frf.datamodel.IdentifierUtilities;
import com.ibm.bi.predict.explore.frf.datamodel.TableCharacteristics;
import com.ibm.bi.predict.explore.frf.datamodel.TableDistanceAlgorithm;
import com.ibm.bi.predict.explore.frf.framework.ExpectedQueryPerformance;
import com.ibm.bi.predict.explore.frf.framework.RelevantFieldDescription;
import com.ibm.bi.predict.explore.frf.smarts.FieldSmartsRelevance;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ListBuilder {

	private static final Logger LOGGER = PredictLoggerFactory
			.getLogger(ListBuilder.class);

	private final Map<String, TableCharacteristics> tables;
	private final String idPrefix;
	private final String[] targetIds;
	/**
	 * Filled by getAllJoinableFields and used as the starting input of every speed prediction, so
	 * it is null until build has run.
	 */
	private Set<FieldCharacteristics> targetFields;
	private final int maxFieldsToReturn;
	/**
	 * One entry per distinct non-target field id across all tables, built in the same order as the
	 * list getAllJoinableFields returns.
	 */
	private List<RelevantFieldDescription> joinableFields;
	
	private final Consumer<String> diagnostic;

	/**
	 * Both lists are replaced on every executeModel call, so after a rerun only the last pass's
	 * results remain.
	 */
	private List<RelevantFieldDescription> recommendedFields;
	private List<RelevantFieldDescription> alternateFields;
	private ExpectedQueryPerformance recommendedPerformance = ExpectedQueryPerformance.UNKNOWN;
	private ExpectedQueryPerformance alternatePerformance = ExpectedQueryPerformance.UNKNOWN;
	
	// for smarts relevance
	private Map<String, FieldSmartsRelevance> smartsRelevances;

	public ListBuilder(Map<String, TableCharacteristics> tables,
			String[] targets, int maxFieldsToReturn, String idPrefix, 
			final Consumer<String> diagnostic) {
		this(tables, null, targets, maxFieldsToReturn, idPrefix, diagnostic);
	}
	
	public ListBuilder(Map<String, TableCharacteristics> tables,
			Map<String, FieldSmartsRelevance> smartsRelevances, 
			String[] targets, int maxFieldsToReturn,
			String idPrefix, final Consumer<String> diagnostic) {
		this.tables = tables;
		this.smartsRelevances = smartsRelevances;
		this.targetIds = targets;
		this.idPrefix = idPrefix;
		this.maxFieldsToReturn = maxFieldsToReturn;
		this.diagnostic = diagnostic;
	}

	/**
	 * This and the other list accessors return null until build has got past its empty-tables
	 * check.
	 */
	public List<RelevantFieldDescription> allFields() 
	{
		return joinableFields;
	}
	public List<RelevantFieldDescription> alternateFields() 
	{
		return alternateFields;
	}

	public ExpectedQueryPerformance alternatePerformance() 
	{
		return alternatePerformance;
	}

	/**
	 * Attempt to build the lists of recommended fields and speeds for those
	 * fields.
	 * 
	 * @param speedFunction
	 *            Function used to evaluate the expected speed of performance
	 *            for a list of fields.
	 * @param relevanceFunction
	 *            Function used to rank the fields by relevance.
	 * @return true if the given relevance produced results, false if there
	 *         are no tables or the distance relevance had to be used.
	 */
	public boolean build(
			Function<List<FieldCharacteristics>, PerformancePrediction> speedFunction,
			Function<FieldCharacteristics, FieldSmartsRelevance> relevanceFunction) {
		final long startTime = System.currentTimeMillis();
		
		// With no tables nothing is computed and every result list stays null.
		if (tables == null || tables.isEmpty()) {
			return false;
		}
		
		LOGGER.debug(()-> String.format(
				"%s: ListBuilder - Starting model build, table count: %d, targets: %s, max fields: %d", 
				idPrefix, tables.size(), Arrays.toString(targetIds), maxFieldsToReturn));
		
		boolean smartsUsable = true;
		// elapsedTime(0) is simply the current time in milliseconds, used as a start stamp.
		long t0 = elapsedTime(0);
		
		final List<FieldCharacteristics> allFields = getAllJoinableFields();
		
		LOGGER.debug(()-> String.format("%s: ListBuilder getAllJoinableFields %d ms", 
				idPrefix, elapsedTime(t0)));
		
		long t1 = elapsedTime(0);
		
		executeModel(allFields, speedFunction, relevanceFunction);
		
		LOGGER.debug(()-> String.format("%s: ListBuilder executeModel(1) %d ms", 
				idPrefix, elapsedTime(t1)));
		
		// The fallback runs only when both lists came back empty from the given relevance
		// function.
		if (this.recommendedFields.isEmpty()
				&& this.alternateFields.isEmpty()) {
			
			LOGGER.debug(()-> String.format("%s: ListBuilder - No fields from model; rerun again with the calculated relevance.", idPrefix));
			smartsUsable = false;
			
			diagnostic.accept("Smarts input did not produce results in ListBuilder, using distance metric for relevance");
			
			long t2 = elapsedTime(0);
			
			// compute table distances from the tables of the target fields
			TableCharacteristics[] targetTables 
				= targetFields.stream()
	                          .map(FieldCharacteristics::tables)
	                          .flatMap(Collection::stream)
	                          .distinct()
	                          .toArray(TableCharacteristics[]::new);
			// Distances are set from the distinct tables that hold the target fields, before the
			// rerun ranks fields with RelevanceByDistance.
			TableDistanceAlgorithm.setDistances(targetTables);
			// The same allFields list is reused, and executeModel sorts it again under the new
			// relevance order.
			executeModel(allFields, speedFunction, RelevanceByDistance::calculateRelevance);
			
			LOGGER.debug(()-> String.format("%s: ListBuilder executeModel(2) %d ms", 
					idPrefix, elapsedTime(t2)));
		}
		
		setDiagnosticMessage();
		
		LOGGER.debug(()-> String.format(
                "%s: ListBuilder - Finish model build (%d ms),  "
                + "%d all joinable fields, %d recommended fields, "
                + "%d alternate fields, recommended performance: %s",
		        idPrefix, elapsedTime(startTime), joinableFields.size(), 
		        recommendedFields.size(), 
                alternateFields.size(), 
                recommendedPerformance));
		
		// Returns false whenever the fallback ran, even if the rerun then produced fields.
		return smartsUsable;
	}

	public boolean hasAlternateRecommendation() 
	{
		return !this.alternateFields.isEmpty();
	}
	
	public List<RelevantFieldDescription> recommendedFields() 
	{
		return recommendedFields;
	}

	public ExpectedQueryPerformance recommendedPerformance() 
	{
		return recommendedPerformance;
	}

	/**
	 * Fields are deduplicated by id across tables, so a field id present in several tables is kept
	 * once, from the first table iterated. Target fields are collected from every table.
	 */
	List<FieldCharacteristics> getAllJoinableFields() 
	{
		targetFields = new HashSet<>();
		Set<String> targetIdsSet = new HashSet<>();
		Set<String> otherIdsSet = new HashSet<>();
		
		for (String target : targetIds) {
			targetIdsSet.add(target);
		}

		joinableFields = new ArrayList<>();
		List<FieldCharacteristics> allFields = new ArrayList<>();
		
		for (TableCharacteristics table : tables.values()) {
			
			for (FieldCharacteristics f : table.fields().values()) {

				if(targetIdsSet.contains(f.id())){
				    targetFields.add(f);
				}
				else if (!otherIdsSet.contains(f.id())) {
					
					joinableFields.add(new RelevantFieldDescription(f));
					allFields.add(f);
					otherIdsSet.add(f.id());
					
				}
			}
		}
		return allFields;
	}

	void executeModel(List<FieldCharacteristics> allFields, 
			Function<List<FieldCharacteristics>, PerformancePrediction> speedFunction,
			Function<FieldCharacteristics, FieldSmartsRelevance> relevanceFunction) 
	{
		recommendedFields = new ArrayList<>();
		alternateFields = new ArrayList<>();
		// A single table bypasses both sorting and speed prediction.
		if (tables.size() == 1) {
			handleOneTable(allFields);
			return;
		}
		
		long t = elapsedTime(0);
		
		// Sorts in place by descending relevance with ties ordered by id, so the greedy loop below
		// considers the most relevant fields first.
		Collections.sort(allFields, new FieldCompararator(relevanceFunction));
	
		LOGGER.debug(() -> String.format("%s ListBuilder.executeModel sort allFields %d ms",
                idPrefix, elapsedTime(t)));
		
        // Model inputs start with the target fields; related fields are
        // added one at a time and kept only if the predicted speed allows it.
		ArrayList<FieldCharacteristics> recommendedFieldsModelInput 
		    = new ArrayList<>(targetFields);
		
		ArrayList<FieldCharacteristics> alternateFieldsModelInput 
		    = new ArrayList<>(targetFields);

		long fieldCounter=0L;
		for (FieldCharacteristics field : allFields) {

			long t0 = elapsedTime(0);
			// Because the list is sorted by this same relevance, every field after the first
			// negative one is negative too, and the loop stops.
			if (relevanceFunction.apply(field).relevance() < 0.0) {
				break;
			}
			recommendedFieldsModelInput.add(field);
			alternateFieldsModelInput.add(field);
			long t1 = elapsedTime(0);

			// The prediction covers the targets, all previously accepted recommended fields and
			// this field. For example, with fields a, b, c: if a is FAST it stays, so input is
			// [targets, a]. If b is then SLOW it is removed, so c is judged on [targets, a, c].
			PerformancePrediction perfPred = speedFunction.apply(recommendedFieldsModelInput);
			if (perfPred.type() == ExpectedQueryPerformance.FAST) {
				recommendedFields.add(new RelevantFieldDescription(field));
			} else {
				// Removing a rejected field keeps it out of every later prediction.
				recommendedFieldsModelInput.remove(field);
			}

			long t2 = elapsedTime(0);
			
			// Once the alternate list holds maxFieldsToReturn fields it stops growing, but the
			// loop goes on filling the recommended list.
			if (alternateFields.size() < maxFieldsToReturn) {
				perfPred = speedFunction.apply(alternateFieldsModelInput);
				if (perfPred.type() == ExpectedQueryPerformance.FAST
						|| perfPred.type() == ExpectedQueryPerformance.MEDIUM) {
					alternateFields.add(new RelevantFieldDescription(field));
				} else {
					alternateFieldsModelInput.remove(field);
				}
			}
			
			long t3 = elapsedTime(0);

			// The counter is copied into a final local because the logging lambda cannot capture
			// the changing variable.
			final long fc = fieldCounter;
			LOGGER.debug(()-> String.format("%s: executeModel %d, overall %d ms, rec %d ms, alt %d ms", 
			        idPrefix, fc, t3 - t0, t2 - t1, t3 - t2));   
			++fieldCounter;
			// The loop ends as soon as the recommended list is full, even if the alternate list is
			// not.
			if (recommendedFields.size() >= maxFieldsToReturn) {
				break;
			}
		}

		setPerformance();
	}

	/**
	 * Every case sets both performances. For example, no recommended and three alternate fields
	 * make the three the recommended list at MEDIUM, and the emptied alternate list becomes SLOW.
	 * Fields present in both lists give FAST and MEDIUM, and no fields at all give SLOW for both.
	 */
	private void setPerformance()
	{
		if (!recommendedFields.isEmpty()) {
	        recommendedPerformance = ExpectedQueryPerformance.FAST;
		}
		if (!alternateFields.isEmpty()) {
	        alternatePerformance = ExpectedQueryPerformance.MEDIUM;
		}
        if (recommendedFields.isEmpty() && !alternateFields.isEmpty()) {
            recommendedPerformance = ExpectedQueryPerformance.MEDIUM;
            recommendedFields = alternateFields;
            alternateFields = new ArrayList<>();
        }
        if (recommendedFields.isEmpty()) {
	        recommendedPerformance = ExpectedQueryPerformance.SLOW;
		}
        if (alternateFields.isEmpty()) {
	        alternatePerformance = ExpectedQueryPerformance.SLOW;
		}
	}
	
    /**
     * Each empty list is reported separately through the diagnostic consumer, so several messages
     * can be sent.
     */
    private void setDiagnosticMessage() 
    {
        if (joinableFields.isEmpty())
            diagnostic.accept("fail to produce all joinable fields");
        if (alternateFields.isEmpty())
            diagnostic.accept("fail to produce alternate fields");
        if (recommendedFields.isEmpty())
            diagnostic.accept("fail to produce recommend fields");
    }
    
	/**
	 * Walks smarts relevances from highest to lowest, ties by id. It skips ids not found in the
	 * tables and fields that are targets, and stops at maxFieldsToReturn. It relies on
	 * targetFields having been filled first.
	 */
	private List<RelevantFieldDescription> getRecommendFieldsFromSmartsSortByRelevance() 
	{
		final Collection<FieldSmartsRelevance> smartsFields = smartsRelevances.values();
		final List<FieldSmartsRelevance> smartsFieldsList 
			= new ArrayList<>(smartsFields);
		Collections.sort(smartsFieldsList, new FieldSmartsRelevanceCompararator());
		List<RelevantFieldDescription> list = new ArrayList<>();
		for (FieldSmartsRelevance fsr : smartsFieldsList) {
			FieldCharacteristics field = IdentifierUtilities.findTargetByID(fsr.id(), tables);
			if (field != null && !this.targetFields.contains(field) ) {
				list.add(new RelevantFieldDescription(field));
			}
			if (list.size() >= maxFieldsToReturn)
				break;
		}
		return list;
	}
	
	/**
	 * Without smarts relevances, fields are ordered by id. The two branches differ only in the
	 * limit, which has no effect when there are fewer fields than the cap.
	 */
	private void handleOneTable(List<FieldCharacteristics> allFields) 
	{
		if ( smartsRelevances != null && !smartsRelevances.isEmpty()) {
			this.recommendedFields = getRecommendFieldsFromSmartsSortByRelevance();
		} else {
			if (allFields.size() < maxFieldsToReturn) {
				this.recommendedFields = allFields.stream()
								.sorted(Comparator.comparing(FieldCharacteristics::id))
								.map(RelevantFieldDescription::new)
								.collect(Collectors.toList());
			} else {
				this.recommendedFields = allFields.stream()
								.sorted(Comparator.comparing(FieldCharacteristics::id))
								.limit(maxFieldsToReturn)
								.map(RelevantFieldDescription::new)
								.collect(Collectors.toList());
			}
		}
		// Both lists are the same object, so setPerformance gives FAST and MEDIUM when it has
		// fields and SLOW for both when it is empty.
		this.alternateFields = recommendedFields;
        setPerformance();
	}

	/**
	 * Orders by descending relevance, because f2 is passed first to Double.compare, and then by
	 * ascending id. The relevance function is applied again on every comparison during the sort.
	 */
	static class FieldCompararator implements Comparator<FieldCharacteristics> 
	{
		Function<FieldCharacteristics, FieldSmartsRelevance> relevanceFunction;
		
		FieldCompararator(Function<FieldCharacteristics, FieldSmartsRelevance> relevanceFunction)
		{
			this.relevanceFunction = relevanceFunction;
		}
		
		@Override
		public int compare(FieldCharacteristics f1, FieldCharacteristics f2) 
		{
			final int v = Double.compare(
					    relevanceFunction.apply(f2).relevance(), 
					    relevanceFunction.apply(f1).relevance());
			if (v != 0) {
				return v;
			}
			// Tie-break on id for a stable order.
			return (f1.id().compareTo(f2.id()));

		}
	}
	
	/**
	 * Same ordering as FieldCompararator, but on precomputed smarts relevances: highest relevance
	 * first, ties by ascending id.
	 */
	private static class FieldSmartsRelevanceCompararator 
	   implements Comparator<FieldSmartsRelevance> 
	{
		@Override
		public int compare(FieldSmartsRelevance o1, FieldSmartsRelevance o2) 
		{
			final int v = Double.compare(o2.relevance(), o1.relevance());
			if (v != 0) {
				return v;
			}
			// Tie-break on id for a stable order.
			return (o1.id().compareTo(o2.id()));
		}
	}
	
	/**
	 * Called with 0 it returns the current epoch milliseconds. Called with an earlier stamp it
	 * returns the milliseconds since that stamp.
	 */
	static long elapsedTime(final long startTime)
	{
		return System.currentTimeMillis() - startTime;
	}
}
