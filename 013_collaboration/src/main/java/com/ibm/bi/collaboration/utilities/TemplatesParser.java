/*
 * Renders Mustache templates, loaded as classpath resources, against a JsonObject context and
 * returns either the text or that text parsed as JSON. Both generate methods go through
 * getMustache, which compiles each template path once and caches it by path. Failures never
 * propagate: they are logged and yield an empty JsonObject or an empty string.
 */
package com.ibm.bi.collaboration.utilities;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class TemplatesParser {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(TemplatesParser.class);
	
	/**
	 * Keyed by resource path. A miss may be loaded by more than one thread at once, and the later
	 * put replaces the earlier.
	 */
	private Map<String, Mustache> mustacheMap = Collections.synchronizedMap(new HashMap<String, Mustache>());
	
	/* Generates a JsonObject object by parsing the template and the provided context. */
	public JsonObject generateJson(String template, JsonObject ctx) {
		Mustache mustache = getMustache(template);
		if(mustache == null) {
			LOGGER.error("Missing template: " + template);
			return new JsonObject();
		}
		
		try {
			try (StringWriter sw = new StringWriter()) {
				// execute returns the writer, and closing it flushes the rendered output before
				// the string is read.
				mustache.execute(sw, ctx).close();
				String jsonStr = sw.toString();	
				return JsonObject.parseString(jsonStr, true);
			}
		} catch(Exception e) {
			LOGGER.error("Failed to parse template: " + template, e);
		}
		return new JsonObject();
	}
	
	/**
	 * Generates a String object by parsing the template and the provided context. */
	public String generateString(String template, JsonObject context) {
		Mustache mustache = getMustache(template);
		if(mustache == null) {
			LOGGER.error("Missing template: " + template);
			return "";
		}
		try {
			try (StringWriter sw = new StringWriter()) {
				mustache.execute(sw, context).close();
				return sw.toString();
			}
		} catch(Exception e) {
			LOGGER.error("Failed to parse template: " + template, e);
		}
		return "";
	}


	private Mustache getMustache(String template) {
		Mustache mustache = mustacheMap.get(template);
		if(mustache == null) { 
			try {
				mustache = loadTemplate(template);
				// Only a successful load is cached, so after a failure mustache stays null and the
				// next call tries the resource again.
				mustacheMap.put(template, mustache);
			} catch(Exception e) {
				LOGGER.error("Failed to load template: " + template, e);
			}
		}
		return mustache;
	}

	private Mustache loadTemplate(String template) throws IOException, URISyntaxException {	
		// The path resolves relative to this class's package unless it starts with a slash. A
		// missing resource gives a null stream, whose failure getMustache catches and logs.
		try (InputStream is = this.getClass().getResourceAsStream(template)) {
			String templateStr = IOUtils.toString(is);
			MustacheFactory mf = new DefaultMustacheFactory();
			return mf.compile(new StringReader(templateStr), "A Template");
		}
	}

}
