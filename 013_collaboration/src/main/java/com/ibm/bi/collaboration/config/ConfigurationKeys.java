/*
 * Reads individual configuration values over REST from the configuration keys endpoint, using a
 * client obtained for the incoming servlet request, and turns them into typed answers. Each public
 * method builds a keys URL and fetches it through getConfigKeys, which logs an IOException and
 * returns null. A null response or a missing key yields a fixed fallback: an empty platform list,
 * false for the mail check, and true for email resolution.
 */
package com.ibm.bi.collaboration.config;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Configuration Keys class allows querying of common values.
 */
public class ConfigurationKeys
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationKeys.class);

    /**
     * Key names are appended directly after "keys=", and several keys are comma-separated.
     */
    private static final String KEYS_URL = "/bi/v1/configuration/keys?keys=";

    private static final String KEY_SUPPORTED_PLATFORMS = "Collaboration.supportedPlatforms";
    private static final String KEY_RESOLVE_ACCOUNT_EMAILS = "Collaboration.emailEditor.resolveAccountEmails";
    private static final String KEY_SMTP_SERVER = "NC.smtpMailServer";
    private static final String KEY_DEFAULT_SENDER = "NC.defaultSender";

    /**
     * The stock server and sender pair. isMailServerConfigured counts the default server as
     * configured only when the sender differs from DEFAULT_MAIL_SENDER.
     */
    private static final String DEFAULT_MAIL_SERVER = "mailserver:25";
    private static final String DEFAULT_MAIL_SENDER = "notifications@mailer.example";

    /**
     * The mail and email-resolution checks treat this placeholder value the same as an absent key.
     */
    private static final String MISSING_VALUE = "myDefault";

    // Original HTTP servlet request.
    private final HttpServletRequest httpServletRequest;

    public ConfigurationKeys(HttpServletRequest httpServletRequest)
    {
        this.httpServletRequest = httpServletRequest;
    }

    public List<String> getSupportedPlatforms()
    {
        List<String> result = new ArrayList<>();

        String url = KEYS_URL + KEY_SUPPORTED_PLATFORMS;
        final JsonObject jsonResponse = getConfigKeys(url);
        final String supportedPlatforms = jsonResponse != null ? jsonResponse.getString(KEY_SUPPORTED_PLATFORMS) : null;
        if (supportedPlatforms != null)
        {
            // The value is a comma-separated list with each entry trimmed, so "a, b " gives ["a",
            // "b"]. An empty value gives a list holding one empty string, not an empty list.
            final String[] splitValues = supportedPlatforms.split(",");
            for (String v : splitValues)
            {
                result.add(v.trim());
            }
        }

        return result;
    }

    public boolean isMailServerConfigured()
    {
        final String query = String.join(",", KEY_SMTP_SERVER, KEY_DEFAULT_SENDER);
        String url;
        try
        {
            // The two keys are joined with a comma and URL-encoded together, so the comma is sent
            // as %2C; the single-key lookups append their key unencoded.
            url = KEYS_URL + URLEncoder.encode(query, StandardCharsets.UTF_8.name());
        }
        catch (UnsupportedEncodingException caught)
        {
            // Should not be possible.
            throw new AssertionError("StandardCharsets.UTF_8.name() is not supported", caught);
        }
        final JsonObject mailConfig = getConfigKeys(url);
        if (mailConfig == null)
        {
            return false;
        }
        final String server = mailConfig.getString(KEY_SMTP_SERVER);
        // A missing, empty or placeholder server gives false. A server equal to the default gives
        // true only with a real, non-default sender. Any other server gives true without checking
        // the sender, so a non-default server with no sender returns true.
        if (server == null || server.isEmpty() || MISSING_VALUE.equals(server))
        {
            return false;
        }
        else if (DEFAULT_MAIL_SERVER.equals(server))
        {
            final String sender = mailConfig.getString(KEY_DEFAULT_SENDER);
            if (sender == null || sender.isEmpty() || MISSING_VALUE.equals(sender) ||
                DEFAULT_MAIL_SENDER.equals(sender))
            {
                return false;
            }
        }
        return true;
    }

    public boolean getResolveAccountEmails()
    {
        String url = KEYS_URL + KEY_RESOLVE_ACCOUNT_EMAILS;
        final JsonObject jsonResponse = getConfigKeys(url);
        final String resolveEnabled = jsonResponse != null ? jsonResponse.getString(KEY_RESOLVE_ACCOUNT_EMAILS) : null;
        if (resolveEnabled == null || resolveEnabled.isEmpty() || MISSING_VALUE.equals(resolveEnabled))
        {
            // Defaults to true.
            return true;
        }
        else
        {
            // Boolean.valueOf ignores case and returns false for anything other than "true", so
            // "TRUE" gives true and "yes" gives false.
            return Boolean.valueOf(resolveEnabled);
        }
    }

    private JsonObject getConfigKeys(String url)
    {
        JsonObject response = null;
        try (final RESTClient restClient = createRESTClient())
        {
            // An IOException from the fetch or from closing the client is caught the same way, and
            // the null return tells callers the keys could not be read.
            response = restClient.getResource(url, MediaType.APPLICATION_JSON);
        }
        catch (IOException caught)
        {
            LOGGER.error("Failed to retrieve configuration key(s): " + url, caught);
        }
        return response;
    }

    RESTClient createRESTClient()
    {
        // Each lookup obtains a client for the original request from the factory's shared
        // instance.
        return RESTClientFactory.getInstance().getClient(this.httpServletRequest);
    }
}
