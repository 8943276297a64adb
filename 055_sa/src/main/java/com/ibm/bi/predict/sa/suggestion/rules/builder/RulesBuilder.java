/*
 * Command-line generator for a Rules source file. It loads the rules spreadsheet and a wrapper
 * template from the classpath, then hands both, together with a writer, to RulesGenerator, which
 * produces the output. The output goes to a fixed path resolved against the working directory, so
 * the program must be run from the module root.
 */
package com.ibm.bi.predict.sa.suggestion.rules.builder;

import com.ibm.bi.predict.sa.suggestion.rules.reader.ExcelTableReader;
import com.ibm.bi.predict.sa.suggestion.rules.reader.RulesGenerator;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Main class for generating java source based on the rules defined in the `sa-rules.xlsx` Excel spreadsheet and the
 * `sa-rules-class-wrapper.txt` wrapper template.
 */
public class RulesBuilder {

    private static final String INPUT_FILENAME = "sa-rules.xlsx";
    /**
     * This path is relative to the working directory. PrintWriter creates the file or truncates an
     * existing one.
     */
    private static final String OUTPUT_LOCATION = "src/main/resources/Rules.java";

    public static void main(String[] args) throws IOException, URISyntaxException {
        System.out.println("Generating Smart Annotations rules...");

        URL fileUrl = resource(INPUT_FILENAME);
        // The spreadsheet must be on the classpath. Otherwise getResource returns null and this
        // line throws a NullPointerException.
        File file = new File(fileUrl.getFile());
        ExcelTableReader reader = new ExcelTableReader(file);

        File outputFile = new File(OUTPUT_LOCATION);
        // try-with-resources closes and flushes the writer even when generation throws.
        try (PrintWriter writer = new PrintWriter(outputFile)) {
            RulesGenerator gen = new RulesGenerator(wrapper(), reader, writer);
            gen.generate();
        }

        System.out.println("Finished generating Smart Annotations rules. Output: " + outputFile.toString());
    }

    private static String wrapper() throws IOException, URISyntaxException {
        Path wrapperPath = Paths.get(resource("sa-rules-class-wrapper.txt").toURI());
        // The wrapper template is decoded with the platform default charset.
        return new String(Files.readAllBytes(wrapperPath));
    }

    private static URL resource(String resourceName) {
        return RulesBuilder.class.getClassLoader().getResource(resourceName);
    }

}
