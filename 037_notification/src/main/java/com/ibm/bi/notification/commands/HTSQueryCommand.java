/*
 * Pages through the INBOX of one user in the HTS task service, newest tasks first, and can limit
 * the results to one notification type. The where clause is built from the URL-encoded CAM id and
 * optionally the type's operation, and goes into the query template with the paging values. After
 * the response has been parsed, getNotifications turns the rows into summary JSON objects. The
 * factory methods create links and delete commands for the same service URI.
 */
package com.ibm.bi.notification.commands;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.notification.application.NotificationException;
import com.ibm.bi.notification.models.Notification;
import com.ibm.bi.notification.utils.NotificationMessageKeys;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.velocity.VelocityContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTSQueryCommand queries the inbox of the given user
 */
public class HTSQueryCommand extends HTSCommand
{
    private static final Logger logger = LoggerFactory.getLogger(HTSQueryCommand.class);

    public static final String CTX_SelectClause = "selectClause";
    public static final String CTX_WhereClause = "whereClause";
    public static final String CTX_OrderByClause = "orderByClause";
    public static final String CTX_MaxTasks = "maxTasks";
    public static final String CTX_TaskIndexOffset = "taskIndexOffset";

    /**
     * Sorts by creation date, newest first.
     */
    protected static final String defaultOrderByClause = "Task.CreateDate desc";

    /**
     * Always the default ordering; no constructor or setter changes it.
     */
    private final String orderByClause = defaultOrderByClause;
    private final String camId;
    /**
     * These defaults are always replaced by the constructor arguments.
     */
    private long maxTasks = 100;
    private long taskIndexOffset = 0;
    /**
     * A null type means no operation filter in the where clause.
     */
    private Notification.Type type = Notification.Type.MESSAGE;

    public HTSQueryCommand(URI uri, String passport, String camId, long maxTasks, long taskIndexOffset, Notification.Type type)
    {
        super(uri, passport);
        this.camId = camId;
        this.maxTasks = maxTasks;
        this.taskIndexOffset = taskIndexOffset;
        this.type = type;
        
        logger.debug("maxTasks: >{}<, taskIndexOffset: >{}<, type: >{}<", maxTasks, taskIndexOffset, type);
    }

    @Override
    protected String getTemplatePath()
    {
        return "templates/hts/query.xml.vt";
    }

    @Override
    protected VelocityContext createQueryContext() throws NotificationException
    {
        VelocityContext context = super.createQueryContext();
        context.put(CTX_SelectClause, "");
        context.put(CTX_WhereClause, generateWhereClause());
        context.put(CTX_OrderByClause, orderByClause);
        context.put(CTX_MaxTasks, maxTasks);
        context.put(CTX_TaskIndexOffset, taskIndexOffset);
        return context;
    }

    /**
     * With camId "u:1" the clause reads "Task.folderName=INBOX AND Task.folderUser=u%3A1" plus "
     * AND Task.operation=" and the type's operation when a type is set. The encoding turns a space
     * into "+", and the clause fails with NullPointerException if camId is null.
     */
    protected String generateWhereClause() throws NotificationException
    {
        try {

            if (type != null)
            {                            
                return String.format("Task.folderName=INBOX AND Task.folderUser=%s AND Task.operation=%s",
                        URLEncoder.encode(camId, "utf-8"), type.getOperation());
            } else
            {
                return String.format("Task.folderName=INBOX AND Task.folderUser=%s",
                        URLEncoder.encode(camId, "utf-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // The encoding failure is reported as a generic 500 unexpected_error without its
            // cause.
            throw new NotificationException(NotificationMessageKeys.unexpected_error);
        }
    }

    
    /**
     * With unreadOnly set, rows whose read level is "LOOKED_AT" are skipped. Rows are converted
     * without body or data, and their order follows the response.
     */
    public JsonArray getNotifications(boolean unreadOnly)
    {
        JsonArray notifications = new JsonArray();
        int cnt = getResultCount();
        logger.debug("{} notifications", cnt);
        for (int i = 0; i < cnt; i++)
        {
            boolean taskRead = "LOOKED_AT".equals(getPropertyText(i, "taskReadLevelForCurrentUser"));
            if (!unreadOnly || !taskRead)
            {
                JsonObject notification = convertNotification(i, false, type);
                notifications.add(notification);
                logger.debug("added {} to array", notification.getString("id"));
            }
        }
        return notifications;
    }
    
    /**
     * The new command targets this command's URI but uses the passport given by the caller.
     */
    public HTSLinksCommand createLinksCommand(String passport, String identifier) throws NotificationException
    {
        return new HTSLinksCommand(uri, passport, identifier);
    }

    public HTSDeleteCommand createDeleteCommand(String passport, String identifier) throws NotificationException
    {
        return new HTSDeleteCommand(uri, passport, identifier);
    }
}
