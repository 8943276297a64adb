/*
 * Tests LicenseUtils against a fresh JUnit temporary directory that stands in as the installation
 * root. Before each test the install.dir system property is pointed at that directory, and
 * afterwards its earlier value is put back, so LicenseUtils reads and renames files only there.
 * The tests cover three things: telling the mode from the tag files under iso-swid, switching the
 * mode by moving the .sample suffix between the two tags, and checking the component list for the
 * content manager.
 */
package com.ibm.bi.admin.resources.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.admin.core.exceptions.AdminException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The production mode of the installation: which of its two software tags is in force. */
class LicenseUtilsTest {

    @TempDir
    Path install;

    private String previousInstallDir;

    @BeforeEach
    void setUp() {
        // The earlier value is kept so tearDown can restore it; null means the property was not
        // set.
        previousInstallDir = System.getProperty("install.dir");
        System.setProperty("install.dir", install.toString());
    }

    @AfterEach
    void tearDown() {
        // System.setProperty rejects a null value, so an absent property has to be cleared rather
        // than set back.
        if (previousInstallDir == null) {
            System.clearProperty("install.dir");
        } else {
            System.setProperty("install.dir", previousInstallDir);
        }
    }

    /**
     * Sorted so the expected string does not depend on the order File.list returns names in.
     */
    private String[] tags() {
        String[] names = install.resolve("iso-swid").toFile().list();
        Arrays.sort(names);
        return names;
    }

    @Test
    void switchingRenamesTheTagsAndOnlyTheTwoModesAreAccepted() throws Exception {
        Path swid = Files.createDirectories(install.resolve("iso-swid"));
        // The tag without the .sample suffix is the one in force, so the directory starts in
        // non-production mode.
        Files.writeString(swid.resolve("x-non-production.swidtag"), "n");
        Files.writeString(swid.resolve("x-production.swidtag.sample"), "p");
        assertEquals(LicenseUtils.LICENSE_MODE_NON_PRODUCTION, LicenseUtils.getLicenseStatusFromLocalFile());

        // "Production" here and "production" below are both accepted, so the mode name is matched
        // without regard to case.
        assertTrue(LicenseUtils.switchProductionMode("Production"));
        assertEquals(LicenseUtils.LICENSE_MODE_PRODUCTION, LicenseUtils.getLicenseStatusFromLocalFile());
        // Switching renames both tags: production loses .sample and non-production gains it.
        assertEquals("[x-non-production.swidtag.sample, x-production.swidtag]", Arrays.toString(tags()));

        // Switching to the mode already in force still returns true and leaves the names as they
        // were.
        assertTrue(LicenseUtils.switchProductionMode("production"));
        assertEquals("[x-non-production.swidtag.sample, x-production.swidtag]", Arrays.toString(tags()));

        assertThrows(AdminException.class, () -> LicenseUtils.switchProductionMode("trial"));
        assertTrue(LicenseUtils.switchProductionMode("non-production"));
        assertEquals(LicenseUtils.LICENSE_MODE_NON_PRODUCTION, LicenseUtils.getLicenseStatusFromLocalFile());
    }

    @Test
    void withoutTagsTheModeIsUnknownAndCannotBeSwitched() throws Exception {
        assertEquals(LicenseUtils.LICENSE_MODE_EMPTY, LicenseUtils.getLicenseStatusFromLocalFile());
        // With no tag directory, switching returns false and does not create iso-swid.
        assertFalse(LicenseUtils.switchProductionMode("production"));
        assertFalse(new File(install.toFile(), "iso-swid").exists());
    }

    @Test
    void theContentManagerCountsAsInstalledWhenTheComponentListNamesIt() throws Exception {
        // Only the CM_version key marks the content manager as installed; a list holding only
        // A_version does not.
        Files.writeString(install.resolve("cmplst.txt"), "A_version=1\nCM_version=1.0\n");
        assertTrue(LicenseUtils.isCMInstalled());
        Files.writeString(install.resolve("cmplst.txt"), "A_version=1\n");
        assertFalse(LicenseUtils.isCMInstalled());
        Files.delete(install.resolve("cmplst.txt"));
        // A missing component list is an AdminException, not a false result.
        assertThrows(AdminException.class, LicenseUtils::isCMInstalled);
    }
}
