/*
 * Builds the HTTP request body for a SOAP call. It is either a plain stream entity or, when
 * attachments exist, a strict multipart entity. In the multipart case the SOAP envelope comes
 * first as a text/xml UTF-8 part, followed by one part per attachment in list order. Default
 * headers added by the mime library are removed and replaced with explicit ones.
 */
package com.ibm.bi.soap.services;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;

public class HttpEntityBuilder {
    private static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    private static final String CONTENT_DISPOSITION = "Content-Disposition";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_ID = "Content-Id";

    /**
     * Streams the envelope as is. The stream is read when the request is sent, not here.
     */
    public HttpEntity createHttpEntity(InputStream is) {
        return new InputStreamEntity(is);
    }

    /**
     * STRICT mode with the caller's boundary means the transport's Content-Type header must name
     * the same boundary string. An empty attachment list still yields a multipart entity with only
     * the envelope part.
     */
    public HttpEntity createHttpEntity(InputStream is, List<MimeAttachment> attachments, String mimeBoundary) {
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT, mimeBoundary, Charset.forName("UTF-8"));
        addMessageBody(entity, is);
        for (MimeAttachment attachment : attachments) {
            addAttachment(entity, attachment);
        }
        return entity;
    }

    private void addMessageBody(MultipartEntity entity, InputStream is) {
        entity.addPart(createMessageBody(is));
    }

    private FormBodyPart createMessageBody(InputStream is) {
        InputStreamBody isb = new InputStreamBody(is, ContentType.TEXT_XML);
        FormBodyPart fbp = new FormBodyPart("soap", isb);
        // All three default headers are removed. The body part then carries only the explicit
        // Content-Type with charset UTF-8.
        fbp.getHeader().removeFields(CONTENT_TRANSFER_ENCODING);
        fbp.getHeader().removeFields(CONTENT_DISPOSITION);
        fbp.getHeader().removeFields(CONTENT_TYPE);
        fbp.addField(CONTENT_TYPE, "text/xml; charset=UTF-8");
        return fbp;
    }

    private void addAttachment(MultipartEntity entity, MimeAttachment attachment) {
        entity.addPart(createAttachmentBody(attachment));
    }

    /**
     * Content-Transfer-Encoding is kept for attachments. Only the disposition and type are
     * replaced, using the attachment's own content type.
     */
    private FormBodyPart createAttachmentBody(MimeAttachment attachment) {
        InputStreamBody isb = new InputStreamBody(attachment.getInputStream(), ContentType.TEXT_PLAIN);
        FormBodyPart fbp = new FormBodyPart("form_body_name", isb);
        fbp.getHeader().removeFields(CONTENT_DISPOSITION);
        fbp.getHeader().removeFields(CONTENT_TYPE);
        fbp.addField(CONTENT_TYPE, attachment.getContentType());
        // Content-Id values are wrapped in angle brackets, so a content id "abc" is sent as
        // "<abc>".
        fbp.addField(CONTENT_ID, "<" + attachment.getContentId() + ">");
        return fbp;
    }
}
