package com.ibm.bi.predict.sa.execution.api;

import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.sa.execution.annotation.FieldRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * This class adapts the {@link MetaData} to work with
 * a single {@link SuggestedAnnotation} instance. 
 */
public class MetaDataAdapter {

	/**
	 * Holds data-set-wide metadata. The suggestion supplies the target index, the explanatory
	 * indexes, and parallel roles and dataItems lists.
	 */
	private MetaData metadata;
	private SuggestedAnnotation annotationSuggestion;
	
	public MetaDataAdapter (MetaData metadata, SuggestedAnnotation annotationSuggestion) {
		this.metadata = metadata;
		this.annotationSuggestion = annotationSuggestion;
	}

	/**
	 * @return The label of the response for this annotation
	 */
	public String getResponseName() {
		return getNameOfField( annotationSuggestion.indexOfTarget );
	}
	
	/**
	 * @return The label of the first explanatory field for this annotation
	 */
	public String getNameOfFirstExplanatoryField() {
		return getNameOfExplanatoryField( 0 );
	}
	
	/**
	 * @param explanatoryIndex	Index of explanatory
	 * @return The label of an explanatory field for this annotation
	 */
	public String getNameOfExplanatoryField( int explanatoryIndex ) {
		// explanatoryIndex is a position in the suggestion's explanatory list, not a field index.
		// This method maps it to the field index, and a position out of range throws from
		// List.get.
		return getNameOfField( annotationSuggestion.indexesOfExplanatoryFields.get(explanatoryIndex) );
	}
	
	/**
	 * @param fieldIndex	Field index
	 * @return The label of the field specified by <code>fieldIndex</code>
	 */
	public String getNameOfField( int fieldIndex ) {
		return metadata.getFieldDisplayLabel(fieldIndex);
	}
	
	/**
	 * @param fieldIndex	Field index
	 * @return The labels of the field specified by <code>fieldIndex</code>
	 */
	public List<String> getNamesOfField( int fieldIndex ) {
		return metadata.getFieldDisplayLabels(fieldIndex);
	}
	
	/**
	 * @param explanatoryFieldIndex	Field index of explanatory
	 * @param categoryIndex			Field index of category
	 * @return The category label of the <code>explanatoryFieldIndex</code>'s field, at index <code>categoryIndex</code>
	 */
	public String getCategoryNameOfExplanatoryField( int explanatoryFieldIndex, int categoryIndex ) {
		// Only the first argument is translated through the explanatory list. categoryIndex is
		// passed through unchanged.
		return metadata.getFieldCategoryLabel(annotationSuggestion.indexesOfExplanatoryFields.get(explanatoryFieldIndex), categoryIndex);
	}
	
	/**
	 * @return Count of the categories in the response field for this annotations
	 */
	public int getCountOfResponseFieldCategories() {
		return getCountOfFieldCategories( annotationSuggestion.indexOfTarget );
	}
	
	/**
	 * @return Count of the categories in the first explanatory field for this annotations
	 */
	public int getCountOfFirstExplanatoryFieldCategories() {
		// Requires at least one explanatory field.
		return getCountOfExplanatoryFieldCategories( 0 );
	}
	
	/**
	 * @param explanatoryFieldIndex	Field index of explanatory
	 * @return Count of the categories in the explanatory field <code>explanatoryFieldIndex</code> for this annotation
	 */
	public int getCountOfExplanatoryFieldCategories( int explanatoryFieldIndex ) {
		return getCountOfFieldCategories( annotationSuggestion.indexesOfExplanatoryFields.get(explanatoryFieldIndex));
	}
	
	/**
	 * @param fieldIdx	Field index
	 * @return Count of the categories in field <code>fieldIdx</code>
	 */
	public int getCountOfFieldCategories( int fieldIdx ) {
		return metadata.getFieldCategories(fieldIdx);
	}
	
	/**
	 * Queries metadata for the counts of the categories of field with given <code>role</code>
	 * @param role	specified role for field
	 * @return <code>Optional&#60;Integer&#62;</code> of the categories in the field with <code>role</code>, or
	 *         empty if no field has this role
	 */
	public Optional<Integer> getCountOfCategoriesByRole(FieldRole role) {
		
		Optional<Integer> fieldIndex = getIndexByRole(role);
		return fieldIndex.map(index -> metadata.getFieldCategories(fieldIndex.get()));
	}
	
