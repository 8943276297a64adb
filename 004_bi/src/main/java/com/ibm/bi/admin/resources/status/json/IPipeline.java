package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.json.JsonObject;

import java.io.IOException;

/**
 * a pipeline stage which process JsonObject by filter/translater/sorter
 * 
 *
 */
public interface IPipeline {
	
	/***
	 * process the JsonObject and produce the processed JsonObject
	 * 
	 * @param processedChars - JsonObject
	 * @return processedChars - JsonObject
	 * @throws IOException
	 */
	public JsonObject process(JsonObject processedChars) throws IOException;
	
	/***
	 * get the type of the pipeline stage
	 * 
	 * @return processedChars - PipelineType
	 */
	public PipelineType getType();
}
