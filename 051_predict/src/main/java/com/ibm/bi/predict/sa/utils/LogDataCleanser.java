/*
 * Builds a copy of a request's annotation data for logging. Each entry keeps its id, and each of
 * its data items is copied with only its id, type and aggregate; itemId is set to an empty string.
 * The request itself is left unmodified. If the request's data is null, a debug message is logged
 * and an empty list is returned.
 */
package com.ibm.bi.predict.sa.utils;

import com.ibm.bi.predict.sa.suggestion.api.request.AnnotationData;
import com.ibm.bi.predict.sa.suggestion.api.request.AnnotationRequest;
import com.ibm.bi.predict.types.DataItem;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class LogDataCleanser {

	private final static Logger LOGGER = PredictLoggerFactory.getLogger(LogDataCleanser.class);
	
	private LogDataCleanser() {
	}

	public static List<AnnotationData> cleanseDataForLogging(final AnnotationRequest request) {
		
		if (request.getData() != null) {
			return request.getData().stream().map(ad -> new AnnotationData(ad.getId(), copyDataItems(ad)))
					.collect(Collectors.toList());
		}
			
		LOGGER.debug("No data found in request");
		return Collections.emptyList();
	}

	private static List<DataItem> copyDataItems(AnnotationData ad) {
		return ad.getDataItems().stream().map(di -> copyDataItem(di)).collect(Collectors.toList());
	}

	/**
	 * Fields not set here keep whatever values a new DataItem starts with.
	 */
	private static DataItem copyDataItem(DataItem di) {
		DataItem copiedDataItem = new DataItem();
		copiedDataItem.setId(di.getId());
		copiedDataItem.setItemId("");
		copiedDataItem.setType(di.getType());
		copiedDataItem.setAggregate(di.getAggregate());
		return copiedDataItem;
	}
}
