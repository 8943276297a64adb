/*
 * Tests that the log4j2 plugins of this module are found and behave as their configuration asks.
 * One test builds an XmlConfiguration from an inline XML string and checks that the element names
 * resolve to the module's appender and layout. The other tests call the plugins directly with
 * events from the event helper: the JSON layout, the metrics appender, and the on-demand dump
 * filter. The filter tests write rule files into a temporary install.dir and count dumps through
 * the static counter of Dumps. That counter is shared by all tests, so each test compares against
 * the value it read before acting.
 */
package com.ibm.bi.logging.onlog4j.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.apache.logging.log4j.util.SortedArrayStringMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The log4j2 plugins the generated configuration names, found through the processor-built index. */
public class PluginsTest {

    /** Stands in for the JVM dump class the dump filter loads by name. */
    public static class Dumps {
        /**
         * Static and never reset, so it sums the dumps of every test in the JVM; tests read it
         * before and after acting and compare the difference.
         */
        static final AtomicInteger COUNT = new AtomicInteger();

        /**
         * The rule files name this class in dump.class; each dump the filter triggers increments
         * COUNT by one.
         */
        public static void SystemDump() {
            COUNT.incrementAndGet();
        }
    }

    @TempDir
    Path tmp;

    /**
     * Builds one event: sessionId goes into the context only when not null, logSESSIONID is always
     * "ls-1", and only the message "boom" carries a thrown IllegalStateException.
     */
    private static LogEvent event(Level level, String message, String sessionId) {
        SortedArrayStringMap context = new SortedArrayStringMap();
        if (sessionId != null) {
            context.putValue("sessionId", sessionId);
        }
        context.putValue("logSESSIONID", "ls-1");
        return Log4jLogEvent.newBuilder().setLoggerName("com.example.app").setLevel(level)
                .setMessage(new SimpleMessage(message)).setContextData(context).setThreadName("worker-1")
                .setThrown("boom".equals(message) ? new IllegalStateException("boom") : null).build();
    }

