/*
 * Assembles the JSON body returned for an activities query: a summary object, an array of activity
 * data, and a set of navigation links. Callers construct it with the summary and data, set
 * whichever link paths apply, and then call toJson. toJson nests the links under _metadata.links,
 * next to summary and data. The Swagger annotations on the getters document each field of the API
 * model.
 */
package com.ibm.bi.manage.apimodel;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApiModel
public class ActivitiesQueryResponse
{
    private static final Logger logger = LoggerFactory.getLogger(ActivitiesQueryResponse.class);

    public static final String FIRST_PAGE = "first";
    public static final String DATA = "data";
    public static final String LAST_PAGE = "last";
    public static final String LINKS = "links";
    public static final String METADATA = "_metadata";
    public static final String NEXT_PAGE = "next";
    public static final String PREVIOUS_PAGE = "previous";
    public static final String RELEASE = "release";
    public static final String SELF = "self";
    public static final String SUMMARY = "summary";

    /**
     * The constructor overwrites these initializers with its arguments, so summary and data hold
     * whatever the caller passed, including null.
     */
    private JsonObject summaryObject = new JsonObject();
    private JsonArray dataArray = new JsonArray();
    /**
     * Link paths start as empty strings, so toJson writes all six link keys even when no setter
     * was called. For example, a response whose previous path was never set still carries previous
     * as an empty string.
     */
    private String firstPagePath = "";
    private String lastPagePath = "";
    private String nextPagePath = "";
    private String previousPagePath = "";
    private String releasePath = "";
    private String selfPath = "";

    public ActivitiesQueryResponse(JsonObject jsonSummary, JsonArray jsonData)
    {
        this.summaryObject = jsonSummary;
        this.dataArray = jsonData;
    }

    /**
     * Each call builds new links and metadata objects from the current field values, so setters
     * called after one toJson are reflected in the next. The output shape is
     * {_metadata:{links:{first,last,next,previous,release,self}}, summary, data}.
     */
    public JsonObject toJson()
    {
        JsonObject links = new JsonObject();
        links.put(FIRST_PAGE, firstPagePath);
        links.put(LAST_PAGE, lastPagePath);
        links.put(NEXT_PAGE, nextPagePath);
        links.put(PREVIOUS_PAGE, previousPagePath);
        links.put(RELEASE, releasePath);
        links.put(SELF, selfPath);

        JsonObject metadata = new JsonObject();
        metadata.put(LINKS, links);

        // building the JSON response object to be returned.
        JsonObject ActivitiesQueryResponse = new JsonObject();
        ActivitiesQueryResponse.put(METADATA, metadata);
        ActivitiesQueryResponse.put(SUMMARY, summaryObject);
        ActivitiesQueryResponse.put(DATA, dataArray);

        // With the placeholder form, slf4j formats the response only when debug logging is
        // enabled.
        logger.debug("#toJson:\njsonResponse={}", ActivitiesQueryResponse);
        return ActivitiesQueryResponse;
    }

    /**
     * The annotation name reuses the JSON key constant, so the documented field name matches the
     * key written by toJson.
     */
    @ApiModelProperty(
            name = FIRST_PAGE,
            dataType = "String",
            value = "The absolute path for a URL that will get the first page of query results")
    public String getFirstPagePath()
    {
        return firstPagePath;
    }

    public void setFirstPagePath(String firstPagePath)
    {
        this.firstPagePath = firstPagePath;
    }

    @ApiModelProperty(
            name = LAST_PAGE,
            dataType = "String",
            value = "The absolute path for a URL that will get the last page of query results")
    public String getLastPagePath()
    {
        return lastPagePath;
    }

    public void setLastPagePath(String lastPagePath)
    {
        this.lastPagePath = lastPagePath;
    }

    @ApiModelProperty(
            name = NEXT_PAGE,
            dataType = "String",
            value = "The absolute path for a URL that will get the next page of query results")
    public String getNextPagePath()
    {
        return nextPagePath;
    }

    public void setNextPagePath(String nextPagePath)
    {
        this.nextPagePath = nextPagePath;
    }

    @ApiModelProperty(
            name = PREVIOUS_PAGE,
            dataType = "String",
            value = "The absolute path for a URL that will get the previous page of query results")
    public String getPreviousPagePath()
    {
        return previousPagePath;
    }

    public void setPreviousPagePath(String previousPagePath)
    {
        this.previousPagePath = previousPagePath;
    }

    @ApiModelProperty(
            name = RELEASE,
            dataType = "String",
            value = "The absolute path for a URL that will release the current query conversation")
    public String getReleasePath()
    {
        return releasePath;
    }

    public void setReleasePath(String releasePath)
    {
        this.releasePath = releasePath;
    }

    @ApiModelProperty(
            name = SELF,
            dataType = "String",
            value = "The absolute path for the current URL")
    public String getSelfPath()
    {
        return selfPath;
    }

    public void setSelfPath(String selfPath)
    {
        this.selfPath = selfPath;
    }

    /**
     * Summary and data have no setters, so they can only be supplied through the constructor.
     */
    @ApiModelProperty(
            name = SUMMARY,
            dataType = "JSON object",
            required = true,
            value = "Summary of queried activities")
    public JsonObject getSummary()
    {
        return summaryObject;
    }

    @ApiModelProperty(
            name = DATA,
            dataType = "JSON object",
            required = true,
            value = "Detailed result of queried activities")
    public JsonArray getData()
    {
        return dataArray;
    }
}
