package com.ibm.bi.configutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Log helper
 *
 */
public class ConfigUtilLog
{
    /**
     * When user does not specify a log directory, we use the default one.
     */
    public static final String defaultLogDir = "logs";
    /**
     * All log state is static, so every class shares a single log file and writer.
     */
    private static String fileName = "install_configuration.log";
    private static String logFileName = defaultLogDir + "/" + fileName;

    private static final String INDENT = "\t";

    public static final String PASSWORD_REPLACEMENT = "######";

    private static File logFile = null;
    private static OutputStreamWriter output_sw = null;

    /**
     * The test classes will call this function.
     * 
     * @param sw
     */

    public static void setOSWriterForTest(OutputStreamWriter sw)
    {
        output_sw = sw;
    }

    /**
     * 
     * 
     * @return String {@value #INDENT}
     */
    public static String getINDENT()
    {
        return INDENT;
    }

    /**
     * Prepare the output file stream in the log directory given by the arguments, and output the header message.
     * 
     * @param workingDir
     * @param javaExePath
     * @param args
     * @param command
     */
    public static void prepare(File workingDir, String javaExePath, String[] args, String command)
    {
        // Relative log directories are resolved against workingDir; the file is opened in append
        // mode, so runs accumulate.
        logFileName = getLogDir(args) + "/" + fileName;

        logFile = new File(logFileName);
        if (!logFile.isAbsolute())
        {
            logFile = new File(workingDir, logFileName);
        }

        try
        {
            output_sw = new OutputStreamWriter(new FileOutputStream(
                    logFile, true), "utf-8");
        }
        catch (Exception e)
        {
            // When the file cannot be opened, output_sw stays null and all later log calls are
            // silently dropped.
            output_sw = null;
            return;
        }

        try
        {
            logh(javaExePath, args, command);
        }
        catch (Exception e)
        {
            // header logging failures are ignored
        }
    }

    /**
     * return the log directory. The command line will look like: ConfigUtil.bat -testLogin xxx xxx xx -logDir \abc\ . When called, we remove the ending '/' or '\'
     * 
     * @param args
     * @return
     */
    protected static String getLogDir(String[] args)
    {
        String logFilePath = null;
        boolean bFoundDir = false;

        for (int i = 0; i < args.length; i++)
        {
            if (!bFoundDir)
            {
                // Only the argument after the first "-logDir" is used; if "-logDir" is last, the
                // default directory applies.
                bFoundDir = args[i].equalsIgnoreCase("-logDir");
            }
            else
            {
                logFilePath = args[i];

                if (!logFilePath.isEmpty() && (logFilePath.endsWith("/") || logFilePath.endsWith("\\")))
                {
                    // Removes one trailing separator only, e.g. "C:\logs\" becomes "C:\logs" but
                    // "logs//" becomes "logs/".
                    logFilePath = logFilePath.substring(0, logFilePath.length() - 1);
                }
                break;
            }
        }

        return (logFilePath == null) ? defaultLogDir : logFilePath;
    }

    /**
     * Prepare the output file stream with the current log file name, without writing the header message.
     * 
     * @param workingDir
     */
    public static void prepare(File workingDir)
    {
        // Reuses the file name set by the last prepare(workingDir, javaExePath, args, command), or
        // logs/install_configuration.log if none.
        logFile = new File(logFileName);

        if (!logFile.isAbsolute())
        {
            logFile = new File(workingDir, logFileName);
        }

        try
        {
            output_sw = new OutputStreamWriter(new FileOutputStream(
                    logFile, true), "utf-8");
        }
        catch (Exception e)
        {
            output_sw = null;
        }
    }

    /**
     * Without time/date record.
     * 
     * @param message
     */
    public static void writeS(String message)
    {
        try
        {
            // Lines always end in "\r\n" regardless of platform; a write after closeOutputStream
            // throws IOException, which is swallowed.
            if (output_sw != null) output_sw.write(message + "\r\n");
        }
        catch (IOException e)
        {
            // logging failures are ignored
        }
    }

    /**
     * Generic Log
     * 
     * @param message
     */
    public static void log(String message)
    {
        writeS("[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "] " + message);
    }

    /**
     * Separator
     */
    public static void logSep()
    {
        writeS("\r\n**********************************************************************************");
    }

    /**
     * Log Helper -- log a message indicating that a user has performed a command.
     * 
     * @param javaExePath
     * @param args
     * @param inCommand
     */
    public static void logh(String javaExePath, String[] args, String inCommand)
    {
        String command = "";

        if (inCommand != null && inCommand.length() > 0)
        {
            command = inCommand;
        }
        else
        {
            command = ((args.length > 0) ? args[0] : "Missing Command");
        }

        if (output_sw != null)
        {
            logSep();
            writeS(INDENT + "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                    + "] Command: " + command);
            writeS(INDENT + "Java Path: " + javaExePath);
            ConfigUtilLog.logArgs(args);
            logSep();
        }
    }

    /**
     * Log the command arguments, hiding the passwords.
     * 
     * @param args
     */
    public static void logArgs(String[] args)
    {
        if (args.length == 0) return;
        // Masks a copy so the caller's arguments keep the real passwords.
        String[] tempArgs = Arrays.copyOf(args, args.length);

        if ("-createUser".equals(args[0]) || "-discoverPorts".equals(args[0]))
        {
            if (args.length > 3)
            {
                tempArgs[3] = PASSWORD_REPLACEMENT;
            }
            if ("-discoverPorts".equals(args[0]) && args.length > 4)
            {
                tempArgs[4] = PASSWORD_REPLACEMENT;
            }
        }
        else if ("-discoverInformixDRDAPort".equals(args[0]))
        {
            // Each index is masked only when the argument is present.
            if (args.length > 2)
            {
                tempArgs[2] = PASSWORD_REPLACEMENT;
            }
        }
        else if ("-getConfigREST".equals(args[0]) || "-getZKConfig".equals(args[0])
                || "-getZKConfigCM".equals(args[0]) || "-testLogin".equals(args[0])
                || "-exportUsers".equals(args[0]))
        {
            if (args.length > 4)
            {
                tempArgs[4] = PASSWORD_REPLACEMENT;
            }
        }
        else if ("-validateWinPassword".equals(args[0]))
        {
            if (args.length > 1)
            {
                tempArgs[1] = PASSWORD_REPLACEMENT;
            }
        }
        else if ("-createApacheDSAdmin".equals(args[0]))
        {
            if (args.length > 4)
            {
                tempArgs[4] = PASSWORD_REPLACEMENT;
            }
            if (args.length > 6)
            {
                tempArgs[6] = PASSWORD_REPLACEMENT;
            }
        }

        writeS(INDENT + "Args: ");
        for (String arg : tempArgs)
        {
            writeS(INDENT + arg);
        }
    }

    /**
     * 
     * @return File logFile
     */
    public static File getLogFile()
    {
        return logFile;
    }

    /**
     * Mostly for test.
     * 
     * @return OutputStreamWriter output_sw
     */
    public static OutputStreamWriter getWriter()
    {
        return output_sw;
    }

    /**
     * Flush and close the output stream.
     */
    public static void closeOutputStream()
    {
        if (output_sw != null)
        {
            try
            {
                output_sw.flush();
                output_sw.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * At the end of the whole logging session, we call this function to close the output stream.
     * 
     * @param exitCode
     * @param command
     */
    public static void close(int exitCode, String command)
    {
        // Must be written before closeOutputStream, since nothing reaches the file afterwards.
        ConfigUtilLog.log(command + " return with exit code " + exitCode);

        ConfigUtilLog.closeOutputStream();
    }
}
