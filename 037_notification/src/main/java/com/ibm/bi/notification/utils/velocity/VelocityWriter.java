/*
 * Merges one preloaded Velocity template with a caller's context. The OutputStream overload wraps
 * the stream in a buffered UTF-8 writer and hands off to the Writer overload, which merges,
 * flushes and turns Velocity or I/O failures into unchecked exceptions.
 */
package com.ibm.bi.notification.utils.velocity;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.VelocityException;

public class VelocityWriter {

    private final Template template;

    VelocityWriter(Template template) {
        this.template = template;
    }

    public void write(final OutputStream os, final VelocityContext context) {
        // Encodes as UTF-8 and never closes os; the caller owns the
        // stream.
        final Writer out = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        write(out, context);
    }
    
    public void write(final Writer out, final VelocityContext context) {
        try {
            template.merge(context, out);
            // The flush is what pushes buffered text from the wrapping writer into the caller's
            // stream, since that wrapper is never closed.
            out.flush();
        } catch (VelocityException | IOException we) {
            throw new RuntimeException(we);
        }
    }

}
