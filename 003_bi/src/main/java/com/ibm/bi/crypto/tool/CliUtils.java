/*
 * Defines the command-line surface of the certificate tool and its console interaction. Each
 * CmdOption wraps one commons-cli Option tagged with a display group, and each Command bundles the
 * options one operation accepts. Command.fromArgs picks the first Command whose options parse the
 * arguments and stores the parsed CommandLine on that constant for later optionValue calls. A
 * static initializer builds the full help text once, with options sorted by group rank. The ask
 * and print helpers route every prompt and reply through the replaceable cliOut and cliIn streams.
 */
package com.ibm.bi.crypto.tool;

import static com.ibm.bi.crypto.tool.CliUtils.CmdOptionGroup.*;
import static com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys.*;
import static java.util.stream.Collectors.joining;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Utils class for CLI use cases
 */
public class CliUtils {
  /**
   * Shared by every help-text builder; the static block installs its group-rank comparator before
   * any text is printed with it.
   */
  private static final HelpFormatter FORMATTER = new HelpFormatter();
  /**
   * All prompts and help output go here, so reassigning it redirects every console write of this
   * class.
   */
  public static PrintStream cliOut = System.out;
  public static InputStream cliIn = System.in;
  private static String helpText;

  static {

    // Splits the options into three help sections, each keeping enum declaration order.
    CmdOption[] operationModeOptsGroup = cmdOptionsOfGroup(CmdOptionGroup.OPERATION_MODE);
    CmdOption[] operationModifiersOptsGroup = cmdOptionsOfGroup(CmdOptionGroup.OPERATION_MODIFIER);
    CmdOption[] infoFlagsOptsGroup = cmdOptionsOfGroup(CmdOptionGroup.INFO_FLAG);

    // Maps each Option to its group rank so the comparator below can order options by section.
    Map<Option, Integer> optionGroupRank = buildOptionsGroupRank();

    // Sorts by rank difference: an operation-mode option (rank 1) sorts before an info flag (rank
    // 3) because 1 - 3 is negative; options of one group compare as equal.
    FORMATTER.setOptionComparator((o1, o2) -> optionGroupRank.get(o1) - optionGroupRank.get(o2));

    StringBuilder helpTextBuilder = new StringBuilder();

    // Help layout: general help, then the three option sections with their headers, then the usage
    // header and one usage block per Command.
    helpTextBuilder.append(trimMsg(cli_help.buildMessage().getLocalizedMessage()));
    helpTextBuilder.append("\n\n");

    helpTextBuilder.append(optionsGroupText(trimMsg(cli_operation_mode.buildMessage().getLocalizedMessage()),
        toApacheOptions(operationModeOptsGroup)));
    helpTextBuilder.append("\n");

    helpTextBuilder.append(optionsGroupText(trimMsg(cli_operation_modifier.buildMessage().getLocalizedMessage()),
        toApacheOptions(operationModifiersOptsGroup)));
    helpTextBuilder.append("\n");

    helpTextBuilder.append(optionsGroupText(trimMsg(cli_information_flag.buildMessage().getLocalizedMessage()),
        toApacheOptions(infoFlagsOptsGroup)));

    helpTextBuilder.append("\n");

    helpTextBuilder.append(trimMsg(cli_usage.buildMessage().getLocalizedMessage()));
    helpTextBuilder.append("\n\n");

    // Usage blocks follow Command declaration order, separated by blank-line-free newlines.
    String commandsUsageText = Arrays
        .stream(Command.values())
        .map(command -> commandUsageText(command.description, command.options))
        .collect(joining("\n"));

    helpTextBuilder.append(commandsUsageText);

    // Built once at class load; printHelp only prints this cached string.
    CliUtils.helpText = helpTextBuilder.toString();
  }

  /**
   * Returns the options of one group in declaration order; a group with no members yields an empty
   * array.
   */
  private static CmdOption[] cmdOptionsOfGroup(CmdOptionGroup group) {
    return Arrays
        .stream(CmdOption.values())
        .filter(cmdOption -> cmdOption.group.equals(group))
        .toArray(CmdOption[]::new);
  }

  /**
   * Options compare by their short and long names, so CERT_LOCATION and CSR_LOCATION, both "r",
   * share one key; both are INFO_FLAG, so the rank is the same.
   */
  private static Map<Option, Integer> buildOptionsGroupRank() {
    Map<Option, Integer> map = new HashMap<>();
    for (CmdOption cmdOption : CmdOption.values()) {
      map.put(cmdOption.option, cmdOption.group.rank);
    }
    return map;
  }

