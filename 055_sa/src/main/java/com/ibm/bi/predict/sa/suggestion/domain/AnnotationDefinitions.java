package com.ibm.bi.predict.sa.suggestion.domain;

import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.exceptions.PredictException;
import com.ibm.bi.predict.sa.suggestion.api.request.AnnotationData;
import com.ibm.bi.predict.sa.suggestion.api.request.AnnotationRequest;
import com.ibm.bi.predict.sa.suggestion.service.AnnotationsGenerator;
import com.ibm.bi.predict.types.DataItem;
import com.ibm.bi.predict.types.RoleType;
import com.ibm.bi.predict.types.Slot;
import com.ibm.bi.predict.types.SlotType;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Wrapper class to hold a list of {@link AnnotationDefinition}s
 */
public class AnnotationDefinitions
{
	private static final Logger logger = PredictLoggerFactory.getLogger(AnnotationsGenerator.class);

	private List<AnnotationDefinition> definitions;
	
	/**
	 * Finds all {@link AnnotationDefinition} objects that match an {@link AnnotationRequest} and
	 * provides the {@link MatchingDefinition}s
	 * @param request	The full request
	 * @return	non-empty list if found at least one match, otherwise empty list
	 */
	public List<MatchingDefinition> findMatchingDefinitions(AnnotationRequest request)
	{
		// Runs before the UNKNOWN check, so a single-item untyped slot whose id is not found in
		// data throws PredictException even when the result would be empty.
		List<Slot> useFields = preProcessUseFields(request);
		
		// Any UNKNOWN aggregation anywhere in data empties the result, even on items no use slot
		// references.
		if (anyAggregationIsUnknown(request))
		{
			logger.debug("No matching annotation definitions because of an UNKNOWN aggregation type - numMatched=0");
			return Collections.emptyList();
		}
		
		// definitions must be set first; the result keeps the order of the definitions list.
		List<MatchingDefinition> matching = definitions.stream()
			.filter(isEnabledDefinition)
			.map(matchesRequirements(request, useFields))
			.filter(Optional::isPresent)
			.map(Optional::get)
			.collect(Collectors.toList());
		
		logger.debug("Finished matching annotation definitions against request - numMatched={}", matching.size());
		
		return matching;
	}
	
	/* Check the data items in the request for any unknown aggregation types. We will return no
	 * annotations if we find one with unknown aggregation
	 */
	private boolean anyAggregationIsUnknown(AnnotationRequest request)
	{
		return request.getData().stream()
				.flatMap(v -> v.getDataItems().stream())
				.anyMatch(d -> d.getAggregate() == AggregationType.UNKNOWN);
	}
	
	/* Used to filter the collection of annotation definitions to only those that are enabled.
	 */
	private Predicate<AnnotationDefinition> isEnabledDefinition = definition ->
	{
		if (definition.isDisabled())
		{
			logger.debug("Skipping disabled annotation definition - definition={}", definition.getTitle());
		}
		
		return !definition.isDisabled();
	};
	
	private Function<AnnotationDefinition, Optional<MatchingDefinition>> matchesRequirements(AnnotationRequest request, List<Slot> useFields)
	{
		// group the use fields by their role, so it's faster to lookup a field for a given role later
		Map<RoleType, List<Slot>> fieldsGroupedByRole = groupFieldsByRole(useFields);
		
		return definition ->
		{
			logger.debug("Checking request against annotation definition - definition={}", definition.getTitle());
			
			List<RequirementValidation> validations = definition.getRequirements().getValidation();
			// Fresh lists for each definition, so matches from one definition never leak into the
			// next.
			List<Slot> allMatchedFields = new ArrayList<Slot>();
			
			List<Tuple<RequirementValidation, List<Slot>>> matched = new ArrayList<>();
			
			if (!foundMatchingFields(request, useFields, fieldsGroupedByRole, definition, validations, allMatchedFields, matched)) {
				return Optional.empty();
			}
			
			
			// we matched on requirements of this annotation definition. Make sure we didn't miss any fields in the request
			return ensureFieldsAccountedFor(request, useFields, definition, allMatchedFields, matched);
		};
	}

	/*
	 * Attempts to find matching fields for each validation in {@link definition}
	 */
	private boolean foundMatchingFields(AnnotationRequest request, List<Slot> useFields,
			Map<RoleType, List<Slot>> fieldsGroupedByRole, AnnotationDefinition definition,
			List<RequirementValidation> validations, List<Slot> allMatchedFields,
			List<Tuple<RequirementValidation, List<Slot>>> matched) {
		// Stops at the first validation with no match. A slot may be claimed by several
		// validations of the same role, so allMatchedFields can hold duplicates.
		for (RequirementValidation validation : validations)
		{
			Optional<Tuple<RequirementValidation, List<Slot>>> maybeMatchedFields = matchesValidation(request, validation, fieldsGroupedByRole);
			
			if (!maybeMatchedFields.isPresent())
			{
				// failed to find a match for this requirement in the original request
				logger.debug("Failed to match request to definition - definition={}, useFields={}", definition.getTitle(), useFields);
				return false;
			}
			
			allMatchedFields.addAll(maybeMatchedFields.get()._2);
			matched.add(maybeMatchedFields.get());
		}
		return true;
	}

