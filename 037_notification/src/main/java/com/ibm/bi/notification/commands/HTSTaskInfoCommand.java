/*
 * Fetches one HTS task by identifier and converts its single task element into a full notification
 * JSON object that includes the body and data.
 */
package com.ibm.bi.notification.commands;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.notification.application.NotificationException;
import com.ibm.bi.notification.models.Notification;

import java.net.URI;

public class HTSTaskInfoCommand extends HTSSimpleCommand
{
    public HTSTaskInfoCommand(URI uri, String passport, String identifier)
    {
        super(uri, passport, identifier);
    }

    @Override
    protected String getTemplatePath()
    {
        return "templates/hts/getTaskInfo.xml.vt";
    }

    /**
     * Result items are the "task" elements two levels below the SOAP Body, not query rows.
     */
    @Override
    protected String getResponseItemsXpath()
    {
        return "/*[local-name()='Envelope']/*[local-name()='Body']/*/*[local-name()='task']";
    }

    /**
     * Converts the first task with its body and data; the type is MESSAGE unless the task's
     * operation marks it as PUSH.
     */
    public JsonObject getNotification() throws NotificationException
    {
        return convertNotification(0, true, Notification.Type.MESSAGE);
    }
}
