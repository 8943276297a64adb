/*
 * Writes installData properties through ConfigUtilFile and requires that reading them back gives
 * an equal Properties.
 */
package com.ibm.bi.configutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigUtilFileTest {

    @TempDir
    Path root;

    @Test
    void aValueWithBackslashesReadsBackUnchanged() throws Exception {
        Files.createDirectories(root.resolve("configuration"));
        Properties properties = new Properties();
        // The Java literal holds real backslashes; written unescaped, the properties format would
        // read "\t" and "\n" back as a tab and a newline, so the value would change on the way
        // back.
        properties.put("Configuration.InstallPath", "C:\\temp\\new\\Program Files");
        // A colon in a value is another separator the properties format must escape.
        properties.put("zkserver.1", "zk1:2181");
        assertEquals(0, ConfigUtilFile.updateInstallDataFile(root.toFile(), properties));
        assertEquals(properties, ConfigUtilFile.loadInstallDataFile(root.toFile()));
    }
}
