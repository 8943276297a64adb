package com.ibm.bi.predict.sa.suggestion.domain;

/**
 * Title names of all {@link AnnotationDefinition} titles that we care about in the application.
 */
public enum AnnotationDefinitionTitle
{
	/**
	 * Each title string matches its constant name, so toString and name() give the same text.
	 */
	CategoryCounts("CategoryCounts"),
	CategoryNumericalAverage("CategoryNumericalAverage"),
	TwoOrMoreCategoryCounts("TwoOrMoreCategoryCounts"),
	TwoNumericFields("TwoNumericFields"),
	NumericByTwoCategoricalFields("NumericByTwoCategoricalFields");
	
	
	private String title;
	
	private AnnotationDefinitionTitle(String title)
	{
		this.title = title;
	}
	
	@Override
	public String toString()
	{
		return title;
	}
}