	private Optional<MatchingDefinition> ensureFieldsAccountedFor(AnnotationRequest request, List<Slot> useFields,
			AnnotationDefinition definition, List<Slot> allMatchedFields,
			List<Tuple<RequirementValidation, List<Slot>>> matched) {
		// Every processed use slot must be claimed by some validation; one extra slot rejects the
		// definition. With no use slots left, containsAll is true.
		if (allMatchedFields.containsAll(useFields))
		{
			logger.debug("Found matching definition for request - definition={}", definition.getTitle());
			// The dataset id comes only from the first data entry; the factory guarantees at least
			// one.
			String datasetId = request.getData().get(0).getId();
			return Optional.of(new MatchingDefinition(definition, matched, datasetId));
		}
		else
		{
			// some fields in the request were not matched, so this annotation is not produced
			logger.debug("Failed to match request. Not all fields matched against definition - definition={}, useFields={}", definition.getTitle(), useFields);
			return Optional.empty();
		}
	}

	private Map<RoleType, List<Slot>> groupFieldsByRole(List<Slot> useFields)
	{
		return useFields.stream()
				.collect(Collectors.groupingBy(Slot::getRole));
	}

	/**
	 * Order is kept. OTHER slots named Heat are dropped and only the first RESPONSE slot is kept.
	 * The flag is set before type resolution, so if that first RESPONSE slot is then dropped,
	 * later RESPONSE slots are still skipped.
	 */
	private List<Slot> preProcessUseFields(AnnotationRequest request)
	{
		boolean hasResponseField = false;
		// Create a new list without ignored OTHER slots and extra RESPONSE slots, with slot types resolved
		List<Slot> processedUseFields = new ArrayList<>();
		
		for (Slot useField : request.getUse())
		{
			if (hasOtherRole(useField) && shouldIgnoreOtherField(useField)) 		 { continue; }
			if (useField.getRole() == RoleType.RESPONSE && hasResponseField)  { continue; }
			if (useField.getRole() == RoleType.RESPONSE)				  { hasResponseField = true; }
			
			Slot modifiedSlot = determineTypeIfNeeded(useField, request);
			if (modifiedSlot != null)
			{
				processedUseFields.add(modifiedSlot);
			}
		}
		return processedUseFields;
	}
	
	private boolean hasOtherRole(Slot slot)
	{
		return slot.getRole() == RoleType.OTHER;
	}
	
	private boolean shouldIgnoreOtherField(Slot useField)
	{
		String heatSlotName = "Heat";
		return heatSlotName.equals(useField.getName());
	}
	
	/*
	 * Cases:
	 * 0. The slot has no data items: keep its type, or use CATEGORICAL if undefined
	 * 1. We have a stacked field
	 * 1a. The stacked field has CONTINUOUS type, nonsense
	 * 1b. The stacked field has CATEGORICAL type, return this slot as it is
	 * 1c. The stacked field is undefined type, return the slot with type CATEGORICAL
	 * 2. Slot has a single data item and undefined type: derive the type from the data item.
	 */
	private Slot determineTypeIfNeeded(Slot slot, AnnotationRequest request) {
		// Any type other than CATEGORICAL or CONTINUOUS, including null, counts as undefined.
		boolean typeDefined = slot.getType() == SlotType.CATEGORICAL || slot.getType() == SlotType.CONTINUOUS;
		int itemsInSlot = slot.getDataItems().size();
		
		if (itemsInSlot == 0) { 		return noItemsInSlot(slot, typeDefined); }
		else if (itemsInSlot > 1) {		return oneItemInSlot(slot); }
		else if (!typeDefined) {	
			String dataItemId = slot.getDataItems().get(0);
			// Only single-item slots with an undefined type need the data item, and a missing id
			// throws.
			DataItem dataItem = getDataItemById(dataItemId, request.getData()).orElseThrow(() -> new PredictException("Attempting to get non-existent data item - id=" + dataItemId));
			return getSlotFromDataItem(slot, dataItem);
		}
		else {		return slot;		}
	}
	
	private Slot getSlotFromDataItem(Slot slot, DataItem dataItem) {
		AggregationType aggregate = dataItem.getAggregate();
	
		// No aggregation or NONE takes the data item's own type, falling back to CATEGORICAL; any
		// other aggregation, e.g. SUM, makes the slot CONTINUOUS.
		if (aggregate == null || aggregate == AggregationType.NONE) {
			if (dataItem.getType() != null)	{
				SlotType type = dataItem.getType().toSlotType();
				return new Slot(slot.getName(), slot.getDataItems(), type, slot.getRole());
			}				
			return new Slot(slot.getName(), slot.getDataItems(), SlotType.CATEGORICAL, slot.getRole());
		}
		else {
			return new Slot(slot.getName(), slot.getDataItems(), SlotType.CONTINUOUS, slot.getRole());
		}
	}
		
