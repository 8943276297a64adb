package com.ibm.bi.soap.xml;

import java.io.OutputStream;
import java.io.Writer;

/**
 * A special-purpose, stream-based writer for SOAP (mainly SOAP 1.1) documents,
 * which has built-in knowledge of the SOAP envelope. This also populates the
 * mandatory common namespaces and declares several common attributes.
 */
public final class SOAPWriter extends SOAPWriterBase<SOAPWriter> {

    /**
     * Creates an instance of this class which writes to the given stream.
     *
     * @param out the output stream.
     * @param encoding the character encoding for the output stream.
     */
    public SOAPWriter( OutputStream out, String encoding ) {
        // An encoding name the platform does not support surfaces as a RuntimeException from the
        // base constructor.
        super(out, encoding);
    }

    /**
     * Creates an instance of this class which writes to the given writer.
     *
     * @param out the writer for the output stream.
     */
    public SOAPWriter( Writer out ) {
        super(out);
    }

    /**
     * Creates an instance of this class which writes to the given string
     * builder. And never writes anything to disk.
     *
     * @param out the string builder object.
     */
    public SOAPWriter( StringBuilder out ) {
        // The builder becomes the writer's own buffer, so all output collects in it and flush()
        // has nowhere to write it.
        super(out);
    }

}
