package com.ibm.bi.config.acl;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.config.setup.ArchaiusSetup;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AccessDefinition - for access control
 *
 */
public class AccessDefinition
{
    /**
     * Access maps hold permission strings by key: "NOREAD" and "NOWRITE" deny everyone, "SA" needs
     * a system admin, and a value starting with "can" is a capability name.
     */
    private final static Logger LOG = LoggerFactory.getLogger(AccessDefinition.class);
    
    public static final String DEF_FILENAME = "configuration/configACLDef.json" ;
    
    // permission strings
    public static final String PERM_SYSADMIN = "SA";
    public static final String PERM_NOREAD = "NOREAD";
    /**
     * The whole ACL value is the capability, so an entry "canSQL" passes only when the user's
     * capabilities contain exactly "canSQL".
     */
    public static final String PERM_UC_LEADING = "can"; // user capability , e.g. canSQL 
    public static final String PERM_NOWRITE = "NOWRITE";
    
    /**
     * These sets and maps are static, so every instance shares them, and loading a file through
     * one instance changes the answers of all others.
     */
    private static Set<String> keySetRead = new HashSet<String> ();
    private static Set<String> keySetWrite = new HashSet<String> ();
    private static HashMap<String, String> aclReadAccess = new HashMap<String, String> ();
    private static HashMap<String, String> aclWriteAccess = new HashMap<String, String> ();
    
    /**
     * Per instance, unlike the ACL data; it turns false only when the ACL file is missing or
     * through setAccessCheckStatus.
     */
    private boolean accessCheckEnabled = true;
    
    private ArrayList<String > predefinedSecureKeys ;
    
    /**
     * set up the predefined secure keys only, no ACL file is loaded
     */
    public AccessDefinition()
    {
        getPredefinedSecureKeys();
    }
    
    /**
     * set up read and write access permissions from the given configACL JSON file
     * 
     * @param absolutePath, JSON file path
     */
    public AccessDefinition(String absolutePath)
    {
        getPredefinedSecureKeys();
        loadDefinition (absolutePath);
    }
    
    /**
     * Expects a JSON object with "read" and "write" members, each mapping a key name to its
     * permission string. A missing file turns access checks off; any other failure is only logged
     * and leaves checks on.
     */
    public void loadDefinition (String absolutePath)
    {
        Object obj = null;
        JsonParser jsonParser = new JsonParser();
        try (FileReader reader = new FileReader(absolutePath))
        {
            LOG.info("loading config acl file, {}",  absolutePath );
            obj = jsonParser.parse(reader);
            // A top-level value that is not an object fails this cast and ends in the generic
            // catch below.
            JsonObject keys = (JsonObject) obj;

            // Read is loaded before write, so a missing or bad "write" member still leaves the new
            // read set in place. Key sets are replaced, but the maps only gain or overwrite
            // entries.
            keySetRead = loadACLData ((JsonObject)keys.get("read"), aclReadAccess);
            keySetWrite = loadACLData ((JsonObject)keys.get("write"), aclWriteAccess);
        } 
        catch( FileNotFoundException fe )
        {
            // it is normal if file doesn't exist, assuming ACL is not enabled
            LOG.debug("file: {} doesn't exist.", absolutePath);
            accessCheckEnabled = false;
        }
        catch (Exception e)
        {
            LOG.error( "Exception when loading file, {} . Exception message: {}", absolutePath, e.getMessage());
        }
    }
    
    /**
     * Each value is stored in its toString() form, so a non-string permission is compared as text.
     */
    protected Set<String> loadACLData (JsonObject aclJson, HashMap<String, String> aclmap) throws Exception
    {
        Set<String> keyset = aclJson.keySet();
        for (String key: keyset)
        {
            aclmap.put(key, aclJson.get(key).toString());
        }
        return keyset;
    }

    public boolean isAccessCheckEnabled()
    {
        return accessCheckEnabled;
    }
    
    public void setAccessCheckStatus( boolean bEnabled )
    {
        accessCheckEnabled = bEnabled;
    }
    
    public Set<String> getReadAccessKeys ()
    {
        return keySetRead ;
    }
    
    public boolean shouldCheckReadAccess (String keyName)
    {
        return keySetRead.contains (keyName) ;
    }
    
    public boolean shouldCheckWriteAccess (String keyName)
    {
        return keySetWrite.contains (keyName) ;
    }
    
    public String getReadAccess (String key)
    {
        return aclReadAccess.get (key);
    }
    
    public String getWriteAccess (String key)
    {
        return aclWriteAccess.get (key);
    }

    public HashMap<String, String> getKeysReadAccessJson ()
    {
        return aclReadAccess ;
    }
    
    /**
     * Matches "NOREAD" exactly and case-sensitively; a key with no read entry is readable.
     */
    public boolean noRead (String key)
    {
        boolean noRead = false ;
        
        String acl = getReadAccess( key );
        
        if ( !StringUtils.isBlank( acl ) )
        {
            noRead = acl.equals(PERM_NOREAD); // if "NOREAD" read is forbidden
        }
        
        return noRead ;
    }
    
