/*
 * Helpers for the license mode. They read the Admin.licenseStatus property, validate a mode
 * string, derive the mode from files in install.dir/iso-swid, detect the CM component from
 * install.dir/cmplst.txt, and toggle the iso-swid files between active and .sample names.
 * changeFile relies on getLicenseStatusFromLocalFile to decide whether a toggle is needed, and
 * that method checks the directory first.
 */
package com.ibm.bi.admin.resources.system;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.netflix.config.DynamicStringProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseUtils {
    private static final Logger logger = LoggerFactory.getLogger(LicenseUtils.class);
    public static final String LICENSE_STATUS_PROPERTY_NAME = "Admin.licenseStatus";
    public static final String LICENSE_MODE_NON_PRODUCTION = "non-production";
    public static final String LICENSE_MODE_PRODUCTION = "production";
    public static final String LICENSE_MODE_EMPTY = "";

    public static DynamicStringProperty getLicenseStatusProperty() {
        return ConfigurationPropertyFactory.getInstance().getStringProperty(LICENSE_STATUS_PROPERTY_NAME,
                LICENSE_MODE_NON_PRODUCTION);
    }

    /**
     * The comparison ignores case, so "Production" passes. Any other text throws AdminException
     * with the invalid-status message key.
     */
    public static void validateInputStatus(String status) {
        if (!status.equalsIgnoreCase(LICENSE_MODE_PRODUCTION)
                && !status.equalsIgnoreCase(LICENSE_MODE_NON_PRODUCTION)) {
            logger.error("wrong mode");
            throw new AdminException(MessageKeys.INVALID_LICENSE_STATUS.toString());
        }
    }

    public static boolean switchProductionMode(String mode) {
        validateInputStatus(mode);
        return changeFile(mode);
    }

	private static boolean validateISOSWIDDirStatus() {
        // If install.dir is not set, concatenation gives the relative path "null/iso-swid".
        String installDir = System.getProperty("install.dir");
        String isoswidDir = installDir + "/iso-swid";
        File files = new File(isoswidDir);
        if (!files.exists() || files.listFiles().length == 0)
        {
            logger.error("iso-swid directory does not exist or the directory is empty- this is an install issue");
            return false;
        }
		return true;
	}
    public static String getLicenseStatusFromLocalFile() {
    	if(!validateISOSWIDDirStatus()) {
    		return LicenseUtils.LICENSE_MODE_EMPTY;
    	}
    	
        String installDir = System.getProperty("install.dir");
        String isoswidDir = installDir + "/iso-swid";

        File files = new File(isoswidDir);
        File[] licenseFiles = files.listFiles();

        String retValue = LicenseUtils.LICENSE_MODE_EMPTY;

        // Every regular file whose name does not end in .sample sets the result, so with several
        // active files the last one listed wins, and listFiles gives no defined order. A name
        // containing "non-prod" in any case means non-production, and any other name means
        // production. For example, "lic-Non-Prod.swidtag" gives non-production and
        // "lic-prod.swidtag" gives production.
        for (File lFile : licenseFiles) {
            if (lFile.isFile() && !lFile.getName().endsWith(".sample")) {
                if (lFile.getName().toLowerCase().contains("Non-Prod".toLowerCase())) {
                    retValue = LICENSE_MODE_NON_PRODUCTION;
                } else {
                    retValue = LICENSE_MODE_PRODUCTION;
                }
            }
        }

        // If every entry is a .sample file or a directory, retValue is still empty and this call
        // throws. An empty return therefore comes only from the directory check above.
        validateInputStatus(retValue);

        return retValue;
    }

    public static boolean isCMInstalled() {
        return LicenseUtils.findLineWithWordInCmplstFile("CM_version") != null;
    }

    public static String findLineWithWordInCmplstFile(String word) {
        File file = LicenseUtils.getCmplstFile();
        String content = null;
        // A missing cmplst.txt raises FileNotFoundException, which is wrapped as AdminException,
        // so isCMInstalled throws rather than returning false in that case.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // Stops at the first line that begins with the word, matched case-sensitively, such as
            // "CM_version=..." for "CM_version". At end of file, content is null.
            while ((content = reader.readLine()) != null
                    && !content.startsWith(word)) {
                //do nothing and go to next.
            }
        } catch (IOException e) {
            throw new AdminException(e);
        }
        logger.debug("content is " + content);
        return content;
    }

    public static File getCmplstFile() {
        String installDir = System.getProperty("install.dir");
        String filePath = installDir + "/cmplst.txt";
        return new File(filePath);
    }

    protected static boolean changeFile(String mode) {

        String installDir = System.getProperty("install.dir");
        String destDir = installDir + "/iso-swid";

        File dest = new File(destDir);
        String currentVal = getLicenseStatusFromLocalFile();
        if (currentVal.equalsIgnoreCase(mode)) {
            return true;
        }
        if (currentVal.equals(LICENSE_MODE_EMPTY)) {
            //current status unknown
            return false;
        }
        try {
            File[] filesToChange = dest.listFiles();
            //the dir is expected to hold exactly two files
            if (filesToChange.length != 2) {
                logger.error("License iso-swid folder sould only have two files");
            }
            for (File subFile : filesToChange) {
                if (subFile.isFile()) {
                    File newFile = null;
                    if (subFile.getName().endsWith(".sample")) {
                        // Names swap their .sample suffix in both directions, which flips the mode
                        // the reader sees. For example, "lic-non-prod.swidtag" and
                        // "lic-prod.swidtag.sample" become "lic-non-prod.swidtag.sample" and
                        // "lic-prod.swidtag". replace removes every ".sample" in the name, not
                        // only the suffix.
                        newFile = new File(subFile.getName().replace(".sample", ""));
                    } else {
                        newFile = new File(subFile.getName().concat(".sample"));
                    }
                    //copy under the toggled name, then move it into the dir
                    FileUtils.copyFile(subFile, newFile);
                    // The copy was made under a parentless name, so it sits in the working
                    // directory until this move into iso-swid. The false flag means dest is not
                    // created if it is missing.
                    FileUtils.moveFileToDirectory(newFile, dest, false);
                    //remove the origin file
                    FileUtils.forceDelete(subFile);
                }
            }
        } catch (IOException e) {
            throw new AdminException(e);
        }
        return true;
    }
}