	/**
	 * @return The number of fields in this annotation's data set
	 */
	public int getNumberOfFields() {
		return metadata.fieldCount();
	}
	
	/**
	 * @return The number of explanatory fields in this annotation
	 */
	public int getNumberOfExplanatoryFields() {
		return annotationSuggestion.indexesOfExplanatoryFields.size();
	}
	
	/**
	 * @param fieldIndex	Field index
	 * @return The aggregation information for field <code>fieldIndex</code>
	 */
	public Optional<AggregationType> getAggregationTypeOfField(int fieldIndex) {
		AggregationType type = metadata.getFieldAggregation(fieldIndex);
		// Both NONE and null become empty, so callers only need to test presence.
		if (type == AggregationType.NONE || type == null)
			return Optional.empty();
		else
			return Optional.of(type);

	}

	/**
	 * @param fieldIndex	Field index
	 * @param categoryIndex	Field Category index
	 * @return aggregations for <code>fieldIndex</code>'s <code>categoryIndex</code> category.
	 */
	public List<Optional<AggregationType>> getCategoryAggregationsForField(int fieldIndex, int categoryIndex) {
		List<AggregationType> aggs = metadata.getFieldCategoryAggregations(fieldIndex, categoryIndex);
		// The result has the same length and order as the metadata list. NONE and null entries
		// each become empty.
		return aggs.stream()
					.map(agg -> agg == AggregationType.NONE ? Optional.<AggregationType>empty() : Optional.ofNullable(agg))
					.collect(Collectors.toList());
	}
	
	/**
	 * @param fieldIndex 		The field that contains the category to get the label for 
	 * @param categoryIndex 	The index of the category to get the label for
	 * @return 					The category name that corresponds to the field and category index
	 */
	public String getCategoryNameForField(int fieldIndex, int categoryIndex) {
		return metadata.getFieldCategoryLabel(fieldIndex, categoryIndex);
	}

	/**
	 * @param fieldIndex	Field index
	 * @param categoryIndex	Category index within field
	 * @return list of names of stacked fields in this category
	 */
	public List<String> getCategoryNamesForField(int fieldIndex, int categoryIndex) {
		return metadata.getFieldCategoryLabels(fieldIndex, categoryIndex);
	}

	/**
	 * @param fieldIndex	Field index
	 * @param categoryIndex	Field Category index 
	 * @return <code>categoryIndex</code>'s field category identifier
	 */
	public String getCategoryIdentifierForField(int fieldIndex, int categoryIndex) {
		return metadata.getFieldCategoryIdentifier(fieldIndex, categoryIndex);
	}

	/**
	 * Queries metadata for the index of field with given <code>role</code>
	 * @param role specified field role
	 * @return <code>Optional&#60;Integer&#62;</code> of the index of field with
	 *         <code>role</code>, or empty if no field has this role
	 */
	public Optional<Integer> getIndexByRole(FieldRole role) {
		// Suggestion role list and data item id list access the same field
		// so can grab data item id from location of given role.
		int index = annotationSuggestion.roles.indexOf(role.toString());
		// If there's no field with given role
		if(index < 0)
			return Optional.empty();

		// Search through all fields to find field element specified by role
		String id = annotationSuggestion.dataItems.get(index);

		// This is a linear scan where the first field with a matching identifier wins. The result
		// is empty if the role's data item is absent from the metadata. Only the first entry with
		// the role is used, matched by role.toString().
		for(int i = 0; i < metadata.fieldCount(); i++)
			if(id.equals(metadata.getFieldIdentifier(i)))
				return Optional.of(i);

		return Optional.empty();
	}

	/**
	 * Returns map containing the optional setting map for the annotation.
	 * @return options map for given annotation
	 */
	public Map<String, Object> getModelOptions() {
		// Returns the suggestion's own map instance, so changes to it are visible through the
		// suggestion.
		return annotationSuggestion.modelOptions;
	}

