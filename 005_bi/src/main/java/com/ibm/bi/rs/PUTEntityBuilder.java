/*
 * Callbacks createPUT uses: current validators for the precondition check, then update the
 * resource, its ETag and last-modified, in that order.
 */
package com.ibm.bi.rs;

import java.util.Date;

import javax.ws.rs.core.EntityTag;

public interface PUTEntityBuilder {
    
    public void updateResource() throws Exception ;
    
    public Date getLastModifiedFromResource() throws Exception;

    public EntityTag getEtagFromResource() throws Exception;
    
    public void updateEtag() throws Exception;

    public void updateLastModified() throws Exception;

}
