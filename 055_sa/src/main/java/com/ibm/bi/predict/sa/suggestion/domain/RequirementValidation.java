/*
 * Describes one requirement a matching must meet: a role, a type, allowed aggregates, a count
 * range and an optional treat-as role. The treat-as value is read when matched slot roles are
 * rewritten, and equality and hashing cover all six fields.
 */
package com.ibm.bi.predict.sa.suggestion.domain;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class RequirementValidation {
  private String role;
  private String type;
  private List<String> aggregate;
  /**
   * The default range 0 to Integer.MAX_VALUE places no limit until the setters narrow it.
   */
  private int min = 0;
  private int max = Integer.MAX_VALUE;
  // When present, it indicates that the fulfilled role should actually be treated as the one provided here.
  private String treatAs;

  public String getRole() {
	return role;
  }

  public void setRole(String role) {
	this.role = role;
  }

  public String getType() {
	return type;
  }

  public void setType(String type) {
	this.type = type;
  }

  public List<String> getAggregate() {
	return aggregate;
  }

  public void setAggregate(List<String> aggregate) {
	this.aggregate = aggregate;
  }

  public Integer getMin() {
	return min;
  }

  /**
   * The Integer argument is unboxed into the int field, so passing null throws
   * NullPointerException; the same holds for setMax.
   */
  public void setMin(Integer min) {
	this.min = min;
  }

  public Integer getMax() {
	return max;
  }

  public void setMax(Integer max) {
	this.max = max;
  }

  public void setTreatAs(String treatAs) {
	this.treatAs = treatAs;
  }
  
  public String getTreatAs() {
	return treatAs;
  }
  
  @Override
  public String toString() {
	return String.format("role: '%s', type: '%s', aggregate: '%s', min: %d, max: %d treatAs: %s", role, type, aggregate, min, max, treatAs);
  }

  @Override
  public int hashCode() {
	return new HashCodeBuilder()
		.append(role)
		.append(type)
		.append(aggregate)
		.append(min)
		.append(max)
		.append(treatAs)
		.toHashCode();
  }

  @Override
  public boolean equals(Object obj) {
	if (!(obj instanceof RequirementValidation)) return false;
	RequirementValidation other = RequirementValidation.class.cast(obj);

	return new EqualsBuilder()
			   .append(this.role, other.role)
			   .append(this.type, other.type)
			   .append(this.aggregate, other.aggregate)
			   .append(this.min, other.min)
			   .append(this.max, other.max)
			   .append(this.treatAs, other.treatAs)
			   .isEquals();
  }
}
