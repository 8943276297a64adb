package com.ibm.bi.platform.commons.shared;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates user preferences as stored in the preferences cookie. The <code>expand</code> and
 * <code>compress</code> functions useful for decoding or encoding the cookie.
 */
public class UserPreferences extends JsonObject {

    private static final long serialVersionUID = -6933379781976426986L;

    /**
     * The name of the user preferences cookie
     */
    public static final String USER_PREFS_COOKIE_NAME = "up";

    private static final Logger LOGGER = LoggerFactory.getLogger(UserPreferences.class);

    private static final String PRODUCTLOCALE_PROPERTY = "productLocale";
    private static final String CONTENTLOCALE_PROPERTY = "contentLocale";
    private static final String DISPLAYNAME_PROPERTY = "defaultName";
    private static final String USERNAME_PROPERTY = "userName";

    private static HashSet<String> ignoreNames = new HashSet<String>();

    static {
        // Property names to ignore when setting
        ignoreNames.add("linesPerPage");
        ignoreNames.add("listViewSeparator");
        ignoreNames.add("showWelcomePage");
        ignoreNames.add("displayMode");
        ignoreNames.add("showOptionSummary");
        ignoreNames.add("automaticPageRefresh");
        ignoreNames.add("columnsPerPage");
        ignoreNames.add("_meta");
    }

    public UserPreferences() {
        super();
    }

    /**
     * Takes the value of an <i>up</i> cookie and parses it into a UserPreferences object.
     */
    public UserPreferences(String cookieString) {
        super();
        try (InputStream in = expandCookieString(cookieString);
                        InputStreamReader sr = new InputStreamReader(in);) {
            putAll((JsonObject)new JsonParser().parse(sr));
        }
        catch (IOException ex) {
            LOGGER.error("Failed to parse preferences cookie: {}", cookieString);
            LOGGER.debug("Failed to parse preferences cookie.", ex);
        }
    }

    public UserPreferences(JsonObject other) {
        putAll(other);
    }

    public void putAll(JsonObject jsonObj) {
        for (Map.Entry<String, Object> entry : jsonObj.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Object put(String key, Object value) {
        if (!ignoreNames.contains(key))
            return super.put(key, value);

        return null;
    }

    public String getPreference(String name) {
        return (String)get(name);
    }

    public String getProductLocale() {
        return (String)get(PRODUCTLOCALE_PROPERTY);
    }

    public String getContentLocale() {
        return (String)get(CONTENTLOCALE_PROPERTY);
    }

    public String getUserDisplayName() {
        return (String)get(DISPLAYNAME_PROPERTY);
    }

    public String getUserName() {
        return (String)get(USERNAME_PROPERTY);
    }

    /**
     * Returns the base-64 coded string representing the UserPreferences object to create a
     * &quot;up&quot; cookie.
     */
    public String cookieValue() throws IOException {
        return compressCookieString(toString());
    }

    /**
     * Helper function that base-64 decodes the cookie string and returns a stream that
     * decompresses it.
     * 
     * @param cookieString The result of the #cookieValue function.
     */
    protected InputStream expandCookieString(String cookieString) throws IOException {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(cookieString);
            return new GZIPInputStream(new ByteArrayInputStream(bytes));
        }
        catch (IllegalArgumentException e) {
            LOGGER.warn("Invalid preferences cookie ({}) : {}", cookieString, e.getMessage());
            throw new IOException(e);
        }
    }

    protected String compressCookieString(String cookieString) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (GZIPOutputStream compressor = new GZIPOutputStream(baos)) {
            IOUtils.write(cookieString, compressor);
        }
        return new String(Base64.getEncoder().encode(baos.toByteArray()), "UTF-8");
    }
}
