/*
 * Acts as the SORTER pipeline stage but returns its input object unchanged.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.json.JsonObject;

public class DataItemSorter implements IPipeline
{

    @Override
    public JsonObject process(JsonObject inputJson)
    {
        return inputJson;
    }

    @Override
    public PipelineType getType()
    {
        return PipelineType.SORTER;
    }

}
