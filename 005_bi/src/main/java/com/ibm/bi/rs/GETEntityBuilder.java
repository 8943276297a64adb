/*
 * Callbacks createGET uses for a conditional GET: validators and cache settings first, then build
 * only when preconditions pass.
 */
package com.ibm.bi.rs;

import java.util.Date;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;

public interface GETEntityBuilder {
    
    public Object build() throws Exception;
    
    public Date getLastModifiedFromResource() throws Exception;

    public EntityTag getEtagFromResource() throws Exception;

    public CacheControl getCacheControl();


}
