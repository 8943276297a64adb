/*
 * Command-line entry point that takes one password, typed twice for confirmation, and writes a
 * derived result to a file. main parses the arguments through PasswordsToolCli into a Command and
 * dispatches to one of four handlers: bcrypt hash, masked form, AES-sealed Base64 text, or Shamir
 * pieces. Each handler reads its option values from the parsed Command, prompts through
 * askForSecretInfo, and masks the entered strings. Only then does it write the result to the out
 * file as UTF-8.
 */
package com.ibm.bi.keymanager.commons.crypto.passwords;

import static com.google.common.base.Preconditions.checkArgument;
import static com.ibm.bi.keymanager.commons.crypto.passwords.PasswordsToolCli.CmdOption.OUT_RESULT_FILE;
import static com.ibm.bi.keymanager.commons.crypto.passwords.PasswordsToolCli.CmdOption.SPLIT_REQUIRED;
import static com.ibm.bi.keymanager.commons.crypto.passwords.PasswordsToolCli.CmdOption.SPLIT_TOTAL;
import static com.ibm.bi.keymanager.commons.crypto.passwords.Util.maskCharArrayContent;
import static com.ibm.bi.keymanager.commons.crypto.passwords.Util.maskStringContent;
import static java.util.Objects.requireNonNull;

import com.ibm.bi.keymanager.commons.crypto.Ciphers;
import com.ibm.bi.keymanager.commons.crypto.Hashes;
import com.ibm.bi.keymanager.commons.crypto.SecretSharing;
import com.ibm.bi.keymanager.commons.crypto.passwords.PasswordsToolCli.Command;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.FileUtils;

public class PasswordsTool {

  public static final String PASSWORDS_MISMATCH_ERROR_MSG = "The password and its confirmation are different";

  public static void main(String[] args) {
    try {
      Command command = PasswordsToolCli.Command.fromArgs(args);
      switch (command) {
        case SPLIT_PASSWORD:
          executeSplitPassword(command);
          break;
        case MASK_PASSWORD:
          executeMaskPassword(command);
          break;
        case SEAL_PASSWORD:
          executeSealPassword(command);
          break;
        case BCRYPT_PASSWORD:
          executeBcryptPassword(command);
          break;
      }
    } catch (Exception e) {
      // fromArgs throws "Could not parse command" when no command matches, so a parse failure
      // shows the help text. Every other failure is printed as one error line, and main returns
      // normally.
      if (e.getMessage() != null && e.getMessage().contains("parse")) {
        PasswordsToolCli.printHelp();
      } else {
        PasswordsToolCli.printlnInfo("error: " + e.getMessage());
      }
    }
  }

  private static void executeBcryptPassword(Command command) throws Exception {
    String outFile = command.optionValue(OUT_RESULT_FILE);
    String passwordToBcrypt = PasswordsToolCli.askForSecretInfo("Enter the password to hash using BCrypt");
    String passwordToBcryptConfirmation = PasswordsToolCli.askForSecretInfo("Confirm the password to hash");
    if (!passwordToBcrypt.equals(passwordToBcryptConfirmation)) {
      throw new RuntimeException(PASSWORDS_MISMATCH_ERROR_MSG);
    }
    // Each Command marks out as required, so a null value here is not expected after a successful
    // parse. The check also runs only after the prompts, so it cannot stop a user from typing the
    // password first.
    requireNonNull(outFile, "Output file should be given");
    requireNonNull(passwordToBcrypt, "Password to bcrypt should be given");
    char[] password = passwordToBcrypt.toCharArray();
    String hashedPassword = Hashes.generateBcrypt(password);
    
    // Masking comes before the file write, so the typed strings and the char copy are cleared even
    // if writing the hash fails.
    maskStringContent(passwordToBcrypt);
    maskStringContent(passwordToBcryptConfirmation);
    maskCharArrayContent(password);
    
    FileUtils.writeStringToFile(new File(outFile), hashedPassword, StandardCharsets.UTF_8);
  }
  
