package com.ibm.bi.search.common;

import com.ibm.bi.search.util.SearchConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.solr.client.solrj.SolrResponse;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;

/**
 * Utility to trace requests/responses for REST and Solr calls.
 */
public class RestLogger {
    private static final String RX_SEARCH_REQUEST = "RX: {} {}";
    private static final String RX_SEARCH_REQUEST_WITH_PAYLOAD = "RX: {} {} + Payload: {}";

    private static final String TX_SEARCH_RESPONSE = "TX: {}";
    private static final String TX_SEARCH_RESPONSE_WITH_PAYLOAD = "TX: {} + Payload: {}";

    private static final String TX_SOLR_REQUEST = "TX SOLR: ";
    private static final String RX_SOLR_RESPONSE = "RX SOLR: {}";
    private static final String RX_SOLR_RESPONSE_ELAPSED = "RX SOLR ({} ms): {}";
    private static final String RX_SOLR_EXCEPTION = "RX SOLR ERROR: {}, Caused by: {}";

    private static final String DOT_DOT_DOT = "...";
    private static final String MORE = " more characters";

    private final Logger logger;

    /**
     * Constructor.
     * @param logger logger to use
     */
    public RestLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Log search request without payload.
     * @param request HttpServletRequest or null to log method as "null"
     * @param uriInfo UriInfo or null to log URI as "null"
     */
    public void logSearchRequest(HttpServletRequest request, UriInfo uriInfo) {
        logSearchRequest(request, uriInfo, null);
    }

    /**
     * Log search request including (trimmed) payload.
     * @param request HttpServletRequest or null to log method as "null"
     * @param uriInfo UriInfo or null to log URI as "null"
     * @param payload optional payload to be logged (as string) or null to exclude
     */
    public void logSearchRequest(HttpServletRequest request, UriInfo uriInfo, String payload) {
        // Nothing is formatted or trimmed when trace is off, which keeps large payloads from being
        // turned into strings.
        if (isTraceEnabled()) {
            String requestUri = getRequestUri(uriInfo);
            // replace line breaks and tabs so the URI cannot forge log lines
            String safeRequestUri = replacePatternBreakingCharacters(requestUri);
            String requestMethod = getRequestMethod(request);
            if (payload != null) {
                logger.trace(RX_SEARCH_REQUEST_WITH_PAYLOAD, requestMethod, safeRequestUri, trim(payload));
            } else {
                logger.trace(RX_SEARCH_REQUEST, requestMethod, safeRequestUri);
            }
        }
    }

    private String replacePatternBreakingCharacters(String requestUri) {
        // Every newline, carriage return and tab becomes "_". For example, "a\nb" logs as "a_b".
        return requestUri.replaceAll("[\n\r\t]", "_");
    }

    /**
     * Log search response status and trimmed response payload, if any.
     * @param response JAX-RS response instance
     */
    public void logSearchResponse(Response response) {
        if (isTraceEnabled()) {
            int status = response.getStatus();
            String responsePayload = getResponsePayload(response);

            if (responsePayload.isEmpty()) {
                logger.trace(TX_SEARCH_RESPONSE, status);
            } else {
                logger.trace(TX_SEARCH_RESPONSE_WITH_PAYLOAD, status, responsePayload);
            }
        }
    }

    private static String getRequestMethod(HttpServletRequest request) {
        // Null is passed through, and the logger prints it as "null".
        return (request != null) ? request.getMethod() : null;
    }

    private static String getRequestUri(UriInfo uriInfo) {
        URI requestUri = (uriInfo != null) ? uriInfo.getRequestUri() : null;

        // String.valueOf turns a missing URI into the text "null", so replaceAll never sees a null
        // string.
        return String.valueOf(requestUri);
    }

    private static String getResponsePayload(Response response) {
        Object entity = response.getEntity();

        // A missing entity yields "", which makes logSearchResponse use the shorter format without
        // a payload. An entity whose toString is empty is treated the same way.
        return (entity != null) ? trim(entity.toString()) : "";
    }

    private static String trim(String payload) {
        // The limit is read on every call, so configuration changes take effect without rebuilding
        // this logger.
        int maxTraceMsgLength = SearchConfig.getMaxTraceMsgLength();

        if (payload.length() > maxTraceMsgLength) {
            int charsLeft = payload.length() - maxTraceMsgLength;

            // With a limit of 10 and a 25-character payload, the result is the first 10 characters
            // followed by "...15 more characters".
            return payload.substring(0, maxTraceMsgLength) + DOT_DOT_DOT + charsLeft + MORE;
        } else {
            return payload;
        }
    }

    /**
     * Log Solr request including payload.
     * @param msg message to be printed - should contain place holder for all parameters
     * @param args array of parameters used for generating message (these parameters will be trimmed)
     */
    public void logSolrRequest(String msg, Object[] args) {
        if (isTraceEnabled()) {
            // msg is appended after the "TX SOLR: " prefix and needs one placeholder per argument.
            // args must not be null, because trimAll reads its length.
            logger.trace(TX_SOLR_REQUEST + msg, trimAll(args).toArray());
        }
    }

    private List<String> trimAll(Object[] args) {
        List<String> trimmed = new ArrayList<>(args.length);

        for (Object arg : args) {
            // String.valueOf makes null arguments print as "null" instead of failing inside trim.
            trimmed.add(trim(String.valueOf(arg)));
        }

        return trimmed;
    }

    /**
     * Log Solr response (trimmed) with elapsed time.
     * @param response response passed back from Solr
     */
    public void logSolrResponse(SolrResponse response) {
        if (isTraceEnabled()) {
            // Assumes getResponse() is non-null. The elapsed time is logged untrimmed, ahead of
            // the body.
            logger.trace(RX_SOLR_RESPONSE_ELAPSED, response.getElapsedTime(), trim(response.getResponse().toString()));
        }
    }

    /**
     * Log Solr response (trimmed).
     * @param response response passed back from Solr as a list of strings
     */
    public void logSolrResponse(List<String> response) {
        if (isTraceEnabled()) {
            logger.trace(RX_SOLR_RESPONSE, trim(response.toString()));
        }
    }
    
    /**
     * Log Solr response (trimmed).
     * @param response response passed back from Solr as a named list
     */
    public void logSolrResponse(NamedList<Object> response) {
        if (isTraceEnabled()) {
            logger.trace(RX_SOLR_RESPONSE, trim(response.toString()));
        }
    }

    /**
     * Log Solr exception.
     * @param e exception to be logged (including message)
     * @param msg message that accompanies the exception (for example, the URL or doc count and first entry id, etc.)
     */
    public void logSolrException(Exception e, String msg) {
        if (isTraceEnabled()) {
            // Only the exception message is logged, with no stack trace, and msg comes first in
            // the line.
            logger.trace(RX_SOLR_EXCEPTION, msg, e.getMessage());
        }
    }

    /**
     * Determines if the tracing should be enabled.
     * @return true if it should be enabled, false otherwise
     */
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }
}// end
