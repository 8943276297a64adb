package com.ibm.bi.admin.account.cmservice;

import com.ibm.bi.admin.commons.model.search.SearchFilter;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;

import java.util.List;

/**
 * search APIs
 * 
 *
 * @param <T>
 */
public interface CMSearchable<T> {

    /**
     * General Search method
     * 
     * @param searchPath
     * @param filter
     * @param limit
     * @param properties
     *            session based properties (namespace, fields etc)
     * @return
     */

    public List<T> search(String searchPath, SearchFilter filter, int limit, EndpointProperty properties);

    /**
     * Search Method, like general search method, the difference is that the
     * properties are ruled out, in another word, ignore the endpoint settings.
     * 
     * @param searchPath
     * @param filter
     * @param attributes
     * @param limit
     * @param properties
     * @return
     */

    public List<T> searchEX(String searchPath, SearchFilter filter, List<String> attributes, int limit,
            EndpointProperty properties);

}
