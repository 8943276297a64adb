/*
 * Collects heading strings, rows of arbitrary cell objects and trailing comment lines, then writes
 * them either as CSV or as a right-aligned fixed-width text table. Each cell is turned into text
 * by one of four replaceable per-type functions, chosen in stringOf. By default, numbers print as
 * integers, in scientific notation or in fixed notation, and dates print as UTC yyyy-MM-dd. Both
 * print methods first check that every row has the same length and that this length matches the
 * headings; when no headings were added, they generate names C1..Cn. For the text table, each
 * column starts at its longest field and is shrunk until the line fits the maximum width.
 */
package com.ibm.bi.predict.util;

import com.ibm.bi.predict.utils.Count;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.mutable.MutableDouble;

public class TableWriter {
   /**
    * Mantissa keeps up to six fraction digits; used for magnitudes outside 1e-5..1e7.
    */
   private final DecimalFormat       SCIENTIFIC              = new DecimalFormat("0.######E0");
   /**
    * Filled lazily by formatNumber, holding one fixed-point format per count of integer places.
    */
   private final Map<Integer,DecimalFormat> FIXED_FORMATS   = new HashMap<>();
   /**
    * The limit covers the single spaces between columns as well as the fields.
    */
   private final static int          MAX_PRINT_WIDTH         = 100;

   private final List<String>        columnHeadings;
   private final List<String>        postTableComments;
   /**
    * addToRow always appends to the last inner list, so a new row exists only after newRow.
    */
   private final List<List<Object>>  rows;

   private Function<Number, String>  numberToStringFunction;
   private Function<String, String>  stringToStringFunction;
   private Function<Date, String>    dateToStringFunction;
   private Function<Object, String>  unknownTypeToStringFunction;
   private SimpleDateFormat dateFormat;

   public TableWriter() {
      prepareDateFormat();
      this.numberToStringFunction      = this::formatNumber;
      this.stringToStringFunction      = Function.identity();
      this.dateToStringFunction        = this::formatDate;
      // A null cell maps to null here, which stringOf then turns into an empty string.
      this.unknownTypeToStringFunction = o -> o == null? null : o.toString();

      this.columnHeadings     = new ArrayList<>();
      this.postTableComments  = new ArrayList<>();
      this.rows               = new ArrayList<>();
   }

   public TableWriter addPostTableComment(String... items) {
      Collections.addAll(postTableComments, items);
      return this;
   }

   public TableWriter addToHeader(String... items) {
      Collections.addAll(columnHeadings, items);
      return this;
   }

   public TableWriter addToRow(Object... items) {
      // The first call creates the first row implicitly; without later newRow calls, values keep
      // extending that same row.
      if (rows.isEmpty()) newRow();
      List<Object> row = rows.get(rows.size()-1);
      Collections.addAll(row, items);
      return this;
   }

   public Function<Date, String> dateToStringFunction() {
      return dateToStringFunction;
   }

   public TableWriter dateToStringFunction(Function<Date, String> dateToStringFunction) {
      this.dateToStringFunction = dateToStringFunction;
      return this;
   }

   public TableWriter newRow() {
      rows.add(new ArrayList<>());
      return this;
   }

   public Function<Number, String> numberToStringFunction() {
      return numberToStringFunction;
   }


   public TableWriter numberToStringFunction(Function<Number, String> numberToStringFunction) {
      this.numberToStringFunction = numberToStringFunction;
      return this;
   }

   public TableWriter printAsCSV(PrintStream out) {
      // Throws IllegalStateException before anything is written if rows are ragged or disagree
      // with the headings.
      int n = findConsistentColumnCount();
      List<String> names =
         columnHeadings.isEmpty()?
         IntStream.rangeClosed(1,n)
                  .mapToObj(i -> "C"+i)
                  .collect(Collectors.toList())
         : columnHeadings;
      printAsCSV(names.stream(), out);
      for (List<Object> row : rows) {
         // The line break goes before each row, so the last row has no trailing newline unless
         // comments follow.
         out.println();
         printAsCSV(row.stream().map(this::stringOf), out);
      }
      printPostTableComments(out);
      return this;
   }

   public TableWriter printTable(PrintStream out) {
      return printTable(out, MAX_PRINT_WIDTH);
   }

