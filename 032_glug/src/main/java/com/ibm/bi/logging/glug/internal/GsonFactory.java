/*
 * Builds a Gson instance that knows how to read and write LogLevel and LogEnabler. LogLevel values
 * are read from JSON strings via LogLevel.forString. A LogEnabler object is read as a topic
 * reference if it has topicName, otherwise as a logger if it has loggerName and level, and is
 * rejected otherwise. On output it is written field by field, with an UNSPECIFIED topicType
 * removed. Each makeGson call returns a new instance.
 */
package com.ibm.bi.logging.glug.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

/**
 * GsonFactory
 * Hold format names and json element types for building GSON implementation
 */
public class GsonFactory {
	/**
	 * JSON property names shared by the readers and the writer; renaming one changes both the
	 * accepted and the emitted format.
	 */
	static final String LEVEL = "level";
	static final String TOPICNAME = "topicName";
	static final String TOPICTYPE = "topicType";
	static final String LOGGERNAME = "loggerName";
	static final String ADDITIVITY = "additivity";

	public static Gson makeGson() {
		GsonBuilder bldr = new GsonBuilder();
		bldr.registerTypeAdapter(LogLevel.class, logLevelDeserializer);
		bldr.registerTypeAdapter(LogEnabler.class, logEnablerDeserializer);
		bldr.registerTypeAdapter(LogEnabler.class, logEnablerSerializer);
		return bldr.create();
	}

	private static JsonDeserializer<LogLevel> logLevelDeserializer = new JsonDeserializer<LogLevel>() {
		@Override
		public LogLevel deserialize(JsonElement json,
				Type type,
				JsonDeserializationContext context) throws JsonParseException {
			// The JSON value must be a primitive such as "debug"; its text is handed unchanged to
			// LogLevel.forString.
			return LogLevel.forString(json.getAsString());
		}
	};

	/**
	 * this is deserialize, build a single logger object with our internals
	 */
	private static JsonDeserializer<LogEnabler> logEnablerDeserializer = new JsonDeserializer<LogEnabler>() {
		@Override
		public LogEnabler deserialize(JsonElement json,
									  Type type,
									  JsonDeserializationContext context)
				throws JsonParseException {
			// A JSON value that is not an object fails here with Gson's own exception, before any
			// field checks.
			JsonObject jo = json.getAsJsonObject();
			// Topic is tried first, so an object carrying both topicName and loggerName becomes a
			// topic and its logger fields are ignored.
			LogEnabler enabler = asTopic(json, jo);
			if (enabler != null) {
				return enabler;
			}
			enabler = asLogger(json, jo);
			if (enabler != null) {
				return enabler;
			}
			throw new JsonSyntaxException(
				"Invalid LogEnabler: \"" + json + "\". Must have loggerName and level strings, or topicName. boolean additivity is optional");
		}
	};

	private static LogEnabler asLogger(JsonElement json, JsonObject jo) throws JsonSyntaxException {
		if (jo.has(LOGGERNAME) && jo.has(LEVEL)) {
			String name = jo.get(LOGGERNAME).getAsString();
			String level = jo.get(LEVEL).getAsString();
			LogLevel logLevel = LogLevel.forString(level);
			// Stays null when additivity is absent, keeping "not given" distinct from false.
			Boolean additivity = null;
			if (jo.has(ADDITIVITY)) {
				additivity =  jo.get(ADDITIVITY).getAsBoolean();
			}
			return LogEnabler.makeLogger(name, logLevel, additivity);
		}
		return null;
	}

	private static LogEnabler asTopic(JsonElement json, JsonObject jo) throws JsonSyntaxException {
		if (jo.has(TOPICNAME)) {
			// A missing topicType means UNSPECIFIED, while an explicit one must pass
			// isValidExternalType or the whole enabler is rejected with the offending value in the
			// message.
			TopicType topicType = TopicType.UNSPECIFIED;
			if (jo.has(TOPICTYPE)) {
				String ttype = jo.get(TOPICTYPE).getAsString();
				topicType = TopicType.forString(ttype);
				if (!topicType.isValidExternalType()) {
					throw new JsonSyntaxException("Invalid LogEnabler: \"" + json + "\". " + TOPICTYPE + " "
							+ ttype + " is invalid");
				}
			}
			return LogEnabler.makeTopic(jo.get(TOPICNAME).getAsString(), topicType);
		}
		return null;
	}

	/**
	 * Without this subclass, context.serialize with LogEnabler as the type would call this same
	 * serializer again and recurse without end. The adapter is registered for the exact type, so
	 * the subclass gets Gson's reflective handling.
	 */
	private static class LogEnablerSubclass extends LogEnabler {} // serialized in place of LogEnabler to bypass this adapter

	private static JsonSerializer<LogEnabler> logEnablerSerializer = new JsonSerializer<LogEnabler>() {
		@Override
		public JsonElement serialize(LogEnabler logEnabler, Type type,
				JsonSerializationContext context) {
			// Reflective output includes the inherited LoggerDefinition fields. Gson omits null
			// fields by default, so a logger enabler carries no topicName.
			JsonElement result = context.serialize(logEnabler, LogEnablerSubclass.class);
			JsonObject jo = result.getAsJsonObject();
			if (jo.has(TOPICTYPE)) {
				String topicType = jo.get(TOPICTYPE).getAsString();
				// Dropping the default type mirrors the reader, which treats a missing topicType
				// as UNSPECIFIED, so a round trip keeps the same value.
				if (TopicType.UNSPECIFIED.toString().equals(topicType)) {
					jo.remove(TOPICTYPE);
				}
			}
			return result;
		}};

}
