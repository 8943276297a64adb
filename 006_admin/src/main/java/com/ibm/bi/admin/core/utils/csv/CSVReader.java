package com.ibm.bi.admin.core.utils.csv;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A simple CSV reader, supports quoted fields.
 *
 * <p>Thread Safety: This class is not thread-safe and should only be used synchronously. That is,
 * Do not use this class if you have not fully read the iterator before attempting to iterate over
 * it again. This class also contains an internal buffer of the last record which is mutated, and
 * should not be used multithreaded</p>
 *
 */
public class CSVReader implements Iterable<CSVRecord>, Iterator<CSVRecord>, Closeable {

  /**
   * The source reader
   */
  private Reader in;

  /**
   * Buffer for reading and parsing data
   */
  private char[] buf;

  /**
   * Next position in the buffer to read
   */
  private int pos;

  /**
   * Limit in the buffer to read up to
   */
  private int limit;

  /**
   * The internal record for iteration pattern, must not be used to store records
   */
  private CSVRecord record;

  /**
   * A buffer for parsing
   */
  private StringBuilder builder;


  /**
   * End of line reached, set by readField
   */
  private boolean eol;

  /**
   * The record size for validation, set to -1 initially
   */
  private int recordSize = -1;

  /**
   * The headers for this CSV
   */
  LinkedHashMap<String, Integer> headers;

  /**
   * A reusable buffer for the record
   */
  ArrayList<String> columns = new ArrayList<String>();

  /**
   * Creates a new CSV reader using a character reader
   *
   * @param r The character reader to read from
   * @throws IOException
   */
  public CSVReader(Reader r) throws IOException {
    // initialize the record
    record = new CSVRecord(this);

    // initialize the reader
    in = r;

    // initialize buffer
    buf = new char[4096];
    // limit starts at 0, not -1, so hasNext() is true before the first read even on empty input.
    // Such input yields one record holding a single empty field.
    pos = 0;
    limit = 0;

    // initialize the string builder
    builder = new StringBuilder();
  }

  /**
   * Sets the specified headers for the CSV
   * 
   * @param names
   */
  public void headers(String... names) {
    // A repeated name keeps only its last index. Insertion order is kept for getHeaders().
    headers = new LinkedHashMap<String, Integer>(names.length);
    int i = 0;
    for (String name : names) {
      headers.put(name, i++);
    }
  }

  /**
   * Reads the headers from the current record
   * 
   * @return
   * @throws IOException
   */
  public List<String> readHeaders() throws IOException {
    // Consumes one row, so call it before iterating. That row also fixes recordSize for the rows
    // after it.
    readRow();
    headers(columns.toArray(new String[columns.size()]));
    return getHeaders();
  }

  /**
   * Gets all of the headers
   * 
   * @return
   */
  public List<String> getHeaders() {
    if (headers == null) {
      return null;
    }
    return new ArrayList<String>(headers.keySet());
  }

  /**
   * Creates a new CSV reader using a stream
   *
   * @param is The stream to read from
   * @throws IOException
   */
  public CSVReader(InputStream is) throws IOException {
    this(new InputStreamReader(is, StandardCharsets.UTF_8));
  }

  /**
   * Fills the buffer from the input stream
   *
   * @return true if the buffer was filled, false if EOF
   * @throws IOException
   */
  private boolean fillBuf() throws IOException {
    pos = 0;
    // Reader.read blocks until at least one char is read, so limit is either -1 or between 1 and
    // buf.length.
    limit = in.read(buf);
    return limit != -1;
  }

  /**
   * Reads a row
   *
   * @throws IOException
   */
  private void readRow() throws IOException {
    columns.clear();
    eol = false;
    for (;;) {
      if (eol) {
        break;
      }

      String field = readField();
      columns.add(field);
    }

    // check record size constraints
    if (recordSize == -1) {
      recordSize = columns.size();
    } else if (columns.size() > recordSize) {
      StringBuilder b = new StringBuilder();
      b.append("Inconsistent record sizes, current: ");
      b.append(columns.size());
      b.append(", previous: ");
      b.append(recordSize);
      throw new IOException(b.toString());
    }

    // ensure buffer has row content
    if (pos == limit) {
      fillBuf();
    }
  }

