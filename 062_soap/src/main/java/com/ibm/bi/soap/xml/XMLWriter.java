package com.ibm.bi.soap.xml;

import java.io.OutputStream;
import java.io.Writer;

/**
 * A very special-purpose, stream-based writer for XML documents, but not
 * necessarily valid XML.
 */
public final class XMLWriter extends XMLWriterBase<XMLWriter> {

    /**
     * Creates an instance of this class which writes to the given writer.
     *
     * @param out the writer for the output stream.
     */
    public XMLWriter( Writer out ) {
        super(out);
    }

    /**
     * Creates an instance of this class which writes to the given stream.
     *
     * @param out the output stream.
     * @param locale the character encoding for the output stream.
     */
    public XMLWriter( OutputStream out, String locale ) {
        // The locale argument is used as the charset name. An unknown name throws RuntimeException
        // wrapping UnsupportedEncodingException.
        super(out, locale);
    }

    /**
     * Creates an instance of this class which writes to the given string
     * builder. And never writes anything to disk.
     *
     * @param out the string builder object.
     */
    public XMLWriter( StringBuilder out ) {
        super(out);
    }

}
