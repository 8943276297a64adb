/*
 * Defines the command-line grammar and the console input and output for the passwords tool.
 * CmdOption wraps each Apache Commons CLI Option together with a group, and Command bundles the
 * options of one operation. fromArgs picks the first Command whose option set parses the arguments
 * and keeps the parsed CommandLine for later optionValue calls. The static initializer renders the
 * help text once, listing operations first and then a usage line per Command. askForSecretInfo
 * prompts on cliOut and reads one line from cliIn while a background thread prints backspaces.
 */
package com.ibm.bi.keymanager.commons.crypto.passwords;

import static com.ibm.bi.keymanager.commons.crypto.passwords.PasswordsToolCli.CmdOption.BCRYPT;
import static com.ibm.bi.keymanager.commons.crypto.passwords.PasswordsToolCli.CmdOption.MASK;
import static com.ibm.bi.keymanager.commons.crypto.passwords.PasswordsToolCli.CmdOption.OUT_RESULT_FILE;
import static com.ibm.bi.keymanager.commons.crypto.passwords.PasswordsToolCli.CmdOption.SEAL;
import static com.ibm.bi.keymanager.commons.crypto.passwords.PasswordsToolCli.CmdOption.SPLIT;
import static com.ibm.bi.keymanager.commons.crypto.passwords.PasswordsToolCli.CmdOption.SPLIT_REQUIRED;
import static com.ibm.bi.keymanager.commons.crypto.passwords.PasswordsToolCli.CmdOption.SPLIT_TOTAL;
import static com.ibm.bi.keymanager.commons.crypto.passwords.PasswordsToolCli.CmdOptionGroup.INFO_FLAG;
import static com.ibm.bi.keymanager.commons.crypto.passwords.PasswordsToolCli.CmdOptionGroup.OPERATION;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class PasswordsToolCli {

  private static final HelpFormatter FORMATTER = new HelpFormatter();

  /**
   * Public and reassignable so output and input can be redirected; askForSecretInfo notices a
   * replaced cliIn and builds a new reader for it.
   */
  public static PrintStream cliOut = System.out;
  public static InputStream cliIn = System.in;

  private static String helpText;

  // one reader per input stream: a new BufferedReader per question would read ahead and drop the answers that follow
  private static BufferedReader cliReader;
  /**
   * The stream that the current cliReader wraps; askForSecretInfo compares it to cliIn on each
   * question.
   */
  private static InputStream cliReaderSource;

  static {
    CmdOption[] operationsOptsGroup = cmdOptionsOfGroup(OPERATION);
    CmdOption[] infoFlagsOptsGroup = cmdOptionsOfGroup(INFO_FLAG);
    Map<Option, Integer> optionGroupRank = buildOptionsGroupRank();

    // Sorts options by group rank, so OPERATION (1) comes before INFO_FLAG (2). The map is keyed
    // by the CmdOption Option instances, so every option the formatter sorts must come from
    // CmdOption.
    FORMATTER.setOptionComparator(Comparator.comparingInt(o -> optionGroupRank.get(o)));
    StringBuilder helpTextBuilder = new StringBuilder();
    helpTextBuilder.append("PASSWORDS TOOL HELP");
    helpTextBuilder.append("\n\n");
    helpTextBuilder.append(optionsGroupText("OPERATIONS", toApacheOptions(operationsOptsGroup)));
    helpTextBuilder.append("\n");
    helpTextBuilder.append(optionsGroupText("OPTIONS", toApacheOptions(infoFlagsOptsGroup)));
    helpTextBuilder.append("\n");
    helpTextBuilder.append("USAGE");
    helpTextBuilder.append("\n\n");

    String commandsUsageText =
        Arrays.stream(Command.values()).map(command -> commandUsageText(command.description, command.options))
            .collect(Collectors.joining("\n"));

    helpTextBuilder.append(commandsUsageText);

    helpText = helpTextBuilder.toString();
  }

  private PasswordsToolCli() {
  }

  private static CmdOption[] cmdOptionsOfGroup(CmdOptionGroup group) {
    return Arrays.stream(CmdOption.values()).filter(cmdOption -> cmdOption.group.equals(group)).toArray(CmdOption[]::new);
  }

  private static Map<Option, Integer> buildOptionsGroupRank() {
    Map<Option, Integer> map = new HashMap<>();

    for (CmdOption cmdOption : CmdOption.values()) {
      map.put(cmdOption.option, cmdOption.group.rank);
    }
    return map;
  }

  private static String optionsGroupText(String header, Options options) {
    StringBuilder stringBuilder = new StringBuilder().append(header).append("\n");
    StringWriter stringWriter = new StringWriter();
    // Formats at a width of 74 columns, with one space of left padding and three spaces before
    // each description.
    FORMATTER.printOptions(new PrintWriter(stringWriter), 74, options, 1, 3);
    stringBuilder.append(stringWriter.toString());
    return stringBuilder.toString();
  }

  private static Options toApacheOptions(CmdOption... cmdOptions) {
    Options options = new Options();
    for (CmdOption cmdOption : cmdOptions) {
      options.addOption(cmdOption.option);
    }
    return options;
  }

  private static String commandUsageText(String header, Options options) {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(header).append("\n");
    StringWriter stringWriter = new StringWriter();
    // The usage line names the launcher script and is built only from this command's own options.
    FORMATTER.printUsage(new PrintWriter(stringWriter), 74, "PasswordsTool.(bat|sh)", options);
    stringBuilder.append(stringWriter.toString());
    return stringBuilder.toString();
  }

  public static String askForSecretInfo(String question) {
    cliOut.println(question);
    String secret = "";

    ConsoleEraser consoleEraser = new ConsoleEraser();
    // cliIn is compared by reference, so a reader is rebuilt only when the stream object itself
    // changes. Until then, input already buffered but not yet read stays available to the next
    // question.
    if (cliReaderSource != cliIn) {
      cliReaderSource = cliIn;
      cliReader = new BufferedReader(new InputStreamReader(cliIn, StandardCharsets.UTF_8));
    }
    BufferedReader in = cliReader;

    // The eraser runs only while readLine blocks, printing a backspace on cliOut roughly once a
    // millisecond. halt only clears the flag, so the thread stops at its next loop check rather
    // than at once.
    consoleEraser.start();
    try {
      secret = in.readLine();
    } catch (IOException e) {
      cliOut.println("Error trying to read your secret!");
      // A read failure ends the whole process with status 1 instead of returning. At end of input
      // readLine returns null, and that null is passed back as the answer.
      System.exit(1);
    }
    consoleEraser.halt();
    cliOut.print("\b");
    return secret;
  }

  public static void printlnInfo(String info) {
    cliOut.println(info);
  }

  public static void printHelp() {
    cliOut.print(helpText);
  }

  public enum CmdOptionGroup {
    OPERATION(1),
    INFO_FLAG(2);

    public final int rank;

    CmdOptionGroup(int rank) {
      this.rank = rank;
    }
  }

  public enum CmdOption {
    SPLIT("split", "split a password into pieces using the Shamir algorithm", OPERATION),
    MASK("mask", "mask a password", OPERATION),
    SEAL("seal", "seal a password", OPERATION),
    BCRYPT("bcrypt", "generate password bcrypt hash", OPERATION),
    OUT_RESULT_FILE("out", "path/to/out/file", "The out file where the command result is going to be written", INFO_FLAG),
    SPLIT_TOTAL("t", "totalNumberOfShamirPieces", "Total number of pieces generated by the Shamir split", INFO_FLAG),
    SPLIT_REQUIRED("r", "requiredNumberOfShamirPieces", "Number of Shamir pieces required to recover a split password",
                   INFO_FLAG);

    public final Option option;
    public final CmdOptionGroup group;

    /**
     * Builds a flag that takes no argument, as used for the four operation switches.
     */
    CmdOption(String shortName, String description, CmdOptionGroup group) {
      this.option = new Option(shortName, false, description);
      this.group = group;
    }

    /**
     * Builds an option that takes one argument; argName is the placeholder shown in the usage and
     * help text.
     */
    CmdOption(String shortName, String argName, String description, CmdOptionGroup group) {
      this.option = new Option(shortName, true, description);
      this.option.setArgName(argName);
      this.group = group;
    }

    /**
     * Mutates the single shared Option and returns this so it can be used inline in the Command
     * lists. Every CmdOption is passed through it by some Command, so all options end up required.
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

  public enum Command {
    SPLIT_PASSWORD("Split a password into pieces using the Shamir algorithm",
                   SPLIT.asRequired(),
                   SPLIT_TOTAL.asRequired(),
                   SPLIT_REQUIRED.asRequired(),
                   OUT_RESULT_FILE.asRequired()),
    MASK_PASSWORD("Mask a password",
                   MASK.asRequired(),
                   OUT_RESULT_FILE.asRequired()),
    SEAL_PASSWORD("Seal a password using another password",
                  SEAL.asRequired(),
                  OUT_RESULT_FILE.asRequired()),
    BCRYPT_PASSWORD("Generate a password hash according to the BCrypt algorithm",
                    BCRYPT.asRequired(),
                    OUT_RESULT_FILE.asRequired());

    private final Options options;
    private final String description;
    /**
     * Set by fromArgs on the matched constant and read by optionValue. It is therefore shared
     * state on the enum, and optionValue needs a successful fromArgs first.
     */
    private CommandLine commandLine;

    Command(String description, CmdOption... partialOptions) {
      this.description = description;
      this.options = new Options();
      for (CmdOption cmdOption : partialOptions) {
        this.options.addOption(cmdOption.option);
      }
    }

    /**
     * Commands are tried in declaration order with BasicParser. A ParseException, such as an
     * unknown option or a missing required one, just skips that command. For example, "-mask -out
     * f" fails SPLIT_PASSWORD because -mask is not among its options, then parses as
     * MASK_PASSWORD. If nothing parses, the thrown message contains "parse", which main turns into
     * the help text.
     */
    public static Command fromArgs(String[] args) {
      CommandLineParser commandLineParser = new BasicParser();
      return Arrays.stream(Command.values()).map(command -> {
        try {
          command.commandLine = commandLineParser.parse(command.options, args);
          return command;
        } catch (ParseException parseException) {
          return null;
        }
      }).filter(Objects::nonNull).findFirst().orElseThrow(() -> new RuntimeException("Could not parse command"));
    }

    public String optionValue(CmdOption cmdOption) {
      // Looks the value up by the option's short name and returns null if that option is absent
      // from the parsed line.
      return commandLine.getOptionValue(cmdOption.option.getOpt());
    }
  }

  /**
   * Background thread that keeps printing a backspace to cliOut until it is halted or interrupted.
   */
  private static class ConsoleEraser extends Thread {

    /**
     * Volatile so that the flag cleared by halt on the reading thread is seen by the loop.
     */
    private volatile boolean running = true;

    @Override
    public void run() {
      while (running) {
        PasswordsToolCli.cliOut.print("\b");
        try {
          Thread.currentThread().sleep(1);
        } catch (InterruptedException e) {
          break;
        }
      }
    }

    public synchronized void halt() {
      running = false;
    }
  }
}
