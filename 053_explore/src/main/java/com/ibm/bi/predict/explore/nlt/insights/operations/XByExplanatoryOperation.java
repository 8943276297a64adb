package com.ibm.bi.predict.explore.nlt.insights.operations;

import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.math.PickNAlgorithm;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.StatUtils;

/**
 * Base class for simple insights that make statements about a response variable
 * tabulated by one or more explanatory variables. This base class takes care of
 * the bookkeeping to determine the N for the top-N results, but it requires a
 * subclass for field count type, such as averages versus sums.
 */
public abstract class XByExplanatoryOperation extends InsightsOperation
{
	/**
	 * The maximum number of categories of an explanatory field that are
	 * picked for the message.
	 */
	private static final int MAX_N = 5;

	/**
	 * Indices of the fields in the metadata that are used as the explanatory
	 * variable in a grouping for the response.
	 */
	protected final List<Integer> explanatoryFieldIndices;

	/**
	 * The contents of {@link #countMap} used for generating strings in the
	 * output dialog.
	 */
	protected final List<XByExplanatoryField> listForTextGeneration;

	/**
	 * Null until preUpdate runs. preUpdate must be called before update and postUpdate.
	 */
	private Map<Integer,XByExplanatoryField> countMap;

	private static final Logger LOGGER = PredictLoggerFactory.getLogger(XByExplanatoryOperation.class);

	/**
	 * Constructor for classes that generate NxY explanatory message fragments
	 *
	 * @param request               NLT request
	 * @param explanatoryFieldIndices Explanatory field indices
	 * @param responseIndex         Response field index
	 */
	protected XByExplanatoryOperation(Request request, List<Integer> explanatoryFieldIndices, int responseIndex)
	{
		super(request,responseIndex, true);
		this.explanatoryFieldIndices = explanatoryFieldIndices;
		listForTextGeneration = new ArrayList<>();
	}

	Map<Integer,XByExplanatoryField> getCountMap()
	{
		return countMap;
	}

	/**
	 * Return the list that fragments are generated from
	 *
	 * @return the list that fragments are generated from
	 */
	List<XByExplanatoryField> getListForTextGeneration()
	{
		return listForTextGeneration;
	}

	@Override
	public InsightsOperation preUpdate()
	{
		// Create the count fields. The responses for each explanatory category
		// are stored in the categoryCounts map.
		countMap = new HashMap<>();
		explanatoryFieldIndices.forEach(explanatoryFieldIndex -> {
				XByExplanatoryField xByExplanatoryField = new XByExplanatoryField(explanatoryFieldIndex);
				countMap.put(explanatoryFieldIndex, xByExplanatoryField);
		});
		return this;
	}

	@Override
	public InsightsOperation update(DataRow row) {
	    explanatoryFieldIndices.forEach(explanatoryFieldIndex -> updateField(explanatoryFieldIndex,row));
		return this;
	}

	/**
	 * Update the category counts for a row
	 *
	 * @param explanatoryFieldIndex index of the explanatory field
	 * @param row                   data row
	 */
	private void updateField(int explanatoryFieldIndex, DataRow row)
	{
	    XByExplanatoryField xByExplanatoryField = countMap.get(explanatoryFieldIndex);
		Double explanatoryCategoryIndexAsDouble = row.getValue(explanatoryFieldIndex);

		// Rows with no category are skipped. The check comes before intValue, because NaN would
		// otherwise convert to 0 and be counted under category 0.
		if ( Double.isNaN(explanatoryCategoryIndexAsDouble) ) return;

		double countValue = getResponseValue(row);
		// Rows whose response value is NaN add nothing.
		if (Double.isNaN(countValue)) return;
		int explanatoryCategoryIndex = explanatoryCategoryIndexAsDouble.intValue();
		// Counts are keyed by label, so category indices that share a label are merged.
		String categoryLabel = getFieldCategoryLabel(explanatoryFieldIndex, explanatoryCategoryIndex);
		Map<String,Double> categoryCounts = xByExplanatoryField.getCategoryCounts();
		if ( categoryCounts.containsKey(categoryLabel) ) countValue += categoryCounts.get(categoryLabel);
        categoryCounts.put(categoryLabel,countValue);
	}

	/**
	 * Return the label value of a field's category instead of its index value.
	 * <p>
	 * If the metadata obtaining the label doesn't support getFieldIdentifier, then make one up ...
	 * @param fieldIndex    index of the field
	 * @param categoryIndex index of the category
	 *
	 * @return the category label
	 */
	private String getFieldCategoryLabel(int fieldIndex, int categoryIndex)
	{
	    try{
	    	return meta.getFieldCategoryLabel(fieldIndex,categoryIndex);
	    }catch(Exception e){
	    	LOGGER.debug("Some metadata providers to not support getFieldIdentifier, so build one.",e);
	      	// Fallback label. For example, display label "Region" with category 3 becomes
	      	// "Region_CAT3".
	      	return meta.getFieldDisplayLabel(fieldIndex)+"_CAT"+categoryIndex;
	    }
	}

