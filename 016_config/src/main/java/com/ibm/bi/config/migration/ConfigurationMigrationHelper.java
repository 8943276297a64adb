/*
 * Reads global configuration properties out of ZooKeeper snapshot files into a
 * PropertiesConfiguration on the first run, and on later runs strips a fixed set of keys from
 * properties migrated earlier. maybeMigrateConfiguration is the entry point: it checks the
 * upgraded flag in the given global properties, then either scans the snapshot directory through
 * checkAndLoadZookeeperSnapshot, loadSnapshot, loadZNodeDetails and loadZKData, or calls
 * cleanUpMigratedProperties. Znodes under the global path are gathered into one map shared across
 * all snapshots, keyed by property name and keeping the value with the highest znode version.
 * Ignored keys are skipped during migration and cleared during cleanup.
 */
package com.ibm.bi.config.migration;

import com.ibm.bi.config.util.ConfigurationUtils;
import com.ibm.bi.config.util.PropertiesConfigurationFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.jute.BinaryInputArchive;
import org.apache.jute.InputArchive;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.apache.zookeeper.data.StatPersisted;
import org.apache.zookeeper.server.DataNode;
import org.apache.zookeeper.server.DataTree;
import org.apache.zookeeper.server.persistence.FileSnap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationMigrationHelper {
    private static final Logger log = LoggerFactory.getLogger(ConfigurationMigrationHelper.class);

    // ZooKeeper upgraded state indicator
    public static final String ZOOKEEPER_UPGRADED = "zookeeper.upgraded";

    // version number for Zookeeper migration clean up -
    public static final String ZOOKEEPER_UPGRADE_CLEAN = "zookeeper.upgraded.clean";

    /**
     * Written by both migration and cleanup; cleanup runs only when the stored value differs from
     * this one, so raising it makes files marked with an older value get cleaned again.
     */
    public static final int ZOOKEEPER_UPGRADE_CLEAN_VER = 2;

    /**
     * Relative path, resolved once in the constructor; setZkDataFilePath can replace it before
     * migration runs.
     */
    private static final String ZOOKEEPER_DATAPATH = "configuration/data/version-2"; // Zookeeper data path

    private static final String ZOOKEEPER_SNAPSHOT_PREFIX = "snapshot.";

    private static final String GLOBAL_CONFIG_PATH = "/configuration/global/"; // datapath for global configuration

    /**
     * During migration shouldIgnore matches these against the name cut at its first underscore, so
     * "timeZones_en" is skipped too, but cleanup clears only exact key names.
     */
    private static final String[] IGNORED_PROPERTIES = { "Admin.ApacheDS.started", "Configuration.LegacyLaunchable",
        "supportedProductLocales", "supportedContentLocales", "supportedCurrencies", "supportedFonts",
        "productLocaleMap", "contentLocaleMap", "fontsMap", "timeZones", "cookieDomain", "cookiePath",
        "cookieSecure", "aliasRoots", "archiveLocationFileSchemeRoot" };

    private Set<String> ignoredPropertyKeySet;

    /**
     * Created lazily by getInstance; the public constructor still allows separate instances, each
     * with its own data path.
     */
    private static ConfigurationMigrationHelper instance = null;

    private String zkDataFilePath = "";

    public static ConfigurationMigrationHelper getInstance() {
        if (instance == null) {
            instance = new ConfigurationMigrationHelper();
        }
        return instance;
    }

    public ConfigurationMigrationHelper() {
        zkDataFilePath = ConfigurationUtils.resolvePath(ZOOKEEPER_DATAPATH);

        ignoredPropertyKeySet = new HashSet<String>();
        Collections.addAll(ignoredPropertyKeySet, IGNORED_PROPERTIES);
    }

    public String getZkDataFilePath() {
        return zkDataFilePath;
    }

    public void setZkDataFilePath(String path) {
        zkDataFilePath = path;
    }

    /**
     * migrate property configuration from the zookeeper snapshot files if not done before,
     * otherwise clean up the earlier migrated properties
     */

    public PropertiesConfiguration maybeMigrateConfiguration(PropertiesConfiguration propertiesFromGlobalFile) {
        // load from zookeeper
        try {
            // A null configuration or a missing key both count as not upgraded, so migration is
            // attempted.
            boolean zkupgraded = false;
            if (propertiesFromGlobalFile != null) {
                zkupgraded = propertiesFromGlobalFile.getBoolean(ZOOKEEPER_UPGRADED, false);
            }
            if (!zkupgraded) { // no migration performed before

                // Both markers are set so the next start takes the cleanup branch and then finds
                // cleanup already at the current version.
                PropertiesConfiguration zkprops = checkAndLoadZookeeperSnapshot();
                if (zkprops != null) {
                    zkprops.setProperty(ZOOKEEPER_UPGRADED, true);
                    zkprops.setProperty(ZOOKEEPER_UPGRADE_CLEAN, ZOOKEEPER_UPGRADE_CLEAN_VER);
                }
                // Null here means CM is off or no snapshot directory exists; nothing is marked
                // upgraded, so the next call tries again.
                return zkprops;
            }
            else {
                log.debug("Zookeeper migration has been done. No need to migrate again.");

                // clean up, remove properties that should be ignored.
                log.debug("remove properties that should have been excluded by earlier Zookeeper migration.");
                return cleanUpMigratedProperties(propertiesFromGlobalFile);
            }
        } catch (Exception e) {
            // Any exception, including a non-boolean upgraded value, ends in a null result rather
            // than a partial one.
            log.warn("Error occurred while migrating configuration from zookeeper snapshot files. - ", e);
            return null;
        }
    }

    PropertiesConfiguration cleanUpMigratedProperties(PropertiesConfiguration propertiesFromGlobalFile) {
        if (propertiesFromGlobalFile == null) {
            return null;

        }
        // A missing key reads as 0, so files migrated before the clean marker existed are cleaned.
        int cleanVersion = propertiesFromGlobalFile.getInt(ZOOKEEPER_UPGRADE_CLEAN, 0);
        if (cleanVersion == ZOOKEEPER_UPGRADE_CLEAN_VER) {
            // no clean up is needed
            log.debug("Zookeeper migration cleanup to version {} has been done. No need to clean again.", ZOOKEEPER_UPGRADE_CLEAN_VER);
            return null;

        }
        // Works on a copy, leaving the caller's configuration unchanged; the result holds every
        // original key plus the clean marker even when no ignored key was present.
        PropertiesConfiguration cleaned = PropertiesConfigurationFactory.make();
        cleaned.copy(propertiesFromGlobalFile);
        cleaned.setProperty(ZOOKEEPER_UPGRADE_CLEAN, ZOOKEEPER_UPGRADE_CLEAN_VER);
        for (String key : ignoredPropertyKeySet) {
            if (cleaned.getProperty(key) != null) {
                log.warn("Zookeeper migration cleanup,  clearing key {}.", key);
                cleaned.clearProperty(key);
            }
        }

        return cleaned;
    }

    /*
     * look for snapshot file and load data into the memory
     */
    private PropertiesConfiguration checkAndLoadZookeeperSnapshot() {
        // check if cm exists, only migrate when cm present
        if (!ConfigurationUtils.isCMEnabled()) {
            log.debug("CM not installed, so do not attempt zookeeper migration");
            return null;
        }
        File fData = new File(zkDataFilePath);
        if (!fData.exists()) {
            // No zookeeper snapshots data, nothing to migrate
            log.info("no Zookeeper snapshots found, nothing to migrate");
            return null;

        }

        HashMap<String, String[]> zkProperties = new HashMap<String, String[]>();

        // If the path exists but is not a directory, listFiles gives null, the loop throws, and
        // maybeMigrateConfiguration turns that into a null result.
        File[] fileList = fData.listFiles();
        for (File file : fileList) {
            // Directory order does not decide the winner; the version comparison in
            // loadZNodeDetails does.
            if (file.isFile() && file.getName().startsWith(ZOOKEEPER_SNAPSHOT_PREFIX)) {
                loadSnapshot(zkProperties, file);
            }
        } // end of file list loop

        PropertiesConfiguration propConfig = PropertiesConfigurationFactory.make();

        for (String name : zkProperties.keySet()) {
            String[] value = zkProperties.get(name);
            // loadZKData always builds two-element arrays with a non-null value, so each collected
            // name becomes a property.
            if (value != null && value.length == 2) {
                propConfig.setProperty(name, value[1]);
            }
        }

        return propConfig;
    }

    /*
     * perform loading individual snapshot into the name value pair cache
     */
    private void loadSnapshot(HashMap<String, String[]> zkProperties, File file) {
        // load snapshot data
        try (InputStream is = new CheckedInputStream(new BufferedInputStream(new FileInputStream(file)), new Adler32())) {
            InputArchive ia = BinaryInputArchive.getArchive(is);

            // Used here only for deserialize; the sessions map it fills is not read afterwards.
            FileSnap fileSnap = new FileSnap(null);

            DataTree dataTree = new DataTree();
            Map<Long, Integer> sessions = new HashMap<Long, Integer>();

            fileSnap.deserialize(dataTree, sessions, ia);

            // load the node data and process the name value pairs
            loadZNodeDetails(zkProperties, dataTree, "/");

        } catch (Exception e) {
            // A failing snapshot is logged and skipped, so values from the other snapshots are
            // still returned.
            log.warn("loadSnapshot() - Exception ", e);
        }

    }

    /*
     * check if this property should be ignored in migration
     */
    boolean shouldIgnore(String propname) {

        if (propname != null) {
            String name = propname;
            // Requiring an index above 0 keeps a name with a leading underscore whole; for example
            // "fontsMap_ja" becomes "fontsMap" and is ignored, while "_x" stays "_x".
            int idxLang = propname.indexOf("_");
            if (idxLang > 0) {
                name = propname.substring(0, idxLang);
            }

            return ignoredPropertyKeySet.contains(name);
        }
        return false;
    }

    /*
     * populate node property details
     */
    private void loadZNodeDetails(HashMap<String, String[]> zkProperties, DataTree dataTree, String name) {
        DataNode n = dataTree.getNode(name);

        // Nodes outside the prefix, including "/configuration/global" itself, which lacks the
        // trailing slash, are not stored but their children are still walked.
        if (name.startsWith(GLOBAL_CONFIG_PATH)) {
            // handle the current node
            String[] curData = loadZKData(n, dataTree, name); // version, data

            // Deeper nodes keep their slashes, so "/configuration/global/a/b" gives the property
            // name "a/b".
            String propName = name.substring(GLOBAL_CONFIG_PATH.length());

            if (!shouldIgnore(propName)) {
                if (zkProperties.get(propName) != null) {
                    // exist, compare the version number.
                    String[] listData = zkProperties.get(propName);
                    // Example: one snapshot holds version 3 with "x" and another version 5 with
                    // "y", so "y" wins; with equal versions the first one seen stays.
                    if (Integer.valueOf(curData[0]) > Integer.valueOf(listData[0])) {
                        zkProperties.put(propName, curData);
                    }
                }
                else {
                    zkProperties.put(propName, curData);
                }
            }
        }
        Set<String> children = n.getChildren();
        if (children != null) {
            for (String child : children) {
                // Skipping the separator for the root turns "/" plus "configuration" into
                // "/configuration" instead of "//configuration".
                loadZNodeDetails(zkProperties, dataTree, name + (name.equals("/") ? "" : "/") + child);
            }
        }
    }

    /*
     * load the property details
     */
    private String[] loadZKData(DataNode n, DataTree dataTree, String name) {
        String[] dataSet = new String[2];
        // The version comes from the node's persisted stat; the Stat passed to getData below is
        // filled but not read.
        StatPersisted statpers = n.stat;

        dataSet[0] = String.valueOf(statpers.getVersion());
        Stat stat = new Stat();
        try {
            // dataset[1] is the property value data
            byte[] zdata = dataTree.getData(name, stat, null);
            if (zdata != null) {
                // Bytes are decoded with the platform default charset.
                dataSet[1] = new String(zdata);
            }
            else {
                // Nodes without data still become properties, with an empty value.
                dataSet[1] = "";
            }
        } catch (KeeperException.NoNodeException e) {
            log.warn("loadZKData - NoNodeException ", e);
            dataSet[1] = "";
        }
        return dataSet;
    }

}
