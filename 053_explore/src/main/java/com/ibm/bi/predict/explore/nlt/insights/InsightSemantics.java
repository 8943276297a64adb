/*
 * Describes what an insight computes: an operation type, a response field, the fields its
 * calculation uses, the fields that only label it, and optional categories. It also decides
 * whether one such description makes another redundant. The array-based constructor normalizes the
 * sets so that the response field appears in neither set and no description field repeats a
 * calculation field. subsumeFunctionGivenRequest finds the outermost request, takes its metadata
 * and returns a predicate over subsumes. subsumes compares bases, response and calculation fields,
 * then settles the case either by the metadata's aggregation or by the order of description
 * fields.
 */
package com.ibm.bi.predict.explore.nlt.insights;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.explore.nlt.framework.Request;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;

public class InsightSemantics {
	private final OperationType functionType;
	private final String responseField;
	private final Set<String> fieldsUsedInCalculation;
	private final Set<String> fieldsUsedInDescription;

	private final Set<String> categoriesDefined;

	private InsightSemantics(OperationType funcType, String responseField, String[] fieldsUsedInCalculation, String[] fieldsUsedInDescription) {
		// A null type falls back to UNIQUE, and comparableBases rejects unique bases, so such
		// semantics never subsumes another and is never subsumed.
		this.functionType = funcType == null ? OperationType.UNIQUE : funcType;
		this.responseField = responseField;
		this.fieldsUsedInCalculation = new LinkedHashSet<>(Arrays.asList(fieldsUsedInCalculation));
		this.fieldsUsedInDescription = new LinkedHashSet<>(Arrays.asList(fieldsUsedInDescription));
		this.categoriesDefined = Collections.emptySet();

		// Calculation fields lose the response field first, then description fields lose every
		// calculation field and the response field, so the three end up disjoint; for example
		// response "sales", calculation [sales, region] and description [region, year] give
		// calculation [region] and description [year].
		this.fieldsUsedInCalculation.remove(responseField);
		this.fieldsUsedInDescription.removeAll(this.fieldsUsedInCalculation);
		this.fieldsUsedInDescription.remove(responseField);
	}

	/**
	 * Takes the sets as given, with no normalization or copying; withCategories passes this
	 * instance's own calculation and description sets, so both instances share them.
	 */
	private InsightSemantics(
			OperationType functionType,
			String responseField,
			Set<String> fieldsUsedInCalculation,
			Set<String> fieldsUsedInDescription,
			Set<String> categoriesDefined
	) {
		this.functionType = functionType;
		this.responseField = responseField;
		this.fieldsUsedInCalculation = fieldsUsedInCalculation;
		this.categoriesDefined = categoriesDefined;
		this.fieldsUsedInDescription = fieldsUsedInDescription;
	}

	public Set<String> categoriesDefined() {
		return categoriesDefined;
	}

	public OperationType functionType() {
		return functionType;
	}

	public String responseField() {
		return responseField;
	}

	public Set<String> fieldsUsedInCalculation() {
		return fieldsUsedInCalculation;
	}

	public Set<String> fieldsUsedInDescription() {
		return fieldsUsedInDescription;
	}


	public static InsightSemantics makeFor(OperationType funcType, String responseField, String[] fieldsUsedInCalculation, String... fieldsUsedInDescription) {
		return new InsightSemantics(funcType, responseField, fieldsUsedInCalculation, fieldsUsedInDescription);
	}

	/**
	 * Semantics with only a response field, and no fields used in calculation or description.
	 */
	public static InsightSemantics makeFor(OperationType funcType, String responseField) {
		return makeFor(funcType, responseField, new String[0]);
	}

	public static InsightSemantics empty() {
		return makeFor(OperationType.UNIQUE, "", new String[0]);
	}

	/**
	 * Returns a predicate telling whether the first semantics subsumes the second, using the metadata of the
	 * original request.
	 */
	public static BiPredicate<InsightSemantics, InsightSemantics> subsumeFunctionGivenRequest(Request request) {
		Request original = getOriginal(request);
		Optional<MetaData> optMeta = getMetaDataFrom(original);
		// Null when the original request carries neither MetaData nor a DataAccessProvider.
		MetaData metaData = optMeta.orElse(null);
		return (a, b) -> a.subsumes(b, metaData);
	}