  /**
   * Writes the header line followed by the formatted option table, using the formatter's width and
   * paddings.
   */
  private static String optionsGroupText(String header, Options options) {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(header + "\n");
    StringWriter stringWriter = new StringWriter();
    FORMATTER.printOptions(new PrintWriter(stringWriter), FORMATTER.getWidth(), options,
                           FORMATTER.getLeftPadding(), FORMATTER.getDescPadding());
    stringBuilder.append(stringWriter.toString());
    return stringBuilder.toString();
  }


  /**
   * Options keys entries by short name, so two CmdOptions with the same letter collapse into one
   * entry.
   */
  private static Options toApacheOptions(CmdOption... cmdOptions) {
    Options options = new Options();
    for (CmdOption cmdOption : cmdOptions) {
      options.addOption(cmdOption.option);
    }
    return options;
  }

  /**
   * Prints one usage line for a command under its description, with a fixed script name as the
   * program name.
   */
  private static String commandUsageText(String header, Options options) {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(header + "\n");
    StringWriter stringWriter = new StringWriter();
    FORMATTER.printUsage(new PrintWriter(stringWriter), FORMATTER.getWidth(),
                         "ThirdPartyCertificateTool.(bat|sh)", options);
    stringBuilder.append(stringWriter.toString());
    return stringBuilder.toString();
  }

  /**
   * A fresh Scanner reads the next whitespace-delimited token; ".*" accepts any token, so only
   * input mismatches loop, and running out of input propagates as NoSuchElementException.
   */
  public static String askForInfo(String question) {
    cliOut.println(question);
    while (true) {
      try {
        String response = new Scanner(cliIn)
            .next(".*");
        return response;
      } catch (NoSuchElementException e) {
        if (!(e instanceof InputMismatchException)) {
          throw e;
        }
        // Keep on asking.
      }
    }
  }

  /**
   * Asks until the next token is exactly one of yes, y, no or n (case-sensitive); any other token
   * repeats the choice prompt.
   */
  public static YesNoAnswer askYesNoQuestion(String question) {
    cliOut.println(question);
    while (true) {
      try {
        cliOut.println("yes|no|y|n");
        String response = new Scanner(cliIn)
            .next("yes|y|no|n");
        return YesNoAnswer.fromString(response);
      } catch (NoSuchElementException e) {
        if (!(e instanceof InputMismatchException)) {
          throw e;
        }
        // Keep on asking.
      }
    }
  }

  public static void printlnInfo(String info) {
    cliOut.println(info);
  }

  public static void printHelp() {
    cliOut.print(helpText);
  }

  /**
   * Strips a message-code prefix: "COM-CRP-1234 Import mode" becomes "Import mode", while text
   * without such a prefix comes back unchanged.
   */
  public static String trimMsg(String cryptoMessage) {
    return cryptoMessage.replaceAll("COM-CRP-\\d{4}\\s(.*)", "$1");
  }

  public enum YesNoAnswer {
    YES, NO;

    /**
     * Needs a whole-string match, so "y" gives YES, "n" gives NO, and "Yes" or "" throw
     * IllegalArgumentException.
     */
    public static YesNoAnswer fromString(String str) {
      if(str.matches("yes|y")) {
        return YES;
      }
      if(str.matches("no|n")) {
        return NO;
      }
      throw new IllegalArgumentException("Only yes or no please");
    }
  }

  /**
   * The rank decides the order of the help sections and of options inside a mixed option table.
   */
  public enum CmdOptionGroup {
    OPERATION_MODE(1),
    OPERATION_MODIFIER(2),
    INFO_FLAG(3);

    public final int rank;

    CmdOptionGroup(int rank) {
      this.rank = rank;
    }
  }

  /**
   * Descriptions are localized when the enum loads, with any message-code prefix removed by
   * trimMsg.
   */
  public enum CmdOption {
    // Operations mode options
    IMPORT_MODE("i", trimMsg(i_cli_option.buildMessage().getLocalizedMessage()), OPERATION_MODE),
    EXPORT_MODE("E", trimMsg(big_e_cli_option.buildMessage().getLocalizedMessage()), OPERATION_MODE),
    CSR_MODE("c", trimMsg(c_cli_option.buildMessage().getLocalizedMessage()), OPERATION_MODE),
    JRE_PUBLISHER_CERTS_MODE("P", trimMsg(big_p_cli_option.buildMessage().getLocalizedMessage()), OPERATION_MODE),

    // Operation modifiers
    CRYPTO_COMMAND("e", trimMsg(e_cli_option.buildMessage().getLocalizedMessage()), OPERATION_MODIFIER),
    TRUST_STORE_COMMAND("T", trimMsg(big_t_cli_option.buildMessage().getLocalizedMessage()), OPERATION_MODIFIER),

