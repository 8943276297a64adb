/*
 * Resolves template names under a classpath base path into cached Velocity templates, each handed
 * out inside a VelocityWriter. Velocity is set up once, when the class loads, with a classpath
 * resource loader and slf4j logging. The create method adds a default suffix to the name.
 * getTemplate then looks the name up in a concurrent map and loads the template only on a miss.
 * loadTemplate joins the base path and the name and normalizes the result before asking Velocity
 * for it.
 */
package com.ibm.bi.notification.utils.velocity;

import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.VelocityException;

public class VelocityWriterFactory {

    /**
     * The static constructor is called only once regardless of how many objects instances of this
     * class are created.
     */
    static {
        VelocityWriterFactory.setupVelocity();
    }
    private final String templateBasePath;
    private final Map<String, Template> templateMap;

    public VelocityWriterFactory(String templateBasePath) {
        this.templateBasePath = prepareBasePath(templateBasePath);
        this.templateMap = new ConcurrentHashMap<>();
    }

    /**
     * Strips leading slash and adds trailing slash
     */
    private String prepareBasePath(String templateBasePath) {
        // A null or empty argument fails here: the constructor throws and the path check on
        // charAt(0) cannot run. As an example, "/templates" becomes "templates/", and "templates/"
        // is kept as it is.
        final StringBuilder sb = new StringBuilder(templateBasePath);
        if (sb.charAt(0) == '/') {
            sb.deleteCharAt(0);
        }
        if (sb.charAt(sb.length() - 1) != '/') {
            sb.append('/');
        }
        return sb.toString();
    }

    public VelocityWriter create(String name) throws VelocityFactoryException {
        final String templateName;
        // A name already ending in ".vt" is used as given. Any other name gets ".xml.vt" appended,
        // so "welcome" becomes "welcome.xml.vt".
        if (name.endsWith(".vt")) {
            templateName = name;
        } else {
            templateName = name + ".xml.vt";
        }
        final Template template = getTemplate(templateName);
        return new VelocityWriter(template);
    }

    private Template getTemplate(String templateName) throws VelocityFactoryException {
        Template template = templateMap.get(templateName);
        if (template == null) {
            // This is a double-checked lookup under the map lock. Concurrent misses for the same
            // name load the template only once, while the lock-free get above serves the hits.
            synchronized (templateMap) {
                template = templateMap.get(templateName);
                if (template == null) {
                    template = loadTemplate(templateName);
                    // If loading fails, the exception is thrown before this put, so nothing is
                    // cached for that name and a later call tries again.
                    templateMap.put(templateName, template);
                }
            }
        }
        return template;
    }

    private Template loadTemplate(String templateName) throws VelocityFactoryException {
        try {
            // Normalizing collapses "." and ".." segments, so "templates/" plus "../x.vt" gives
            // "x.vt". URI.create throws IllegalArgumentException on characters that are illegal in
            // a URI, and the catch below does not wrap it.
            String name = URI.create(this.templateBasePath + templateName).normalize().toString();
            return Velocity.getTemplate(name, "UTF-8");
        } catch (VelocityException ve) {
            throw wrapException(ve);
        }
    }

    private VelocityFactoryException wrapException(Exception e) {
        return new VelocityFactoryException(e);
    }

    public static final VelocityWriterFactory newInstance(final String templateResourcePath) {
        return new VelocityWriterFactory(templateResourcePath);
    }

    private static void setupVelocity() {
        Properties properties = new Properties();
        /* configure velocity to use the slf4j logger */
        properties.put("runtime.log.logsystem.class", VelocitySlf4jLogChute.class.getName());

        /* configure velocity to load resources from the class path */
        properties.put("resource.loader", "class");
        properties.put("class.resource.loader.description", "Velocity Classpath Resource Loader");
        properties.put("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        try {
            Velocity.init(properties);
        } catch (Exception ve) {
            // something went wrong rethrow this as an uncaught error.
            throw new RuntimeException(ve);
        }
    }
}
