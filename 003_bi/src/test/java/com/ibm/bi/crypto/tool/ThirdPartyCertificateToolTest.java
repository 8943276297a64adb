package com.ibm.bi.crypto.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;
import com.ibm.bi.platform.commons.crypto.internal.keystore.CAMKeyStore;
import com.ibm.bi.platform.commons.crypto.internal.utils.KeysAndCertsGenerator;
import com.ibm.bi.platform.commons.crypto.internal.utils.KeysAndCertsLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.NoSuchElementException;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tool's commands on the CAM keystores of a copy of the installation (install/, keystores made by its
 * bin/create-keystores.sh), with certificates of a test CA.
 */
class ThirdPartyCertificateToolTest {

    @TempDir
    static Path dir;

    private static File certs;
    private static KeyPair rootKeys;
    private static X509Certificate root;
    private static File rootPem;

    @BeforeAll
    static void installCopy() throws Exception {
        File install = dir.resolve("install").toFile();
        FileUtils.copyDirectory(new File("../install"), install);
        assertEquals(0, new ProcessBuilder("sh", new File(install, "bin/create-keystores.sh").getPath())
                .inheritIO().start().waitFor());
        certs = new File(install, "configuration/certs");
        System.setProperty("install.dir", install.getPath());
        ThirdPartyCertificateTool.EXIT_JVM = false;

        rootKeys = KeysAndCertsGenerator.newKeyPair("RSA", 2048);
        X500Principal rootName = new X500Principal("CN=Test Root CA");
        root = KeysAndCertsGenerator.signedCertificate(rootName, rootName, rootKeys.getPrivate(), rootKeys.getPublic(),
                "SHA256withRSA", new Date(System.currentTimeMillis() - 86_400_000L), 30, true, null);
        rootPem = pem("root.pem", root);
    }

    private static String run(String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CliUtils.cliOut = new PrintStream(out, true);
        ThirdPartyCertificateTool.main(args);
        return out.toString();
    }

    private static File pem(String name, Certificate certificate) throws Exception {
        File file = dir.resolve(name).toFile();
        Files.write(file.toPath(), KeysAndCertsGenerator.pemEncodedCertificateContent(certificate));
        return file;
    }

    private static X509Certificate exported(String... args) throws Exception {
        File out = dir.resolve("exported.pem").toFile();
        String[] command = new String[args.length + 2];
        System.arraycopy(args, 0, command, 0, args.length);
        command[args.length] = "-r";
        command[args.length + 1] = out.getPath();
        String output = run(command);
        assertTrue(output.contains(ThirdPartyCertificateTool.SUCCESS), output);
        return KeysAndCertsLoader.certificateFromPemEncodedX509(new FileInputStream(out));
    }

    private static void trustRoot() {
        run("-i", "-T", "-r", rootPem.getPath());
    }

    @Test
    void aCsrSignedByATrustedCaBecomesTheEncryptionCertificate() throws Exception {
        File csr = dir.resolve("vm.csr").toFile();
        String output = run("-c", "-e", "-d", "CN=vm.example.com,O=Example", "-r", csr.getPath(), "-a", "RSA", "-H", "vm.example.com");
        assertTrue(output.contains(ThirdPartyCertificateTool.SUCCESS), output);
        assertEquals("CN=vm.example.com,O=Example", exported("-E", "-e").getSubjectX500Principal().getName());

        X509Certificate signed = KeysAndCertsGenerator.signedCertificate(root, rootKeys.getPrivate(),
                Files.readAllBytes(csr.toPath()), "SHA256withRSA");
        trustRoot();
        output = run("-i", "-T", "-r", rootPem.getPath());
        assertTrue(output.contains(CliUtils.trimMsg(CamCryptoMessageKeys.cert_already_exists.buildMessage().getLocalizedMessage())), output);

        output = run("-i", "-e", "-r", pem("signed.pem", signed).getPath(), "-t", rootPem.getPath());
        assertTrue(output.contains(ThirdPartyCertificateTool.SUCCESS), output);
        assertEquals(signed, exported("-E", "-e"));
        // the JKS store the services read is written along
        KeyStore jks = KeyStore.getInstance("JKS");
        jks.load(new FileInputStream(new File(certs, "CAMKeystore.jks")), Config.CA_KEYSTORE_DEFAULT_PASSWORD);
        assertEquals(signed, jks.getCertificate("encryption"));
    }