    // Information flags
    PRIVATE_KEY_LOCATION("k", "path/to/PKCS#8", trimMsg(k_cli_option.buildMessage().getLocalizedMessage()), INFO_FLAG),
    PKCS12_KEY_CERTS_LOCATION("K", "path/to/PKCS#12", trimMsg(big_k_cli_option.buildMessage().getLocalizedMessage()), INFO_FLAG),
    CERT_LOCATION("r", "path/to/CertOrCSR", trimMsg(r_cli_option.buildMessage().getLocalizedMessage()), INFO_FLAG),
    /**
     * Uses the same letter as CERT_LOCATION, so on the command line both read the value given
     * after -r.
     */
    CSR_LOCATION("r", "path/to/CertOrCSR", trimMsg(r_cli_option.buildMessage().getLocalizedMessage()), INFO_FLAG),
    CERT_CHAIN_LOCATION("t", "path/to/CertChain", trimMsg(t_cli_option.buildMessage().getLocalizedMessage()), INFO_FLAG),
    CRYPTO_ALGORITHM("a", "keyPairAlgorithm", trimMsg(a_cli_option.buildMessage().getLocalizedMessage()), INFO_FLAG),
    KEY_STORE_PASSWORD("p", "keystorePassword", trimMsg(p_cli_option.buildMessage().getLocalizedMessage()), INFO_FLAG),
    KEY_SOURCE_PASSWORD("w", "privateKeySourcePassword", trimMsg(w_cli_option.buildMessage().getLocalizedMessage()), INFO_FLAG),
    DISTINGUISHED_NAME("d", "dn", trimMsg(d_cli_option.buildMessage().getLocalizedMessage()), INFO_FLAG),
    JRE_CERTS_KEYSTORE_PASSWORD("j", "jreCertsKeystorePassword", trimMsg(j_cli_option.buildMessage().getLocalizedMessage()), INFO_FLAG),
    //Subject Alternative Name Extension Based Options
    SUBJECT_ALTERNATIVE_NAME_DNS_NAMES("H","subjectAlternativeNameDnsNames",trimMsg(big_h_cli_option.buildMessage().getLocalizedMessage()),INFO_FLAG),
    SUBJECT_ALTERNATIVE_NAME_IP_ADDRESSES("I","subjectAlternativeIpAddresses",trimMsg(big_i_cli_option.buildMessage().getLocalizedMessage()),INFO_FLAG),
    SUBJECT_ALTERNATIVE_NAME_EMAIL_ADDRESSES("M","subjectAlternativeEmailAddresses",trimMsg(big_m_cli_option.buildMessage().getLocalizedMessage()),INFO_FLAG);

    public final Option option;
    public final CmdOptionGroup group;

    /**
     * Builds a plain flag that takes no argument.
     */
    CmdOption(String shortName, String description, CmdOptionGroup group) {
      this.option = new Option(shortName, false, description);
      this.group = group;
    }

    /**
     * Builds an option that takes one argument, shown in help under argName.
     */
    CmdOption(String shortName, String argName, String description, CmdOptionGroup group) {
      this.option = new Option(shortName, true, description);
      this.option.setArgName(argName);
      this.group = group;
    }

    /**
     * Changes the single Option object held by this constant, which every Command listing the
     * constant shares; returning this lets it be used inline in Command arguments.
     */
    public CmdOption asRequired() {
      this.option.setRequired(true);
      return this;
    }

    public CmdOption asNotRequired() {
      this.option.setRequired(false);
      return this;
    }
  }

