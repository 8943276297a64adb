/*
 * Holds the requirement validations of an annotation definition; toString needs the list to have
 * been set first.
 */
package com.ibm.bi.predict.sa.suggestion.domain;

import java.util.Arrays;
import java.util.List;

public class AnnotationRequirements 
{
	private List<RequirementValidation> validation;

	public List<RequirementValidation> getValidation() 
	{
		return validation;
	}

	public void setValidation(List<RequirementValidation> validation) 
	{
		this.validation = validation;
	}
	
	@Override
	public String toString()
	{
		return Arrays.toString(validation.toArray());
	}
}
