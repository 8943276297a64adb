/*
 * Copies the install's cogstartup.xml into configuration/ under a temp root before each test,
 * calls ConfigUtilXML's update methods with that root and checks the saved text by substring. The
 * tests cover the version comparison, flipper settings, discovered ports, values from the
 * configuration service (including the "myDefault" refusal and the opaque CM and AAA values), the
 * Informix port and a missing file.
 */
package com.ibm.bi.configutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.json.java.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/** ConfigUtilXML's edits on a copy of the installation's cogstartup.xml. */
class ConfigUtilXMLTest {

    @TempDir
    Path root;

    /**
     * The copy sits at configuration/cogstartup.xml under root, where ConfigUtilXML looks when
     * root is passed as the installation directory.
     */
    private File cogstartup;

    @BeforeEach
    void copyCogstartup() throws Exception {
        cogstartup = root.resolve("configuration/cogstartup.xml").toFile();
        cogstartup.getParentFile().mkdirs();
        Files.copy(new File("../install/configuration/cogstartup.xml").toPath(), cogstartup.toPath());
    }

    private String text() throws Exception {
        return Files.readString(cogstartup.toPath());
    }

    @Test
    void flipperSettingsAreWrittenWithTheirTypesAndOnlyOlderFilesNeedMigration() throws Exception {
        Document doc = ConfigUtilXML.load(cogstartup);
        // The installed file is not older than 166; after setting "165" it counts as older than
        // 166 but not older than 165, since the comparison is a strict less-than.
        assertFalse(ConfigUtilXML.versionBefore(doc, 166f));
        doc.getDocumentElement().setAttribute("version", "165");
        assertTrue(ConfigUtilXML.versionBefore(doc, 166f));
        assertFalse(ConfigUtilXML.versionBefore(doc, 165f));

        Properties properties = new Properties();
        properties.put("configGroupContactPort", "2181");
        properties.put("configGroupName", "GRP_zk1");
        properties.put("configGroupPassword", "secret");
        assertEquals(0, ConfigUtilXML.updateCogstartupForFlipperConfig(root.toFile(), properties));

        String text = text();
        // The newline and tabs match the installed file's own indentation, so this parameter was
        // already there and only its text changed; a parameter created by setParameter has no
        // whitespace inside it, as the logServerPort check below shows.
        assertTrue(text.contains("<crn:parameter name=\"configGroupContactPort\">\n\t\t\t\t<crn:value xsi:type=\"xsd:int\">2181</crn:value>"), text);
        assertTrue(text.contains("<crn:value xsi:type=\"cfg:string\">GRP_zk1</crn:value>"), text);
        assertTrue(text.contains("<crn:value xsi:type=\"cfg:systemPassword\">secret</crn:value>"), text);
    }

    @Test
    void discoveredPortsGoIntoTheDispatcherUrlsTheFlipperGroupAndTheirOwnSettings() throws Exception {
        HashMap<String, String> ports = new HashMap<>();
        // dispPort rewrites the port of each dispatcher URL present, keeping scheme, host and
        // path, which gives the two 9400 URLs checked below.
        ports.put("dispPort", "9400");
        // logServerPort is neither dispPort nor apacheDSPort; if it is no flipper setting either,
        // it goes in as a top-level xsd:int setting.
        ports.put("logServerPort", "9462");
        ports.put("configGroupMemberSyncPort", "4300");
        // With bCheckApacheDS true this becomes "localhost:10489" in the connection of the
        // NorbeviaEx provider.
        ports.put("apacheDSPort", "10489");
        assertEquals(0, ConfigUtilXML.updateCogstartup(ports, root.toFile(), true, "pw", true));

        String text = text();
        assertTrue(text.contains(">http://localhost:9400/p2pd/servlet/dispatch<"), text);
        assertTrue(text.contains(">http://localhost:9400/p2pd/servlet<"), text);
        assertTrue(text.contains("<crn:value xsi:type=\"xsd:int\">4300</crn:value>"), text);
        assertTrue(text.contains("<crn:parameter name=\"logServerPort\"><crn:value xsi:type=\"xsd:int\">9462</crn:value>"), text);
        assertTrue(text.contains(">localhost:10489<"), text);

        // the ApacheDS port goes to the NorbeviaEx namespace; without it the update fails
        Files.writeString(cogstartup.toPath(), text.replace("NorbeviaEx</crn:value>", "Other</crn:value>"));
        // setNorbeviaExPort finds no NorbeviaEx provider, so the update returns 1 before anything
        // is saved.
        assertEquals(1, ConfigUtilXML.updateCogstartup(ports, root.toFile(), true, "pw", true));
    }

