/*
 * Holds the outcome of checking a time concept column against its values: validity, zero-indexing,
 * numeric and long-name flags, a categorical fallback flag, the offending values and a count per
 * distinct value. It starts out valid, and the validators then change it through its setters.
 */
package com.ibm.bi.predict.algorithms.forecasting.concepts.validation;

import com.ibm.bi.predict.algorithms.forecasting.concepts.TimeConcept;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConceptValidationResult {

	private boolean isValid;
	private boolean isZeroIndexed;
	private boolean isNumeric;
	private boolean isLong;
	private boolean treatAsCategorical; // for cases where timeconcept fails validation but should be accepted
	private Set<String> invalidValues;
	/**
	 * Maps each distinct field value to how often it occurs, so invalid values can be weighed by
	 * frequency.
	 */
	Map<String, Integer> valueFrequencyMap;

	/**
	 * Starts out valid, non-numeric and not categorical, takes zero-indexing from the concept, and
	 * leaves isLong at its default of false.
	 */
	public ConceptValidationResult(TimeConcept concept) {
		this(true, concept.isZeroIndexed(), false, false);
	}
	
	private ConceptValidationResult(boolean isValid, boolean isZeroIndexed, boolean isNumeric, boolean treatAsCategorical) {
		this.isValid = isValid;
		this.isZeroIndexed = isZeroIndexed;
		this.isNumeric = isNumeric;
		// Starts as an empty, mutable set, so validators can add invalid values to the set
		// returned by the getter.
		this.invalidValues = new HashSet<>();
		this.treatAsCategorical = treatAsCategorical;
		this.valueFrequencyMap = new HashMap<>();
	}

	public void setIsValid(boolean isValid) {
		this.isValid = isValid;
	}
	
	public void setIsZeroIndexed(boolean isZeroIndexed) {
		this.isZeroIndexed = isZeroIndexed;
	}
	
	public void setIsNumeric(boolean isNumeric) {
		this.isNumeric = isNumeric;
	}

	public boolean isValid() {
		return isValid;
	}

	public boolean isZeroIndexed() {
		return isZeroIndexed;
	}

	public boolean isNumeric() {
		return isNumeric;
	}

	public boolean isLong() {
		return isLong;
	}

	public void setLong(boolean isLong) {
		this.isLong = isLong;
	}

	public boolean isTreatAsCategorical() {
		return this.treatAsCategorical;
	}

	public void setTreatAsCategorical(boolean treatAsCategorical) {
		this.treatAsCategorical = treatAsCategorical;
	}

	public void setInvalidValues(Set<String> invalidValues) {
		this.invalidValues = invalidValues;
	}

	public Set<String> getInvalidValues() {
		// Returns the stored set itself, so adding to it changes this result.
		return this.invalidValues;
	}

	public Map<String, Integer> getValueFrequencyMap() {
		return this.valueFrequencyMap;
	}
	
	public void setValueFrequencyMap(Map<String,Integer> map) {
		this.valueFrequencyMap = map;
	}
	
}
