/*
 * Wraps a RESTClient so subclasses can fetch a path and get the response body back as a
 * JsonObject. Each call has two stages, fetch and then parse. Each stage turns its failure into a
 * SearchException with its own message. Request headers are set on the shared client right before
 * each fetch.
 */
package com.ibm.bi.search.rest;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.search.common.SearchException;

import java.io.IOException;

public class RESTBase
{
    private RESTClient client;
  
    protected RESTBase(RESTClient restClient)
    {      
        this.client = restClient;  
    }
  
    /**
     * Asks for JSON by default. The two-argument form, when given a null media type, skips setting
     * the accept header.
     */
    protected JsonObject getResource(String path)
    {
        return getResource(path, "application/json");
    }
  
    protected JsonObject getResource(String path, String mediaType)
    {
        try {
            // Clear any If-Modified-Since header so the resource is always fetched.
            this.client.setRequestHeader("If-Modified-Since", null);
     
            if(mediaType != null) 
            {
                this.client.setRequestHeader("accept", mediaType);
            }
     
            this.client.getResource(path);
        }
        catch(Exception e)
        {
            throw SearchException.wrap(e, "Failed to get resource");
        }
     
        // Parsing is wrapped separately from the fetch, so the message tells a failed request
        // apart from an unreadable body. Only an IOException is wrapped here.
        try {
            return this.client.getResponseAsJsonObject();
        } catch (IOException e) {
            throw SearchException.wrap(e, "Failed to parse response");
        }
    }
}
