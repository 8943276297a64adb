/*
 * Turns rows of a rules workbook into Java source text and places that text into a wrapper
 * template. generate reads the options, algorithms, insights and patterns sheets in that order.
 * Each sheet becomes one collection declaration whose entries are "new Type(params)" calls built
 * by a per-sheet formatting function. The declarations build up in a shared string buffer, and
 * only writeContents passes them to the output writer, substituting them for the marker in the
 * wrapper.
 */
package com.ibm.bi.predict.sa.suggestion.rules.reader;

import com.ibm.bi.predict.sa.suggestion.domain.parameters.AnnotationParameter;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RuleAlgorithm;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RuleInsight;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RulePattern;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RuleRequiredStatistics;

import java.awt.List;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class RulesGenerator {

    /**
     * Each column count is the exact header width that readTable demands for its sheet.
     */
    private static final String PATTERNS_SHEET_NAME = "Patterns";
    private static final int PATTERNS_COLUMNS = 5;
    private static final String INSIGHTS_SHEET_NAME = "Insights";
    private static final int INSIGHTS_COLUMNS = 24;
    private static final String ALGORITHMS_SHEET_NAME = "Algorithms";
    private static final int ALGORITHMS_COLUMNS = 6;
    private static final String OPTIONS_SHEET_NAME = "Options";
    private static final int OPTIONS_COLUMNS = 7;

    private final String wrapper;
    private final ExcelReader reader;
    private final PrintWriter outputWriter;
    /**
     * This buffer is never cleared, so calling generate a second time repeats the earlier
     * declarations in its output.
     */
    private final StringWriter contents; // Writer to document

    public RulesGenerator(final String wrapper, final ExcelReader reader, final Writer outputWriter) {
        this.wrapper = wrapper;
        this.reader = reader;
        this.outputWriter = new PrintWriter(outputWriter);
        this.contents = new StringWriter();
    }

    /**
     * This call order sets the order of the declarations in the generated text.
     */
    public void generate() {
        buildOptions();
        buildAlgorithms();
        buildInsights();
        buildPatterns();

        writeContents();
    }

    private void writeContents() {
        // Every occurrence of the marker is replaced. A wrapper without the marker is written out
        // unchanged.
        outputWriter.write(wrapper.replace("##{{GENERATED}}##", contents.toString()));
    }

    private void buildPatterns() {
        // Patterns is the only sheet read with padding off, so any row with fewer than five cells
        // throws.
        final String[][] table = reader.readTable(PATTERNS_SHEET_NAME, PATTERNS_COLUMNS, true, false);
        buildCollection(table, "PATTERNS", RulePattern.class, this::makePatternConstructionParameters, Map.class);
    }

    private void buildInsights() {
        final String[] header = reader.readRow(INSIGHTS_SHEET_NAME, 0);
        // Padding is on here, so missing cells arrive as null and q renders them as empty string
        // literals.
        final String[][] table = reader.readTable(INSIGHTS_SHEET_NAME, INSIGHTS_COLUMNS, true, true);
        buildCollection(table, "INSIGHTS", RuleInsight.class, s -> makeInsightConstructionParameters(s, header), List.class);
    }

    private void buildAlgorithms() {
        final String[][] table = reader.readTable(ALGORITHMS_SHEET_NAME, ALGORITHMS_COLUMNS, true, true);
        buildCollection(table, "ALGORITHMS", RuleAlgorithm.class, this::makeAlgorithmConstructionParameters, Map.class);
    }

    private void buildOptions() {
        final String[][] table = reader.readTable(OPTIONS_SHEET_NAME, OPTIONS_COLUMNS, true, true);
        buildCollection(table, "PARAMETERS", AnnotationParameter.class, this::makeOptionsConstructionParameters, Map.class);
    }

    /**
     * Every row except the last gets a trailing comma. Three rows give commas after the first two.
     * An empty table produces an opening line directly followed by the closing bracket.
     */
    public void buildCollection(String[][] table, String collectionName, Class<?> type, Function<String[], String> paramsMakerFunc, Class<?> definedAs) {
        javaCollectionWriter(definedAs, type, collectionName, () -> {
            for (int i = 0; i < table.length; i++) {
                final String comma = i == (table.length - 1) ? "" :  ",";
                final String params = paramsMakerFunc.apply(table[i]);
                write("    new %s(%s)%s%n", type.getSimpleName(), params, comma);
            }
        });
    }

    private void javaCollectionWriter(Class<?> collectionType, Class<?> containingType, String collectionName, Runnable fn) {
        if (collectionType == Map.class) {
            write("  // Generated map of IDs to %s%n", collectionName.toLowerCase());
            // The generated declarations name Identifiable, Arrays, Map and List, so the wrapper
            // must supply those types.
            write("  public static final Map<String, %s> %s = Identifiable.asMap(%n", containingType.getSimpleName(), collectionName);
        } else if (collectionType == List.class) {
            write("  // Generated list of %s%n", collectionName.toLowerCase());
            write("  public static final List<%s> %s = Arrays.asList(%n", containingType.getSimpleName(), collectionName);
        } else {
            // Any other collection class is rejected before any entry is written.
            throw new IllegalArgumentException("Unknown collection type - " + collectionType.getSimpleName());
        }
        fn.run();
        write("  );%n%n");
    }

    private String makePatternConstructionParameters(String[] s) {
        final StringBuilder b = new StringBuilder();
        b.append(q(s[0]));

        // The three cells are split on whitespace and matched by position. For example, "row col",
        // "N/A any" and "1 2" give RulePatternRole(ROW, NOT_ALLOWED, 1) and RulePatternRole(COL,
        // ANY, 2). Role and type are written as bare identifiers. Counts drop a trailing ".0", so a
        // numeric count cell yields 1.
        final String[] roles = s[1].split("[\n\t ]+");
        final String[] types = s[2].split("[\n\t ]+");
        final String[] counts = s[3].split("[\n\t ]+");
        // The roles, types and counts cells must hold the same number of whitespace-separated
        // tokens, or the row is rejected.
        final int n = roles.length;
        if (n != types.length) {
            throw new IllegalStateException("Pattern types length does not match pattern roles");
        }
        if (n != counts.length) {
            throw new IllegalStateException("Pattern counts length does not match pattern roles");
        }
        for (int j = 0; j < n; j++) {
            final String role = roles[j].toUpperCase();
            final String type = (types[j].equalsIgnoreCase("N/A") ? "not_allowed" : types[j]).toUpperCase();
            // Only a trailing dot-and-zeros part is removed, so "2.00" becomes 2 while "2.5" stays
            // as written.
            final String count = counts[j].replaceAll("\\.0+$", "");
            b.append(String.format(",%n      new RulePatternRole(%s, %s, %s)", role, type, count));
        }
        return b.toString();
    }

    private String makeInsightConstructionParameters(String[] s, String[] header) {
        // Columns 2 to 5 become quoted arguments of algorithms(...), and a null cell becomes "".
        final String map = String.format("algorithms(%s, %s, %s, %s)", q(s[2]), q(s[3]), q(s[4]), q(s[5]));
        // The summarization cell is uppercased and written as an enum constant, so
        // "count_distinct" becomes RuleSummarization.COUNT_DISTINCT.
        return String.format("%s, RuleSummarization.%s, %s", q(s[0]), s[1].toUpperCase(), map);
    }

    private String makeAlgorithmConstructionParameters(String[] s) {
        // Column 4 is split into names, and each is resolved through
        // RuleRequiredStatistics.fromString and written using its toString form.
        final String requiredStats = Arrays.stream(splitByNewline(s[4]))
                .map(name -> RuleRequiredStatistics.fromString(name).toString())
                .collect(Collectors.joining(", "));
        // The insight definition is written unquoted as an identifier, with spaces turned into
        // underscores, so "top values" becomes top_values.
        final String insightDef = s[3].replaceAll(" ", "_");
        final String modelParameters = Arrays.stream(splitByNewline(s[5])).map(this::q).collect(Collectors.joining(", "));
        // With no required statistics the last argument is left out entirely, so no dangling comma
        // is written.
        if (requiredStats.isEmpty()) {
            return String.format("%s, %s, %s, %s, modelParameters(%s)", q(s[0]), q(s[1]), q(s[2]), insightDef, modelParameters);
        } else {
            return String.format("%s, %s, %s, %s, modelParameters(%s), %s", q(s[0]), q(s[1]), q(s[2]), insightDef, modelParameters, requiredStats);
        }
    }

    private String makeOptionsConstructionParameters(String[] s) {
        final String messageId = s[0];
        final String optionId = s[1];
        final String value = s[2];
        final String type = s[3];
        final String min = s[4];
        final String max = s[5];
        final String[] enumeration = splitByNewline(s[6]);

        final StringBuilder b = new StringBuilder();
        b.append(q(messageId));
        b.append(", ");
        b.append(q(optionId));
        b.append(", ");
        // The value becomes a numeric literal only for number options whose text is plain digits.
        // "5" is written as 5.0, while "-1" fails isNumber and is written as "-1".
        if ("number".equals(type) && isNumber(value)) {
            b.append(Double.parseDouble(value));
        } else {
            b.append(q(value));
        }
        b.append(", ");
        if ("enumeration".equals(type)) {
            b.append("new AnnotationRestrictionEnumeration(");
            b.append(Arrays.stream(enumeration).map(this::q).collect(Collectors.joining(", ")));
            b.append(")");
        } else if ("number".equals(type)) {
            // Min and max go in quoted, so an empty cell reaches getOptionalNumber as "".
            b.append(String.format("new AnnotationRestrictionNumber(getOptionalNumber(%s), getOptionalNumber(%s))", q(min), q(max)));
        } else {
            // Type matching is exact and case-sensitive, so only "number" and "enumeration" are
            // accepted.
            throw new IllegalStateException("Unknown type: " + type);
        }
        return b.toString();
    }

    /**
     * Null becomes an empty literal and newlines become spaces, keeping each generated string on
     * one line. A double quote is rejected because it would end the generated literal early.
     */
    private String q(String s) {
        if (s == null) {
            return "\"\"";
        }
        if (s.contains("\"")) {
            throw new IllegalStateException("Unexpected double quotes in table");
        }
        return "\"" + s.replaceAll("\n", " ") + "\"";
    }

    private void write(String format, Object... args) {
        // The format is applied here, so each %n in the templates becomes the platform line
        // separator.
        contents.write(String.format(format, args));
    }

    private String[] splitByNewline(String line) {
        // Null or empty input gives no tokens. Other input is split on any run of newlines, tabs
        // or spaces, not on newlines alone.
        if (line == null || line.isEmpty()) {
            return new String[]{};
        }
        return line.split("[\n\t ]+");
    }

    private boolean isNumber(final String value) {
        // The whole string must match, so signs, exponents and a leading or trailing dot are not
        // accepted.
        return value != null && value.matches("(\\d+(?:\\.\\d+)?)");
    }

}
