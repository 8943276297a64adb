/*
 * Base for HTS commands that work on one task chosen by its identifier. The identifier is added to
 * the HTS base context under "identifier", and each subclass supplies only the template it
 * renders.
 */
package com.ibm.bi.notification.commands;

import com.ibm.bi.notification.application.NotificationException;

import java.net.URI;

import org.apache.velocity.VelocityContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HTSSimpleCommand extends HTSCommand
{
    private static final Logger logger = LoggerFactory.getLogger(HTSSimpleCommand.class);

    public static final String CTX_identifier = "identifier";

    protected String identifier;

    public HTSSimpleCommand(URI uri, String passport, String identifier)
    {
        super(uri, passport);
        this.identifier = identifier;
        
        logger.debug("id >{}<", this.identifier);
    }

    /**
     * The identifier is added as is, with no escaping, on top of the passport and XSRF token
     * entries.
     */
    @Override
    protected VelocityContext createQueryContext() throws NotificationException
    {
        VelocityContext context = super.createQueryContext();
        context.put(CTX_identifier, identifier);
        return context;
    }
}
