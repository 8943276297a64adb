package com.ibm.bi.soap.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A very special-purpose, stream-based writer for XML documents, but which is
 * not necessarily valid XML.
 */
public abstract class XMLWriterBase<T extends XMLWriterBase<T>> {
    /**
     * This is a pseudo namespace, so writeQName produces xmlns:prefix for declarations. It is
     * never recorded as declared itself.
     */
    private static final Namespace XMLNS = new DefaultNamespace(null, "xmlns");
    /**
     * Set once the start tag has been closed with '>'. After that, attributes are rejected.
     */
    private static final int HASCONTENT = 1;
    /**
     * Set once text or CDATA is written. It suppresses newlines and indentation inside the
     * element.
     */
    private static final int MIXEDCONTENT = 2;
    protected boolean autoFlush = false;
    protected boolean trackNamespaces = true;
    protected boolean escapeText = true;
    private Writer out;
    private Exception error;
    private Stack stack = new Stack();
    /**
     * Tracked by object identity, so two Namespace objects with the same URI count as different
     * namespaces.
     */
    private NamespaceMap nsMap = new NamespaceMap();
    /**
     * The initial capacity matches the 2048-character auto-flush threshold in append().
     */
    private StringBuilder buf = new StringBuilder(2048);
    private StringBuilder indents;
    private String indentStr;
    private int indentLevel;
    private String eol;

    private static class Item {
        public String name; // element name (unqualified)
        public Namespace namespace; // element namespace 
        public int flags; // tracks details about this element
        public ArrayList<Namespace> nsDecls; // Namespace declarations for this element.

        public Item( Namespace ns, String name ) {
            this.namespace = ns;
            this.name = name;
        }

        /**
         * Declarations are written in the order they were added.
         */
        public void addNsDecl( Namespace ns ) {
            if (nsDecls == null)
                nsDecls = new ArrayList<Namespace>();
            nsDecls.add(ns);
        }
    }

    private static class Stack extends ArrayList<Item> {

        Item top() {
            if (isEmpty())
                throw new IllegalStateException("Element stack is empty");
            return get(size() - 1);
        }

        Item push( Namespace ns, String name ) {
            Item item = new Item(ns, name);
            this.add(item);
            return item;
        }

        Item pop() {
            if (isEmpty())
                throw new IllegalStateException("Element stack is empty");
            return remove(size() - 1);
        }
    }

    private static class NamespaceMap {
        IdentityHashMap<Namespace, Boolean> declared = new IdentityHashMap<Namespace, Boolean>();

        boolean map( Namespace ns ) {
            // Returns true only the first time a namespace comes into scope. null and XMLNS are
            // never recorded.
            return (ns != null && ns != XMLNS) ? declared.put(ns, Boolean.TRUE) == null : false;
        }

        void unmap( Namespace ns ) {
            declared.remove(ns);
        }

        Set<Namespace> getDeclared() {
            return declared.keySet();
        }
    }

