package com.ibm.bi.predict.sa.suggestion.rules.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * RulesBuilder's generation step: the rules workbook and the class wrapper give the Rules class.
 */
class RulesGeneratorTest {

    private static String generate() throws Exception {
        ExcelTableReader reader = new ExcelTableReader(new File(RulesGeneratorTest.class.getClassLoader().getResource("sa-rules.xlsx").toURI()));
        String wrapper = new String(Files.readAllBytes(Paths.get(RulesGeneratorTest.class.getClassLoader().getResource("sa-rules-class-wrapper.txt").toURI())), StandardCharsets.UTF_8);
        StringWriter out = new StringWriter();
        new RulesGenerator(wrapper, reader, out).generate();
        return out.toString();
    }

    private static int count(String text, String regex) {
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
        String committed = new String(Files.readAllBytes(Paths.get("src/main/java/com/ibm/bi/predict/sa/suggestion/rules/Rules.java")), StandardCharsets.UTF_8);
        assertFalse(generated.contains("##{{GENERATED}}##"));
        for (String type : new String[] {"AnnotationParameter", "RuleAlgorithm", "RuleInsight", "RulePattern", "RulePatternRole"}) {
            assertEquals(count(committed, "new " + type + "\\("), count(generated, "new " + type + "\\("), type);
        }
        assertTrue(generated.contains("new RuleAlgorithm(\"G1\", \"UNIVARIATE_TIME_SERIES\", \"Forecasting of future value\", TIME_SERIES, "
                + "modelParameters(\"FORECAST_PERIODS\", \"FORECAST_IGNORE_PERIODS\", \"FORECAST_CONFIDENCE_LEVEL\", \"FORECAST_SEASONALITY\"))"));
        assertTrue(generated.contains("new RulePatternRole(RESPONSE, CONTINUOUS, 1,RulePatternRole.oneOrMore)"));
        assertTrue(generated.contains("new RulePatternRole(GROUP, NOT_ALLOWED, 0)"));
    }
}
