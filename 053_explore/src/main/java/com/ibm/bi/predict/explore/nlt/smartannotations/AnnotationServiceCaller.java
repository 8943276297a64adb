package com.ibm.bi.predict.explore.nlt.smartannotations;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.explore.ChartInsightsContext;
import com.ibm.bi.predict.sa.suggestion.api.request.AnnotationData;
import com.ibm.bi.predict.sa.suggestion.api.request.AnnotationRequest;
import com.ibm.bi.predict.sa.suggestion.domain.Annotations;
import com.ibm.bi.predict.sa.suggestion.service.AnnotationService;
import com.ibm.bi.predict.types.DataItem;
import com.ibm.bi.predict.types.DataItemType;
import com.ibm.bi.predict.types.RoleType;
import com.ibm.bi.predict.types.Slot;
import com.ibm.bi.predict.types.SlotType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Calls the smart annotations service to get annotations from the given data access provider.
 */
public class AnnotationServiceCaller {

	private final AnnotationService service;

	private final Locale locale;

	/**
	 * @param service The Annotation service to call
	 * @param locale Locale for calling the service
	 */
	public AnnotationServiceCaller(AnnotationService service, Locale locale) {
		this.service = service;
		this.locale = locale;
	}

	/**
	 * @param dataAccessProvider the data access provider.
	 * @param params ChartInsightsContext containing user specified defaults
	 * @return all the annotations.
	 */
	public Annotations run(DataAccessProvider dataAccessProvider, ChartInsightsContext params) {
		return this.service.getSuitableAnnotations(buildRequest(dataAccessProvider, params), locale);
	}

	/**
	 * @param dataAccessProvider the data access provider to run the annotations generation against.
	 * @param params ChartInsightsContext containing user specified defaults
	 * @return the request to send to the annotations generation
	 */
	static AnnotationRequest buildRequest(DataAccessProvider dataAccessProvider, ChartInsightsContext params) {
		List<DataItem> dataItems = new ArrayList<>();
		List<Slot> slots = new ArrayList<>();
		MetaData metaData = dataAccessProvider.getMetaData();
		for (int fieldIndex = 0; fieldIndex < metaData.fieldCount(); fieldIndex++) {
			String fieldId = metaData.getFieldIdentifier(fieldIndex);
			// Identifiers containing ':' get neither a data item nor a slot. This keeps both lists
			// in step, one entry per field.
			if (!fieldId.contains(":")) {
				FieldType fieldType = metaData.getFieldType(fieldIndex);
				// The field identifier serves as both the data item id and the item id. Slots
				// refer to it by that id.
				dataItems.add(makeDataItem(fieldId, fieldId, fieldType, metaData.getFieldAggregation(fieldIndex)));
				slots.add(makeSlot(fieldId, fieldType, params.getRole(fieldId)));
			}
		}

		AnnotationRequest request = new AnnotationRequest();
		// The version and the single data set id are fixed values. Every request carries exactly
		// one data set.
		request.setVersion("0.0.1");
		request.setData(Collections.singletonList(new AnnotationData("a generated ID", dataItems)));
		request.setUse(slots);

		return request;
	}

	private static DataItem makeDataItem(String id, String fieldId, FieldType fieldType,
			AggregationType aggregation) {
		DataItem dataItem = new DataItem();
		dataItem.setId(id);
		dataItem.setItemId(fieldId);
		dataItem.setType(dataItemType(fieldType));
		dataItem.setAggregate(aggregation);
		return dataItem;
	}

	/**
	 * Any field type other than CATEGORICAL or NUMERICAL maps to DATETIME.
	 */
	private static DataItemType dataItemType(FieldType fieldType) {
		if (fieldType == FieldType.CATEGORICAL) {
			return DataItemType.CATEGORICAL;
		} else if (fieldType == FieldType.NUMERICAL) {
			return DataItemType.CONTINUOUS;
		} else {
			return DataItemType.DATETIME;
		}
	}

	private static Slot makeSlot(String fieldId, FieldType fieldType, RoleType role) {
		Slot slot = new Slot();
		slot.setName(fieldId);
		slot.setDataItems(Collections.singletonList(fieldId));
		// Only numerical fields get a continuous slot. Date-time fields become categorical slots,
		// even though their data item is DATETIME.
		slot.setType(fieldType == FieldType.NUMERICAL ? SlotType.CONTINUOUS : SlotType.CATEGORICAL);
		slot.setRole(role);
		return slot;
	}

}
