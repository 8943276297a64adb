/*
 * Holds the four string properties of a user account and renders them as a JSON object. The public
 * key constants are reused by other models. Setters fill the fields one at a time, and toJson
 * reads them back through the getters.
 */
package com.ibm.bi.manage.apimodel;

import com.ibm.bi.json.JsonObject;

public class Account
{
    public static final String DEFAULT_NAME = "defaultName";
    public static final String ID = "id";
    public static final String SEARCH_PATH = "searchPath";
    public static final String USER_NAME = "userName";

    private String defaultName;
    /**
     * Stored as accountId but exposed through getId and setId, and written under the key id.
     */
    private String accountId;
    private String searchPath;
    private String userName;

    /**
     * Builds a new JsonObject on each call, and any field never set is passed to put as null.
     */
    public JsonObject toJson()
    {
        JsonObject jsonAccount = new JsonObject();
        jsonAccount.put(ID, getId());
        jsonAccount.put(DEFAULT_NAME, getDefaultName());
        jsonAccount.put(SEARCH_PATH, getSearchPath());
        jsonAccount.put(USER_NAME, getUserName());
        return jsonAccount;
    }

    public String getId()
    {
        return accountId;
    }

    public void setId(String id)
    {
        this.accountId = id;
    }

    public String getDefaultName()
    {
        return defaultName;
    }

    public void setDefaultName(String defaultName)
    {
        this.defaultName = defaultName;
    }

    public String getSearchPath()
    {
        return searchPath;
    }

    public void setSearchPath(String searchPath)
    {
        this.searchPath = searchPath;
    }
    
    public String getUserName()
    {
        return userName;
    }
    
    public void setUserName(String userName)
    {
        this.userName = userName;
    }
}