	/**
	 * Returns the amount a row adds to its category's total. NaN skips the row.
	 */
	abstract double getResponseValue(DataRow row); 
	/**
	 * Sorts the category counts of each field in descending order, picks the
	 * top N categories and keeps the fields for which this succeeded.
	 *
	 * @return this operation
	 */
	@Override
	public InsightsOperation postUpdate()
	{
		countMap.values().forEach(countByExplanatoryField -> {
				// Sorted in descending order into a LinkedHashMap, which keeps that order.
				// callPickNAlgorithm relies on this to align counts with labels. The merge
				// function is never used, because the keys are already unique.
				LinkedHashMap<String,Double> sortedMap = countByExplanatoryField.getCategoryCounts().entrySet().stream()
						.sorted(Map.Entry.<String,Double>comparingByValue().reversed())
						.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
								(e1, e2) -> e1, LinkedHashMap::new));
				countByExplanatoryField.setCategoryCounts(sortedMap);
				callPickNAlgorithm(countByExplanatoryField);
				// Fields with fewer than two positive counts are left out of text generation.
				if (countByExplanatoryField.isValid) listForTextGeneration.add(countByExplanatoryField);
		});
		return this;
	}

	/**
	 * Information is gathered for the field for later message
	 * generation based on the results received back from the n-pick alrogrithm.
	 * 
	 * @param field - field whose category values and labels to be picked
	 *        are estimated using the pick-n algorithm.
	 */
	private void callPickNAlgorithm(XByExplanatoryField field)
	{
		// Only positive counts are considered; when they are all equal no
		// categories are picked.
		double[] counts = field.getCategoryCounts().values().stream().filter(v -> v > 0.0)
				.mapToDouble(Double::doubleValue).toArray();
		// Because the counts are sorted in descending order, dropping the non-positive ones only
		// removes a tail. The first n labels therefore still match the first n counts.
		if ( counts.length > 1 ) {
			// The maximum minus the minimum, since the array is in descending order.
			double range = counts[0] - counts[counts.length-1];
			field.isValid = true;
			// Equal counts give n = 0. The field stays valid but has no labels, so no message is
			// produced for it.
			int n = NumericUtils.equals(0.0, range) ? 0 : PickNAlgorithm.pickTopN(counts, MAX_N);
			double sumOfN = StatUtils.sum(counts, 0, n);
			double sumTotal = StatUtils.sum(counts);
			// For example, counts {50, 30, 20} with n = 2 give sumOfN 80 out of a total of 100,
			// which is 80 percent.
			double percentage = sumOfN / sumTotal * 100D;

			field.setN(n);
			field.setSumOfN(sumOfN);
			field.setPercentageOfN(percentage);
			
            List<String> allCategoryLabels = new ArrayList<>(field.getCategoryCounts().keySet());
            // These are the labels of the n largest categories, in descending order of count.
            List<String> nCategoryLabels = allCategoryLabels.subList(0, n);
			
			field.setNCategoryLabels(nCategoryLabels);
		} else {
			field.isValid = false;
		}
	}

	/**
	 * Helper structure
	 */
	public static class XByExplanatoryField
	{
		/**
		 * Set by callPickNAlgorithm. It is true only when the field has at least two positive
		 * counts.
		 */
		boolean isValid;
		final int explanatoryIndex;
		Map<String,Double> categoryCounts;
		int n;
		double sumOfN;
		double percentageOfN;
		List<String> nCategoryLabels;

		XByExplanatoryField(int explanatoryIndex)
		{
			isValid = false;
			this.explanatoryIndex = explanatoryIndex;
			categoryCounts = new HashMap<>();
		}

		public double getSumOfN()
		{
			return sumOfN;
		}

		public double getPercentageOfN()
		{
			return percentageOfN;
		}

		/**
		 * @return the explanatoryIndex
		 */
		public int getExplanatoryIndex()
		{
			return explanatoryIndex;
		}

		/**
		 * @return the categoryCounts
		 */
		public Map<String,Double> getCategoryCounts()
		{
			return categoryCounts;
		}
		
		/**
		 * @param categoryCounts the categoryCounts to be set
		 */
		public void setCategoryCounts(Map<String, Double> categoryCounts)
		{
			this.categoryCounts = categoryCounts;
		}

		public void setSumOfN(double sumOfN)
		{
			this.sumOfN = sumOfN;
		}

		/**
		 * @param percentageOfN the percentageOfN to be set
		 */
		public void setPercentageOfN(double percentageOfN)
		{
			this.percentageOfN = percentageOfN;
		}

		/**
		 * @return the nCategoryLabels
		 */
		public List<String> getNCategoryLabels()
		{
			return nCategoryLabels;
		}

		/**
		 * @return the percentage of the total count for each of the top N categories
		 */
		public List<Double> getNCategoryPercentages()
		{
			// This sum includes zero and negative counts, unlike percentageOfN, which uses
			// positive counts only. For example, with {60, 40, -20} the first category is 75
			// percent here but 60 percent in percentageOfN.
			double sum = categoryCounts.values().stream().mapToDouble(Number::doubleValue).sum();
			return nCategoryLabels.stream().map(v -> 100*categoryCounts.get(v) / sum).collect(Collectors.toList());
		}
		
		/**
		 * @param nCategoryLabels the nCategoryLabels to be set
		 */
		public void setNCategoryLabels(List<String> nCategoryLabels)
		{
			this.nCategoryLabels = nCategoryLabels;
		}

		/**
		 * Set the number of categories used for the top N representation.
		 *
		 * @param n number of categories
		 */
		public void setN(int n)
		{
			this.n = n;
		}

		public int getN()
		{
			return n;
		}
	}
}