	/**
	 * Queries metadata for the list of indices of the fields with given <code>role</code>
	 * @param role specified field role
	 * @return <code>List&#60;Integer&#62;</code> of the indices of fields with
	 *         <code>role</code>, or empty list if no field has this role
	 */
	public List<Integer> getFieldIndicesByRole(FieldRole role) {
		// Collect the suggestion's ids of the fields with given role
		List<String> dataItemsWithRole =
				IntStream.range(0, annotationSuggestion.roles.size())
				.filter(idx -> FieldRole.fromString(annotationSuggestion.roles.get(idx)) == role)
				.mapToObj(annotationSuggestion.dataItems::get).collect(Collectors.toList());

		// Roles are parsed with FieldRole.fromString. Data items missing from the metadata are
		// skipped, so the result can be shorter than the number of role entries. The order follows
		// the suggestion.
		List<Integer> indices = new ArrayList<>();
		for(String dataItemId : dataItemsWithRole) {
			for(int i = 0; i < metadata.fieldCount(); i++) {
				String id = metadata.getFieldIdentifier(i);
				if(dataItemId.equals(id)) {
					indices.add(i);
					// Only the first field with that identifier is taken.
					break;
				}
			}
		}
		
		return indices;

	}

	/**
	 * @param type explanatory field type
	 * @return <code>Optional&#60;Integer&#62;</code> of the index of explanatory
	 *         field with <code>type</code>, or empty if no field has this type
	 */
	public Optional<Integer> getExplanatoryFieldIndexByType(FieldType type) {
		// Returns the position within the explanatory list, not the field index. For example, with
		// explanatory fields [4, 7] and field 7 of the given type, the result is Optional.of(1).
		for(int i = 0; i < annotationSuggestion.indexesOfExplanatoryFields.size(); i++) {
			int explanatoryIndex = annotationSuggestion.indexesOfExplanatoryFields.get(i);
			if(metadata.getFieldType(explanatoryIndex) == type)
				return Optional.of(i);
		}
		return Optional.empty();
	}

	/**
	 * @return list of explanatory field indices
	 */
	public List<Integer> getExplanatoryFieldIndices() {
		return annotationSuggestion.indexesOfExplanatoryFields;
	}

	/**
	 * Returns index of the response of this annotation
	 * @return response index
	 */
	public int getResponseIndex() {
		return annotationSuggestion.indexOfTarget;
	}

	/**
	 * Returns the type of the field at given <code>fieldIdx</code>.
	 * @param fieldIdx index of field
	 * @return type of field
	 */
	public FieldType getFieldType(int fieldIdx) { 
		return metadata.getFieldType(fieldIdx);
	}

	/**
	 * @return number of rows in the underlying data set
	 */
	public int rowCount() {
		return metadata.rowCount();
	}

	/**
	 * @return 1 if annotation is a one-way annotation, or factor A count if two-way 
	 */
	public int factorACount() {
		// factorA × factorB gives the cell count either way. One-way with 5 categories gives 1 × 5
		// = 5; two-way with 3 and 4 categories gives 3 × 4 = 12.
		return isTwoWay() ? getCountOfExplanatoryFieldCategories( 0 ) : 1;
	}

	/**
	 * @return factor B count if two-way annotation, or the first explanatory field's category count if one-way
	 */
	public int factorBCount() {
		return isTwoWay() ? getCountOfExplanatoryFieldCategories( 1 ) : getCountOfExplanatoryFieldCategories( 0 );
	}

	/**
	 * @return <code>true</code> if there are two explanatory fields, <code>false</code> otherwise
	 */
	public boolean isTwoWay() {
		// True for exactly two. Three or more explanatory fields count as one-way here.
		return getNumberOfExplanatoryFields() == 2;
	}

	/**
	 * @return number of fields in this adapter 
	 */
	public int fieldCount() {
		return metadata.fieldCount();
	}

	/**
	 * Returns the id of the field at index <code>fieldIndex</code>.
	 * Note that this will not work for stacked fields; for stacked fields you have
	 * to loop over {@link #stackedCount(int)}
	 * @param fieldIndex index of field
	 * @return ID of given field
	 */
	public String getFieldId(int fieldIndex) {
		return metadata.getFieldIdentifier(fieldIndex);
	}