    @Test
    void settingsFromTheConfigurationServiceReplaceTheLocalOnesUnlessTheServiceHasNone() throws Exception {
        JSONObject response = new JSONObject();
        // "myDefault" is the service's answer for a key it lacks; the update is refused before the
        // file is even loaded, so the text stays the same.
        response.put("contentManager", "myDefault");
        String before = text();
        assertEquals(1, ConfigUtilXML.updateCogstartupForCMURLs(root.toFile(), response, false));
        assertEquals(before, text());

        response.put("contentManager", "http://cm1:9300/p2pd/servlet");
        // With bHasCM false the key used is contentManager, not contentManagers.
        assertEquals(0, ConfigUtilXML.updateCogstartupForCMURLs(root.toFile(), response, false));
        assertTrue(text().contains(">http://cm1:9300/p2pd/servlet<"));

        JSONObject standby = new JSONObject();
        standby.put("expandconfig/contentManagers", "http://cm1:9300/p2pd/servlet;http://cm2:9300/p2pd/servlet");
        // Values starting with '<' go through setOpaqueParameter; the trailing newline is trimmed
        // off before parsing, and the outer element must be crn:value.
        standby.put("expandconfig/CM", "<crn:value><crn:parameter name=\"x\"><crn:value xsi:type=\"xsd:string\">1</crn:value></crn:parameter></crn:value>\n");
        standby.put("expandconfig/AAA", "<crn:value><crn:instances name=\"authProvider\"/></crn:value>");
        assertEquals(0, ConfigUtilXML.updateCogstartupForStandbyCM(root.toFile(), standby));
        String text = text();
        assertTrue(text.contains("<crn:parameter name=\"CM\" opaque=\"true\"><crn:value><crn:parameter name=\"x\">"), text);
        assertTrue(text.contains("<crn:parameter name=\"AAA\" opaque=\"true\"><crn:value><crn:instances name=\"authProvider\"/></crn:value></crn:parameter>"), text);
        // The AAA value is replaced whole, so settings of the installed AAA such as
        // inactivityTimeout are gone.
        assertFalse(text.contains("inactivityTimeout"), text);
        assertTrue(text.contains(">http://cm1:9300/p2pd/servlet;http://cm2:9300/p2pd/servlet<"), text);
    }

    @Test
    void theInformixPortNeedsAContentStoreDatabase() throws Exception {
        // the install's content store database, on another host
        Files.writeString(cogstartup.toPath(), text().replace(">localhost:9088<", ">dbhost:9088<"));
        // The host before the last ':' is kept and only the port changes: "dbhost:9088" becomes
        // "dbhost:9180".
        assertEquals(0, ConfigUtilXML.updateCogstartupForInformix(root.toFile(), 9180, "pw"));
        assertTrue(text().contains(">dbhost:9180<"));

        // (?s) lets .*? run across newlines, and the lazy match stops at the first closing tag.
        // Without the database instances the lookup ends at null and the update returns 1.
        Files.writeString(cogstartup.toPath(), text().replaceAll("(?s)<crn:instances name=\"database\">.*?</crn:instances>", ""));
        assertEquals(1, ConfigUtilXML.updateCogstartupForInformix(root.toFile(), 9080, "pw"));
    }

    @Test
    void aMissingCogstartupIsNotLoadedNorUpdated() throws Exception {
        Files.delete(cogstartup.toPath());
        // load gives null for a missing file; both updates then fail at loading, before any
        // setting is read.
        assertNull(ConfigUtilXML.load(cogstartup));
        assertEquals(1, ConfigUtilXML.updateCogstartupForFlipperConfig(root.toFile(), new Properties()));
        assertEquals(1, ConfigUtilXML.convertServiceRegFile(root.toFile()));
    }
}