    @Test
    void theConfigurationFindsThePluginsByTheirElementNames() throws Exception {
        // The charset name is deliberately unknown and the rule file is not created here; the
        // configuration must still load. The root logger refers only to the metrics appender.
        String xml = "<Configuration><Appenders><MetricsNoOp name=\"metrics\"/>"
                + "<Console name=\"console\"><CAJsonLayout charset=\"no-such-charset\"/>"
                + "<CAOnDemandDumpFilter rulefile=\"none.properties\"/></Console></Appenders>"
                + "<Loggers><Root level=\"info\"><AppenderRef ref=\"metrics\"/></Root></Loggers></Configuration>";
        LoggerContext context = new LoggerContext("plugins");
        Configuration configuration = new XmlConfiguration(context,
                new ConfigurationSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
        // The configuration only becomes usable after start, and stop in the finally block ends
        // the context even when an assertion fails.
        context.start(configuration);
        try {
            assertTrue(configuration.getAppender("metrics") instanceof MetricsNoOpAppender);
            assertTrue(configuration.getAppender("console").getLayout() instanceof CAJsonLayout);
            // The unknown charset name from the XML ends up as UTF-8.
            assertEquals(StandardCharsets.UTF_8, ((CAJsonLayout) configuration.getAppender("console").getLayout()).getCharset());
        } finally {
            context.stop();
        }
    }

    @Test
    void theJsonLayoutWritesOneLineWithEveryContextKey() throws Exception {
        CAJsonLayout layout = CAJsonLayout.createLayout(null);
        // The message "boom" makes the event carry a thrown exception, so the throwable field is
        // filled.
        String line = layout.toSerializable(event(Level.WARN, "boom", "pp-7"));
        assertTrue(line.endsWith("}\n"));
        JsonNode json = new ObjectMapper().readTree(line);
        assertEquals("com.example.app", json.get("loggerName").asText());
        assertEquals("WARN", json.get("logLevel").asText());
        assertEquals("worker-1", json.get("threadId").asText());
        assertEquals("pp-7", json.get("sessionId").asText());
        assertEquals("ls-1", json.get("logSESSIONID").asText());
        // The event has no rootId in its context, yet the field is written as JSON null and not
        // left out.
        assertTrue(json.get("rootId").isNull());
        assertTrue(json.get("throwable").asText().startsWith("java.lang.IllegalStateException: boom"));
        // Counts every field of the line: missing context keys still take a slot, so the size
        // stays 18.
        assertEquals(18, json.size());
    }

    @Test
    void theMetricsAppenderCountsEventsAndErrorsOnly() {
        MetricsNoOpAppender metrics = MetricsNoOpAppender.createAppender("metrics");
        // INFO, ERROR and FATAL give a total of 3, but only one of them counts as an error.
        metrics.append(event(Level.INFO, "a", null));
        metrics.append(event(Level.ERROR, "b", null));
        metrics.append(event(Level.FATAL, "c", null));
        assertEquals(3, metrics.getTotalCount());
        assertEquals(1, metrics.getErrorCount());
    }

    @Test
    void theDumpFilterDumpsOnlyForMatchingEventsWithinItsBudget() throws Exception {
        // The filter looks for its rule file under install.dir, so this points it at the temporary
        // folder the rules are written to.
        System.setProperty("install.dir", tmp.toString());
        // The session id is "PP-7" while the matching events carry "pp-7", so the session check
        // ignores case. dump.count=2 is the budget of dumps.
        Files.write(tmp.resolve("dump.properties"), ("dump.enabled=true\ndump.count=2\nsession.id=PP-7\n"
                + "match_pattern=.*timeout.*\ndump.class=" + Dumps.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        CAOnDemandDumpFilter filter = CAOnDemandDumpFilter.createFilter("dump.properties");
        try {
            int before = Dumps.COUNT.get();
            // A wrong session and, on the next line, a message that misses the pattern trigger no
            // dump, and the filter still accepts both events.
            assertEquals(Filter.Result.ACCEPT, filter.filter(event(Level.ERROR, "query timeout", "other")));
            assertEquals(Filter.Result.ACCEPT, filter.filter(event(Level.ERROR, "all fine", "pp-7")));
            assertEquals(before, Dumps.COUNT.get());
            // Three matching events but only two dumps: the third exceeds dump.count, and the
            // event is still accepted.
            for (int i = 0; i < 3; i++) {
                assertEquals(Filter.Result.ACCEPT, filter.filter(event(Level.ERROR, "query timeout", "pp-7")));
            }
            assertEquals(before + 2, Dumps.COUNT.get());
        } finally {
            filter.stop(0, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    @Test
    void theDumpRulesAreStillReloadedAfterARuleFileWithABadCount() throws Exception {
        System.setProperty("install.dir", tmp.toString());
        // A short rule reload interval so the test sees changes to the rule file within its
        // polling loop.
        System.setProperty("dump.rule.time.interval", "50");
        java.io.File rules = tmp.resolve("reload.properties").toFile();
        // The filter starts with dumps disabled, so nothing dumps before the rules change.
        Files.write(rules.toPath(), "dump.enabled=false\n".getBytes(StandardCharsets.UTF_8));
        long time = rules.lastModified();
        CAOnDemandDumpFilter filter = CAOnDemandDumpFilter.createFilter("reload.properties");
        try {
            Files.write(rules.toPath(), "dump.count=many\n".getBytes(StandardCharsets.UTF_8));
            // The modification time is set explicitly, 2 s and then 4 s after the first write, so
            // each rewrite registers as a change even when writes fall within the file system's
            // time resolution.
            rules.setLastModified(time + 2000);
            // Gives the filter time to reload the file with the unreadable count "many" before the
            // good rules replace it.
            Thread.sleep(500);
            // Enabled with no dump.count, so the filter is expected to dump once.
            Files.write(rules.toPath(), ("dump.enabled=true\ndump.class=" + Dumps.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
            rules.setLastModified(time + 4000);
            int before = Dumps.COUNT.get();
            // Polls up to 200 times, 50 ms apart (about 10 s), and stops as soon as a dump
            // happens.
            for (int i = 0; i < 200 && Dumps.COUNT.get() == before; i++) {
                filter.filter(event(Level.INFO, "anything", null));
                Thread.sleep(50);
            }
            assertEquals(before + 1, Dumps.COUNT.get());
        } finally {
            filter.stop(0, java.util.concurrent.TimeUnit.SECONDS);
            // Clears the interval so later tests in the JVM use the filter's own default.
            System.clearProperty("dump.rule.time.interval");
        }
    }
}
