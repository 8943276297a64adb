/*
 * Fetches the input of one HTS task and exposes its link list and optional additional data.
 * Response items are the "link" elements under getInputResponse, so each index-based property
 * lookup reads one link. getLinks turns every link into a JSON object with store ids, and getData
 * reads the additionalData element from the same stored envelope.
 */
package com.ibm.bi.notification.commands;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.notification.utils.MediaTypeText;
import com.ibm.bi.notification.utils.StoreID;

import java.net.URI;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTSLinksCommand extends HTSSimpleCommand
{
    private static final Logger logger = LoggerFactory.getLogger(HTSLinksCommand.class);
    
    /**
     * Sentinel returned by getReportId when the first link is not an output.
     */
    public static final String NO_PARENT_REPORT_ID = "NO_PARENT_REPORT_ID";
    
    public HTSLinksCommand(URI uri, String passport, String identifier)
    {
        super(uri, passport, identifier);
    }

    @Override
    protected String getTemplatePath()
    {
        return "templates/hts/getInput.xml.vt";
    }

    /**
     * Overrides the row XPath so that result items are the link elements of the task input rather
     * than query rows.
     */
    @Override
    protected String getResponseItemsXpath()
    {
        return "/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='getInputResponse']/*/*/*/*[local-name()='linksList']/*[local-name()='link']";
    }
    
    /**
     * Looks only at the first link: an "output" link gives its parentId, while any other class,
     * null included, gives NO_PARENT_REPORT_ID.
     */
    public String getReportId()
    {
        String objectClass = getPropertyText(0, "objectClass");
        String strReportId = NO_PARENT_REPORT_ID;
        if (objectClass != null && objectClass.equals("output"))
        {
            strReportId = getPropertyText(0, "parentId");
        }
        return strReportId;
    }

    public JsonArray getLinks()
    {
        JsonArray links = new JsonArray();
        int cnt = getResultCount();
        for (int i = 0; i < cnt; i++)
        {
            JsonObject link = new JsonObject();
            String display = getPropertyText(i, "display");
            String objectClass = getPropertyText(i, "objectClass");
            String format = getPropertyText(i, "format");
            // A null or empty object class is treated as "report".
            objectClass = (objectClass != null && !objectClass.equals(""))?objectClass:"report";
            // For an output, "id" is the output's store id and "reportId" comes from its parent.
            // For anything else, both fields hold the link's own store id.
            if (objectClass.equals("output"))
            {
                StoreID reportId = new StoreID(getPropertyText(i, "parentId"));
                StoreID outputId = new StoreID(getPropertyText(i, "id"));
                link.put("id", outputId.getStoreId());
                link.put("reportId", reportId.getStoreId());
                logger.debug("output link: {} : >{}< >{}<", display, reportId.getStoreId(), outputId.getStoreId());
            }
            else
            {
                StoreID reportId = new StoreID(getPropertyText(i, "id"));
                link.put("id", reportId.getStoreId());
                link.put("reportId", reportId.getStoreId());
                logger.debug("report link: {} : >{}<", display, reportId.getStoreId());
            }
            link.put("displayName", display);
            link.put("objectClass", objectClass);
            link.put("format", format);
            links.add(link);
        }
        return links;
    }
    
    /**
     * Returns the additionalData text and its contentType attribute, or null when the response has
     * no such element.
     */
    public MediaTypeText getData()
    {
        Element data = (Element)envelope.selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='getInputResponse']/*/*/*/*[local-name()='additionalData']");
        if (data != null)
        {
            return new MediaTypeText(data.getText(), data.attributeValue("contentType"));
        }
        else
        {
            return null;
        }
    }
}
