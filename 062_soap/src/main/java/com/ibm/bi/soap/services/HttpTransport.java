/*
 * Sends SOAP requests as HTTP POSTs to one dispatcher URI with a shared HttpClient. Each
 * `sendRequest` overload builds an entity through HttpEntityBuilder, sets the SOAPAction and
 * Content-Type headers, copies the allowed caller headers from the SoapContext, and then executes
 * the request. A 503 status and a 599 status become exceptions. Any other response, faults
 * included, is returned to the caller, who must close it.
 */
package com.ibm.bi.soap.services;

import com.ibm.bi.platform.commons.http.util.HttpUtils;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpTransport implements SoapTransport {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpTransport.class);

    /**
     * The default timeout. Custom timeouts take effect only when they are larger than this value.
     */
    private static final int SOAP_REQUEST_TIMEOUT_IN_MILLIS = 30000;
    private static final String MIME_BOUNDARY = "MIME_boundary";
    private static final String CONTENT_TYPE_TEXT_XML = "text/xml; charset=UTF-8";
    /**
     * The boundary named here must match the one passed to the entity builder in the multipart
     * overload, or the server cannot split the parts.
     */
    private static final String CONTENT_TYPE_MULTIPART = "multipart/related; type=\"text/xml\"; boundary=" + MIME_BOUNDARY;

    private static final HttpEntityBuilder httpEntityBuilder = new HttpEntityBuilder();

    private final CloseableHttpClient httpClient;
    private final URI dispatcherUri;

    /**
     * Throws URISyntaxException immediately for a malformed URI, so a bad dispatcher address fails
     * at construction and not on the first call.
     */
    public HttpTransport(CloseableHttpClient httpClient, String uri) throws URISyntaxException {
        this.httpClient = httpClient;
        this.dispatcherUri = new URI(uri);
    }

    @Override
    public CloseableHttpResponse sendRequest(String soapAction, SoapContext context, InputStream is) throws Exception {
        return sendRequest(soapAction, context, is, SOAP_REQUEST_TIMEOUT_IN_MILLIS);
    }

    @Override
    public CloseableHttpResponse sendRequest(String soapAction, SoapContext context, InputStream is, int requestTimeout) throws Exception {
        HttpEntity httpEntity = httpEntityBuilder.createHttpEntity(is);
        HttpPost httpPost = createHttpPost(soapAction, context, httpEntity, CONTENT_TYPE_TEXT_XML);
        return sendRequest(httpPost, requestTimeout);
    }

    @Override
    public CloseableHttpResponse sendRequest(String soapAction, SoapContext context, InputStream is, List<MimeAttachment> attachments, int requestTimeout) throws Exception {
        // Without attachments, the request falls back to a plain text/xml body. `attachments` must
        // not be null, since `isEmpty` is called on it.
        if (attachments.isEmpty()) {
            return sendRequest(soapAction, context, is, requestTimeout);
        }

        HttpEntity httpEntity = httpEntityBuilder.createHttpEntity(is, attachments, MIME_BOUNDARY);
        HttpPost httpPost = createHttpPost(soapAction, context, httpEntity, CONTENT_TYPE_MULTIPART);
        return sendRequest(httpPost, requestTimeout);
    }

    private HttpPost createHttpPost(String soapAction, SoapContext context, HttpEntity httpEntity, String contentType) {
        HttpPost httpPost = new HttpPost(dispatcherUri);
        httpPost.addHeader("SOAPAction",soapAction);

        httpPost.addHeader("Content-Type",contentType);
        httpPost.setEntity(httpEntity);
        addRequestHeaders(httpPost, context);
        return httpPost;
    }

    /**
     * Forwards caller headers except hop-by-hop ones and Accept. Accept is matched
     * case-insensitively, so "accept" is also dropped.
     */
    void addRequestHeaders(final HttpPost httpPost, final SoapContext context) {
        for (Header header : context.getRequestHeaders()) {
            String name = header.getName();
            if (!HttpUtils.hopByHopHeaders.containsHeader(name) &&
                    !name.equalsIgnoreCase("Accept")) {
                httpPost.addHeader(header);
            }
        }
    }

    private CloseableHttpResponse sendRequest(HttpPost httpPost, int requestTimeout) throws Exception {
        // Only timeouts above 30000 ms install a RequestConfig. For example, 60000 sets the
        // connect, socket and pool-wait timeouts all to 60000, while 10000 sets nothing and the
        // client's defaults apply.
        if(requestTimeout>SOAP_REQUEST_TIMEOUT_IN_MILLIS){
            setRequestTimeout(httpPost, requestTimeout);
        }
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("POST {} Headers: {}", httpPost.getURI(), httpPost.getAllHeaders());
        }

        CloseableHttpResponse response = httpClient.execute(httpPost, new BasicHttpContext());
        int statusCode = response.getStatusLine().getStatusCode();
        // On 503 the response is closed before throwing, so the connection is released.
        if(statusCode == 503) {
            response.close();
            throw new Exception("Service unavailable");
        }
        else if(statusCode == 599) {
            // On 599 the response is not closed here, because its content stream is handed to the
            // SoapException.
            throw new SoapException(statusCode,"camAuthSystemRecoverable", response.getEntity().getContent());
        }
        else{
            return response;
        }
    }

    private void setRequestTimeout(final HttpPost httpPost, int requestTimeout) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(requestTimeout)
                .setSocketTimeout(requestTimeout)
                .setConnectionRequestTimeout(requestTimeout)
                .build();
        httpPost.setConfig(config);
    }
}
