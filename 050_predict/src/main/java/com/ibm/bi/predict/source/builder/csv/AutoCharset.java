package com.ibm.bi.predict.source.builder.csv;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.stream.IntStream;

/**
 * Deduce if a CSV file should be read using the ISO-8859-1 or the UTF-8 character sets.
 * UTF-8 is used when it decodes the start of the file without errors, or when
 * ISO-8859-1 does no better.
 */
public class AutoCharset {
    /**
     * Number of characters read from the start of a file when counting decoding errors.
     */
    public static final int MAX_CHARS_TO_READ = 40000;

    /**
     * U+FFFD is the replacement character that InputStreamReader's decoder substitutes for
     * malformed input. Counting it measures how badly a charset fits the bytes.
     */
    public static final char UNICODE_ERROR_CHARACTER = 0xFFFD;

    private AutoCharset() {}

    /**
     * Provide the more likely of the ISO-8859-1 and UTF-8 character sets
     * for a given file.
     * @param path Path to file
     * @return guessed character set
     * @throws IOException could not read file path
     */
    public static Charset guess(Path path) throws IOException {
        // Clean UTF-8 is accepted without a second read of the file.
        int utf8Unknowns = countUnknowns(path, StandardCharsets.UTF_8);
        if (utf8Unknowns == 0) {
            return StandardCharsets.UTF_8;
        }
        int iso8859unknowns = countUnknowns(path, StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps every byte to a character, so its count is 0 whenever the file can be
        // read. Example: 3 UTF-8 errors against 0 gives ISO-8859-1. A tie goes to UTF-8.
        return ((iso8859unknowns >= utf8Unknowns) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
    }

    /**
     * Count the unknown characters that we find when we open a stream
     * with the given character set at the start of a file.
     * @param path path to file to check
     * @param cs character set to test
     * @return number of unrecognised characters
     * @throws IOException when path can not be read
     */
    private static int countUnknowns(Path path, Charset cs) throws IOException {
        try (InputStreamReader rdr = new InputStreamReader(new FileInputStream(path.toFile()), cs)) {
            final char[] cbuf = new char[MAX_CHARS_TO_READ];
            // One read may return fewer characters than the buffer holds. An empty file returns
            // -1, which gives an empty range, a count of 0, and so UTF-8.
            int read = rdr.read(cbuf);
            return (int) IntStream.range(0, read).mapToObj(i -> cbuf[i]).filter(c -> c == UNICODE_ERROR_CHARACTER).count();
        }
    }
}
