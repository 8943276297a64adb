package com.ibm.bi.search.extract;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.search.util.SearchConfig;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A report output saved in the Content Manager. Its data (base64) and data type are read through the CM REST
 * interface (the contentManager setting's ".../servlet" becomes ".../cm/1.0/") as a trusted call of this service.
 */
public class SavedOutput {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String SERVICE_NAME = "search";
    private static final String CM_V1_PATH = "cm/1.0/";
    private static final int CM_PATH_SUBLENGTH = "servlet".length();

    private final String id;

    public SavedOutput(String id) {
        this.id = id;
    }

    /**
     * The text of the output: text, HTML, XML, CSV and JSON outputs with their markup removed and white space
     * collapsed. Other data types, and outputs that cannot be read, give "", so that they count as processed.
     */
    public String analyzeOutputDataFile() {
        try (RESTClient client = RESTClientFactory.getInstance().getClient(new RESTClientConfig())) {
            client.makeTrusted(SERVICE_NAME);
            final String dataType = getProperty(client, "dataType");
            if (!isText(dataType)) {
                LOG.debug("Output {} of data type {} has no text to index.", id, dataType);
                return "";
            }
            final String data = getProperty(client, "data");
            final String text = new String(Base64.getMimeDecoder().decode(StringUtils.defaultString(data)), StandardCharsets.UTF_8);
            return text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        } catch (Exception e) {
            LOG.warn("Could not read the data of output {}.", id, e);
            return "";
        }
    }

    private String getProperty(RESTClient client, String property) throws IOException {
        final JsonObject value = client.getResource(getCMBaseURL() + "objects/" + id + "/" + property, "application/json");
        return value == null ? null : value.getString("value");
    }

    private static boolean isText(String dataType) {
        return dataType != null && (dataType.startsWith("text/") || dataType.endsWith("xml") || dataType.endsWith("json"));
    }

    private static String getCMBaseURL() {
        final String cmUrl = SearchConfig.getCMUrl();
        return cmUrl.substring(0, cmUrl.length() - CM_PATH_SUBLENGTH) + CM_V1_PATH;
    }
}