    @Test
    void aPrivateKeyIsImportedFromAnEncryptedPemOrFromPkcs12() throws Exception {
        trustRoot();
        KeyPair keys = KeysAndCertsGenerator.newKeyPair("RSA", 2048);
        X509Certificate cert = KeysAndCertsGenerator.signedCertificate(root.getSubjectX500Principal(),
                new X500Principal("CN=pem.example.com"), rootKeys.getPrivate(), keys.getPublic(), "SHA256withRSA",
                new Date(System.currentTimeMillis() - 86_400_000L), 30, false, null);

        char[] password = "keypw".toCharArray();
        PBEParameterSpec pbe = new PBEParameterSpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, 1000);
        Cipher cipher = Cipher.getInstance("PBEWithSHA1AndDESede");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithSHA1AndDESede").generateSecret(new PBEKeySpec(password)), pbe);
        EncryptedPrivateKeyInfo encrypted = new EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(keys.getPrivate().getEncoded()));
        File key = dir.resolve("key.pem").toFile();
        Files.writeString(key.toPath(), "-----BEGIN ENCRYPTED PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(encrypted.getEncoded()) + "\n-----END ENCRYPTED PRIVATE KEY-----\n");
        File certPem = pem("pem.pem", cert);

        String output = run("-i", "-e", "-k", key.getPath(), "-w", "wrong", "-r", certPem.getPath(), "-t", rootPem.getPath(), "-a", "RSA");
        assertTrue(output.contains(CliUtils.trimMsg(CamCryptoMessageKeys.could_not_load_private_key_wrong_password.buildMessage().getLocalizedMessage())), output);
        output = run("-i", "-e", "-k", key.getPath(), "-w", "keypw", "-r", certPem.getPath(), "-t", rootPem.getPath(), "-a", "RSA");
        assertTrue(output.contains(ThirdPartyCertificateTool.SUCCESS), output);
        assertEquals(cert, exported("-E", "-e"));

        KeyPair p12Keys = KeysAndCertsGenerator.newKeyPair("RSA", 2048);
        X509Certificate p12Cert = KeysAndCertsGenerator.signedCertificate(root.getSubjectX500Principal(), new X500Principal("CN=p12.example.com"),
                rootKeys.getPrivate(), p12Keys.getPublic(), "SHA256withRSA", new Date(System.currentTimeMillis() - 86_400_000L), 30, false, null);
        KeyStore p12 = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        p12.load(null, null);
        p12.setKeyEntry("server", p12Keys.getPrivate(), password, new Certificate[] { p12Cert, root });
        File p12File = dir.resolve("server.p12").toFile();
        try (FileOutputStream out = new FileOutputStream(p12File)) {
            p12.store(out, password);
        }
        output = run("-i", "-e", "-K", p12File.getPath(), "-w", "keypw", "-a", "RSA");
        assertTrue(output.contains(ThirdPartyCertificateTool.SUCCESS), output);
        assertEquals(p12Cert, exported("-E", "-e"));
    }

    @Test
    void aQuestionEndsWhenTheInputHasNoAnswer() {
        CliUtils.cliIn = new ByteArrayInputStream(new byte[0]);
        assertThrows(NoSuchElementException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(10), () -> CliUtils.askForInfo("alias?")));
        assertThrows(NoSuchElementException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(10), () -> CliUtils.askYesNoQuestion("use it?")));
        CliUtils.cliIn = System.in;
    }

    @Test
    void theCaCertificateIsExportedWhenTheKeystoreHasOne() throws Exception {
        File out = dir.resolve("ca.pem").toFile();
        String output = run("-E", "-T", "-r", out.getPath());
        assertTrue(output.contains(CliUtils.trimMsg(CamCryptoMessageKeys.resource_not_available
                .buildMessage(CliUtils.trimMsg(CamCryptoMessageKeys.ca_certificate.buildMessage().getLocalizedMessage())).getLocalizedMessage())), output);
        assertFalse(out.exists());

        CAMKeyStore store = CAMKeyStore.newInstance("pkcs12", Config.PKCS12_CAM_KEYSTORE_FILE, Config.CA_KEYSTORE_DEFAULT_PASSWORD);
        store.addTrustedCertificate("ca", root);
        store.persist();
        assertEquals(root, exported("-E", "-T"));
    }

    @Test
    void missingFilesBadNamesAndUnknownCommandsAreReported() {
        String missing = dir.resolve("no-such.pem").toString();
        String output = run("-i", "-T", "-r", missing);
        assertTrue(output.contains(CliUtils.trimMsg(CamCryptoMessageKeys.could_not_find_file.buildMessage(missing).getLocalizedMessage())), output);
        assertTrue(output.contains(ThirdPartyCertificateTool.FAILURE), output);

        output = run("-c", "-e", "-d", "not a name", "-r", dir.resolve("x.csr").toString(), "-a", "RSA");
        assertTrue(output.contains(ThirdPartyCertificateTool.FAILURE), output);

        output = run("-x");
        assertTrue(output.contains("Usage:"), output);
    }
}
