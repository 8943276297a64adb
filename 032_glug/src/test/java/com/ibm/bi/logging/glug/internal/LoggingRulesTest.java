/*
 * Builds configurations and topics from JSON with the Gson from GsonFactory, runs their checks,
 * and reads each result back through the same Gson. That way every assertion covers both the rule
 * and the serialised body. knownTopics accepts only FLIPPER and mine. Message keys are compared as
 * ordered lists, which pins down the order in which problems are reported.
 */
package com.ibm.bi.logging.glug.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ibm.bi.logging.glug.config.compat.LoggingTopic;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

/**
 * The rules the logging configuration and custom topic uploads are checked against, and the
 * validation result that becomes the body of their 400 answers.
 */
class LoggingRulesTest {

    private final Gson gson = GsonFactory.makeGson();
    /**
     * A method reference to the set's contains, so any name other than these two counts as an
     * unknown topic.
     */
    private final Predicate<String> knownTopics = Set.of("FLIPPER", "mine")::contains;

    private List<String> messageKeys(ValidationResult result) {
        // Round-trips the result through JSON, so the checks run on the serialised body rather
        // than on the Java object.
        JsonObject body = gson.fromJson(gson.toJson(result), JsonObject.class);
        // The ok flag must come through serialisation unchanged.
        assertEquals(result.isOk(), body.get("ok").getAsBoolean());
        return StreamSupport.stream(body.getAsJsonArray("messages").spliterator(), false)
                .map(m -> m.getAsJsonObject().get("messageKey").getAsString()).collect(Collectors.toList());
    }

    @Test
    void levelsAreReadCaseInsensitivelyAndAnythingElseIsInvalid() {
        assertEquals(LogLevel.DEBUG, LogLevel.forString("debug"));
        assertEquals(LogLevel.WARN, LogLevel.forString("Warn"));
        assertEquals(LogLevel.INVALID, LogLevel.forString("verbose"));
        assertEquals(LogLevel.INVALID, LogLevel.forString(null));

        LoggingConfiguration config = gson.fromJson(
                "{\"logsEnabled\":[{\"loggerName\":\"com.example.app\",\"level\":\"verbose\"}]}", LoggingConfiguration.class);
        // The unreadable level gives exactly one message, E-004.
        assertEquals(List.of("GLUG-TOPIC-E-004"), messageKeys(config.testValidity(knownTopics)));
        // Levels serialise as upper-case names, whatever case they were read in.
        assertEquals("\"TRACE\"", gson.toJson(LogLevel.forString("trace")));
    }

    @Test
    void aConfigurationReportsEveryProblemWhileSanitizeKeepsOnlyTheGoodEntries() {
        LoggingConfiguration config = gson.fromJson("{\"logsEnabled\":["
                + "{\"topicName\":\"FLIPPER\"},{\"topicName\":\"NOSUCHTOPIC\"},"
                + "{\"loggerName\":\"com.ibm.bi\",\"level\":\"DEBUG\"},"
                + "{\"loggerName\":\"app\",\"level\":\"DEBUG\"},"
                + "{\"loggerName\":\"com.example.app\",\"level\":\"DEBUG\"},"
                + "{\"loggerName\":\"com.example.app\",\"level\":\"INFO\"}]}", LoggingConfiguration.class);

        ValidationResult result = config.testValidity(knownTopics);
        assertFalse(result.isOk());
        // Six entries give four messages, in entry order; the FLIPPER entry and the first
        // com.example.app entry add none.
        assertEquals(List.of("GLUG-TOPIC-E-101", "GLUG-TOPIC-E-003", "GLUG-TOPIC-E-002", "GLUG-TOPIC-E-007"),
                messageKeys(result));

        // Here sanitize returns true and edits the list in place: it drops the unknown topic and
        // the two rejected logger names but keeps both com.example.app entries, so the repeat is
        // reported but not removed.
        assertTrue(config.sanitize(knownTopics));
        assertEquals(List.of("FLIPPER", "com.example.app", "com.example.app"), config.getEnabledLoggers().stream()
                .map(le -> le.isTopic() ? le.getTopicName() : le.getName()).collect(Collectors.toList()));
        // An empty configuration fails as well; only the presence of E-006 is checked, not the
        // full list.
        assertTrue(messageKeys(new LoggingConfiguration().testValidity(knownTopics)).contains("GLUG-TOPIC-E-006"));
    }

    @Test
    void aTopicNeedsAWordNameAndAtLeastOneValidLogger() {
        LoggingTopic topic = gson.fromJson(
                "{\"loggerDefinitions\":[{\"loggerName\":\"com.example.app\",\"level\":\"info\"}]}", LoggingTopic.class);
        // An underscore is allowed in a topic name, but a hyphen gives E-009.
        topic.setTopicName("my_topic");
        assertTrue(topic.validate().isOk());
        topic.setTopicName("my-topic");
        assertEquals(List.of("GLUG-TOPIC-E-009"), messageKeys(topic.validate()));

        // A topic with no logger definitions fails with E-005.
        LoggingTopic empty = LoggingTopic.makeWithLoggerDefs("empty", List.of());
        assertEquals(List.of("GLUG-TOPIC-E-005"), messageKeys(empty.validate()));
    }

    @Test
    void aTopicTypeMustBeBuiltinOrCustom() {
        LogEnabler custom = gson.fromJson("{\"topicName\":\"mine\",\"topicType\":\"Custom\"}", LogEnabler.class);
        // The mixed-case value Custom is read as CUSTOM.
        assertEquals(TopicType.CUSTOM, custom.getTopicType());
        // When topicType is absent it is not written back out, so the round-trip gives back the
        // input unchanged.
        assertEquals("{\"topicName\":\"mine\"}", gson.toJson(gson.fromJson("{\"topicName\":\"mine\"}", LogEnabler.class), LogEnabler.class));
        // A value outside the accepted types is a JSON syntax error rather than a null type.
        org.junit.jupiter.api.Assertions.assertThrows(com.google.gson.JsonSyntaxException.class,
                () -> gson.fromJson("{\"topicName\":\"mine\",\"topicType\":\"unspecified\"}", LogEnabler.class));
    }
}
