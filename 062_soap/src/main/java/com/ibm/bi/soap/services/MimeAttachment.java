/*
 * An attachment for multipart SOAP requests. It stores its content id and media type as JSON
 * entries "cid" and "contentType", and keeps the data stream as a separate transient field.
 */
package com.ibm.bi.soap.services;

import com.ibm.bi.json.JsonObject;

import java.io.InputStream;
import java.util.UUID;

import javax.ws.rs.core.MediaType;

public class MimeAttachment extends JsonObject {
    private static final long serialVersionUID = -4785427347825299898L;

    /**
     * Transient, so only the two JSON entries survive Java serialization and the stream does not.
     */
    private final transient InputStream inputStream;

    /**
     * Without an explicit id, a random UUID string is used, so each such attachment gets its own
     * id.
     */
    public MimeAttachment(InputStream inputStream, MediaType contentType) {
        this(UUID.randomUUID().toString(), inputStream, contentType);
    }

    /**
     * When no content type is given, it defaults to application/octet-stream.
     */
    public MimeAttachment(InputStream inputStream) {
        this(UUID.randomUUID().toString(), inputStream, MediaType.APPLICATION_OCTET_STREAM_TYPE);
    }

    public MimeAttachment(String contentId, InputStream inputStream) {
        this(contentId, inputStream, MediaType.APPLICATION_OCTET_STREAM_TYPE);
    }

    /**
     * The content type is stored as its string form, such as "application/octet-stream", because
     * the entity builder adds it as a header value.
     */
    public MimeAttachment(String contentId, InputStream inputStream, MediaType contentType) {
        this.inputStream = inputStream;
        this.put("cid", contentId);
        this.put("contentType", contentType.toString());
    }

    public String getContentId() {
        return (String)this.get("cid");
    }

    public InputStream getInputStream() {
        return inputStream;
    }
    
    public String getContentType(){
    	return (String)this.get("contentType");
    }
}
