/*
 * Defines the shared shape of the notification data models: each one may hold the current servlet
 * request and must convert itself to and from JSON.
 */
package com.ibm.bi.notification.models;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.notification.application.NotificationException;

import javax.servlet.http.HttpServletRequest;

/**
 * Abstract base class for data model classes
 *
 */
public abstract class BaseModel {

    /**
     * Request handed to subclasses; it is null after the no-argument constructor.
     */
    protected HttpServletRequest request;
	
    protected BaseModel() {
    };

    protected BaseModel(HttpServletRequest request) {
        this.request = request;
    }
    
	public abstract void fromJSON(JsonObject json) throws NotificationException;
	public abstract JsonObject toJSON() throws NotificationException;

}
