/*
 * Carries the outcome of a predictive strength test between one target and its explanatory fields,
 * as an immutable PredictiveStrengthData wrapped in an AnnotationResult. Whether a relationship
 * exists depends on the strength level alone. hasPredictiveRelationship is true only when that
 * level is non-null, and noRelationshipResult builds data with strength 0 and a null level so that
 * check is false.
 */
package com.ibm.bi.predict.sa.execution.annotation.result;

import com.ibm.bi.predict.algorithms.ThreeLevelScale;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PredictiveStrengthResult implements AnnotationResult<PredictiveStrengthResult.PredictiveStrengthData> {

	private PredictiveStrengthData result;

	/**
	 * Immutable value holder; equality and hashing cover all six fields, and because lists are
	 * compared element by element the order of explanatoryNames matters.
	 */
	public static class PredictiveStrengthData {
		public final double pValue;
		public final double effectSize;
		public final double strength;
		/**
		 * Null marks the absence of a predictive relationship; hasPredictiveRelationship tests
		 * exactly this field.
		 */
		public final ThreeLevelScale associationStrengthLevel;
		public final String targetName;
		public final List<String> explanatoryNames;

		/**
		 * Single-field form: wraps the one name with Arrays.asList, which gives a fixed-size list
		 * of one element.
		 */
		public PredictiveStrengthData(double pValue, double effectSize, double strength,
				ThreeLevelScale level, String targetName, String explanatoryName) {
			this(pValue, effectSize, strength, level, targetName, Arrays.asList(explanatoryName));
		}
		
		public PredictiveStrengthData(double pValue, double effectSize, double strength,
				ThreeLevelScale level, String targetName, List<String> explanatoryNames) {
			this.pValue = pValue;
			this.effectSize = effectSize;
			this.strength = strength;
			this.associationStrengthLevel = level;
			this.targetName = targetName;
			this.explanatoryNames = explanatoryNames;
		}

		public boolean hasPredictiveRelationship() {
			return associationStrengthLevel != null;
		}

		/**
		 * Prints the strength value under the label adjustedRSquared; targetName and
		 * explanatoryNames are left out of the text.
		 */
		@Override
		public String toString() {
			return String.format(
					"[ pValue: %f, effectSize: %f, strengthLevel: %s, adjustedRSquared: %f ]",
					pValue, effectSize, associationStrengthLevel, strength);
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(pValue).append(effectSize).append(strength).append(associationStrengthLevel)
					.append(targetName).append(explanatoryNames).toHashCode();
		}

		/**
		 * EqualsBuilder compares doubles by their bit patterns, so two NaN p-values count as equal
		 * here.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof PredictiveStrengthData) {
				PredictiveStrengthData other = (PredictiveStrengthData) obj;
				return new EqualsBuilder().append(pValue, other.pValue).append(effectSize, other.effectSize)
						.append(strength, other.strength).append(associationStrengthLevel, other.associationStrengthLevel)
						.append(targetName, other.targetName).append(explanatoryNames, other.explanatoryNames).isEquals();
			}
			return false;
		}
	}

	public PredictiveStrengthResult(PredictiveStrengthData result) {
		this.result = result;
	}

	@Override
	public PredictiveStrengthData getResult() {
		return result;
	}
	
	public static PredictiveStrengthResult noRelationshipResult(double pValue, double effectSize, String targetName, List<String> explanatoryNames) {
		return new PredictiveStrengthResult(new PredictiveStrengthData(
				pValue,
				effectSize,
				0,
				null,
				targetName,
				explanatoryNames
				));
	}

}
