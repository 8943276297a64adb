/*
 * Runs RulesBuilder's main in a child JVM that uses this test's classpath and a temporary
 * directory as its working directory, then reads the Rules.java it writes. The test checks that
 * the placeholder is gone, that each rule type is constructed as often as in the committed Rules
 * class, and that a few expected constructor calls appear word for word.
 */
package com.ibm.bi.predict.sa.suggestion.rules.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.predict.sa.suggestion.rules.builder.RulesBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RulesBuilder run as the program it is: from a module root, with the rules workbook and the class wrapper on its
 * classpath, it writes the Rules class to src/main/resources/Rules.java under the working directory.
 */
class RulesGeneratorTest {

    /**
     * JUnit supplies a fresh directory for each test and deletes it afterwards, so no output from
     * an earlier run can be read by mistake.
     */
    @TempDir
    Path moduleRoot;

    private String generate() throws Exception {
        // RulesBuilder writes into src/main/resources under its working directory, so that
        // directory has to exist before the process starts.
        Files.createDirectories(moduleRoot.resolve("src/main/resources"));
        // The child uses the test's own java executable and java.class.path, which puts the
        // workbook and the class wrapper on its classpath.
        Process builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), RulesBuilder.class.getName())
                .directory(moduleRoot.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe.
        // The text then serves as the failure message if the exit code is not 0.
        String output = new String(builder.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, builder.waitFor(), output);
        return new String(Files.readAllBytes(moduleRoot.resolve("src/main/resources/Rules.java")), StandardCharsets.UTF_8);
    }

    private static int count(String text, String regex) {
        // Counts non-overlapping matches. For example, "new RuleInsight\(" counts one per
        // constructor call.
        Matcher m = Pattern.compile(regex).matcher(text);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    @Test
    void workbookGivesTheTablesOfTheRulesClass() throws Exception {
        String generated = generate();
        // The relative path resolves against the test's working directory, which is expected to be
        // the module root.
        String committed = new String(Files.readAllBytes(Paths.get("src/main/java/com/ibm/bi/predict/sa/suggestion/rules/Rules.java")), StandardCharsets.UTF_8);
        assertFalse(generated.contains("##{{GENERATED}}##"));
        for (String type : new String[] {"AnnotationParameter", "RuleAlgorithm", "RuleInsight", "RulePattern", "RulePatternRole"}) {
            // The parenthesis is escaped so that only constructor calls match, and the type name
            // is the failure message when the counts differ.
            assertEquals(count(committed, "new " + type + "\\("), count(generated, "new " + type + "\\("), type);
        }
        assertTrue(generated.contains("new RuleAlgorithm(\"G1\", \"UNIVARIATE_TIME_SERIES\", \"Forecasting of future value\", TIME_SERIES, "
                + "modelParameters(\"FORECAST_PERIODS\", \"FORECAST_IGNORE_PERIODS\", \"FORECAST_CONFIDENCE_LEVEL\", \"FORECAST_SEASONALITY\"))"));
        assertTrue(generated.contains("new RulePatternRole(RESPONSE, CONTINUOUS, 1,RulePatternRole.oneOrMore)"));
        assertTrue(generated.contains("new RulePatternRole(GROUP, NOT_ALLOWED, 0)"));
    }
}