   public TableWriter printTable(PrintStream out, int maxWidth) {
      int n = findConsistentColumnCount();
      // Widths are settled from all cells before any line is printed, so every row uses the same
      // layout.
      int[] widths = findBestColumnWidthsForRows(maxWidth, n);

      List<String> names =
         columnHeadings.isEmpty()?
         IntStream.rangeClosed(1,n)
                  .mapToObj(i -> "C"+i)
                  .collect(Collectors.toList())
         : columnHeadings;
      // Headings go through the same truncation and padding as cells.
      printLine(names, out, widths);
      for (List<Object> row : rows) {
         List<String> rowTexts = row.stream().map(this::stringOf).collect(Collectors.toList());
         out.println();
         printLine(rowTexts, out, widths);
      }
      printPostTableComments(out);
      return this;
   }

   public int rowCount() {
      return rows.size();
   }

   public Function<String,String> stringToStringFunction() {
      return stringToStringFunction;
   }

   public TableWriter stringToStringFunction(Function<String,String> stringToStringFunction) {
      this.stringToStringFunction = stringToStringFunction;
      return this;
   }

   public Function<Object, String> unknownTypeToStringFunction() {
      return unknownTypeToStringFunction;
   }

   public TableWriter unknownTypeToStringFunction(Function<Object, String> unknownTypeToStringFunction) {
      this.unknownTypeToStringFunction = unknownTypeToStringFunction;
      return this;
   }

   private void printPostTableComments(PrintStream out) {
      if (!postTableComments.isEmpty()) {
         // Two line breaks leave a blank line after the table; each comment then starts on its own
         // line, indented by a tab.
         out.println();
         out.println();
         for (String postTableComment : postTableComments) {
            out.format("%n\t%s", postTableComment);
         }
      }
   }

   private int[] findBestColumnWidthsForRows(int maxWidth, int n) {
      // The preferred width of each column is its longest field; also find a smaller width
      // that still holds about 90% of the fields, used when the table has to be narrowed
      int[] prefSize = new int[n];
      int[] okSize   = new int[n];
      for (int c = 0; c < n; c++) {
         Count<Integer> counts = new Count<>();
         // The heading length is counted like a field, so the preferred width also fits the
         // heading.
         if (!columnHeadings.isEmpty()) counts.increment(columnHeadings.get(c).length());
         else counts.increment(3);                    // "C" + index

         for (List<Object> row : rows) {
            // Safe to index by c because findConsistentColumnCount already proved that every row
            // has n cells.
            String s = stringOf(row.get(c));
            counts.increment(s.length());
         }
         // The keys are distinct field lengths, so their maximum is the longest field.
         prefSize[c] = counts.keySet().stream().mapToInt(i -> i).max().orElse(0);
         set90PercentTotal(okSize, c, counts);
      }
      // Aim to print with preferred sizes
      int sizeUsingPreferred = Arrays.stream(prefSize).sum() + (n-1);
      if (sizeUsingPreferred > maxWidth) {
         reduceToFit(prefSize, okSize, maxWidth);
      }
      return prefSize;
   }

   private int findConsistentColumnCount() {
      int columnWidths     = columnHeadings.size();
      // Groups rows by their size with weight 1 each, so each key is a row length and its count is
      // how many rows have it.
      Count<Integer> rowWidths = Count.of(rows.stream(), List::size, r -> 1.0);
      if (rowWidths.isEmpty() && columnWidths == 0) {
         throw new IllegalStateException("Cannot write a table with no column headings or rows defined");
      }
      if (rowWidths.isEmpty()) {
         return columnWidths;
      }
      else {
         Integer mostFrequent = rowWidths.mostFrequentEntry();
         // Any second distinct length is an error; the message reports the majority length and how
         // many rows differ from it.
         if (rowWidths.size() > 1) {
            int mostFrequentCount = (int)rowWidths.get(mostFrequent);
            String message =
               String.format("Inconsistent row widths; most (%d) had width %d, but %d rows had other lengths",
                             mostFrequentCount, mostFrequent, ((int)rowWidths.totalCount() - mostFrequentCount));
            throw new IllegalStateException(message);
         }
         // Headings are checked against the rows only when some were added.
         if (columnWidths > 0 && mostFrequent != columnWidths) {
            String message =
               String.format("Column header length (%d) was inconsistent with row widths (%d)",
                             columnWidths, mostFrequent);
            throw new IllegalStateException(message);
         }
         return mostFrequent;
      }
   }

