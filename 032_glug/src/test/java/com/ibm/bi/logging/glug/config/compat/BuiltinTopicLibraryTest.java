/*
 * Loads BuiltinTopicLibrary and checks which topics it lists, in what order, and what they
 * contain. It then uses a CustomTopicLibrary over a missing folder to read the bundled session and
 * startup topic resources. The names helper flattens a topic into name=level pairs, so each
 * comparison fits on one line.
 */
package com.ibm.bi.logging.glug.config.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.bi.logging.glug.config.CustomTopicLibrary;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The built-in topics: the legacy IPF samples and the json topics listed in the resources. */
class BuiltinTopicLibraryTest {

    private static String names(LoggingTopic topic) {
        // Definitions keep the order they have in their source, so each expected string depends on
        // that order.
        return topic.getLoggerDefinitions().stream().map(d -> d.getName() + "=" + d.getLevel())
                .collect(Collectors.joining(","));
    }

    @Test
    void topicsComeFromBothListsAndLoadFromTheirOwnFormat() {
        BuiltinTopicLibrary library = new BuiltinTopicLibrary();
        library.init();
        assertEquals(List.of("DEFAULT", "FLIPPER", "CONFIG", "LOGGING", "REST"), library.getTopics());

        // legacy sample: the top-level Audit, Trace and Perf categories are not loggers
        assertEquals("com.ibm.bi.flipper=DEBUG,com.ibm.bi.jgitserver=DEBUG,org.jgroups=INFO",
                names(library.getTopic("FLIPPER")));
        assertEquals("com.ibm.bi.logging=DEBUG,org.apache.velocity=INFO", names(library.getTopic("LOGGING")));
        assertEquals("REST", library.getTopic("REST").getTopicName());
        // An unknown name gives null rather than an exception.
        assertNull(library.getTopic("NOSUCHTOPIC"));
    }

    @Test
    void theDefaultSessionAndStartupTopicsCarryTheirPrefix() {
        // The folder does not exist, yet the classpath resources still load, and the custom topic
        // list comes back empty.
        CustomTopicLibrary library = new CustomTopicLibrary(Paths.get("no-such-folder"));
        // The logger names of each default topic carry its prefix, session. or startup., ahead of
        // the package.
        assertEquals("session.com.ibm.bi=DEBUG",
                names(library.getTopicResource("/com/ibm/bi/logging/glug/default_session_logger_topic.js")));
        assertEquals("startup.com.ibm.bi=INFO",
                names(library.getTopicResource("/com/ibm/bi/logging/glug/default_startup_logger_topic.js")));
        assertEquals(List.of(), library.getTopics());
    }
}
