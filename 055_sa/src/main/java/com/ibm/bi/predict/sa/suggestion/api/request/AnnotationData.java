/*
 * Holds one data set of an annotation request as a bean. It has a no-argument constructor with
 * setters for binding, plus a constructor that sets both fields.
 */
package com.ibm.bi.predict.sa.suggestion.api.request;

import com.ibm.bi.predict.types.DataItem;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * One data set of an annotation request: its id and the data items it holds.
 */
public class AnnotationData {

	@NotNull(message = "id")
	private String id;

	@NotNull(message = "dataItems")
	@Valid
	private List<DataItem> dataItems;

	public AnnotationData() {
	}

	public AnnotationData(String id, List<DataItem> dataItems) {
		this.id = id;
		this.dataItems = dataItems;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<DataItem> getDataItems() {
		return dataItems;
	}

	public void setDataItems(List<DataItem> dataItems) {
		this.dataItems = dataItems;
	}

	@Override
	public String toString() {
		// A null list is printed as "null" instead of throwing.
		return String.format("[ id: %s, dataItems: %s]", id, String.valueOf(dataItems));
	}
}