  private static void executeMaskPassword(Command command) throws Exception {
    String outFile = command.optionValue(OUT_RESULT_FILE);
    String passwordToMask = PasswordsToolCli.askForSecretInfo("Enter the password to mask");
    String passwordToMaskConfirmation = PasswordsToolCli.askForSecretInfo("Confirm the password to mask");
    if (!passwordToMask.equals(passwordToMaskConfirmation)) {
      throw new RuntimeException(PASSWORDS_MISMATCH_ERROR_MSG);
    }

    requireNonNull(outFile);
    requireNonNull(passwordToMask);
    
    // The confirmation is masked rather than the first entry; the two were just checked equal, so
    // the result is the same.
    String maskedPassword = MaskedPasswordSealingEngine.maskSealingPassword(passwordToMaskConfirmation);

    maskStringContent(passwordToMask);
    maskStringContent(passwordToMaskConfirmation);
    
    FileUtils.writeStringToFile(new File(outFile), maskedPassword, StandardCharsets.UTF_8);
  }

  private static void executeSealPassword(Command command) throws Exception {
    String outFile = command.optionValue(OUT_RESULT_FILE);
    String passwordToSeal = PasswordsToolCli.askForSecretInfo("Enter the password to seal");
    String passwordToSealConfirmation = PasswordsToolCli.askForSecretInfo("Confirm the password to seal");
    if (!passwordToSeal.equals(passwordToSealConfirmation)) {
      throw new RuntimeException(PASSWORDS_MISMATCH_ERROR_MSG);
    }
    String sealingPassword = PasswordsToolCli.askForSecretInfo("Enter the sealing password");
    String sealingPasswordConfirmation = PasswordsToolCli.askForSecretInfo("Confirm the sealing password");
    if (!sealingPassword.equals(sealingPasswordConfirmation)) {
      throw new RuntimeException(PASSWORDS_MISMATCH_ERROR_MSG);
    }

    requireNonNull(outFile, "output file should be given");
    requireNonNull(sealingPassword, "password to seal should be given");

    String sealedPassword = sealPassword(passwordToSeal, sealingPassword);

    maskStringContent(passwordToSeal);
    maskStringContent(passwordToSealConfirmation);
    maskStringContent(sealingPassword);
    maskStringContent(sealingPasswordConfirmation);
    
    FileUtils.writeStringToFile(new File(outFile), sealedPassword, StandardCharsets.UTF_8);
  }
  

  /**
   * Produces Base64 of aesEncrypt(sealingPassword, UTF-8 bytes), the same format
   * MaskedPasswordSealingEngine.seal returns. The file can therefore be unsealed by an engine
   * whose masked password is the mask of sealingPassword.
   */
  private static String sealPassword(String passwordToSeal, String sealingPassword) {
    return Base64.getEncoder().encodeToString(Ciphers.aesEncrypt(sealingPassword,
                                                                 passwordToSeal.getBytes(StandardCharsets.UTF_8)));
  }

  private static void executeSplitPassword(Command command) throws Exception {
    // Both values are required options of SPLIT_PASSWORD. A non-numeric value makes parseInt throw
    // NumberFormatException, which main catches and reports.
    int totalPieces = Integer.parseInt(command.optionValue(SPLIT_TOTAL));
    int requiredPieces = Integer.parseInt(command.optionValue(SPLIT_REQUIRED));
    String outFile = command.optionValue(OUT_RESULT_FILE);
    String passwordToSplit = PasswordsToolCli.askForSecretInfo("Enter the password to split");
    String passwordToSplitConfirmation = PasswordsToolCli.askForSecretInfo("Confirm the password to split");
    if (!passwordToSplit.equals(passwordToSplitConfirmation)) {
      throw new RuntimeException(PASSWORDS_MISMATCH_ERROR_MSG);
    }


    requireNonNull(outFile);
    requireNonNull(passwordToSplit);
    checkArgument(totalPieces > 0, "Total pieces should be a strictly positive number");
    checkArgument(requiredPieces > 0, "Required pieces should be a strictly positive number");
    // Worked cases: t=5 with r=3 passes, while t=3 with r=3 is rejected because the total must be
    // strictly greater than the required count.
    checkArgument(totalPieces > requiredPieces, "Total pieces should be bigger than required pieces");

    String[] shamirPieces = new SecretSharing(totalPieces, requiredPieces).splitSecretUsingShamir(passwordToSplit);

    maskStringContent(passwordToSplit);
    maskStringContent(passwordToSplitConfirmation);

    // Writes one Shamir piece per line, in the order splitSecretUsingShamir returned them.
    FileUtils.writeStringToFile(new File(outFile), String.join("\n", shamirPieces), StandardCharsets.UTF_8);
  }

}