	static Request getOriginal(Request request) {
		// Follows the Request held inside each request until one holds none and returns that one;
		// a request holding no Request is its own original.
		return request.getOpt(Request.class).map(InsightSemantics::getOriginal).orElse(request);
	}

	private static Optional<MetaData> getMetaDataFrom(Request request) {
		// MetaData stored directly on the request wins, and the DataAccessProvider is asked only
		// when none is stored.
		Optional<MetaData> optMeta = request.getOpt(MetaData.class);
		if (!optMeta.isPresent()) {
			optMeta = request.getOpt(DataAccessProvider.class).map(DataAccessProvider::getMetaData);
		}
		return optMeta;
	}

	public InsightSemantics withCategories(Collection<String> categories) {
		return new InsightSemantics(this.functionType, this.responseField, this.fieldsUsedInCalculation, this.fieldsUsedInDescription, new LinkedHashSet<>(categories));
	}

	public InsightSemantics withExplanatoryIndices(List<Integer> explanatoryIndices, MetaData meta) {
		// Indices are mapped through meta to field identifiers, which become the new calculation
		// fields; the rebuild goes through the normalizing constructor, so description fields that
		// overlap them are dropped and categories reset to empty.
		String[] usedIDs = explanatoryIndices.stream()
				.map(meta::getFieldIdentifier)
				.toArray(String[]::new);
		String[] descr = this.fieldsUsedInDescription.toArray(new String[this.fieldsUsedInDescription.size()]);
		return new InsightSemantics(functionType, responseField, usedIDs, descr);
	}

	private boolean subsumes(InsightSemantics other, MetaData metaData) {
		OperationType otherFunctionType = other.functionType;
		if (!functionType.comparableBases(otherFunctionType)) return false;
		if (!Objects.equals(responseField, other.responseField)) return false;
		if (!fieldsUsedInCalculation.equals(other.fieldsUsedInCalculation)) return false;
		// When the aggregations differ, for example SUM against AVERAGE on the same response, this
		// side wins only if its aggregation equals the response field's aggregation in the
		// metadata; when they are equal, the description fields decide.
		if (functionType.aggregation() != otherFunctionType.aggregation()) {
			AggregationType fromMeta = getAggregationFromMeta(metaData);
			return (functionType.aggregation() == fromMeta);
		} else {
			return hasMoreImportantFields(other, metaData);
		}
	}

	private boolean hasMoreImportantFields(InsightSemantics other, MetaData metaData) {
		// The first field, in metadata order, that only one description set contains decides, and
		// whichever side holds it wins; with order [region, year], mine {year} and theirs
		// {region}, region differs first, so the result is false. Equal sets return true, so
		// identical semantics subsume each other.
		for (int i = 0; i < metaData.fieldCount(); i++) {
			String name = metaData.getFieldIdentifier(i);
			boolean containedInMine = fieldsUsedInDescription.contains(name);
			boolean containedInTheirs = other.fieldsUsedInDescription.contains(name);
			if (containedInMine != containedInTheirs) return containedInMine;
		}
		return true;
	}

	private AggregationType getAggregationFromMeta(MetaData metaData) {
		// A null response field, or one that no metadata field identifier matches, yields NONE.
		if (responseField == null) {
			return AggregationType.NONE;
		}
		for (int i = 0; i < metaData.fieldCount(); i++) {
			if (responseField.equals(metaData.getFieldIdentifier(i))) {
				return metaData.getFieldAggregation(i);
			}
		}
		return AggregationType.NONE;
	}

	@Override
	public String toString() {
		// Gives text such as "aggregation-SUM(sales using [region])-labeledWith-[year]", leaving
		// out the label part when there are no description fields.
		String descriptives = fieldsUsedInDescription.isEmpty() ? "" : "-labeledWith-" + fieldsUsedInDescription;
		return functionType  + "(" + responseField + " using " + fieldsUsedInCalculation + ")" + descriptives;
	}
}
