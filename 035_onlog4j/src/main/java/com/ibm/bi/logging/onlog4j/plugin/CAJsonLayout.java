/*
 * Log4j 2 layout plugin that renders each event as a line of JSON using Jackson. toSerializable
 * opens an object and writes the basic event fields. It then writes twelve fixed keys looked up in
 * the event's context data, adds a stack trace if one was thrown, and ends the line with a
 * newline. createLayout is the factory named in the configuration and picks the charset, falling
 * back to UTF-8.
 */
package com.ibm.bi.logging.onlog4j.plugin;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;

@Plugin(name = "CAJsonLayout", category = "core", elementType = "layout", printObject = true)
public final class CAJsonLayout extends AbstractStringLayout {
	public static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * SimpleDateFormat keeps mutable state and is not thread-safe, so writeBasicFields locks on it
	 * while formatting; the Z pattern appends the numeric zone offset.
	 */
	private SimpleDateFormat ISO_DATETIME = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	/**
	 * Written in this order for every event, with each key present even when the context data
	 * holds no value for it.
	 */
	private static final String[] fields = {"rootId","parentId","currentId","logSESSIONID","sessionId","serviceName","requestName","clientAddress","clientPort", "hostName", "userName", "processId"};
	private final JsonFactory jsonFactory = new JsonFactory();

	protected CAJsonLayout(final Charset charset) {
		super(charset);
	}

	@Override
	public String toSerializable(final LogEvent event) {
		try {
			final StringWriter stringWriter = new StringWriter();
			final JsonGenerator g = jsonFactory.createGenerator(stringWriter);
			g.writeStartObject();
			writeBasicFields(event, g);
			writeMDCFields(event, g);
			writeThrowableEvents(event, g);
			g.writeEndObject();
			g.flush();
			g.close();
			// The trailing newline makes each event a separate JSON line in the appender's output.
			stringWriter.append("\n");
			return stringWriter.toString();
		} catch (IOException e) {
			LOGGER.error("Could not write event as JSON", e);
			// On a write failure the error goes to the layout's status logger and null is returned
			// instead of the text.
			return null;
		}
	}

	private void writeBasicFields(final LogEvent event, final JsonGenerator g) throws IOException {
		g.writeStringField("loggerName", event.getLoggerName());
		g.writeStringField("logLevel", event.getLevel().toString());
		final String timeStamp;
		synchronized (ISO_DATETIME) {
			timeStamp = ISO_DATETIME.format(event.getTimeMillis());
		}
		g.writeStringField("timeStamp", timeStamp);
		g.writeStringField("threadId", event.getThreadName());
		g.writeStringField("logMessage", event.getMessage().getFormattedMessage());
	}



	private void writeThrowableEvents(final LogEvent event, final JsonGenerator g) throws IOException {
		Throwable thrown = event.getThrown();
		if (thrown == null) {
			return;
		}
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		thrown.printStackTrace(pw);
		String throwableString = sw.toString();
		// An empty trace adds no throwable key, so consumers see that key only when there is text.
		if (throwableString.isEmpty()) {
			return;
		}
		g.writeStringField("throwable", throwableString);

	}

	
	private void writeMDCFields(final LogEvent event, final JsonGenerator g) throws IOException {

		for (String f : fields) {
			g.writeStringField(f, event.getContextData().getValue(f));	
		}
	}


	@PluginFactory
	public static CAJsonLayout createLayout(@PluginAttribute("charset") final String charset) {
		Charset c = UTF8;
		// A null attribute keeps UTF-8; an unsupported name logs an error and also keeps UTF-8.
		if(charset != null){
			if(Charset.isSupported(charset)){
				c = Charset.forName(charset);
			} else {
				LOGGER.error("Charset " + charset + " is not supported for layout, using " + c.displayName());
			}
		}
		return new CAJsonLayout(c);
	}


}
