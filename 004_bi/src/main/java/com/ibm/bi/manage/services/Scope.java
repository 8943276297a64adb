package com.ibm.bi.manage.services;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.manage.utils.BiServiceUtils;
import com.ibm.bi.manage.utils.JsonUtils;
import com.ibm.bi.platform.commons.messages.Message;

import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A scope is a single JSON member whose key selects the Type and whose string value is the filter
 * value, as in {"eventID": "12345"}.
 */
public class Scope {
	private static final Logger logger = LoggerFactory.getLogger(Scope.class);

	private Type type;
	private String value;

	public enum Type {
		SEARCHPATH("searchPath"),	// searchPath - data retrieved from a keyword search using the specified 'searchPath'
		EVENT_ID("eventID"), 		// eventID - data retrieved from a specific eventID
		PARENT_EVENT_ID("parentEventID"), 	// parentEventID - data retrieved from events by a specific parentEventID
		PENDING("restartEventID"),			// restartEventID - data retrieved for pending events using the specified 'restartEventID'
		PURGED("restartParentEventID");		// restartParentEventID - data retrieved for purged events using the specified 'restartParentEventID'

		private String stringValue;

		Type(String stringValue) {
			this.stringValue = stringValue;
	    }

	    @Override
	    public String toString() {
	        return stringValue;
	    }

	    /**
	     * Matches on the JSON key, not the constant name: "restartEventID" gives PENDING and
	     * "PENDING" gives null. Returns null when nothing matches; a null argument throws
	     * NullPointerException.
	     */
	    public static Type fromString(String stringValue) {
	    	return Stream.of(Type.values())
		            .filter(status -> stringValue.equals(status.toString()))
		            .findFirst()
		            .orElse(null);
	    }
	}

	/**
	 * Scope constructor.
	 * @param scopeObject
	 * {
    "eventID": "12345"
	 * }
	 */
	public Scope(JsonObject scopeObject) {
		try {
			// Only the first key is used and any others are ignored. An empty object makes next()
			// throw, which the catch below turns into the same filter error.
			final String typeString = scopeObject.keySet().iterator().next();
			final Type typeFromJson = Type.fromString(typeString);
			if (typeFromJson == null) {
				if(logger.isErrorEnabled()) {
					logger.error("\n#Scope(JsonObject):\ncould not get scope type\nscopeObject={}", BiServiceUtils.sanitize(scopeObject.toString()));
				}
				throw new AdminException(new Message(MessageKeys.INVALID_FIELD_VALUE, "filters").getMessage());
			}
			setType(typeFromJson);
			final String value = JsonUtils.getValidString(scopeObject, typeString, true);
			setValue(value);
		} catch (Exception e) {
			if(logger.isErrorEnabled()) {
				BiServiceUtils.logInternalErrorException(logger, "Scope(JsonObject)", e);
			}
			throw new AdminException(new Message(MessageKeys.INVALID_FIELD_VALUE, "filters").getMessage());
		}
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getValue(){
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