    /**
     * Creates an instance of this class that writes to the given output stream
     * using the given character encoding.
     */
    protected XMLWriterBase( OutputStream os, String locale ) {
        try {
            this.out = new OutputStreamWriter(os, locale);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates an instance of this class which writes to the given writer.
     *
     * @param writer the writer.
     */
    protected XMLWriterBase( Writer writer ) {
        this.out = writer;
    }

    /**
     * Creates an instance of this class which writes to the given string
     * builder. And never writes anything to disk.
     * 
     * @param builder the string builder object.
     */
    protected XMLWriterBase( StringBuilder builder ) {
        // With no Writer, flush() and close() write nothing and append() never flushes, so the
        // caller's builder holds all output.
        this.out = null;
        this.buf = builder;
    }

    /**
     * Sets the automatic flushing of the writer. When false, the caller must
     * flush with the {@link #flush} and {@link #close} methods.
     *
     * @param onOff <code>true</code> to flush automatically.
     */
    public void setAutoFlush( boolean onOff ) {
        this.autoFlush = onOff;
    }

    /**
     * Enables pretty printing with the given indent string and level or disables
     * it when the indent string is <code>null</code>.
     *
     * @param indent the indent string.
     * @param level the starting level (non-negative).
     */
    public void setIndent( String indent, int level ) {
        if (indent != null) {
            this.indentStr = indent;
            // The capacity allows about ten levels of nesting beyond the starting level.
            this.indents = new StringBuilder(indent.length() * (10 + level));
            for (int i = 0; i < level; ++i) {
                this.indents.append(indent);
            }
            // The level copies built above now stand for the current depth. indent() adds or
            // removes copies relative to it.
            this.indentLevel = stack.size();
            if (this.eol == null) {
                this.eol = System.getProperty("line.separator");
            }
        }
        else {
            // Setting eol to null also discards any separator set with setLineSeparator().
            this.indents = null;
            this.eol = null;
        }
    }

    /**
     * Sets the line separator for when pretty printing is enabled. The default
     * is the end of line characters that are native to the operating system.
     * <code>null</code> resets to the default.
     *
     * @param sep the line separator.
     */
    public void setLineSeparator( String sep ) {
        if (sep != null) {
            this.eol = sep;
        }
        else {
            this.eol = System.getProperty("line.separator");
        }
    }

    /**
     * Sets whether namespaces should be declared at their natural scope. The
     * default behavior is to declare namespaces at their natural scope by
     * tracking their previous declarations by identity.
     * <p>
     * When disabled, namespaces are explicitly declared with the
     * {@link #namespace} method. Note that in this mode when the same namespace
     * is explicitly declared more than once in the current element (or its
     * ancestors), then duplicate namespace declarations will be generated for
     * the duplicated namespace. This may or may not be acceptable, depending on
     * the destination of the XML document.
     *
     * @param onOff <code>true</code> to declare namespaces at their natural
     * scope.
     */
    public void setTrackNamespaces( boolean onOff ) {
        this.trackNamespaces = onOff;
    }

    /**
     * Sets whether element and attribute text values that are specified by the
     * {@link #text} and {@link #attr} methods should be escaped for XML. The
     * default is <code>true</code>, meaning that they should be escaped. This
     * directive does not apply to the {@link #cdata} and {@link #rawText}
     * methods or the {@link #rawAttr} method, which are never escaped.
     *
     * @param escape whether element and attribute text values should be
     * escaped.
     * @return the previous setting for escaping.
     */
    public boolean setEscapeText( boolean escape ) {
        boolean previous = escapeText;
        escapeText = escape;
        return previous;
    }

    /**
     * Marks the given namespaces as already declared, so that the writer does
     * not declare them again while tracking namespaces.
     *
     * @param namespaces zero or more namespace objects to add.
     */
    public void addNamespaces( Namespace... namespaces ) {
        for (Namespace ns : namespaces) {
            nsMap.map(ns);
        }
    }

    /**
     * Returns a copy of the set of namespaces that are currently declared on
     * this writer.
     *
     * @return the set of declared namespaces.
     */
    public Set<Namespace> getDeclaredNamespaces() {
        // A copy, so callers cannot alter the writer's tracking state.
        return new HashSet<Namespace>(nsMap.getDeclared());
    }

    /**
     * Writes an XML declaration. 
     * @param version the XML version
     * @param encoding the declared encoding
     * 
     * @return this object
     * @throws IllegalStateException if there is any element on the stack.
     */
    public T xmlDecl(float version, String encoding) {
        // An XML declaration is allowed only before the root element.
        if (!stack.isEmpty()) {
            throw new IllegalStateException();
        }
        append("<?xml version=\"");
        // Float.toString(1.0f) produces "1.0".
        append(Float.toString(version));
        append("\" encoding=\"");
        append(encoding);
        append("\"?>");
        if (eol != null) {
            append(eol);
        }
        return self();
    }

    private void writeQName( Namespace ns, String name ) {
        if (ns != null) {
            String prefix = ns.getPrefix();
            if (prefix != null) {
                append(prefix);
                append(':');
            }
        }
        append(name);
    }
    
    /**
     * Get the fully qualified name (namespace:localname) of the 
     * elements based on the given namespace and localname.
     * 
     * @param ns the namespace
     * @param name the local name
     * 
     * @return the concatenated string
     */
    protected String getQName(Namespace ns, String name) {
        // With no namespace or a null prefix the local name is used bare.
        if (ns == null || ns.getPrefix() == null) {
            return name;
        }
        return new StringBuilder(ns.getPrefix()).append(':').append(name).toString();
    }
    

    /**
     * Clears any error state in the writer.
     */
    public void clearError() {
        this.error = null;
    }

    /**
     * Returns any IO error that occurred during output.
     */
    public Exception getError() {
        return this.error;
    }

    /**
     * Declares a namespace for the current element. As a general rule, calls
     * to this method should follow the element method with which the
     * namespace would best apply. The namespace is undeclared upon the end
     * of the current element.
     *
     * @param namespace the namespace to declare.
     * @exception IllegalStateException if there is no current element.
     */
    public T namespace( Namespace namespace ) {
        // top() throws IllegalStateException when no element is open.
        Item top = stack.top();
        
        // Without tracking every call adds a declaration, duplicates included. With tracking, only
        // the first one in scope does.
        if (!this.trackNamespaces || nsMap.map(namespace)) {
            top.addNsDecl(namespace);
        }
        return self();
    }

    /**
     * Appends an element with the given name to the writer.
     *
     * @param name the element name.
     */
    public T element( String name ) {
        return element(null, name);
    }

    private void indent() {
        if (indents == null) {
            return;
        }
        
        int len = this.stack.size();
        // The difference from the last written depth. For indent "  ", going from depth 3 to 1
        // removes 4 characters.
        int newlvl = len - indentLevel;

        if (newlvl > 0) {
            for (; newlvl > 0; --newlvl) {
                indents.append(indentStr);
            }
        }
        else if (newlvl < 0) {
            newlvl *= indentStr.length();
            indents.setLength(indents.length() + newlvl);
        }

        indentLevel = len;
        append(indents);
    }

    /**
     * Appends an element with the given name to the writer.
     *
     * @param namespace the namespace to set, or <code>null</code> for an
     * unprefixed name.
     * @param name the element name.
     */
    public T element( Namespace namespace, String name ) { 
        // Closes the parent's start tag first so the child is written as content.
        closeElement(false);

        if (needIndent()) {
            if (!this.stack.isEmpty()) {
                // No newline before the root, so the output does not begin with a blank line.
                println();
            }
            indent();
        }

        append('<');
        writeQName(namespace, name);
        // The push comes after the indent so the start tag is indented at the parent's depth.
        Item item = stack.push(namespace, name);
        
        // The element's own namespace is declared on itself when first seen in scope.
        if (trackNamespaces && nsMap.map(namespace)) {
            item.addNsDecl(namespace);
        }
        return self();
    }

    private void closeElement( boolean throwException ) {
        if (!stack.isEmpty()) {
            Item top = stack.top();
            // Only the first piece of content closes the start tag. Declarations are attributes,
            // so they must be written before '>'.
            if ((top.flags & HASCONTENT) == 0) {
                writeNsDecls(top);
                append('>');
                // Set after writeNsDecls, because attr() refuses once HASCONTENT is set.
                top.flags |= HASCONTENT;
            }
        }
        else if (throwException) {
            throw new IllegalStateException("no open elements");
        }
    }

    private void writeNsDecls( Item item ) {
        if (item.nsDecls != null) {
            for (Namespace namespace : item.nsDecls) {
                // Written as xmlns:prefix="uri" through the pseudo namespace, or as xmlns="uri"
                // for a default namespace.
                String prefix = namespace.getPrefix();
                if (prefix == null || prefix.length() == 0)
                    rawAttr(null, "xmlns", namespace.getUri());
                else
                    rawAttr(XMLNS, prefix, namespace.getUri());
            }
        }
    }

    /**
     * Ends the current element. When the writer becomes empty during the
     * closing of the current element, it is automatically flushed.
     *
     * @throws IllegalStateException when there is no current element.
     */
    public T end() { 
        Item item = stack.top();
        if ((item.flags & HASCONTENT) != 0) {
            stack.pop(); // must pop here to check if needIndent

            // An element holding text gets no newline before its end tag, so its text is not
            // padded.
            if (needIndent() && (item.flags & MIXEDCONTENT) == 0) {
                println();
                indent();
            }

            append("</");
            writeQName(item.namespace, item.name);
            append('>');
        }
        else {
            // An element with no content becomes a self-closing tag. Its declarations are written
            // while it is still on top, as rawAttr requires.
            writeNsDecls(item);
            stack.pop();
            append("/>");
        }

        if (stack.isEmpty()) {
            // Closing the root ends its line when pretty printing.
            println();
        }

        // Namespaces declared here leave scope, so later siblings declare them again.
        if (item.nsDecls != null) {
            for (Namespace namespace : item.nsDecls) {
                nsMap.unmap(namespace);
            }
        }

        // A completed document is always flushed, whatever the auto-flush setting.
        if (stack.isEmpty() || autoFlush) {
            flush();
        }
        return self();
    }
    
    private final T self() {
        // Valid as long as each subclass passes itself as T.
        return (T) this;
    }

    /**
     * Adds an attribute with the given name and value to the current element.
     * If there is no current element on the stack, then this method throws an
     * exception.
     *
     * @param name the attribute name.
     * @param value the attribute value.
     * @exception IllegalStateException if there is no current element.
     */
    public T attr( String name, String value ) {
        return attr(null, name, value, escapeText);
    }

    /**
     * Adds an attribute with the given name and value to the current element.
     * If there is no current element on the stack, then this method throws an
     * exception.
     *
     * @param namespace the namespace to set, or <code>null</code> for an
     * unprefixed name.
     * @param name the attribute name.
     * @param value the attribute value.
     * @exception IllegalStateException if there is no current element.
     */
    public T attr( Namespace namespace, String name, String value ) { 
        return attr(namespace, name, value, escapeText);
    }

    /**
     * Adds an attribute with the given name and unescaped value to the current
     * element. If there is no current element on the stack, then this method
     * throws an exception.
     *
     * @param name the attribute name.
     * @param value the attribute value.
     * @exception IllegalStateException if there is no current element.
     */
    public T rawAttr( String name, String value ) {
        return attr(null, name, value, false);
    }

    /**
     * Adds an attribute with the given name and unescaped value to the current
     * element. If there is no current element on the stack, then this method
     * throws an exception.
     *
     * @param namespace the namespace to set, or <code>null</code> for an
     * unprefixed name.
     * @param name the attribute name.
     * @param value the attribute value.
     * @exception IllegalStateException if there is no current element.
     */
    public T rawAttr( Namespace namespace, String name, String value ) {
        return attr(namespace, name, value, false);
    }

    private T attr( Namespace namespace, String name, String value, boolean escape ) {
        Item top = stack.top();
        // Attributes are only legal while the start tag is still open.
        if ((top.flags & HASCONTENT) != 0) {
            throw new IllegalStateException("no open elements");
        }

        // An attribute's namespace is declared on the current element if not yet in scope.
        if (trackNamespaces && nsMap.map(namespace)) {
            top.addNsDecl(namespace);
        }
        append(' ');

        writeQName(namespace, name);
        append("=\"");
        if (escape) {
            // escapeAttribute() turns a null value into "".
            value = XMLUtils.escapeAttribute(value);
        }
        append(value);
        append('"');
        return self();
    }

    /**
     * Appends a comment to the writer, closing the start tag of the current
     * element if there is one.
     *
     * @param text the comment value.
     */
    public T comment( String text ) {
        // Unlike cdata and text, a comment is allowed outside any element, e.g. before the root.
        closeElement(false);

        if (needIndent()) {
            if (!stack.isEmpty()) {
                println();
            }
            indent();
        }

        append("<!-- ");
        append(text);
        append(" -->");
        // A top-level comment ends its line so the root starts on a new one.
        if (stack.isEmpty()) {
            println();
        }
        return self();
    }

    /**
     * Appends CDATA content to the current element. This method throws an
     * exception when there is no current element.
     *
     * @param text the CDATA value.
     * @exception IllegalStateException if there is no current element.
     */
    public T cdata( String text ) { 
        closeElement(true);
        // closeElement(true) above throws when no element is open, so top() here always succeeds.
        stack.top().flags |= MIXEDCONTENT;

        append("<![CDATA[");
        append(text);
        append("]]>");
        return self();
    }

    private T text( String text, boolean escape ) {
        closeElement(true);
        // Marking mixed content stops later children and the end tag from being placed on new
        // indented lines.
        this.stack.top().flags |= MIXEDCONTENT;

        if (escape) {
            text = XMLUtils.escapeElementText(text);
        }
        append(text);
        return self();
    }

    /**
     * Appends text to the current element, which has the effect of placing text
     * between an element's start and end tags. This method throws an exception
     * when there is no current element. The text is escaped if text escaping
     * is enabled.
     *
     * @param text the text value.
     * @exception IllegalStateException if there is no current element.
     */
    public T text( String text ) {
        return text(text, escapeText);
    }

    /**
     * Appends text to the current element, which has the effect of placing text
     * between an element's start and end tags. This method throws an exception
     * when there is no current element. The text is never escaped.
     *
     * @param text the text value.
     * @exception IllegalStateException if there is no current element.
     */
    public T rawText( String text ) {
        return text(text, false);
    }

    /**
     * Appends a char to the writer.
     */
    protected final void append( char ch ) {
        // Single characters never trigger a flush. Only the string variants check the threshold.
        buf.append(ch);
    }

    /**
     * Appends a string to the writer, automatically flushing it once the
     * buffer holds at least 2048 characters.
     */
    protected final void append( String s ) {
        buf.append(s);
        // Bounds the buffer when a Writer exists. With a caller's builder it grows without limit.
        if (out != null && buf.length() >= 2048) {
            flush();
        }
    }

    /**
     * Appends the content of the given string buffer to this writer,
     * automatically flushing this writer once the buffer holds at least 2048
     * characters.
     *
     * @param buf the string buffer.
     */
    protected final void append( StringBuilder buf ) {
        this.buf.append(buf);
        if (out != null && this.buf.length() >= 2048) {
            flush();
        }
    }

    /**
     * Appends the current line separator to the writer when pretty printing is
     * enabled.
     */
    protected final void println() { 
        if (this.indents != null && this.eol != null) {
            append(this.eol);
        }
    }

    private final boolean needIndent() {
        // Indent only when pretty printing is on and the parent element holds no text.
        return (this.indents != null && (this.stack.isEmpty() || (this.stack.top().flags & MIXEDCONTENT) == 0));
    }

    /**
     * Flushes the writer. On an IOException, the writer stores the exception
     * for later retrieval.
     */
    public void flush() {
        if (out != null && buf.length() != 0) {
            try {
                // Errors from write and flush are both caught below.
                out.write(buf.toString());
                out.flush();
            }
            catch (IOException e) {
                // Only the first error is kept. The buffer is cleared anyway, so the failed output
                // is lost.
                if (this.error == null)
                    this.error = e;
            }
            buf.setLength(0);
        }
    }

    /**
     * Closes the writer. On an IOException, the writer stores the exception for
     * later retrieval.
     *
     * @throws IllegalStateException when there are any open elements in the
     * stack.
     */
    public void close() {
        // Refuses to close a partially written document, before anything is flushed.
        if (!this.stack.isEmpty()) {
            throw new IllegalStateException("element tree is not empty");
        }

        flush();
        try {
            if (out != null)
                out.close();
        } catch (IOException e) {
            if (this.error == null)
                this.error = e;
        }
    }
}
