/*
 * Lists statistic kinds, each bound to a text key that toString returns and fromString maps back
 * to its constant.
 */
package com.ibm.bi.predict.sa.execution.statistic;

public enum AlgorithmStatisticName
{
	MEAN("MEAN"),
	ONE_WAY_CHI_SQUARE("ONE_WAY_CHI_SQUARE"),
	ANOVA("ANOVA"),
	WEIGHTED_MEAN("WEIGHTED_MEAN"),
	/**
	 * The key differs from the constant name, so fromString("UNUSUAL_CELL_DETECTION") returns
	 * null.
	 */
	UNUSUAL_CELL_DETECTION("MEAN_BASED_UNUSUAL_CELL_DETECTION"),
	CATEGORICAL_TARGET_CHISQUARE("CATEGORICAL_TARGET_CHISQUARE"),
	TWO_WAY_CHI_SQUARE("TWO_WAY_CHI_SQUARE"),
	FIT_LINE("FIT_LINE"),
	STUDENTIZED_RESIDUALS("STUDENTIZED_RESIDUALS"),
	FIT_RATIO("FIT_RATIO"),
	TWO_WAY_ANOVA("TWO_WAY_ANOVA"),
	MODE("MODE"),
	UNIVARIATE_TIME_SERIES("UNIVARIATE_TIME_SERIES");

	private String statName;
	
	private AlgorithmStatisticName(String statName)
	{
		this.statName = statName;
	}

	public String toString()
	{
		return statName;
	}
	
	/**
	 * Compares keys case-insensitively in declaration order, so "mean" gives MEAN; an unknown or
	 * null key returns null rather than throwing.
	 */
	public static AlgorithmStatisticName fromString(String statName)
	{
		for (AlgorithmStatisticName possName : AlgorithmStatisticName.values())
		{
			if (possName.statName.equalsIgnoreCase(statName))
			{
				return possName;
			}
		}
		return null;
	}
}
