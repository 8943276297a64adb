/*
 * Drives GlugConfigernator end to end in a temporary install tree. Each test writes
 * loggingConfig.json and any custom topics, then generate starts the configernator on a one-thread
 * scheduler, waits until ipfclientconfig.xml appears and loads the produced log4j2.xml into a
 * fresh LoggerContext. The settings stub fixes rollover sizes, file counts and the port, while the
 * json and tcp fields let a test switch layout and transport before generate runs. Assertions read
 * levels and appender refs from the loaded Configuration and check the ipf file as text; the
 * session test also logs through the context and reads the files it writes.
 */
package com.ibm.bi.logging.glug.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.EventBus;
import com.ibm.bi.logging.glug.config.compat.BuiltinTopicLibrary;
import com.ibm.bi.logging.onlog4j.plugin.CAJsonLayout;
import com.ibm.bi.logging.onlog4j.plugin.MetricsNoOpAppender;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The generated log4j2.xml and ipfclientconfig.xml: what the logging configuration, the topics and
 * the system settings turn into, loaded by log4j2 with the plugins it names.
 */
class GlugConfigernatorTest {

    @TempDir
    Path tmp;

    private File input;
    private File log4j2Xml;
    private File ipfXml;
    private LoggerContext context;
    private boolean json;
    private boolean tcp;

    @BeforeEach
    void folders() {
        // The configuration folder and its topics subfolder are created up front; the two
        // generated files go to a separate logging folder.
        input = tmp.resolve("flipper/config/logging").toFile();
        new File(input, "topics").mkdirs();
        log4j2Xml = tmp.resolve("logging/log4j2.xml").toFile();
        ipfXml = tmp.resolve("logging/ipfclientconfig.xml").toFile();
        // Set before any configuration is loaded, so the rolling files land under tmp/logs, where
        // the session test reads them.
        System.setProperty("com.ibm.bi.logging.logdir", tmp.resolve("logs").toString());
        System.setProperty("install.dir", tmp.toString());
    }

    @AfterEach
    void stopLogging() {
        if (context != null) {
            // Stopping the context closes the file appenders it opened, so files from one test are
            // not held open into the next.
            context.stop();
        }
        // ThreadContext is bound to the thread, so a logSESSIONID left behind would mark the next
        // test's events as part of a session.
        ThreadContext.clearMap();
    }

    private LoggingSystemConfig settings(EventBus eventBus) {
        // Overrides the settings with fixed values; json and tcp are read each time they are asked
        // for, so a test sets them before calling generate.
        return new LoggingSystemConfig(eventBus) {
            public boolean isSessionLoggingEnabled() { return true; }
            public boolean isSessionLogCleanupEnabled() { return true; }
            public boolean isJsonFormatEnabled() { return json; }
            public int getLoggingRolloverMBytes() { return 100; }
            public int getMaxLoggingFiles() { return 10; }
            public int getSessionLoggingRolloverMBytes() { return 25; }
            public int getMaxSessionLoggingFiles() { return 2; }
            public int getLoggingPort() { return 9362; }
            public boolean isLoggingProtocolTCP() { return tcp; }
            public String getLoggingHostTCP() { return "localhost"; }
            public boolean hasLog4cAuditRuntimeChanged() { return false; }
            public boolean isSecure() { return false; }
        };
    }

