package com.ibm.bi.soap.xml;

import java.io.OutputStream;
import java.io.Writer;

/**
 * A special-purpose, stream-based writer for SOAP (typically SOAP 1.1)
 * documents, which has built-in knowledge of the SOAP specification.
 */
public abstract class SOAPWriterBase<T extends SOAPWriterBase<T>> extends XMLWriterBase<T> {

    /**
     * Creates an instance of this class which writes to the given writer.
     *
     * @param out the writer for the output stream.
     */
    public SOAPWriterBase( Writer out ) {
        super(out);
    }

    /**
     * Creates an instance of this class that writes to the given output stream
     * using the given character encoding.
     *
     * @param out the output stream.
     * @param encoding the character encoding for the output stream.
     */
    public SOAPWriterBase( OutputStream out, String encoding ) {
        super(out, encoding);
    }

    /**
     * Creates an instance of this class which writes to the given string
     * builder. And never writes anything to disk.
     *
     * @param out the string builder object.
     */
    public SOAPWriterBase( StringBuilder out ) {
        super(out);
    }

    // Envelope //

    /**
     * Creates a SOAP-ENV:Envelope element and binds the SOAP-ENV, SOAP-ENC and
     * XSI namespaces.
     *
     * @return this object
     */
    public T envelope() {
        // SOAP-ENV is declared by element() itself only while namespace tracking is on. SOAP-ENC
        // and XSI are added to the same start tag, which stays open until content or end().
        return element(Namespace.SOAPENV, "Envelope")
            .namespace(Namespace.SOAPENC)
            .namespace(Namespace.XSI);
    }

    /**
     * Creates a SOAP-ENV:Header element.
     *
     * @return this object
     */
    public T header() {
        return element(Namespace.SOAPENV, "Header");
    }

    /**
     * Creates a SOAP-ENV:Body element.
     *
     * @return this object
     */
    public T body() {
        return element(Namespace.SOAPENV, "Body");
    }

    // Metadata Attributes //

    /**
     * Declares an xsi:type attribute for an element. The type's namespace and
     * the {@link Namespace#XSI XSI} namespace are implicitly bound here if
     * namespace tracking is enabled.
     *
     * @param ns the XML namespace of the type.
     * @param type the name of the type.
     * @return this object
     * @throws IllegalStateException if there is no current element.
     * @see Namespace#XSI
     */
    public T type( Namespace ns, String type ) {
        if (trackNamespaces) {
            namespace(ns);
        }
        // The value carries only the prefix, e.g. xsd:string. The XSI declaration needed for the
        // attribute name is added by attr() when tracking is on.
        return rawAttr(Namespace.XSI, "type", getQName(ns, type));
    }

    /**
     * Creates an href attribute (the 'href' is prefixed by 'cid:').
     *
     * @param href the content id.
     * @return this object
     * @throws IllegalStateException if there is no current element.
     */
    public T href(String href) {
        // The content id gets the cid: scheme, so "part1" is written as cid:part1. The value is
        // not escaped.
        return rawAttr("href", "cid:" + href);
    }

    /**
     * Creates a SOAP-ENC:arrayType attribute.
     *
     * @param ns the namespace for the component type.
     * @param name the component type name.
     * @param size the size of the array or <code>-1</code> to omit the size.
     * @return this object
     * @throws IllegalStateException if there is no current element.
     */
    public T arrayType( Namespace ns, String name, int size ) {
        // xsi:type is set to SOAP-ENC:Array first, so both attributes land on the same open start
        // tag.
        type(Namespace.SOAPENC, "Array");
        if (trackNamespaces) {
            namespace(ns);
        }

        StringBuilder buf = new StringBuilder(32);
        // For namespace XSD, name "int" and size 3 the value is xsd:int[3]. Any negative size
        // gives xsd:int[].
        buf.append(getQName(ns, name));
        buf.append('[');
        if (size >= 0) {
            buf.append(size);
        }
        buf.append(']');
        return rawAttr(Namespace.SOAPENC, "arrayType", buf.toString());
    }

    /** 
     * Creates an XSI:nil attribute.
     * 
     * @return this object 
     * @throws IllegalStateException if there is no current element.
     */ 
    public T xsiNil() {
        return rawAttr(Namespace.XSI, "nil", "true"); 
    }

    /** 
     * Creates an SOAPENV:encodingStyle attribute.
     * 
     * @param encoding the uri of the encodingStyle.
     * @return this object 
     * @throws IllegalStateException if there is no current element.
     */ 
    public T encodingStyle(String encoding) {
        return rawAttr(Namespace.SOAPENV, "encodingStyle", encoding); 
    }

    /** 
     * Creates an SOAPENV:mustUnderstand attribute.
     * 
     * @return this object 
     * @throws IllegalStateException if there is no current element.
     */ 
    public T mustUnderstand() {
        return rawAttr(Namespace.SOAPENV, "mustUnderstand", "1"); 
    }

    /** 
     * Creates an SOAPENV:actor attribute.
     * 
     * @param uri the uri of the actor.
     * @return this object 
     * @throws IllegalStateException if there is no current element.
     */ 
    public T actor(String uri) {
        return rawAttr(Namespace.SOAPENV, "actor", uri); 
    }

    /**
     * A convenience method to create a SOAP-ENV:Fault element with the given
     * faultcode and faultstring.
     *
     * @param faultcode the faultcode.
     * @param faultstring the faultstring.
     * @return this object
     */
    public T fault( String faultcode, String faultstring ) {
        element(Namespace.SOAPENV, "Fault");
        // The code is qualified with the SOAP-ENV prefix, so "Server" becomes SOAP-ENV:Server.
        element("faultcode").text(Namespace.SOAPENV.getPrefix()).text(":").text(faultcode).end();
        // The Fault element itself stays open; the caller must end() it.
        return element("faultstring").text(faultstring).end();
    }
}