   private String formatNumber(Number number) {
      // Whole values print without a fraction, e.g. 3.0 gives "3" while 2.5 falls through; values
      // outside int range also fall through because intValue no longer matches.
      if (Math.abs(number.intValue() - number.doubleValue()) <= Double.MIN_VALUE) {
         return Integer.toString(number.intValue());
      }
      double a = Math.abs(number.doubleValue());
      // E.g. 1.5E8 gives "1.5E8" and 0.000002 gives "2E-6".
      if (a < 1.0E-5 || a > 1.0E7) {
         return SCIENTIFIC.format(number);
      }
      // E.g. 123.456 has log10 of about 2.09, so 3 integer places and at most 5 fraction digits,
      // giving "123.456"; values below 1 get 0 places and 8 fraction digits.
      int integerPlaces = Math.max(0, (int)Math.ceil(Math.log10(a)));
      DecimalFormat f = FIXED_FORMATS.computeIfAbsent(integerPlaces, i -> {
         DecimalFormat format = new DecimalFormat();
         format.setMaximumFractionDigits(8 - integerPlaces);
         format.setGroupingUsed(false);
         return format;
      });
      return f.format(number);
   }

   private void prepareDateFormat() {
      dateFormat = new SimpleDateFormat("yyyy-MM-dd");
      // UTC makes the printed day independent of the JVM's default time zone.
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
   }

   private String formatDate(Date date) {
      return dateFormat.format(date);
   }

   private void printAsCSV(Stream<String> stream, PrintStream out) {
      out.print(stream.map(StringEscapeUtils::escapeCsv)
                      .collect(Collectors.joining(",")));
   }

   private void printLine(List<String> names, PrintStream out, int[] widths) {
      for (int i = 0; i < widths.length; i++) {
         String txt = names.get(i);
         if (txt.length() > widths[i]) {
            // Keeps width-1 characters plus an ellipsis, so width 5 turns "abcdefgh" into "abcd…".
            txt = txt.substring(0, widths[i]-1) + "\u2026";
         }
         // %Ns right-aligns, padding shorter text on the left to exactly the column width.
         if (i == 0)    out.format("%"+widths[i]+"s",  txt);
         else           out.format(" %"+widths[i]+"s", txt);
      }
   }

   private void reduceToFit(int[] widths, int[] okSize, int maxWidth) {
      final int n = widths.length;
      // First shrink the columns that are furthest above their 90% width, down to that width;
      // if the table is still too wide, shrink the widest columns one character at a time
      if (4*n+(n-1) > maxWidth) {
         throw new IllegalStateException(String.format("Too many fields (%d) to be shown in a width of %d", n, maxWidth));
      }
      // The number of characters by which the preferred layout exceeds maxWidth.
      int excess = n-1+Arrays.stream(widths).sum() - maxWidth;

      while (excess > 0) {
         int largest = 0;
         for (int i = 1; i < widths.length; i++) {
            // Picks the column with the largest gap above its 90% width; with >=, ties go to the
            // rightmost such column.
            if (widths[i]-okSize[i] >= widths[largest] - okSize[largest]) largest = i;
         }
         // The 90% width never exceeds the longest field, so a zero gap for the chosen column
         // means every column has reached it.
         if (widths[largest] == okSize[largest]) break;   // all columns at their 90% width
         widths[largest]--;
         excess--;
      }
      // The guard above keeps the average remaining width at four or more, so shrinking the widest
      // column never empties a column.
      while (excess > 0) {
         int largest = 0;
         for (int i = 1; i < widths.length; i++) {
            if (widths[i] >= widths[largest]) largest = i;
         }
         widths[largest]--;
         excess--;
      }
   }

   private void set90PercentTotal(int[] columnSizes, int columnIndex, Count<Integer> counts) {
      // Starting at the most frequent length ensures the result is never below it.
      columnSizes[columnIndex] = counts.mostFrequentEntry();
      MutableDouble counted = new MutableDouble(0.0);
      // Keeps the largest length reached while the running count stays within 90% of all fields;
      // e.g. lengths sorted as 3 (1 field), 5 (8) and 40 (1) give totals 1, 9 and 10 against a
      // limit of 9, so the result is 5.
      counts.stream().sorted().forEach(e -> {
         counted.add(e.count());
         if (counted.doubleValue() <= 0.9*counts.totalCount()) {
            columnSizes[columnIndex] = Math.max(columnSizes[columnIndex], e.item());
         }
      });
   }

   private String stringOf(Object o) {
      // Number is tested first, and anything that matches none of the three types, including null,
      // goes to the unknown-type function.
      if      (o instanceof Number) return numberToStringFunction.apply((Number)o);
      else if (o instanceof String) return stringToStringFunction.apply((String)o);
      else if (o instanceof Date)   return dateToStringFunction.apply((Date)o);
      String s = unknownTypeToStringFunction.apply(o);
      return s == null? "" : s;
   }
}
