/*
 * Builds SOAP requests for the content manager service. A subclass supplies a Velocity template
 * path and may add entries to the template context. getRequestEntity combines the two through the
 * factory inherited from SOAPCommand. After the response has been parsed, the index-based getters
 * read common string properties of each result item through getBasicStringProperty.
 */
package com.ibm.bi.notification.commands;

import com.ibm.bi.notification.application.NotificationException;
import com.ibm.bi.notification.utils.NotificationMessageKeys;
import com.ibm.bi.notification.utils.velocity.VelocityFactoryException;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.velocity.VelocityContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CMCommand extends SOAPCommand
{
    Logger logger = LoggerFactory.getLogger(CMCommand.class);
    
    public CMCommand(URI uri, String passport)
    {
        super(uri, passport);
    }

    /**
     * Classpath location of the Velocity template rendered into the SOAP request body.
     */
    protected abstract String getTemplatePath();

    /**
     * The base context holds the passport under "CAM" and an empty "securityFilter"; subclasses
     * call this first and then add their own keys.
     */
    protected VelocityContext createQueryContext()
    {
        VelocityContext context = new VelocityContext();
        context.put("CAM", getPassport());
        context.put("securityFilter", "");
        return context;
    }

    /**
     * SOAP 1.1 requires the text/xml content type and a SOAPAction header naming the operation's
     * namespace.
     */
    @Override
    protected Header[] getHeaders()
    {
        return new Header[]
        {
              new BasicHeader("Content-Type", "text/xml")
            , new BasicHeader("SOAPAction", "http://www.ibm.com/xmlns/prod/norbevia/contentManagerService/202004/")
        };
    }

    /**
     * The context is built before rendering, so overridden createQueryContext values are in place;
     * a Velocity failure becomes a 500 NotificationException that keeps the original exception as
     * its cause.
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
            throw new NotificationException(NotificationMessageKeys.template_create_context_failed, e);
        }
    }
    
    /**
     * Each getter reads the named property of the result item at the given zero-based index, so it
     * is only meaningful after a response has been parsed.
     */
    public String getDefaultName(int index)
    {
        return getBasicStringProperty(index, "defaultName");
    }

    public String getSearchPath(int index)
    {
        return getBasicStringProperty(index, "searchPath");
    }

    public String getObjectClass(int index)
    {
        return getBasicStringProperty(index, "objectClass");
    }

    public String getStoreID(int index)
    {
        return getBasicStringProperty(index, "storeID");
    }

    public String getDataPathInfo(int index)
    {
        return getBasicStringProperty(index, "dataPathInfo");
    }

    public String getLocale(int index)
    {
        return getBasicStringProperty(index, "locale");
    }
}