  /**
   * Each constant pairs a localized description with the options its operation accepts; the
   * declaration order is the order fromArgs tries them in.
   */
  public enum Command {
    // Import
    IMPORT_CRYPTO_TARGET_CERT(
        trimMsg(cli_import_crypto_target_cert.buildMessage().getLocalizedMessage()),
        CmdOption.IMPORT_MODE.asRequired(),
        CmdOption.CRYPTO_COMMAND.asRequired(),
        CmdOption.CERT_LOCATION.asRequired(),
        CmdOption.CERT_CHAIN_LOCATION.asRequired(),
        CmdOption.KEY_STORE_PASSWORD.asNotRequired()
    ),
    IMPORT_TRUSTED_CERT(
        trimMsg(cli_import_trusted_cert.buildMessage().getLocalizedMessage()),
        CmdOption.IMPORT_MODE.asRequired(),
        CmdOption.TRUST_STORE_COMMAND.asRequired(),
        CmdOption.CERT_LOCATION.asRequired(),
        CmdOption.KEY_STORE_PASSWORD.asNotRequired()
    ),
    IMPORT_CRYPTO_KEY_SEPARATE_ENTRIES(
        trimMsg(cli_import_crypto_key_separate_entries.buildMessage().getLocalizedMessage()),
        CmdOption.IMPORT_MODE.asRequired(),
        CmdOption.CRYPTO_COMMAND.asRequired(),
        CmdOption.PRIVATE_KEY_LOCATION.asRequired(),
        CmdOption.KEY_SOURCE_PASSWORD.asRequired(),
        CmdOption.CERT_LOCATION.asRequired(),
        CmdOption.CERT_CHAIN_LOCATION.asRequired(),
        CmdOption.CRYPTO_ALGORITHM.asRequired(),
        CmdOption.KEY_STORE_PASSWORD.asNotRequired()
    ),
    IMPORT_CRYPTO_KEY_PKCS12(
        trimMsg(cli_import_crypto_key_pkcs12.buildMessage().getLocalizedMessage()),
        CmdOption.IMPORT_MODE.asRequired(),
        CmdOption.CRYPTO_COMMAND.asRequired(),
        CmdOption.PKCS12_KEY_CERTS_LOCATION.asRequired(),
        CmdOption.KEY_SOURCE_PASSWORD.asRequired(),
        CmdOption.CRYPTO_ALGORITHM.asRequired(),
        CmdOption.KEY_STORE_PASSWORD.asNotRequired()
    ),
    // Export
    EXPORT_CRYPTO_CERT(
        trimMsg(cli_export_crypto_cert.buildMessage().getLocalizedMessage()),
        CmdOption.EXPORT_MODE.asRequired(),
        CmdOption.CRYPTO_COMMAND.asRequired(),
        CmdOption.CERT_LOCATION.asRequired(),
        CmdOption.KEY_STORE_PASSWORD.asNotRequired()
    ),
    EXPORT_CA_CERT(
        trimMsg(cli_export_ca_cert.buildMessage().getLocalizedMessage()),
        CmdOption.EXPORT_MODE.asRequired(),
        CmdOption.TRUST_STORE_COMMAND.asRequired(),
        CmdOption.CERT_LOCATION.asRequired(),
        CmdOption.KEY_STORE_PASSWORD.asNotRequired()
    ),
    // CSR
    GENERATE_CSR(
        trimMsg(cli_generate_csr.buildMessage().getLocalizedMessage()),
        CmdOption.CSR_MODE.asRequired(),
        CmdOption.CRYPTO_COMMAND.asRequired(),
        CmdOption.DISTINGUISHED_NAME.asRequired(),
        CmdOption.CSR_LOCATION.asRequired(),
        CmdOption.SUBJECT_ALTERNATIVE_NAME_DNS_NAMES.asNotRequired(),
        CmdOption.SUBJECT_ALTERNATIVE_NAME_IP_ADDRESSES.asNotRequired(),
        CmdOption.SUBJECT_ALTERNATIVE_NAME_EMAIL_ADDRESSES.asNotRequired(),
        CmdOption.CRYPTO_ALGORITHM.asRequired(),
        CmdOption.KEY_STORE_PASSWORD.asNotRequired()
    );

    private final Options options;
    private final String description;
    /**
     * Filled in only by fromArgs on the constant it returns.
     */
    private CommandLine commandLine;

    /**
     * Builds a fresh Options set per command, but it holds the same Option objects that the
     * CmdOption constants own.
     */
    Command(String description, CmdOption... partialOptions) {
      this.description = description;
      this.options = new Options();
      for (CmdOption cmdOption : partialOptions) {
        this.options.addOption(cmdOption.option);
      }
    }

    /**
     * Tries each command in declaration order and keeps the first whose options parse without
     * error. For "-i -T -r cert.pem", IMPORT_CRYPTO_TARGET_CERT fails because -T is not among its
     * options, and IMPORT_TRUSTED_CERT is returned. If no command parses, a CAMCryptoException is
     * thrown.
     */
    public static Command fromArgs(String[] args) throws CAMCryptoException {
      CommandLineParser commandLineParser = new BasicParser();
      return Arrays
          .stream(Command.values())
          .map(command -> {
            try {
              // A parse that succeeds stores its result on the enum constant itself, so the value
              // is shared by every caller that holds this constant.
              command.commandLine = commandLineParser.parse(command.options, args);
              return command;
            } catch (ParseException parseException) {
              return null;
            }
          })
          .filter(command -> command != null)
          .findFirst().orElseThrow(() -> new CAMCryptoException(could_not_parse_command.buildMessage()));
    }

    // Requires commandLine to have been set by fromArgs.
    public String optionValue(CmdOption cmdOption) {
      // Looks the value up by short name, so CERT_LOCATION and CSR_LOCATION return the same -r
      // argument; a flag that is absent or takes no argument gives null.
      return commandLine.getOptionValue(cmdOption.option.getOpt());
    }
  }
}
