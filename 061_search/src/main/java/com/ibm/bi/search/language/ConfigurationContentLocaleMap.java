/*
 * Fills the locale mapping from the contentLocaleMap configuration property, an XML text whose
 * /value/localeMap elements each carry a key and a value attribute. Construction registers the
 * build step with BIConfig, so the mapping is filled only when that readiness callback runs.
 */
package com.ibm.bi.search.language;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.common.SearchMessageKeys;
import com.ibm.bi.search.util.BIConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class ConfigurationContentLocaleMap extends AbstractContentLocaleMap
{
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final String CONTENT_LOCALE_MAP_KEY = "contentLocaleMap";

    private static final String NODE_SELECTOR = "/value/localeMap";

    private static final String NODE_ATTRIBUTE_KEY = "@key";

    private static final String NODE_ATTRIBUTE_VALUE = "@value";

    private final BIConfig biConfig;

    public ConfigurationContentLocaleMap()
    {
        this(new BIConfig());
    }

    protected ConfigurationContentLocaleMap(BIConfig biConfig)
    {
        this.biConfig = biConfig;
        initialize();
    }

    @Override
    public void initialize()
    {
        LOG.debug("Waiting for BI configuration to be ready.");
        // Lookups made before the callback runs see an empty mapping.
        biConfig.callWhenReady(this::buildContentLocaleMap);
    }

    private void buildContentLocaleMap(ConfigurationPropertyFactory configFactory)
    {
        String localeMap = configFactory.getStringProperty(CONTENT_LOCALE_MAP_KEY).get();
        LOG.debug("{}: {}", CONTENT_LOCALE_MAP_KEY, localeMap);

        try
        {
            SAXReader reader = createSaxReader();
            Document contentMap = reader.read(getLocaleMapAsInputStream(localeMap));

            // Example: <value><localeMap key="fr*" value="fr"/></value> adds fr* mapped to fr; a
            // repeated key keeps the last value read.
            List<Node> nodes = contentMap.selectNodes(NODE_SELECTOR);
            for (Node node : nodes)
            {
                localeMapping.put(node.valueOf(NODE_ATTRIBUTE_KEY), node.valueOf(NODE_ATTRIBUTE_VALUE));
            }
        }
        catch (Exception e)
        {
            // Any failure, including malformed XML or a null property value reaching getBytes, is
            // rethrown as a SearchException with INVALID_DATA_FORMAT.
            throw new SearchException(SearchMessageKeys.INVALID_DATA_FORMAT, e);
        }
    }

    private SAXReader createSaxReader() throws SAXException
    {
        SAXReader reader = new SAXReader();
        // With this feature set, the parser rejects any document containing a DOCTYPE declaration,
        // and that failure surfaces as the SearchException above.
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return reader;
    }

    private static InputStream getLocaleMapAsInputStream(String localeMap)
    {
        return new ByteArrayInputStream(localeMap.getBytes(StandardCharsets.UTF_8));
    }

}
