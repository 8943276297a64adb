package com.ibm.bi.admin.commons.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A list answer: the items under "data", e.g. {"data":[...]}.
 */
public class RetListData<T> {

	@JsonInclude(JsonInclude.Include.ALWAYS)
	private List<T> data;

	public RetListData(List<T> data) {
		this.data = data;
	}

	public List<T> getData() {
		return data;
	}
}
