/*
 * Each test replaces PasswordsToolCli's static input and output streams with in-memory ones, then
 * calls main with a mode flag and an -out file in a temporary folder created for that test. Every
 * password is typed twice, once as confirmation. The written file is then handed to SecretSharing,
 * MaskedPasswordSealingEngine or Hashes. Failure paths are checked through the captured console
 * text and the absence of the output file.
 */
package com.ibm.bi.keymanager.commons.crypto.passwords;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.keymanager.commons.CommonsException;
import com.ibm.bi.keymanager.commons.crypto.Hashes;
import com.ibm.bi.keymanager.commons.crypto.SecretSharing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs PasswordsTool's main as a user does, answering its prompts through standard input, and checks
 * that what it writes is accepted by the code that reads it back.
 */
class PasswordsToolTest {

  @TempDir
  Path dir;

  private String run(String stdin, String... args) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The CLI streams are static fields, so each run overwrites them; tests that use them cannot
    // run in parallel.
    PasswordsToolCli.cliIn = new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8));
    PasswordsToolCli.cliOut = new PrintStream(out, true);
    PasswordsTool.main(args);
    // Backspace characters are stripped from the captured text so the assertions compare plain
    // text.
    return out.toString(StandardCharsets.UTF_8).replace("\b", "");
  }

  private String outFile() {
    return dir.resolve("out.txt").toString();
  }

  private String result() throws Exception {
    return Files.readString(Path.of(outFile()));
  }

  @Test
  void splitPiecesRecombineFromAnyRequiredSubset() throws Exception {
    // Splits into 5 pieces with a threshold of 3; the secret is typed twice.
    run("my-secret\nmy-secret\n", "-split", "-t", "5", "-r", "3", "-out", outFile());
    String[] pieces = result().split("\n");
    assertEquals(5, pieces.length);
    // Any 3 of the 5 pieces, in any order, rebuild the secret; here pieces 5, 1 and 3 are used.
    assertEquals("my-secret", new SecretSharing(5, 3).joinSecretUsingShamir(new String[] {pieces[4], pieces[0], pieces[2]}));
    String[] fifth = pieces[4].split("#");
    // Keeps the first two #-separated fields of the fifth piece but takes the third field from the
    // second piece, so the spliced share must make joining throw CommonsException.
    String corrupted = fifth[0] + "#" + fifth[1] + "#" + pieces[1].split("#")[2];
    assertThrows(CommonsException.class, () -> new SecretSharing(5, 3).joinSecretUsingShamir(new String[] {corrupted, pieces[0], pieces[2]}));
  }

  @Test
  void maskedPasswordUnmasks() throws Exception {
    run("sealing-pw\nsealing-pw\n", "-mask", "-out", outFile());
    assertEquals("sealing-pw", MaskedPasswordSealingEngine.unmaskSealingPassword(result()));
  }

  @Test
  void sealedPasswordUnsealsWithTheSealingPassword() throws Exception {
    // Four lines: the database password and its confirmation, then the sealing password and its
    // confirmation.
    run("db-pw\ndb-pw\nsealing-pw\nsealing-pw\n", "-seal", "-out", outFile());
    // The engine takes the sealing password in masked form, so it is masked before the engine is
    // built.
    String masked = MaskedPasswordSealingEngine.maskSealingPassword("sealing-pw");
    assertEquals("db-pw", new MaskedPasswordSealingEngine(masked).unseal(result()));
  }

  @Test
  void bcryptHashVerifiesOnlyThePassword() throws Exception {
    run("admin-pw\nadmin-pw\n", "-bcrypt", "-out", outFile());
    assertTrue(Hashes.verifyBcrypt(result(), "admin-pw".toCharArray()));
    assertFalse(Hashes.verifyBcrypt(result(), "other-pw".toCharArray()));
  }

  @Test
  void mismatchedConfirmationWritesNothing() {
    String out = run("one\ntwo\n", "-mask", "-out", outFile());
    // The mismatch constant must appear in the captured output after the "error: " prefix.
    assertTrue(out.contains("error: " + PasswordsTool.PASSWORDS_MISMATCH_ERROR_MSG), out);
    assertFalse(Files.exists(Path.of(outFile())));
  }

  @Test
  void wrongOptionPrintsHelp() {
    // -encrypt is not one of the tool's options, so main prints help instead of prompting, and
    // stdin stays empty.
    String out = run("", "-encrypt", "-out", outFile());
    assertTrue(out.startsWith("PASSWORDS TOOL HELP"), out);
    // Every CmdOption's short name must appear in the help text, so an option added without help
    // text fails here.
    assertTrue(Arrays.stream(PasswordsToolCli.CmdOption.values()).allMatch(o -> out.contains("-" + o.option.getOpt())), out);
    assertFalse(Files.exists(Path.of(outFile())));
  }
}
