/*
 * Requests the description of one HTS task by rendering the getTaskDescription template with its
 * identifier.
 */
package com.ibm.bi.notification.commands;

import java.net.URI;

public class HTSTaskDescription extends HTSSimpleCommand
{
    public HTSTaskDescription(URI uri, String passport, String identifier)
    {
        super(uri, passport, identifier);
    }

    @Override
    protected String getTemplatePath()
    {
        return "templates/hts/getTaskDescription.xml.vt";
    }
}
