/*
 * Immutable snapshot of one event, built from a raw event JSON object plus values the caller has
 * already resolved: position, priority, runnable resource, status and user account. The
 * constructor reads the timing, identifier, dispatcher and tenant fields from the JSON. toJson
 * writes them back out, nesting the dispatcher fields and delegating to RunnableResource and
 * Account for their own objects. The Status enum maps each state to its lowercase JSON string.
 */
package com.ibm.bi.manage.apimodel;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.manage.utils.JsonUtils;

import java.util.stream.Stream;

public class EventRecord
{
    public static final String ACTUAL_EXECUTION_TIME = "actualExecutionTime";
    public static final String EVENT_ID = "eventID";
    public static final String POSITION = "position";
    public static final String PRIORITY = "priority";
    public static final String PROCESS_ID = "processID";
    public static final String REQUESTED_EXECUTION_TIME = "requestedExecutionTime";
    public static final String RUNNABLE = "runnable";
    public static final String SCHEDULED_EXECUTION_TIME = "scheduledExecutionTime";
    public static final String STATUS = "status";
    public static final String TENANT_ID = "tenantID";
    public static final String USER = "user";

    /**
     * Each constant carries its lowercase JSON string, and toString returns that string instead of
     * the constant name, so EXECUTING prints as executing.
     */
    public static enum Status
    {
        CANCELLED("cancelled"),
        EXECUTING("executing"),
        FAILED("failed"),
        INACTIVE("inactive"),
        PENDING("pending"),
        PURGED("purged"),
        SCHEDULED("scheduled"),
        SUCCEEDED("succeeded"),
        SUSPENDED("suspended"),
        TERMINATED("terminated"),
        WAITING("waiting");

        private String stringValue;

        Status(String value)
        {
            stringValue = value;
        }

        @Override
        public String toString()
        {
            return stringValue;
        }

        /**
         * Matches the lowercase form only: fromString("failed") gives FAILED, while "FAILED" or an
         * unknown value gives null. A null argument throws NullPointerException, because equals is
         * called on it.
         */
        public static Status fromString(String value)
        {
            return Stream.of(Status.values()).filter(status -> value.equals(status.toString())).findFirst().orElse(null);
        }
    };

    private final String actualExecutionTime;
    private final String dispatcherId;
    private final String dispatcherName;
    private final String eventId;
    private final int eventPosition;
    private final Number eventPriority;
    private final Number eventProcessId;
    private final String requestedExecutionTime;
    private final RunnableResource runnableResource;
    private final String scheduledExecutionTime;
    private final Status eventStatus;
    private final String tenantId;
    private final Account userAccount;

    /**
     * Position, priority, runnable, status and user are stored exactly as passed; only the
     * remaining fields are read from jsonEvent.
     */
    public EventRecord(int position, JsonObject jsonEvent, Number priority, RunnableResource runnableResource, Status status, Account userAccount)
    {
        this.actualExecutionTime = JsonUtils.getValidString(jsonEvent, EventRecord.ACTUAL_EXECUTION_TIME, false);
        // The dispatcher ID and name are read from the top level of jsonEvent, with the name under
        // the same defaultName key that Account uses.
        this.dispatcherId = JsonUtils.getValidString(jsonEvent, "dispatcherID", false);
        this.dispatcherName = JsonUtils.getValidString(jsonEvent, Account.DEFAULT_NAME, false);
        this.eventId = JsonUtils.getValidString(jsonEvent, EventRecord.EVENT_ID, false);
        // Position comes from the caller, not from the JSON, so it reflects wherever the caller
        // placed this event.
        this.eventPosition = position;
        this.eventPriority = priority;
        this.eventProcessId = JsonUtils.getValidNumber(jsonEvent, EventRecord.PROCESS_ID, false);
        this.requestedExecutionTime = JsonUtils.getValidString(jsonEvent, EventRecord.REQUESTED_EXECUTION_TIME, false);
        this.runnableResource = runnableResource;
        this.scheduledExecutionTime = JsonUtils.getValidString(jsonEvent, EventRecord.SCHEDULED_EXECUTION_TIME, false);
        this.eventStatus = status;
        this.tenantId = JsonUtils.getValidString(jsonEvent, EventRecord.TENANT_ID, false);
        this.userAccount = userAccount;
    }

    public JsonObject toJson()
    {
        JsonObject jsonEvent = new JsonObject();
        jsonEvent.put(ACTUAL_EXECUTION_TIME, this.getActualExecutionTime());
        // Regroups the two flat dispatcher fields into a nested object of the form {dispatcherID,
        // defaultName}.
        jsonEvent.put("dispatcher", new JsonObject().set("dispatcherID", getDispatcherId()).set(Account.DEFAULT_NAME, getDispatcherName()));
        jsonEvent.put(EVENT_ID, this.getId());
        jsonEvent.put(POSITION, this.getPosition());
        jsonEvent.put(PRIORITY, this.getPriority());
        jsonEvent.put(PROCESS_ID, this.getProcessId());
        jsonEvent.put(REQUESTED_EXECUTION_TIME, this.getRequestedExecutionTime());
        // This call and those for status and user invoke methods on their values, so runnable,
        // status and user must be non-null for toJson to succeed.
        jsonEvent.put(RUNNABLE, this.getRunnable().toJson());
        jsonEvent.put(SCHEDULED_EXECUTION_TIME, this.getScheduledExecutionTime());
        // Writes the lowercase string from Status.toString, the same form that fromString accepts.
        jsonEvent.put(STATUS, this.getStatus().toString());
        jsonEvent.put(TENANT_ID, this.getTenantId());
        jsonEvent.put(USER, this.getUser().toJson());
        return jsonEvent;
    }

    public String getActualExecutionTime()
    {
        return actualExecutionTime;
    }

    public String getDispatcherId()
    {
        return dispatcherId;
    }

    public String getDispatcherName()
    {
        return dispatcherName;
    }

    public String getId()
    {
        return eventId;
    }

    public int getPosition()
    {
        return eventPosition;
    }

    public Number getPriority()
    {
        return eventPriority;
    }

    public Number getProcessId()
    {
        return eventProcessId;
    }

    public String getRequestedExecutionTime()
    {
        return requestedExecutionTime;
    }

    public RunnableResource getRunnable()
    {
        return runnableResource;
    }

    public String getScheduledExecutionTime()
    {
        return scheduledExecutionTime;
    }

    public Status getStatus()
    {
        return eventStatus;
    }

    public String getTenantId()
    {
        return tenantId;
    }

    public Account getUser()
    {
        return userAccount;
    }
};
