/*
 * Copies install/ and the account build output into a temp root, then runs ConfigUtil options on
 * that root in a child JVM and checks the files they edit: the cogstartup switch, the LDAP
 * server's port, wrapper and startup files, and user creation and export. The @BeforeEach gives
 * every test its own fresh copy, so the edits and deletions of one test never reach another.
 */
package com.ibm.bi.configutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ConfigUtil's options on the LDAP server's files and data, run as a user runs them on a copy of the install (install/
 * and the account commands' class paths the build makes in 007_account/target/install, as the program's start copies them).
 */
class ConfigUtilApacheDSTest {

    /**
     * Relative path of the LDAP transport's ldif, whose ads-systemport line holds the port; the
     * '=' signs are part of the directory names on disk.
     */
    private static final String TRANSPORT = "apacheds/instances/norbevia/conf/ou=config/ads-directoryserviceid=default/"
            + "ou=servers/ads-serverid=ldapserver/ou=transports/ads-transportid=ldap.ldif";

    @TempDir
    Path root;

    /**
     * install/ is copied first, and copy skips files already present, so where both trees hold the
     * same file the install's copy wins. The logs folder is made up front; one test reads
     * logs/install_configuration.log from it.
     */
    @BeforeEach
    void copyInstall() throws Exception {
        copy(new File("../install").toPath());
        copy(new File("../007_account/target/install").toPath());
        Files.createDirectories(root.resolve("logs"));
    }

