/*
 * Base for SOAP commands against the HTS task service. It supplies the headers and builds a
 * context holding the passport, the XSRF token and an empty security filter. A subclass's template
 * path and context are rendered into the request body. It also gives the default XPath for result
 * rows and a shared converter that turns one parsed row into a notification JSON object, which the
 * query and task-info commands both use.
 */
package com.ibm.bi.notification.commands;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.notification.application.NotificationException;
import com.ibm.bi.notification.models.Notification;
import com.ibm.bi.notification.utils.NotificationMessageKeys;
import com.ibm.bi.notification.utils.velocity.VelocityFactoryException;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.velocity.VelocityContext;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class HTSCommand extends SOAPCommand
{
    Logger logger = LoggerFactory.getLogger(HTSCommand.class);

    public HTSCommand(URI uri, String passport)
    {
        super(uri, passport);
    }

    abstract protected String getTemplatePath();

    /**
     * Unlike the content manager base context, this one also carries the XSRF token, and getting
     * that token may throw a NotificationException.
     */
    protected VelocityContext createQueryContext() throws NotificationException
    {
        VelocityContext context = new VelocityContext();
        context.put("CAM", getPassport());
        context.put("XSRF-TOKEN", getXsrfToken());
        context.put("securityFilter", "");
        return context;
    }

    /**
     * Matches "row" elements three levels below the SOAP Body, whatever their namespaces;
     * subclasses whose responses have another shape override this.
     */
    @Override
    protected String getResponseItemsXpath()
    {
        return "/*[local-name()='Envelope']/*[local-name()='Body']/*/*/*[local-name()='row']";
    }

    @Override
    protected Header[] getHeaders()
    {
        return new Header[]
        {
              new BasicHeader("Content-Type", "text/xml")
            , new BasicHeader("SOAPAction", "http://www.ibm.com/xmlns/prod/norbevia/internal/hts/_1")
        };
    }
    
    /**
     * The NotificationException thrown here has no cause attached, so its JSON "cause" reads
     * "Unexpected fault" and does not give the Velocity error text.
     */
    @Override
    protected HttpEntity getRequestEntity() throws NotificationException
    {
        try
        {
            VelocityContext context = createQueryContext();
            return getFactory().makeRequestEntity(getTemplatePath(), context);
        }
        catch (VelocityFactoryException e)
        {
            logger.error("Failed to create velocity context", e);
            throw new NotificationException(NotificationMessageKeys.template_create_context_failed);
        }
    }
    
    /**
     * Maps the row at the given index to id, sender, created, subject, unread and type. Body, data
     * and dataType are added only when includeData is set, and data and dataType also need an
     * additionalData element.
     */
    protected JsonObject convertNotification(int index, boolean includeData, Notification.Type type)
    {
        JsonObject notification = new JsonObject();
        notification.put("id", getPropertyText(index, "id"));
        notification.put("sender", getPropertyText(index, "formattedCreatedBy"));
        notification.put("created", getPropertyText(index, "createdOn"));
        notification.put("subject", getPropertyText(index, "presentationSubject"));
        if (includeData)
        {
            notification.put("body", getPropertyText(index, "presentationDescription"));
            Element additionalData = getPropertyNode(index, "additionalData");
            if (additionalData != null)
            {
                notification.put("data", additionalData.getText());
                notification.put("dataType", additionalData.attributeValue("contentType"));
            }
        }
        // Any read level other than "LOOKED_AT", including a missing one, counts as unread.
        notification.put("unread", !"LOOKED_AT".equals(getPropertyText(index, "taskReadLevelForCurrentUser")));
        // A row whose task operation matches PUSH's operation is reported as PUSH; any other row
        // gets the type the caller passed in.
        notification.put("type", (Notification.Type.PUSH.getOperation().equals(getPropertyText(index, "taskOperation")) ? Notification.Type.PUSH : type).toString());
        return notification;
    }
}
