/*
 * Removes the HTS task with the given identifier by rendering the remove template with the
 * identifier context.
 */
package com.ibm.bi.notification.commands;

import java.net.URI;

public class HTSDeleteCommand extends HTSSimpleCommand
{
    public HTSDeleteCommand(URI uri, String passport, String identifier)
    {
        super(uri, passport, identifier);
    }

    @Override
    protected String getTemplatePath()
    {
        return "templates/hts/remove.xml.vt";
    }
}