	private Slot oneItemInSlot(Slot slot) {
		if (slot.getType() == SlotType.CONTINUOUS) {
			logger.warn("A stacked slot had continuous type: slot={}", slot);
			// Drop this slot from the use fields
			return null;
		}
		else if (slot.getType() == SlotType.CATEGORICAL) {
			return slot;
		}
		else {
			return new Slot(slot.getName(), slot.getDataItems(), SlotType.CATEGORICAL, slot.getRole());
		}
	}

	private Slot noItemsInSlot(Slot slot, boolean typeDefined) {
		logger.warn("Slot had zero data items defined: slot={}", slot);
		if (typeDefined) {
			return slot;
		}
		else {
			return new Slot(slot.getName(), slot.getDataItems(), SlotType.CATEGORICAL, slot.getRole());
		}
	}

	/*
	 * This assesses the requirements for each annotation definition.
	 * All tests must pass and this will throw out any definition that doesn't meet them.
	 */
	private Optional<Tuple<RequirementValidation, List<Slot>>> matchesValidation(AnnotationRequest request, RequirementValidation validation, Map<RoleType, List<Slot>> groupedByRole)
	{
		// A role the request lacks gives an empty list, so a validation with min 0 still matches.
		RoleType role = RoleType.fromString(validation.getRole());
		List<Slot> fieldsByRole = groupedByRole.getOrDefault(role, Collections.emptyList());
		List<Slot> matchedFields = new ArrayList<>();
		
		for (Slot use : fieldsByRole)
		{
			if (validateType(validation, use) && validateAggregate(validation, request, use))
			{
				matchedFields.add(use);
			}
		}
		
		// Min and max count only slots that passed type and aggregate checks; e.g. min 1, max 2
		// with three passing slots fails.
		if (validateMinMax(matchedFields, validation))
		{
			return Optional.of(Tuple.of(validation, matchedFields));
		}
		
		return Optional.empty();
	}

	private boolean validateType(RequirementValidation validation, Slot use)
	{
		SlotType actualType = use.getType();
		SlotType expectedType = SlotType.fromString(validation.getType());
		
		if (expectedType == SlotType.ANY)
		{
			// ANY accepts any non-null type.
			return  actualType != null; // must have *some* type
		}
		else
		{
			return actualType == expectedType;
		}
	}

	private boolean validateAggregate(RequirementValidation validation, AnnotationRequest request, Slot use)
	{
		List<String> expectedAggregate = validation.getAggregate();
		String dataItemAggregate = getDataItemAggregate(use, request).orElse(null);
		
		// No expected list means the item must have no aggregate, or not be found at all. An empty
		// list accepts anything; otherwise the aggregate string must be listed.
		if (expectedAggregate == null && dataItemAggregate != null)
		{
			return false;
		}
		else if (expectedAggregate != null && !expectedAggregate.isEmpty() && !expectedAggregate.contains(dataItemAggregate))
		{
			logger.debug("Aggregation type of data item does not match expected type");
			return false;
		}
		
		return true;
	}
	
	private boolean validateMinMax(List<Slot> fieldsByRole, RequirementValidation validation)
	{
		return	fieldsByRole.size() >= validation.getMin() &&
				fieldsByRole.size() <= validation.getMax();
	}
	
	private Optional<String> getDataItemAggregate(Slot use, AnnotationRequest request)
	{
		// don't need to support >1 data items on a slot, make it handle the first one
		if (use.getDataItems().isEmpty()) { return Optional.empty(); }
		String dataItemId = use.getDataItems().get(0);
		Optional<DataItem> dataItem = getDataItemById(dataItemId, request.getData());
		return dataItem.map(di -> di.getAggregate() != null ? di.getAggregate().toString() : null);
	}
	
	private Optional<DataItem> getDataItemById(String id, List<AnnotationData> data)
	{	
		// Entries are searched in order, so an id repeated across entries resolves to the
		// earliest.
		for (AnnotationData d : data) {
			Optional<DataItem> dataItem = d.getDataItems().stream().filter(di -> di.getId().equals(id)).findFirst();
			if (dataItem.isPresent()) {
				return dataItem;
			}
		}
		return Optional.empty();
	}
	
	public List<AnnotationDefinition> getAnnotations() {
		return definitions;
	}

	public void setAnnotations(List<AnnotationDefinition> annotations) {
		this.definitions = annotations;
	}
	
	@Override
	public String toString() {
		return Arrays.toString(definitions.toArray());
	}
}
