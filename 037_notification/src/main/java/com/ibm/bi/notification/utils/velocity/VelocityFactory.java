package com.ibm.bi.notification.utils.velocity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.commons.codec.Charsets;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * This utility class wraps the velocity engine for merging templates with data contained in a
 * {@link VelocityContext} to create xml requests.
 */
public class VelocityFactory {

    /**
     * The static constructor is called only once regardless of how many objects instances of this
     * class are created.
     */
    static {
        // Configures the process-wide Velocity singleton; VelocityWriterFactory does the same with
        // identical properties, so either class may be loaded first.
        VelocityFactory.setupVelocity();
    }

    private static void setupVelocity() {
        Properties properties = new Properties();
        /* configure velocity to use the slf4j logger */
        properties.put("runtime.log.logsystem.class", VelocitySlf4jLogChute.class.getName());

        /* configure velocity to load resources from the class path */
        properties.put("resource.loader", "class");
        properties.put("class.resource.loader.description", "Velocity Classpath Resource Loader");
        properties.put("class.resource.loader.class",
                "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        try {
            // A failure here escapes the static initializer, so the class fails to load and every
            // later use of it fails too.
            Velocity.init(properties);
        } catch (Exception ve) {
            // something went wrong rethrow this as an uncaught error.
            throw new RuntimeException(ve);
        }
    }

    /**
     * Instantiates a new velocity factory engine.
     */
    public VelocityFactory() {

    }


    /**
     * Make the xml string entity to be used as a request body.
     *
     * @param templatePath The template path
     * @param context      The velocity context object
     * @return the http entity
     * @throws VelocityFactoryException
     */
    public HttpEntity makeRequestEntity(String templatePath, VelocityContext context) throws VelocityFactoryException {
        final Template template;
        // Create velocity template
        try {
            // Templates are read as UTF-8; every failure, including missing or unparsable
            // templates, reaches the caller as VelocityFactoryException.
            template = Velocity.getTemplate(templatePath, "UTF-8");
        } catch (ResourceNotFoundException e) {
            throw wrapException(e);
        } catch (ParseErrorException e) {
            throw wrapException(e);
        } catch (Exception e) {
            throw wrapException(e);
        }

        // Fill the template with variables
        final StringWriter writer = new StringWriter();
        try {
            template.merge(context, writer);
            // The whole merged text is held in memory and sent with a text/xml content type and
            // UTF-8 charset.
            return new StringEntity(writer.toString(), ContentType.create("text/xml", "UTF-8"));
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    /**
     * Make the input stream with the populated template obtained from the resource path passed as parameter.
     *
     * @param templatePath the template resource path
     * @param context      the velocity context
     * @return The input stream
     * @throws VelocityFactoryException
     */
    public InputStream makeInputStream(final String templatePath, final VelocityContext context)
            throws VelocityFactoryException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            final Template template = Velocity.getTemplate(templatePath, "UTF-8");
            // Closing the writer flushes its encoder into baos; reading the bytes before the close
            // would lose buffered output.
            try (final OutputStreamWriter writer = new OutputStreamWriter(baos, Charsets.UTF_8)) {
                template.merge(context, writer);
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
        // Only reached after a successful merge, so a partly written result is never returned.
        return new ByteArrayInputStream(baos.toByteArray());
    }

    private VelocityFactoryException wrapException(Exception e) {
        return new VelocityFactoryException(e);
    }

    public String evaluateToString(final String source, final VelocityContext context) {
        String response = null;
        StringWriter writer = new StringWriter();
        // Returns null, rather than an empty string, when evaluate returns false.
        if (Velocity.evaluate(context, writer, "", source)) {
            response = writer.toString();
        }
        return response;
    }
}