    /**
     * Files.walk lists a directory before its entries, so each directory exists before its files
     * are copied; NOFOLLOW_LINKS makes a symbolic link be copied as a link rather than as its
     * target.
     */
    private void copy(Path from) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = root.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(to);
                } else if (!Files.exists(to, LinkOption.NOFOLLOW_LINKS)) {
                    Files.copy(f, to, LinkOption.NOFOLLOW_LINKS);
                }
            }
        }
    }

    /**
     * Unlike the AAA test's helper, this one puts root right after the option, so
     * configUtil("-createUser", "alice", "Passw0rd") runs "ConfigUtil -createUser <root> alice
     * Passw0rd". args must hold at least the option, since args[0] is read. The wait is 120
     * seconds.
     */
    private int configUtil(String... args) throws Exception {
        String[] command = new String[5 + args.length];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "ConfigUtil";
        command[4] = args[0];
        command[5] = root.toString();
        System.arraycopy(args, 1, command, 6, args.length - 1);
        Process p = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true)
                .redirectOutput(root.resolve("out.txt").toFile()).start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return p.exitValue();
    }

    private String read(String name) throws Exception {
        return Files.readString(root.resolve(name));
    }

    @Test
    void theCogstartupWithTheAccountServiceReplacesTheOriginalOnce() throws Exception {
        // Kept to compare with the backup the switch is expected to leave behind.
        String original = read("configuration/cogstartup.xml");
        assertEquals(0, configUtil("-useNorbeviaExCogstartup"));
        assertEquals(read("configuration/cogstartup_accSvr.xml"), read("configuration/cogstartup.xml"));
        assertEquals(original, read("configuration/cogstartup_ORIGINAL.xml"));

        // a second switch would overwrite the kept original; without the file to switch in nothing is switched
        assertEquals(1, configUtil("-useNorbeviaExCogstartup"));
        // Removing the backup clears the first refusal, but the file to switch in goes too, so
        // this run fails for the missing source, as the log line checked next shows.
        Files.delete(root.resolve("configuration/cogstartup_ORIGINAL.xml"));
        Files.delete(root.resolve("configuration/cogstartup_accSvr.xml"));
        assertEquals(1, configUtil("-useNorbeviaExCogstartup"));
        assertTrue(read("logs/install_configuration.log").contains("The file 'configuration/cogstartup_accSvr.xml' doesn't exist."));
    }

    @Test
    void theLdapServerFilesTakeTheInstallsPortJavaAndFolders() throws Exception {
        // The port comes from Configuration.ApacheDSPort; 10489 differs from the 10389 the
        // unconfigured transport file holds, so the change is visible.
        Files.writeString(root.resolve("configuration/installData.properties"), "Configuration.ApacheDSPort=10489\n");
        assertEquals(0, configUtil("-configApacheDSPort"));
        assertTrue(read(TRANSPORT).contains("\nads-systemport: 10489\n"));
        // The same option also turns anonymous access off in the directory service's ldif.
        assertTrue(read("apacheds/instances/norbevia/conf/ou=config/ads-directoryserviceid=default.ldif").contains("\nads-dsAllowAnonymousAccess: FALSE\n"));

        assertEquals(0, configUtil("-configApacheDSWrapper"));
        // The Java command is built from the root passed on the command line plus
        // ibm-jre/jre/bin/java.exe.
        assertTrue(read("apacheds/conf/wrapper.conf").contains("\nwrapper.java.command=" + root + "/ibm-jre/jre/bin/java.exe\n"));
        assertEquals(0, configUtil("-configApacheDSLinuxStartup"));
        assertTrue(read("apacheds/bin/apacheds").contains("\nCA_INSTALLATION_DIRECTORY=" + root + "\n"));

        // run twice, the instance's temp folder is added once
        assertEquals(0, configUtil("-configApacheDSInstanceWrapper"));
        assertEquals(0, configUtil("-configApacheDSInstanceWrapper"));
        String instance = read("apacheds/instances/norbevia/conf/wrapper-instance.conf");
        assertTrue(instance.contains("\n#include " + root + "/apacheds/conf/wrapper.conf\n"), instance);
        // endsWith checks the temp folder line was appended as the last line of the file.
        assertTrue(instance.endsWith("\nwrapper.java.additional.6=-Djava.io.tmpdir=\"%INSTANCE_DIRECTORY%/tmp\"\n"), instance);
        // The first and last index of the line being equal proves the second run did not add it
        // again.
        assertEquals(instance.indexOf("\nwrapper.java.additional.6"), instance.lastIndexOf("\nwrapper.java.additional.6"));
    }

    @Test
    void withoutThePortOrTheLdapServerFilesNothingIsChanged() throws Exception {
        // An empty properties file gives no port, so the option fails and the transport keeps
        // 10389.
        Files.writeString(root.resolve("configuration/installData.properties"), "");
        assertEquals(1, configUtil("-configApacheDSPort"));
        assertTrue(read(TRANSPORT).contains("\nads-systemport: 10389\n"));

        // anonymous access cannot be turned off without the directory service's file: a failure
        Files.writeString(root.resolve("configuration/installData.properties"), "Configuration.ApacheDSPort=10489\n");
        // The port is there again, but without the directory service's ldif anonymous access
        // cannot be turned off, so the option fails.
        Files.delete(root.resolve("apacheds/instances/norbevia/conf/ou=config/ads-directoryserviceid=default.ldif"));
        assertEquals(1, configUtil("-configApacheDSPort"));

        Files.delete(root.resolve(TRANSPORT));
        Files.delete(root.resolve("apacheds/conf/wrapper.conf"));
        Files.delete(root.resolve("apacheds/bin/apacheds"));
        Files.writeString(root.resolve("configuration/installData.properties"), "Configuration.ApacheDSPort=10489\n");
        assertEquals(1, configUtil("-configApacheDSPort"));
        assertEquals(1, configUtil("-configApacheDSWrapper"));
        assertEquals(1, configUtil("-configApacheDSLinuxStartup"));
        // Reverse order puts each path's entries before the path itself, so every directory is
        // already empty when its turn to be deleted comes.
        try (Stream<Path> files = Files.walk(root.resolve("apacheds/instances"))) {
            files.sorted((a, b) -> b.compareTo(a)).forEach(f -> f.toFile().delete());
        }
        assertEquals(1, configUtil("-configApacheDSInstanceWrapper"));
    }

    @Test
    void theUsersOfTheBuiltInLdapDataAreExported() throws Exception {
        // A user is created first so the export holds one beyond the built-in admin.
        assertEquals(0, configUtil("-createUser", "alice", "Passw0rd"));
        assertEquals(0, configUtil("-exportUsersR5", root.resolve("users.ldif").toString()));
        String users = read("users.ldif");
        assertTrue(users.contains("dn: uid=alice,"), users);
        assertTrue(users.contains("dn: uid=admin,ou=system"), users);

        // the export file is a required argument, and the export needs its class path in apacheds/r5
        assertEquals(1, configUtil("-exportUsersR5"));
        // lib goes before r5, because Files.delete refuses a directory that still has entries.
        Files.delete(root.resolve("apacheds/r5/lib"));
        Files.delete(root.resolve("apacheds/r5"));
        assertEquals(1, configUtil("-exportUsersR5", root.resolve("again.ldif").toString()));
        // A failed export leaves no output file behind.
        assertFalse(Files.exists(root.resolve("again.ldif")));
    }
}
