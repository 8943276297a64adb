/*
 * Points ConfigUtilLog at an in-memory UTF-8 writer, logs an argument list, and checks that the
 * passwords are absent while the other arguments appear, each after a tab and ended by CRLF.
 */
package com.ibm.bi.configutil;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigUtilLogTest {

    /**
     * Sets the writer back to null after each test, so the in-memory writer of one test is not
     * left set in ConfigUtilLog.
     */
    @AfterEach
    void noWriter() {
        ConfigUtilLog.setOSWriterForTest(null);
    }

    private static String logged(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        ConfigUtilLog.setOSWriterForTest(writer);
        ConfigUtilLog.logArgs(args);
        // OutputStreamWriter buffers what it encodes; without the flush the byte stream could
        // still be empty when it is read.
        writer.flush();
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void thePasswordsOfTheArgumentsAreMasked() throws Exception {
        String ports = logged("-discoverPorts", "/opt/install", "firstall", "admin", "Passw0rd");
        assertFalse(ports.contains("Passw0rd"), ports);
        assertTrue(ports.contains("\tfirstall\r\n"), ports);

        // Here the password is not the last argument; the file name after it must still be logged
        // as it is.
        String export = logged("-exportUsers", "/opt/install", "localhost", "10389", "Adm1nPw", "users.ldif");
        assertFalse(export.contains("Adm1nPw"), export);
        assertTrue(export.contains("\tusers.ldif\r\n"), export);
    }
}
