/*
 * Runs ConfigUtil's -getAAAJson option in a separate JVM, with the test's class path and a fresh
 * temp folder as working directory, and reads the JSON files it writes there. One test feeds it
 * the install's cogstartup.xml and checks the provider payload and the authentication payload
 * against each other. The other checks that a path to a nonexistent file still exits 0 without
 * writing AAA_Get.json, and that leaving the path out exits 1 with a message in the captured
 * output.
 */
package com.ibm.bi.configutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ConfigUtil -getAAAJson, run as a user runs it: the AAA settings of a cogstartup.xml as the configuration service's payloads. */
class ConfigUtilAAAJsonTest {

    @TempDir
    Path dir;

    /**
     * Builds "java -cp <this class path> ConfigUtil args..." so the child sees the same classes as
     * the test; stdout and stderr both land in out.txt in the temp folder. The 60-second wait
     * fails the test on a hang instead of blocking, and the exit value is what the tests compare.
     */
    private int configUtil(String... args) throws Exception {
        String[] command = new String[4 + args.length];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "ConfigUtil";
        System.arraycopy(args, 0, command, 4, args.length);
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.txt").toFile()).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    private String read(String name) throws Exception {
        return Files.readString(dir.resolve(name));
    }

    @Test
    void theAuthenticationAndTheProvidersAreWrittenAsJson() throws Exception {
        // The path is made absolute in the test JVM, because the child runs in the temp folder
        // where "../install" would point elsewhere.
        assertEquals(0, configUtil("-getAAAJson", new File("../install/configuration/cogstartup.xml").getAbsolutePath()));
        JsonObject provider = JsonArray.parseString(read("AAA_providers_payload.json"), false).getObject(0);
        assertEquals("NorbeviaEx", provider.getString("id"));
        assertEquals("LDAP", provider.getString("class"));
        assertEquals("localhost:10389", provider.getString("connection"));
        JsonObject both = JsonObject.parseString(read("AAA_Get.json"), false);
        assertEquals("3600", both.getObject("AAA.authentication").getString("inactivityTimeout"));
        // The authentication object inside AAA_Get.json must serialize to exactly the trimmed text
        // of the standalone payload file, so the two outputs cannot drift apart.
        assertEquals(read("AAA_authentication_payload.json").trim(), both.getObject("AAA.authentication").toString());
    }

    @Test
    void aMissingFileWritesNothingAndNoFileIsAMistake() throws Exception {
        assertEquals(0, configUtil("-getAAAJson", dir.resolve("cogstartup.xml").toString()));
        assertFalse(dir.resolve("AAA_Get.json").toFile().exists());
        assertEquals(1, configUtil("-getAAAJson"));
        assertTrue(read("out.txt").contains("missing full path of cogstartup.xml file"));
    }
}
