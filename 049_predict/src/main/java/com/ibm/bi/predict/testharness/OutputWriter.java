/*
 * Writes the results of one harness run as four files inside a run subdirectory of the output
 * path: a text summary, a statistics CSV grouped by task parameters, a failures listing with stack
 * traces, and a trace CSV in start-time order. The subdirectory name is fixed when the object is
 * built, so every file of one write call lands in the same folder. Each writer flattens the
 * per-user result lists into one stream of TaskResult and opens its own file through writeToFile,
 * which closes it afterwards.
 */
package com.ibm.bi.predict.testharness;

import com.ibm.bi.predict.utils.EnvironmentInfo;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A convenience class for writing out information to disk.
 *
 */
class OutputWriter {

    private static final Logger logger =
            PredictLoggerFactory.getLogger(OutputWriter.class);
    private static final String SUMMARY_NAME = "summary.txt";
    private static final String STATISTICS_NAME = "statistics";
    private static final String FAILURES_NAME = "failures.txt";
    private static final String TRACE_NAME = "trace";

    /**
     * Built from the basic name, a dash and the construction time in the pattern yyyyMMdd
     * HH-mm-ss, so two writers made in different seconds use different run folders.
     */
    private final String name; // The name of this run
    private final Path outputPath;

    OutputWriter(String basicName, Path outputPath) {
        this.name = makeName(basicName);
        this.outputPath = outputPath;
    }

    /**
     * The run folder is created only when missing, and Files.createDirectory makes just that last
     * level, so outputPath itself must already exist. The files are written in a fixed order; a
     * RuntimeException while opening one file stops the later ones.
     */
    void write(List<List<TaskResult>> userResults, int timeToCompletion, Harness.StatsDetail detail, EnvironmentInfo env) {
        if (!outputDirectoryExists()) {
            makeOutputDirectory();
        }
        logger.info("Writing information to: " + outputPath.resolve(name));
        writeSummary(userResults, timeToCompletion, env);
        writeStatistics(userResults, detail, env);
        writeFailures(userResults);
        writeTrace(userResults);
    }

    /**
     * timeToCompletion arrives as an int but is widened to double here, so the division keeps
     * fractions: 12345 ms prints as 12.345000. Users is the number of per-user result lists, not
     * distinct User objects.
     */
    private void writeSummary(List<List<TaskResult>> userResults, double timeToCompletion, EnvironmentInfo env) {
        writeToFile(makeFilePath(outputPath, SUMMARY_NAME), writer -> {
            writer.format("Run:          %s%n", name)
                    .format("Time (s):     %f%n", timeToCompletion / 1000)
                    .format("Users:        %d%n", userResults.size())
                    .format("Total Tasks:  %d%n", individualTasks(userResults).count())
                    .format("Machine:      %s%n", env.getMachineName())
                    .format("CPUs:         %d%n", env.getAvailableProcessors())
                    .format("Max Memory:   %.0f MB%n", env.getJvmMaxMemoryInMB())
                    .format("Start Memory: %.3f MB%n", env.getStartingUsedMemoryInMB())
                    .format("Final Memory: %.3f MB%n", env.getEndingUsedMemoryInMB())
                    .format("Machine OS:   %s%n", env.getOs())
                    .format("Java Vendor:  %s%n", env.getJavaType())
                    .format("Java Version  %s%n", env.getJavaVersion())
                    .format("Java Home:    %s%n", env.getJavaHome());
            // Looping over every State value, with an empty default, prints a zero line for states
            // that never occurred instead of omitting them.
            Map<TaskResult.State, List<TaskResult>> summary = groupResultsByState(userResults);
            for (TaskResult.State state : TaskResult.State.values()) {
                List<TaskResult> r = summary.getOrDefault(state, Collections.emptyList());
                writer.format(" # %-9s: %d%n", state.toString(), r.size());
            }
        });
    }

    private void writeStatistics(List<List<TaskResult>> userResults, Harness.StatsDetail detail, EnvironmentInfo env) {
        String statsFileName = String.format("%s.csv", STATISTICS_NAME);
        writeToFile(makeFilePath(outputPath, statsFileName), writer -> {
            // The header columns must stay in the same order and under the same detail checks as
            // the values printed in writeStatisticsLine, or the CSV columns shift.
            writer.print("count,fails,timeMed,total,");
            if (detail != Harness.StatsDetail.minimal) {
                writer.print("time90%,");
                writer.print("timeAvg,timeSD,min,max,");
            }
            if (detail == Harness.StatsDetail.all) {
                writer.print("CPUs,maxMem,lostMem,");
            }
            writer.println("parameters");
            // Grouping relies on TaskParameters equals and hashCode, which compare the content
            // maps, so all results whose parameters hold equal entries share one statistics row.
            Map<TaskParameters, List<TaskResult>> byParameters = individualTasks(userResults).collect(Collectors.groupingBy(TaskResult::parameters));
            // Rows follow TaskParameters.compareTo: first by which keys are present, then by
            // values key by key.
            byParameters.keySet().stream()
                    .sorted()
                    .forEach(parameters -> {
                        writeStatisticsLine(writer, parameters, byParameters.get(parameters), detail, env);
                    });
        });
    }

