/*
 * Queries the content manager for the objects at one search path and asks for a chosen list of
 * properties. It renders the CM query template with those values added to the base context.
 */
package com.ibm.bi.notification.commands;

import java.net.URI;

import org.apache.velocity.VelocityContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMSimpleQueryCommand extends CMCommand
{
    private static final Logger logger = LoggerFactory.getLogger(CMSimpleQueryCommand.class);
    
    public static final String CTX_SearchPath = "searchPath";
    public static final String CTX_properties = "properties";
    
    
    private String searchPath;
    private String[] properties;
    
    /**
     * A single property is wrapped in a one-element array so both constructors share one code
     * path.
     */
    public CMSimpleQueryCommand(URI uri, String passport, String searchPath, String property)
    {
        this(uri, passport, searchPath, new String[]{property});
    }

    public CMSimpleQueryCommand(URI uri, String passport, String searchPath, String[] properties)
    {
        super(uri, passport);
        this.searchPath = searchPath;
        this.properties = properties;
        logger.debug("searchPath: >{}<, properties: >{}<", searchPath, properties);
    }
    
    @Override
    protected String getTemplatePath()
    {
        return "templates/cm/query.xml.vt";
    }

    /**
     * Adds the search path and the property array to the passport context; the array goes to the
     * template as is, without escaping.
     */
    @Override
    protected VelocityContext createQueryContext()
    {
        VelocityContext context = super.createQueryContext();
        context.put(CTX_SearchPath, searchPath);
        context.put(CTX_properties, properties);
        return context;
    }
}