	/**
	 * Returns a list of ids for the fields that are part of stacked fields. 
	 * If the field at <code>fieldIndex</code> is not stacked, then there will
	 * be one item in the list, which should be the same as the return value for
	 * {@link #getFieldId(int)} with the same index.
	 * @param fieldIndex index of field
	 * @return IDs of the sub-fields of the given field
	 */
	public List<String> getFieldIds(int fieldIndex) {
		return metadata.getFieldIdentifiers(fieldIndex);
	}

	/**
	 * @param fieldIndex	field index
	 * @param subFieldIndex	sub-field index
	 * @return ID of field at index <code>fieldIndex</code>'s sub-field at index
	 * <code>subFieldIndex</code>
	 */
	public String getFieldId(int fieldIndex, int subFieldIndex) {
		// A subFieldIndex at or beyond stackedCount(fieldIndex) throws from List.get.
		return metadata.getFieldIdentifiers(fieldIndex).get(subFieldIndex);
	}
	
	/**
	 * Returns whether or not response has stacked fields in it.
	 */
	public boolean multipleFieldsInResponse() {
		// Stacking is detected by the response field's identifier being exactly "values", not by
		// its item count.
		return "values".equals(getFieldId(getResponseIndex()));
	}

	/**
	 * Returns true if the field at <code>fieldIndex</code>
	 * is a stacked field.
	 * @param fieldIndex	index of field
	 * @return <code>true</code> if field at <code>fieldIndex</code> is
	 * a stacked field
	 */
	public boolean isStackedField(int fieldIndex) {
		// A plain field has exactly one item, so only counts above 1 mean stacked.
		return stackedCount(fieldIndex) > 1;
	}

	/**
	 * This will return the stacked count the field at <code>fieldIndex</code>.
	 * If the field is not stacked, then the stacked count will be 1 which is equal
	 * to the number of sub-fields in the field.
	 * @param fieldIndex	index of field
	 * @return count of sub-fields within field at <code>fieldIndex</code>
	 */
	public int stackedCount(int fieldIndex) {
		return metadata.itemsInField(fieldIndex);
	}

	/**
	 * Returns the sub-field index of this annotation's "Measures" response
	 * field. In other words, if there are multiple measures in this annotation,
	 * this method returns the index of the sub-field in the stacked response
	 * field where the value corresponds to this annotation's multiple measures.  
	 * @return index of sub-field where the value corresponds to this annotation's
	 * multiple measures
	 */
	public int multipleMeasuresIndex() {

		// If this field is a stacked field, then the sub-field is the stacked response field item
		if(multipleFieldsInResponse()) {
			// Get the index of the group field
			Optional<Integer> groupField = getIndexByRole(FieldRole.GROUP);
			// The index returned is into the group field's sub-fields, not the response's. The
			// first sub-field whose id is "_multiMeasuresSeries" or equals the group field's own
			// id wins. For example, sub-ids [g1, _multiMeasuresSeries] give 1. This throws if no
			// field has the GROUP role or no sub-field matches.
			return groupField.<Integer>map(groupIndex -> {
				// Find stacked item entry matching group id, or "_multiMeasuresSeries" if multiple exists
				int multipleMeasuresIndex = IntStream.range(0, stackedCount(groupIndex))
							.filter(idx -> isValidMultipleMeasuresGroup(getFieldId(groupIndex, idx), getFieldId(groupIndex)))
							.findFirst()
							.orElseThrow(() -> new IllegalDataAccessRequest("Expected to find _multiMeasuresSeries, or group id if no other groups"));
						return multipleMeasuresIndex;
			}).orElseThrow(() -> new IllegalDataAccessRequest("No group index found"));
		}
		
		// -1 is a sentinel, so callers must check for it before using the value as an index.
		return -1;	// If response is not a stacked field
	}

	/**
	 * Returns true if <code>subFieldId</code> is the stacked field ID containing
	 * the multiple measures ID, or <code>groupId</code> if it's the only stacked field.
	 */
	private static boolean isValidMultipleMeasuresGroup(String subFieldId, String groupId) {
		// Both comparisons are exact and case-sensitive.
		return subFieldId.equals("_multiMeasuresSeries") || subFieldId.equals(groupId);
	}
}