    private void writeFailures(List<List<TaskResult>> userResults) {
        writeToFile(makeFilePath(outputPath, FAILURES_NAME), writer -> {
            // Anything other than success counts as a failure, so timeout, exception and oom
            // results all appear here.
            individualTasks(userResults).filter(this::isFailure).forEach(task -> {
                writer.println(task.state().toString().toUpperCase() + " for " + task.parameters());
                // Times are seconds since the run started, because TaskResult converts its
                // millisecond offsets when read.
                writer.format("Ran from %.3f to %.3f%n", task.timeStart(), task.timeEnd());
                Throwable error = task.error();
                // Prints the throwable once; its stack trace already includes the cause chain.
                if (error != null) {
                    error.printStackTrace(writer);
                }
            });
        });
    }

    private void writeTrace(List<List<TaskResult>> userResults) {
        String traceFileName = String.format("%s.csv", TRACE_NAME);
        writeToFile(makeFilePath(outputPath, traceFileName), writer -> {
            writer.println("index,start,end,total,status,thread,params,message");
            // Sorting uses TaskResult.compareTo, which orders by start time, then end time, so the
            // index column follows execution order.
            List<TaskResult> list = individualTasks(userResults).sorted().collect(Collectors.toList());
            for (int i = 0; i < list.size(); i++) {
                TaskResult t = list.get(i);
                // %9.9s pads or cuts the state name to exactly nine characters; parameters and
                // message go through sanitize so embedded commas or quotes cannot split the row
                // into extra columns.
                writer.format("%5d,%7.3f,%7.3f,%7.3f,%9.9s,%5d,%s,%s%n",
                        i,
                        t.timeStart(),
                        t.timeEnd(),
                        t.totalTime(),
                        t.state(),
                        t.thread(),
                        sanitize(t.parameters()),
                        sanitize(t.message())
                );
            }
        });
    }

    /**
     * The second TaskStats maps success to 0 and any other state to 1, so its countGtrZero is the
     * failure count: three results with one exception give fails 1.
     */
    private void writeStatisticsLine(PrintWriter writer, TaskParameters parameters, List<TaskResult> list, Harness.StatsDetail detail, EnvironmentInfo env) {
        TaskStats timeStats = new TaskStats(list, TaskResult::timeInSeconds);
        TaskStats failStats = new TaskStats(list, t -> t.state() == TaskResult.State.success ? 0 : 1);
        writer.format("%7d,%7d,%7.3f,%7.3f,",
                timeStats.count,
                failStats.countGtrZero,
                timeStats.median,
                timeStats.total);
        if (detail != Harness.StatsDetail.minimal) {
            writer.format("%7.3f,", timeStats.upper90Percent);
            writer.format("%7.3f,%7.3f,%7.3f,%7.3f,",
                    timeStats.average,
                    timeStats.stddev,
                    timeStats.min,
                    timeStats.max);
        }
        if (detail == Harness.StatsDetail.all) {
            writer.format("%7d,%7.0f,%7.3f,",
                    env.getAvailableProcessors(),
                    env.getJvmMaxMemoryInMB(),
                    env.getLostMemory()
            );
        }
        // The parameters column is printed last; asCSV joins the entries as key=value pieces
        // separated by semicolons rather than commas.
        writer.print(" ");
        writer.println(parameters.asCSV());
    }

    /**
     * Null becomes the text (null); commas turn into spaces and double quotes into single quotes.
     * replaceAll takes a regex, but neither pattern has special meaning there.
     */
    private String sanitize(Object object) {
        if (object == null) {
            return "(null)";
        }
        String s = object.toString();
        return s
                .replaceAll(",", " ")
                .replaceAll("\"", "'");
    }

    private boolean isFailure(TaskResult result) {
        return result.state() != TaskResult.State.success;
    }

    /**
     * Try-with-resources closes the writer even when the consumer throws, so a failing section
     * never leaves its file open.
     */
    private void writeToFile(Path path, Consumer<PrintWriter> p) {
        try (PrintWriter writer = makeWriteableFile(path)) {
            p.accept(writer);
        }
    }

    private Map<TaskResult.State, List<TaskResult>> groupResultsByState(List<List<TaskResult>> results) {
        return individualTasks(results).collect(Collectors.groupingBy(TaskResult::state));
    }

    private Stream<TaskResult> individualTasks(List<List<TaskResult>> items) {
        return items.stream().flatMap(Collection::stream);
    }

    /**
     * FileNotFoundException is logged and rethrown unchecked so the consumers passed to
     * writeToFile need not declare it.
     */
    private PrintWriter makeWriteableFile(Path p) {
        try {
            return new PrintWriter(p.toFile());
        } catch (FileNotFoundException e) {
            logger.error("Issue while creating output file: " + p.getFileName() + ". Reason: " + e.getMessage(), e);
            throw new RuntimeException("Issue while creating output file: " + p.getFileName(), e);
        }
    }

    private Path makeFilePath(Path outputPath, String fileName) {
        return outputPath.resolve(name).resolve(fileName);
    }

    private boolean outputDirectoryExists() {
        return outputPath.resolve(name).toFile().exists();
    }

    /**
     * Fails if the folder already exists or its parent is missing; either IOException is wrapped
     * in a RuntimeException.
     */
    private void makeOutputDirectory() {
        Path pathToCreate = outputPath.resolve(name);
        try {
            Files.createDirectory(pathToCreate);
        } catch (IOException e) {
            logger.error("Could not create directory for the run: " + pathToCreate.getFileName());
            throw new RuntimeException("Could not create directory for the run: " + pathToCreate.getFileName(), e);
        }
    }

    /**
     * A new SimpleDateFormat per call avoids sharing that non-thread-safe formatter.
     */
    private String makeName(String name) {
        DateFormat d = new SimpleDateFormat("yyyyMMdd HH-mm-ss");
        return String.format("%s - %s", name, d.format(new Date()));
    }
}