  /**
   * Reads a field from the input
   *
   * @return The field contents
   * @throws IOException
   */
  private String readField() throws IOException {
    builder.setLength(0);

    // we already just started a new record, see if we need to refill the buffer
    if (pos == limit) {
      // buffer is empty, fill it
      if (!fillBuf()) {
        // no more data
        eol = true;
        return "";
      }
    }

    // check for quoted or unquoted field
    if (buf[pos] == '"') {
      // A field is quoted only when its very first char is '"'.
      readQuoted();
    } else {
      readUnquoted();
    }

    // get the result
    String result = builder.toString();

    // consume trailing data until , or EOL handling carriage return followed by new line
    // when we are done, pos will point to one past the , and eol will be true if we reached the end
    // of a line
    boolean crlf = false;
    // Only ',', "\r\n" or "\n" may follow a field. Any other char, such as text after a closing
    // quote or '\r' not followed by '\n', throws. crlf survives a refill, so '\r' and '\n' may sit
    // in different chunks.
    loop: for (;;) {
      if (pos < limit) {
        if (crlf) {
          if (buf[pos] == '\n') {
            eol = true;
            pos++;
            break loop;
          }
          reportUnexpectedChar(buf[pos]);
        }
        if (buf[pos] == ',') {
          pos++;
          break loop;
        } else if (buf[pos] == '\r') {
          crlf = true;
        } else if (buf[pos] == '\n') {
          eol = true;
          pos++;
          break loop;
        } else {
          reportUnexpectedChar(buf[pos]);
        }
        pos++;
      } else {
        // need to fill the buffer
        fillBuf();
        // End of file without a final line break still ends the row.
        if (limit == -1) {
          eol = true;
          break;
        }

        // continue the loop at pos 0
      }
    }
    // done
    return result;
  }

  /**
   * Reports an unexpected character
   * 
   * @param ch
   * @throws IOException
   */
  private static void reportUnexpectedChar(char ch) throws IOException {
    StringBuilder b = new StringBuilder();
    b.append("Unexpected character: '");
    String sch;
    if (ch >= 0x20 && ch <= 0x7e) {
      sch = String.valueOf(ch);
    } else {
      sch = String.format("\\u%04x", (int) ch);
    }
    b.append(sch);
    b.append('\'');
    throw new IOException(b.toString());
  }

  /**
   * Reads a quoted field, assumes buf[pos] points to the opening quote
   *
   * @throws IOException
   */
  private void readQuoted() throws IOException {
    // consume the quote
    pos++;

    // need to find the beginning of a run
    boolean quote = false;
    int start;
    do {
      start = pos;
      while (pos < limit) {
        // A quote followed by another quote is an escaped quote: the second one starts the next
        // run, so "a""b" reads as a"b.
        if (quote) {
          if (buf[pos] == '"') {
            quote = false;
            start = pos;
          } else {
            // Any other char after a quote closes the field. pos is left on that char for
            // readField to check.
            return;
          }
        } else if (buf[pos] == '"') {
          quote = true;
          append(start);
        }

        // if we looked ahead, then we can continue and let the outer code raise the same error
        pos++;
      }

      // not looking for quote, just append now
      if (!quote) {
        // If a quote is pending, the run before it was already appended when the quote was seen.
        append(start);
      }

      // refill the buffer
      fillBuf();
    } while (limit != -1);

    // did we break because eof?
    if (quote) {
      // End of file right after a quote means the closing quote was the last char.
      return;
    }

    // unexpected EOF
    throw new IOException("unexpected end of file");
  }

  /**
   * Reads an unquoted field
   *
   * @throws IOException
   */
  private void readUnquoted() throws IOException {
    do {
      int start = pos;
      while (pos < limit) {
        // The break char is not consumed; readField handles it. Quotes inside an unquoted field
        // are kept as text.
        if ((buf[pos] == ',') || (buf[pos] == '\r') || (buf[pos] == '\n')) {
          // found the end, copy the buffer and return
          append(start);

          // return, the buffer is updated to the positon of break char
          return;
        }

        // not found the end, keep going
        pos++;
      }

      // append the buffer
      if (pos != start) {
        builder.append(buf, start, pos - start);
      }

      // refill the buffer
      fillBuf();
    } while (limit != -1);
  }

  /**
   * Appends a substring to the current record
   *
   * @param start The start of the substring
   */
  private void append(int start) {
    // we must append at least one character, if not ("esc")("esc") should give an empty string, not
    // ("esc")("esc"esc)
    if (pos != start) {
      builder.append(buf, start, pos - start);
    }
  }

  /**
   * Returns this reader, so a second loop continues where the first stopped instead of starting
   * over.
   */
  public Iterator<CSVRecord> iterator() {
    return this;
  }

  /**
   * Checks if EOF is reached
   *
   */
  public boolean hasNext() {
    return limit != -1;
  }

  /**
   * Gets the next record
   *
   */
  public CSVRecord next() {
    if (limit == -1) {
      throw new NoSuchElementException();
    }
    try {
      // read the next row into the record
      readRow();
    } catch (IOException e) {
      // IOException is wrapped because Iterator.next cannot throw checked exceptions.
      throw new RuntimeException(e);
    }

    // The same record object is returned each time, and its values change on the next call, so
    // copy any field that must be kept.
    return record;
  }

  /**
   * Closes the reader
   */
  public void close() throws IOException {
    // Closes the Reader or stream given to the constructor.
    in.close();
  }
}
