package com.ibm.bi.search;

import com.ibm.bi.search.util.RequestContext;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.annotation.WebListener;

@WebListener
public class SearchRequestListener implements ServletRequestListener {
    
    @Override
    public void requestInitialized(ServletRequestEvent arg0) {
        // Nothing to do when a request starts.
    }
    
    @Override
    public void requestDestroyed(ServletRequestEvent arg0) {
        // Runs as each request ends, on the request's thread; a task on a pooled thread closes its
        // own RequestContext (BaseTask.call).
        RequestContext.close();
    }
    
}
