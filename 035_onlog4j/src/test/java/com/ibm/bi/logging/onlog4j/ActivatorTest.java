/*
 * Exercises Activator through system properties alone. determineLocations derives the config file
 * and the log folder from wlp.install.dir, and start loads the file named by
 * LOG4J2CONFIGFILESYSPROP and adjusts the expiry properties. The two properties that pick the
 * locations are cleared after each test.
 */
package com.ibm.bi.logging.onlog4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The activator the host starts at boot: where the log4j2 configuration and the logs are, and forcing that file. */
class ActivatorTest {

    @TempDir
    Path tmp;

    @AfterEach
    void clear() {
        System.clearProperty(Activator.LOG4J2CONFIGFILESYSPROP);
        System.clearProperty("wlp.install.dir");
    }

    @Test
    void theDefaultFileAndLogsFolderSitBesideTheServerFolder() throws Exception {
        // The install dir points at tmp/wlp, and both expected paths sit one level up from it,
        // inside tmp.
        System.setProperty("wlp.install.dir", tmp.resolve("wlp").toString());
        File config = new Activator().determineLocations();
        // Canonical forms are compared, so different spellings of the same path still match.
        assertEquals(tmp.resolve("configuration/data/logging/log4j2.xml").toFile().getCanonicalFile(), config.getCanonicalFile());
        // determineLocations also sets the log directory property as a side effect.
        assertEquals(tmp.resolve("logs").toFile().getCanonicalPath(), System.getProperty("com.ibm.bi.logging.logdir"));
    }

    @Test
    void startForcesTheChosenFileAndFixesTheExpiryProperties() throws Exception {
        Path file = tmp.resolve("forced.xml");
        // A minimal configuration with one MetricsNoOp appender; finding that appender after start
        // proves this file was the one loaded.
        Files.write(file, ("<Configuration><Appenders><MetricsNoOp name=\"forced\"/></Appenders>"
                + "<Loggers><Root level=\"info\"><AppenderRef ref=\"forced\"/></Root></Loggers></Configuration>")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty(Activator.LOG4J2CONFIGFILESYSPROP, file.toString());
        // After start, the negative day count reads 28, while the 12-hour value is kept as given.
        System.setProperty("com.ibm.bi.logging.logExpiryInDays", "-3");
        System.setProperty("com.ibm.bi.logging.sessionLogExpiryInHours", "12");

        // The bundle context is passed as null, which is enough for this test's call to start.
        new Activator().start(null);

        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        assertNotNull(context.getConfiguration().getAppender("forced"));
        assertEquals("28", System.getProperty("com.ibm.bi.logging.logExpiryInDays"));
        assertEquals("12", System.getProperty("com.ibm.bi.logging.sessionLogExpiryInHours"));
    }
}
