package com.ibm.bi.admin.commons.contentclient;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;

import java.util.List;
import java.util.Map;

/**
 * ClientService is an interface to be implemented by various client. For example: SoapBridgeClient.
 * 
 */
public interface ClientService {

    /**
     * Gets cm object.
     * 
     * @param searchPath the express formatted searchPath
     * @return the whole content requested
     */
    @Deprecated
    public String get( String searchPath );

    /**
     * Posts a json object to Content Manager.
     *
     * @param content the whole content or property: value pairs to be posted
     * @param pathOrStoreid the searchpath or storeid
     * @return result of content posting
     */
    public String post( String content, String pathOrStoreid );

    /**
     * Deletes cm object by store id. The store id can be in the formatted store id "i1234...FC123..." or a complete
     * searchpath storeID("i1234...FC123...")
     * 
     * @param pathOrStoreID
     * @return a json object containing the status 200 if delete succeed
     */
    public String delete( String pathOrStoreID );

    /**
     * Delete cm object by searchpath (complete or partial) "/content/publicfolders[@name='exampleto be deleted']".
     * 
     * @param searchPath
     * @return a json object containing the status 200 if delete succeed
     */
    public String deleteBySearchPath( String searchPath );

    /**
     * Query results of cm head.
     * 
     * @param params - could be rest API format of searchpath or storeid
     */
    public void head( Map<String, String> params );

    /**
     * Update cm object.
     * 
     * @param content the full content to be updated "{"searchPath":"i1234...FC123...","SPI":NotScalable}" or just update
     *            the specfied properties "{"SPI":Scalable}".
     * @param pathOrID the path e.g."/content/folders[@name='example'] or the store id
     * @return a String result of updated content procedure
     */
    public String put( String content, String pathOrID );

    /**
     * Query cm object by searchpath.
     * 
     * @param searchPath
     * @param objectToSkip
     * @param maxObjects
     * @return a json array format result
     */
    public String queryObjects( String searchPath, int objectToSkip, int maxObjects );

    /**
     * Query cm object with options
     * 
     * @param searchPath
     * @param options
     * @param properties
     * @param sortBy
     * @return the whole content requested
     */
    public String queryObjectWithOptions( String searchPath, List properties, List sortBy, Map options,
            EndpointProperty endpointProperty );

    /**
     * List backup archives.
     * 
     * @return the archives list
     */
    public String listArchives();

    /**
     * Query cm object with options
     * 
     * @param searchPath
     * @param options
     * @param requestTimeout
     * @param properties
     * @param sortBy
     * @return the whole content requested
     */
    public String queryObjectWithOptions( String searchPath, List properties, List sortBy, Map options,
            int requestTimeout, EndpointProperty endpointProperty );

}
