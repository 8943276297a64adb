/*
 * Kinds a pipeline step reports from getType: filter, sorter, translate or formatter.
 */
package com.ibm.bi.admin.resources.status.json;

public enum PipelineType {
	FILTER, SORTER, TRANSLATE, FORMATTER
}
