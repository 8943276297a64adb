/*
 * Describes a resource for JSON output: its mimetype plus a set of named links, each with a url
 * and a type. Links live in a map keyed by name, so adding an existing name replaces the earlier
 * link. toJSON nests each link's type and url under its name. The fromJSON methods of all three
 * classes do nothing, so these objects are built only in code and written out.
 */
package com.ibm.bi.platform.scheduling.models;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class _Meta implements BaseModel
{
    private String mimetype;
    
    /**
     * Inner, non-static class, so instances exist only through an enclosing _Meta, which creates
     * one per object.
     */
    public class _MetaLinks implements BaseModel
    {
        /**
         * HashMap keeps no fixed order, so the key order in the links JSON is not guaranteed.
         */
        private Map<String,_MetaLink> links = new HashMap<String,_MetaLink>();
        
        @Override
        public void fromJSON(JsonObject json) throws ScheduleException { }

        @Override
        public JsonObject toJSON() throws ScheduleException 
        {
            JsonObject metaLinks = new JsonObject();
            
            Iterator<Map.Entry<String, _MetaLink>> it = links.entrySet().iterator();
            while (it.hasNext()) {
              Map.Entry<String, _MetaLink> pairs = it.next();
              metaLinks.put(pairs.getKey(), pairs.getValue().toJSON());
            }
            
            return metaLinks;
        }
        
        public void add(String name,  _MetaLink link) {
            links.put(name, link);
        }
    }
    
    public class _MetaLink implements BaseModel
    {
        protected String url;
        protected String type;
        
        public _MetaLink(String url, String type) {
            this.url = url;
            this.type = type;
        }
        
        @Override
        public void fromJSON(JsonObject json) throws ScheduleException { }
        @Override
        public JsonObject toJSON() throws ScheduleException 
        {
            JsonObject json = new JsonObject();
            json.put("type", type);
            json.put("url", url);
            
            return json;
        }
        @ApiModelProperty(required = true, value = "Url of the link")
        public String getUrl()
        {
            return url;
        }

        @ApiModelProperty(required = true, value = "Type of the link")
        public String getType()
        {
            return type;
        }
    }
    
    /**
     * Initialized at declaration so that addLink works from either constructor.
     */
    private _MetaLinks links = new _MetaLinks();
    
    public _Meta(String mimetype) 
    {
        this.mimetype = mimetype;
    }
    
    public _Meta(String mimetype, String selfUrl, String selfType) 
    {
        this(mimetype);
        // Produces links {"self": {"type": selfType, "url": selfUrl}} alongside the mimetype.
        addLink("self", selfUrl, selfType);
    }

    @Override
    public void fromJSON(JsonObject json) throws ScheduleException { }
    
    @Override
    public JsonObject toJSON() throws ScheduleException
    {
        JsonObject json = new JsonObject();
        
        json.put("mimetype", mimetype);
        json.put("links", getLinks().toJSON());
        
        return json;
    }
    
    public void addLink(String name, String url, String type) {
        links.add(name, new _MetaLink(url, type));
    }

    @ApiModelProperty(required = true, value = "MIME type of the resource")
    public  String getMimetype()
    {
        return mimetype;
    }

    @ApiModelProperty(required = true, value = "Links of the resource", dataType = "")
    public _MetaLinks getLinks()
    {
        return links;
    }


}
