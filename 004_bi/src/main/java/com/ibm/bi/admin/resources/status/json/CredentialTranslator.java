/*
 * Replaces the "credential" field of schedule search results with a "scheduledBy" display name. It
 * collects the IDs of results that have both id and credential and batches one content-manager
 * query per ID. It then cuts each returned credential search path at "/credential" to get the
 * owner path and resolves those paths to default names through StatusUtils. Results without a
 * resolved name get the localized UNAVAILABLE message. Any failure becomes a JsonBridgeException.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.resources.status.utils.StatusUtils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used for translating credential into 
 * credential owner's defaultName for schedules with credential.
 */
public class CredentialTranslator implements IPipeline
{
    private BiBus biBus;
    private Locale requestLocale;
    
    private static final Logger logger = LoggerFactory.getLogger(CredentialTranslator.class);
    /**
     * The properties requested for each schedule; the credential's searchPath is what identifies
     * its owner.
     */
    private static final JsonArray PROP_ARRAY_FOR_CREDENTIAL = new JsonArray(new Object[]{"searchPath", "storeID", "credential"});
    
    /**
     * Query maps built per schedule and sent together in one queryMultiple call.
     */
    List requests = new ArrayList<>();
    /**
     * Schedule ID to owner search path, with the "/credential" suffix removed.
     */
    private Map<String, String> scheduleCredentialSPMap = new HashMap<String, String>();
    /**
     * Schedule ID to the owner's default name, filled from defaultNameMapping.
     */
    private Map<String, String> credentialDefaultNameMap = new HashMap<String, String>();
    
    /**
     * Deduplicates schedule IDs, so a schedule listed twice is queried once.
     */
    private Set<String> scheduleSet = new HashSet<String>();

    public CredentialTranslator(BiBus biBus)
    {
        this.biBus = biBus;
        // Without an explicit locale, the fallback text is localized for English.
        this.requestLocale = new Locale("en");
    }
    
    public CredentialTranslator(BiBus biBus, Locale requestLocale)
    {
        this.biBus = biBus;
        this.requestLocale = requestLocale;
    }
    
    /**
     * Replaces the credential of each schedule in the search result
     * with the default name of the credential owner.
     */
	@Override
	public JsonObject process(JsonObject searchResult) throws IOException
	{
	    try
	    {
            JsonArray results = searchResult.getArray("results");
            if (results != null)
            {
                for (int i = 0; i < results.size(); i++)
                {
                    JsonObject obj = results.getObject(i);
                    
                    // Both keys are required; results without a credential need no lookup.
                    if (obj.containsKey("id") && obj.containsKey("credential"))
                    {
                        scheduleSet.add(obj.getString("id"));
                    }
                }
                
                for (String schedule : scheduleSet)
                {
                    // Addresses each schedule by its store ID.
                    Map credential = biBus.contentManager.queryRequest("storeID('" + schedule + "')", PROP_ARRAY_FOR_CREDENTIAL, null, null);
                    requests.add(credential);
                }
                
                // Skips the batch call when no result carried a credential.
                if (!requests.isEmpty())
                {
                    List<JsonObject> reply  = biBus.contentManager.queryMultiple(requests);
                    
                    for (JsonObject obj : reply)
                    {
                        try
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("obj : " + obj.toString());
                            }
                            JsonArray reponse = obj.getArray("queryResult");
                            // Each step of the chain is checked so that replies without a
                            // credential entry are passed over silently.
                            if (reponse != null && reponse.size() > 0  && reponse.getObject(0).containsKey("credential") && reponse.getObject(0).getArray("credential") != null && reponse.getObject(0).getArray("credential").size() > 0 && reponse.getObject(0).getArray("credential").getObject(0) != null)
                            {
                                String credentialSearchPath = reponse.getObject(0).getArray("credential").getObject(0).getString("searchPath"); //$NON-NLS-1$
                                // Keeps the part of the path before the first "/credential". For
                                // example, "A/B/credential" gives "A/B". Paths without that
                                // segment are not mapped.
                                if (credentialSearchPath.contains("/credential")) //$NON-NLS-1$
                                {
                                    credentialSearchPath = credentialSearchPath.substring(0, credentialSearchPath.indexOf("/credential")); //$NON-NLS-1$
                                    
                                    logger.trace("credentialSearchPath : " + credentialSearchPath); //$NON-NLS-1$
                                    // Keyed by the id in the reply, which links the owner path
                                    // back to the schedule.
                                    scheduleCredentialSPMap.put(reponse.getObject(0).getString("id"), credentialSearchPath);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // A bad reply is logged and skipped, so the remaining schedules are
                            // still translated.
                            logger.error("Failed to parse JsonObject : " + obj.toString(), e); //$NON-NLS-1$
                        }
                    }
                }

                if (logger.isDebugEnabled())
                {
                    logger.debug("credentialParentMap : " + scheduleCredentialSPMap.toString()); //$NON-NLS-1$
                }
                
                Map<String, String> defaultNameMapping = StatusUtils.getDefaultNamesBySearchPaths(biBus, scheduleCredentialSPMap.values());
                
                if (logger.isDebugEnabled())
                {
                    logger.debug("defaultNameMapping : " + defaultNameMapping.toString());
                }
                
                for (String scheduleID : scheduleCredentialSPMap.keySet())
                {
                    String userSearchPath = scheduleCredentialSPMap.get(scheduleID);
                    // Paths with no resolved name leave the schedule out of
                    // credentialDefaultNameMap, which sends it to the fallback below.
                    if (defaultNameMapping.containsKey(userSearchPath))
                    {
                        credentialDefaultNameMap.put(scheduleID, defaultNameMapping.get(userSearchPath));
                    }
                }
                
                if (logger.isDebugEnabled())
                {
                    logger.debug("credentialDefaultNameMap : " + credentialDefaultNameMap.toString());
                }
                
                for(int i = 0; i < results.size(); i++)
                {
                    JsonObject obj = results.getObject(i);
                    
                    // Only "credential" is checked here, so every result carrying one loses it. A
                    // result without an id gets the fallback name.
                    if (obj.containsKey("credential"))
                    {
                        String scheduleId = obj.getString("id");
                        String defaultName = credentialDefaultNameMap.containsKey(scheduleId) ? credentialDefaultNameMap.get(scheduleId) : MessageKeys.UNAVAILABLE.buildMessage().getLocalizedMessage(requestLocale);
                        obj.put("scheduledBy", defaultName);
                        // The credential is removed after the name is set, so the reply never
                        // carries both fields for a schedule.
                        obj.remove("credential");
                    }
                }
            }
            return searchResult;
	    }
        catch (Exception e)
        {
            // The exception carries the full search result text and the cause's message.
            throw new JsonBridgeException(searchResult.toString(), e.getMessage(), e);
        }
	}

    @Override
    public PipelineType getType()
    {
        return PipelineType.TRANSLATE;
    }
}
