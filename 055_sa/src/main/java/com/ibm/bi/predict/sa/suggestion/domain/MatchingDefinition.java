/*
 * Holds one annotation definition together with the requirements it matched, each paired with its
 * own copies of the matched slots, plus the dataset those slots came from. Callers read the flat
 * data item and role lists derived from those pairs. Reading the roles also rewrites the copied
 * slot roles wherever a requirement sets a treat-as role, so this object's state changes on that
 * call. Equality and hashing use the definition and the matched pairs only; two instances that
 * differ only in dataset id are equal.
 */
package com.ibm.bi.predict.sa.suggestion.domain;

import com.ibm.bi.predict.types.RoleType;
import com.ibm.bi.predict.types.Slot;
import com.ibm.bi.predict.utils.Tuple;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MatchingDefinition {
  // Each requirement paired with copies of the slots that matched it.  The copies may have their roles changed
  // (see swapRolesIfNeeded) without affecting the original slots.
  private List<Tuple<RequirementValidation, List<Slot>>> matchingFields;
  private AnnotationDefinition definition;
  private String datasetId;

  public MatchingDefinition(AnnotationDefinition definition, List<Tuple<RequirementValidation, List<Slot>>> matchingFields, String datasetId) {
	this.definition = definition;
	this.matchingFields = copySlotsOf(matchingFields);
	this.datasetId = datasetId;
  }

  /**
   * Builds a new list of new tuples, reusing each requirement but replacing its slot list with
   * fresh Slot objects, so later role changes touch only these copies.
   */
  private static List<Tuple<RequirementValidation, List<Slot>>> copySlotsOf(List<Tuple<RequirementValidation, List<Slot>>> matchingFields) {
	return matchingFields.stream()
	                     .map(tuple -> new Tuple<RequirementValidation, List<Slot>>(tuple._1, copySlotList(tuple._2)))
	                     .collect(Collectors.toList());
  }

  /**
   * Each new Slot gets the original's name, data items, type and role; the data item list object
   * is passed straight to the Slot constructor.
   */
  private static List<Slot> copySlotList(List<Slot> inputList) {
	return inputList.stream()
	                .map(slot -> new Slot(slot.getName(), slot.getDataItems(), slot.getType(), slot.getRole()))
	                .collect(Collectors.toList());
  }

  public AnnotationDefinition getDefinition() {
	return definition;
  }
  
  public List<Tuple<RequirementValidation, List<Slot>>> getMatchingFields() {
	return matchingFields;
  }

  public String getDatasetId() {
	return datasetId;
  }

  /**
   * Flattens in requirement order, then slot order, then data item order, keeping duplicates; for
   * example, slots holding [a,b] and [b] give [a,b,b].
   */
  public List<String> getDataItemsOfMatchedFields() {
	return getMatchingFields().stream()
	                          .flatMap(t -> t._2.stream())
	                          .map(Slot::getDataItems)
	                          .flatMap(Collection::stream)
	                          .collect(Collectors.toList());
  }

  /**
   * Each slot contributes one role string, in the same order as getDataItemsOfMatchedFields walks
   * the slots. For a requirement with treatAs set and two slots, the first slot's role is replaced
   * first, while the second keeps its own.
   */
  public List<String> getRolesOfMatchingFields() {
	List<String> roles = getMatchingFields().stream()
	                                        .flatMap(matchingField -> swapRolesIfNeeded(matchingField).stream())
	                                        .map(Slot::getRole)
	                                        .map(Object::toString)
	                                        .collect(Collectors.toList());
	
	return roles;
  }
  
  
  @Override
  public int hashCode() {
	return new HashCodeBuilder()
	               .append(matchingFields)
	               .append(definition)
	               .toHashCode();
  }
  
  @Override
  public boolean equals(Object obj) {
	if (!(obj instanceof MatchingDefinition)) return false;
	MatchingDefinition other = MatchingDefinition.class.cast(obj);
	
	return new EqualsBuilder()
	               .append(this.matchingFields, other.matchingFields)
	               .append(this.definition, other.definition)
	               .isEquals();
  }
  
  /**
   * Changes only the first slot of the pair, and changes the stored copy in place, so the new role
   * stays for later calls and equality checks. An empty slot list is left as it is.
   */
  private List<Slot> swapRolesIfNeeded(Tuple<RequirementValidation, List<Slot>> matchingField) {
	
	if (rolesNeedSwapped(matchingField)) {
	  RequirementValidation validation = matchingField._1;
	  List<Slot> fields = matchingField._2;
	  RoleType newRole = RoleType.fromString(validation.getTreatAs());
	  if (!fields.isEmpty()) {
		fields.get(0).setRole(newRole);
	  }
	}
	
	return matchingField._2;
  }

  private boolean rolesNeedSwapped(Tuple<RequirementValidation, List<Slot>> matchingField) {
	RequirementValidation validation = matchingField._1;
	return validation.getTreatAs() != null;
  }
}
