/*
 * Describes a suggested annotation: its type, parts, required statistics, data item ids, roles,
 * dataset id and model parameters. It has no setters, and collections are stored as passed in.
 * Equality and hashing cover every field except modelParameters. Two annotations that differ only
 * in their parameters are therefore equal.
 */
package com.ibm.bi.predict.sa.suggestion.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.bi.predict.sa.suggestion.domain.parameters.AnnotationParameter;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Annotation {
	
	private String type;
	private List<String> parts;
	/**
	 * Jackson writes and reads this field under the name reqStats, matching the constructor
	 * parameter.
	 */
	@JsonProperty("reqStats")
	private Set<String> requirements;
	private List<String> dataItems;
	private List<String> roles;
	private String datasetId;

	private List<AnnotationParameter> modelParameters;

	/**
	 * Supplies an empty immutable parameter list, so instances made this way have a non-null
	 * modelParameters for toString.
	 */
	public Annotation (String type, List<String> parts, Set<String> reqStats, List<String> dataItems, List<String> roles, String datasetId) {
		this(type, parts, reqStats, dataItems, roles, datasetId, Collections.emptyList());
	}

	public Annotation (String type, List<String> parts, Set<String> reqStats, List<String> dataItems, List<String> roles, String datasetId, List<AnnotationParameter> modelParameters) {
		this.type = type;
		this.parts = parts;
		requirements = reqStats;
		this.dataItems = dataItems;
		this.roles = roles;
		this.datasetId = datasetId;
		this.modelParameters = modelParameters;
	}
	
	public String getType() {
		return type;
	}
	public List<String> getParts() {
		return parts;
	}
	public Set<String> getRequirements() {
		return requirements;
	}
	public List<String> getDataItems() {
		return dataItems;
	}
	public List<String> getRoles() {
		return roles;
	}
	public String getDatasetId() { return datasetId; }
	public List<AnnotationParameter> getModelParameters() { return modelParameters; }

	@Override
	public String toString()
	{
		// Every list, the set and modelParameters must be non-null here, or String.join or size()
		// throws. datasetId goes in as a single varargs element, so it prints unchanged.
		return String.format(
				"type: %s, parts: [%s], requirements: {%s}, dataItems: [%s], roles: [%s], datasetId: [%s], %d parameters",
				type,
				String.join(",", parts),
				String.join(",", requirements), 
				String.join(",", dataItems), 
				String.join(",", roles),
				String.join(",", datasetId),
				modelParameters.size());
	}
	
	@Override
	public int hashCode() {
		// modelParameters is left out here just as in equals, which keeps equal objects with equal
		// hash codes.
		return new HashCodeBuilder().append(type).append(parts).append(requirements).append(dataItems).append(roles).append(datasetId).toHashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Annotation) {
			Annotation o = (Annotation) obj;
			return new EqualsBuilder().append(type, 	o.type).append(parts, o.parts).append(requirements, o.requirements).append(dataItems, o.dataItems).append(roles, o.roles).append(datasetId, o.datasetId).isEquals();
		}
		return false;
	}
}