    public boolean requireSA (String key, String acl)
    {
        boolean requireSA = false ;
        
        if ( !StringUtils.isBlank( acl ) )
        {
            requireSA = acl.equals(PERM_SYSADMIN); 
        }
        
        return requireSA ;
    }
    
    public boolean requireUCapCheck (String key, String acl)
    {
        boolean requireUC = false ;
        
        if ( !StringUtils.isBlank( acl ) )
        {
            requireUC = acl.startsWith(PERM_UC_LEADING); 
        }
        
        return requireUC ;
    }
    
    public boolean noWrite (String key, String acl)
    {
        boolean noWrite = false ;
        
        if ( !StringUtils.isBlank( acl ) )
        {
            noWrite = acl.equals(PERM_NOWRITE); // if "NOWRITE" then no writing i.e. read only
        }
        
        return noWrite ;
    }
    
    /**
     * Called by both constructors, so ConfigurationPropertyFactory must be ready before any
     * AccessDefinition is built.
     */
    private void getPredefinedSecureKeys(){
        ArchaiusSetup archaiusSetup = ConfigurationPropertyFactory.getInstance().getArchaiusSetup();
        predefinedSecureKeys = archaiusSetup.getPredefinedSecureKeys();
        LOG.debug("predefinedSecureKeys: {}", predefinedSecureKeys);
    }
    
    public boolean isPredefinedSecuredKey ( String keyName )
    {
        return predefinedSecureKeys.contains(keyName) ;
        
    }
    
    /**
     * decide given configuration key can be read or not by given user info 
     * 
     * @param key - configuration key name
     * @param isSA
     * @param capabilities - a set of user capabilities
     * @return true if it should be blocked, false if allowed
     */
    public boolean blockRead (String key, boolean isSA, HashSet<String> capabilities)
    {
        boolean bBlock = false;
        
        String acl = getReadAccess( key );
        
        // noRead looks the ACL up again; acl is used only by the later branches.
        if ( noRead( key ) )
        {
            bBlock = true ; // nobody is allowed to read the key, it's BLOCKED
            LOG.debug("blockRead - config parameter, {} is not allowed to read.", key);
        }
        else if ( requireSA( key, acl ) )
        {
            LOG.debug("blockRead - config parameter, {} requires system admin privilege to read", key);
            bBlock = !isSA ;
        }
        else if ( requireUCapCheck( key, acl ) )
        {
            LOG.debug("blockRead - config parameter, {} requires user capability '{}' to read", key, acl);
            bBlock = !checkUserCap( acl, capabilities ) ;
        }
        
        LOG.debug("blockRead - config parameter, {} is '{}' to read", key, bBlock? "BLOCKED":"ALLOWED");
        
        return bBlock;
    }

    /**
     * decide given configuration key can be written/updated or not by given user info 
     * 
     * @param key - configuration key name
     * @param isSA
     * @param capabilities - a set of user capabilities
     * @return true if it should be blocked, false if allowed
     */
    public boolean blockWrite (String key, boolean isSA, HashSet<String> capabilities)
    {
        boolean bBlock = false; 
        
        String acl = getWriteAccess( key );
        
        // Same order as blockRead: NOWRITE first, then SA, then capability.
        if ( noWrite( key, acl ) )
        {
            bBlock = true ; // nobody is allowed to write the key, it's BLOCKED
            LOG.debug("blockWrite - config parameter, {} is not allowed to write.", key);
        }
        else if ( requireSA( key, acl ) )
        {
            LOG.debug("blockWrite - config parameter, {} requires system admin privilege to write", key);
            bBlock = !isSA ;
        }
        else if ( requireUCapCheck( key, acl ) )
        {
            LOG.debug("blockWrite - config parameter, {} requires user capability '{}' to write", key, acl);
            bBlock = !checkUserCap( acl, capabilities ) ;
        }
        
        LOG.debug("blockWrite - config parameter, {} is '{}' to write", key, bBlock? "BLOCKED":"ALLOWED");
        
        return bBlock;
    }
    
    /**
     * check if the given user capability entry is in one of those in given capabilities
     * 
     * @param userCap - user capability entry defined in configACLDef , either for read or for write
     * @param capabilities - a set of user capabilities
     * @return true of found in the given capabilities, false otherwise
     */
    public boolean checkUserCap( String userCap, HashSet<String> capabilities)
    {
        // A null capability set blocks every capability-guarded key.
        return capabilities != null && capabilities.contains(userCap) ;
    }
    
    /**
     * Looks only for NOWRITE and ignores SA and capability rules, so it can allow what blockWrite
     * blocks.
     */
    public boolean blockUpdate (String key)
    {
        boolean toBlock = false ;
        String access = getWriteAccess(key);
        if (access != null)
        {
            toBlock = access.equals(PERM_NOWRITE);
        }
        return toBlock ;
    }
}