    private void write(String path, String text) throws Exception {
        Files.write(new File(input, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the configernator, waits for both files and loads the log4j2 one. */
    private Configuration generate() throws Exception {
        BuiltinTopicLibrary builtin = new BuiltinTopicLibrary();
        // Loads the built-in topics, such as FLIPPER, before the configernator can look them up.
        builtin.init();
        EventBus eventBus = new EventBus();
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        GlugConfigernator configernator = new GlugConfigernator(settings(eventBus), builtin,
                new CustomTopicLibrary(new File(input, "topics").toPath()), executor, eventBus, input,
                "loggingConfig.json", 1, log4j2Xml, ipfXml);
        configernator.start();
        // Polls every 100 ms for up to 15 seconds; only ipfclientconfig.xml is awaited, so
        // log4j2.xml must already be written by the time it exists.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!ipfXml.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // The configernator and its executor are stopped before loading, so no later run can
        // rewrite the files while the assertions read them.
        configernator.stop();
        executor.shutdownNow();
        // Gives a clear failure if the file never appeared within the deadline.
        assertTrue(ipfXml.exists(), "ipfclientconfig.xml was not generated");

        context = new LoggerContext("glug-test");
        // log4j2 parses the file itself, so the plugin elements it names, such as MetricsNoOp and
        // the JSON layout, must resolve for the later type checks to pass.
        XmlConfiguration configuration = new XmlConfiguration(context, new ConfigurationSource(
                Files.newInputStream(log4j2Xml.toPath()), log4j2Xml));
        context.start(configuration);
        return context.getConfiguration();
    }

    private static Map<String, Level> refs(LoggerConfig logger) {
        // Maps each appender ref name to its level; a ref with no level counts as ALL, because it
        // passes every event. For example, a root with two plain refs gives {main=ALL,
        // metrics=ALL}.
        return logger.getAppenderRefs().stream().collect(Collectors.toMap(AppenderRef::getRef,
                r -> r.getLevel() == null ? Level.ALL : r.getLevel()));
    }

    @Test
    void enabledTopicsAndLoggersBecomeLog4j2LoggersWithThePluginAppenders() throws Exception {
        // A custom topic named mine, with its level written in lower case.
        write("topics/mine", "{\"loggerDefinitions\":[{\"loggerName\":\"com.example.app\",\"level\":\"trace\"}]}");
        // Enables the built-in FLIPPER topic, the custom mine topic, an unknown topic, and one
        // logger with its own level and additivity turned off.
        write("loggingConfig.json", "{\"logsEnabled\":[{\"topicName\":\"FLIPPER\",\"topicType\":\"builtin\"},"
                + "{\"topicName\":\"mine\"},{\"topicName\":\"NOSUCHTOPIC\"},"
                + "{\"loggerName\":\"com.example.quiet\",\"level\":\"error\",\"additivity\":false}]}");

        Configuration configuration = generate();

        Map<String, LoggerConfig> loggers = configuration.getLoggers();
        // The topic's DEBUG definition shows up as the level of the main ref, while org.jgroups
        // gets INFO as the logger level itself.
        assertEquals(Level.DEBUG, refs(loggers.get("com.ibm.bi.flipper")).get("main"));
        assertEquals(Level.INFO, loggers.get("org.jgroups").getLevel());
        assertEquals(Level.TRACE, loggers.get("com.example.app").getLevel());
        assertEquals(Level.ERROR, loggers.get("com.example.quiet").getLevel());
        assertFalse(loggers.get("com.example.quiet").isAdditive());
        // Even with additivity off the logger keeps its own main ref, so its ERROR events still
        // reach the main log.
        assertTrue(refs(loggers.get("com.example.quiet")).containsKey("main"));
        // In this setup the root logger is WARN.
        assertEquals(Level.WARN, configuration.getRootLogger().getLevel());

        assertInstanceOf(MetricsNoOpAppender.class, configuration.getAppender("metrics"));
        RollingFileAppender main = configuration.getAppender("main");
        assertInstanceOf(PatternLayout.class, main.getLayout());
        // The filter is checked by its simple class name only.
        assertEquals("CAOnDemandDumpFilter", main.getFilter().getClass().getSimpleName());

        String ipf = new String(Files.readAllBytes(ipfXml.toPath()), StandardCharsets.UTF_8);
        // With tcp false the ipf file uses the local UDP appender; the last test checks the TCP
        // one.
        assertTrue(ipf.contains("com.norbevia.indications.LogLocalUDPAppender"), ipf);
        assertTrue(ipf.contains("<category name=\"com.ibm.bi.jgitserver\" additivity=\"true\">"), ipf);
        // The unknown topic is left out without stopping generation.
        assertFalse(ipf.contains("NOSUCHTOPIC"), ipf);
    }

    @Test
    void sessionLoggersWriteEachSessionsFileWithoutRaisingTheMainLog() throws Exception {
        // This topic is named by sessionCustomTopic rather than listed in logsEnabled, and it
        // enables com.example at DEBUG.
        write("topics/sess", "{\"loggerDefinitions\":[{\"loggerName\":\"com.example\",\"level\":\"DEBUG\"}]}");
        write("loggingConfig.json", "{\"logsEnabled\":[{\"loggerName\":\"com.example.app.db\",\"level\":\"INFO\"}],"
                + "\"sessionCustomTopic\":\"sess\"}");

        Configuration configuration = generate();

        LoggerConfig example = configuration.getLoggers().get("com.example");
        // The main and metrics refs are capped at WARN so session DEBUG does not raise the main
        // log, while the sessions ref passes DEBUG.
        assertEquals(Map.of("main", Level.WARN, "metrics", Level.WARN, "sessions", Level.DEBUG), refs(example));
        assertEquals(Level.INFO, refs(configuration.getLoggers().get("com.example.app.db")).get("main"));
        // The default startup topic adds an INFO ref to the startup appender.
        assertEquals(Level.INFO, refs(configuration.getLoggers().get("com.ibm.bi")).get("startup"));

        Logger app = context.getLogger("com.example.app");
        Logger db = context.getLogger("com.example.app.db");
        // DEBUG without a session id: the WARN cap keeps it out of the main log, and the session
        // log checks below show it reaches no session file either.
        app.debug("outside any session");
        // INFO from the explicitly enabled db logger reaches the main log through its own INFO
        // ref.
        db.info("db info for main");
        // The logSESSIONID key selects the session, and s1 becomes logs/sessions/s1.log.
        ThreadContext.put("logSESSIONID", "s1");
        app.debug("debug of session s1");
        ThreadContext.remove("logSESSIONID");
        // Stopping flushes and closes the files before they are read; context stays set, so
        // stopLogging stops it once more.
        context.stop();

        String mainLog = new String(Files.readAllBytes(tmp.resolve("logs/bi-services.log")), StandardCharsets.UTF_8);
        String sessionLog = new String(Files.readAllBytes(tmp.resolve("logs/sessions/s1.log")), StandardCharsets.UTF_8);
        assertTrue(mainLog.contains("db info for main"), mainLog);
        // Both debug messages contain the word "session", so this single check proves neither of
        // them reached the main log.
        assertFalse(mainLog.contains("session"), mainLog);
        assertTrue(sessionLog.contains("debug of session s1"), sessionLog);
        assertFalse(sessionLog.contains("outside any session"), sessionLog);
    }

    @Test
    void jsonFormatAndTcpSettingsChangeTheLayoutAndTheIpfAppender() throws Exception {
        json = true;
        tcp = true;
        // An unreadable configuration still produces both files, built from the settings alone.
        write("loggingConfig.json", "not json at all");

        Configuration configuration = generate();

        RollingFileAppender main = configuration.getAppender("main");
        assertInstanceOf(CAJsonLayout.class, main.getLayout());
        // Both root refs carry no level, so refs reports them as ALL.
        assertEquals(Map.of("main", Level.ALL, "metrics", Level.ALL), refs(configuration.getRootLogger()));
        String ipf = new String(Files.readAllBytes(ipfXml.toPath()), StandardCharsets.UTF_8);
        assertTrue(ipf.contains("com.norbevia.indications.LogTCPSocketAppender"), ipf);
        // The TCP appender's host comes from getLoggingHostTCP.
        assertTrue(ipf.contains("<param name=\"Host\" value=\"localhost\"/>"), ipf);
    }
}
