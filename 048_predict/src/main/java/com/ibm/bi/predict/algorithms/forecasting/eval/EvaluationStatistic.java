/*
 * Lists two evaluation statistics, AIC and RSQ, each paired with a string code that fromString
 * maps back to its constant.
 */
package com.ibm.bi.predict.algorithms.forecasting.eval;

public enum EvaluationStatistic {

	AIC("AIC"),
	RSQ("RSQ");

	private final String  statType;
	private EvaluationStatistic(String type) {
		this.statType = type;
	}
	public String getStatType() {
		return statType;
	}

	/**
	 * Matching is exact and case-sensitive, and a null or unknown code throws
	 * IllegalArgumentException.
	 */
	public static EvaluationStatistic fromString(String type) {
		for (EvaluationStatistic stat: values()) {
			if (stat.statType.equals(type)) {
				return stat;
			}
		}
		throw new IllegalArgumentException("Unknown evalutaion statistic");
	}
}
