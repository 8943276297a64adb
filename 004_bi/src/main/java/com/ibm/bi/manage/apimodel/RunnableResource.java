/*
 * Describes the resource an event runs: its name, id, search path and type, plus an ordered list
 * of ancestors. Ancestors are appended with addAncestor after construction and serialized in
 * insertion order. toJson produces one object holding the ancestor array and the four scalar
 * fields.
 */
package com.ibm.bi.manage.apimodel;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class RunnableResource
{
    public static final String ANCESTORS = "ancestors";
    public static final String DEFAULT_NAME = "defaultName";
    public static final String ID = "id";
    public static final String SEARCHPATH = "searchPath";
    public static final String TYPE = "type";

    /**
     * Non-static, so creating an Ancestor needs an enclosing RunnableResource instance, which
     * addAncestor supplies. It reuses the outer key constants for its JSON keys.
     */
    public class Ancestor
    {
        private final String defaultName;
        private final String id;
        private final String type;

        public Ancestor(String defaultName, String id, String type)
        {
            this.id = id;
            this.type = type;
            this.defaultName = defaultName;
        }

        public JsonObject toJson()
        {
            JsonObject ancestor = new JsonObject();
            ancestor.set(DEFAULT_NAME, this.getDefaultName());
            ancestor.set(ID, this.getId());
            ancestor.set(TYPE, this.getType());
            return ancestor;
        }

        public String getDefaultName()
        {
            return defaultName;
        }

        public String getId()
        {
            return id;
        }

        public String getType()
        {
            return type;
        }

    }

    private final String defaultName;
    private final String runnableId;
    private final String runnableSearchPath;
    private final String runnableType;
    /**
     * The only mutable state: it starts empty and grows through addAncestor. getAncestors returns
     * this same list, so changes made through it also appear in toJson.
     */
    private List<Ancestor> runnableAncestors = new ArrayList<Ancestor>();

    public RunnableResource(String defaultName, String id, String searchPath, String type)
    {
        this.defaultName = defaultName;
        this.runnableId = id;
        this.runnableSearchPath = searchPath;
        this.runnableType = type;
    }

    public JsonObject toJson()
    {
        JsonObject jsonRunnable = new JsonObject();

        // The ancestors key is always written, with an empty array when no ancestor was added.
        jsonRunnable.set(ANCESTORS, ancestorsToJson());
        jsonRunnable.set(DEFAULT_NAME, this.getDefaultName());
        jsonRunnable.set(ID, this.getId());
        jsonRunnable.set(SEARCHPATH, this.getSearchPath());
        jsonRunnable.set(TYPE, this.getType());

        return jsonRunnable;
    }

    /**
     * Converts each ancestor to JSON in list order; with no ancestors it returns an empty array.
     */
    private JsonArray ancestorsToJson()
    {
        JsonArray jsonAncestors = new JsonArray();

        for (Ancestor ancestor : this.getAncestors())
        {
            jsonAncestors.add(ancestor.toJson());
        }

        return jsonAncestors;
    }

    /**
     * Duplicates are not checked, so adding the same ancestor twice lists it twice.
     */
    public void addAncestor(String defaultName, String id, String type)
    {
        runnableAncestors.add(new Ancestor(defaultName, id, type));
    }

    public List<Ancestor> getAncestors()
    {
        return runnableAncestors;
    }

    public String getDefaultName()
    {
        return defaultName;
    }

    public String getId()
    {
        return runnableId;
    }

    public String getSearchPath()
    {
        return runnableSearchPath;
    }

    public String getType()
    {
        return runnableType;
    }
};
