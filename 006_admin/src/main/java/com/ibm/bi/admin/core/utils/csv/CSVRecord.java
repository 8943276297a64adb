package com.ibm.bi.admin.core.utils.csv;

import java.util.Iterator;

/**
 * Represents a CSV record, this object is not thread safe and is meant to be used as a single
 * record iterator, by the CSVReader only.
 *
 */
public class CSVRecord implements Iterable<String> {

  /**
   * The reader
   */
  private CSVReader reader;

  /**
   * Creates a new record
   */
  CSVRecord(CSVReader rdr) {
    // The record holds no data of its own; every getter reads the reader's current row.
    reader = rdr;
  }

  /**
   * Gets a field by it's index
   *
   * @param i The index (0 relative)
   * @return The field, as a string
   * @throws IndexOutOfBoundsException If the index is out of range
   */
  public String get(int i) {
    return reader.columns.get(i);
  }

  /**
   * Gets a field by it's name
   *
   * @param name The field name
   * @return The field, as a string
   * @throws IllegalArgumentException If the name is not found
   */
  public String get(String name) {
    // headers is set only by headers(...) or readHeaders(), and before that this throws
    // NullPointerException. Rows may be shorter than the first row, so a known name can still
    // throw IndexOutOfBoundsException.
    Integer n = reader.headers.get(name);
    if (null == n) {
      throw new IllegalArgumentException("Invalid coulmn name");
    }
    return reader.columns.get(n);
  }

  /**
   * Gets a field by its enumeration value, assumes it's ordinal and index are the same
   *
   * @param name The field
   * @return The value
   * @throws IndexOutOfBoundsException if The ordinal is out of range
   */
  public String get(Enum<?> name) {
    // The enum's constant order must match the column order.
    return reader.columns.get(name.ordinal());
  }

  /**
   * Gets a field by its index as an integer
   *
   * @param i The index (0 relative)
   * @return The value cast as an integer
   * @throws NumberFormatException Cannot parse as a number
   * @throws IndexOutOfBoundsException If the index is out of range
   */
  public int getInt(int i) {
    // parseInt does not trim, so " 5" throws NumberFormatException, while getDouble accepts " 5".
    return Integer.parseInt(get(i));
  }

  /**
   * Gets a field by its name as an integer
   *
   * @param name The field by name
   * @return The value, cast as an integer
   * @throws NumberFormatException Cannot parse as a number
   * @throws IllegalArgumentException If the name is not found
   */
  public int getInt(String name) {
    return Integer.parseInt(get(name));
  }

  /**
   * Get a field by its enumeration value, assumes that the index and ordinal are equal
   *
   * @param name The enumeration
   * @return The value, cast as an integer
   * @throws NumberFormatException Cannot parse as a number
   * @throws IndexOutOfBoundsException if The ordinal is out of range
   */
  public int getInt(Enum<?> name) {
    return Integer.parseInt(get(name));
  }

  /**
   * Gets a field by its index as a boolean. Only "true" is considered true
   *
   * @param i The index (0 relative)
   * @return The boolean value
   * @throws IndexOutOfBoundsException If the index is out of range
   */
  public boolean getBoolean(int i) {
    // The match is case-sensitive, so "TRUE" and "True" give false.
    return "true".equals(get(i));
  }

  /**
   * Gets a field by its name, as a boolean. Only the value "true" is considered true
   *
   * @param name The name
   * @return The result
   * @throws IllegalArgumentException If the name is invalid
   */
  public boolean getBoolean(String name) {
    return "true".equals(get(name));
  }

  /**
   * Gets a field by its enumeration, as a boolean. Only the value "true" is considered true
   *
   * @param name The enumeration
   * @return The result
   * @throws IndexOutOfBoundsException if The ordinal is out of range
   */
  public boolean getBoolean(Enum<?> name) {
    return "true".equals(get(name));
  }

  /**
   * Gets a field by its index as a double
   *
   * @param i The index (0 relative)
   * @return The value as a double
   * @throws NumberFormatException The format conversion failed
   * @throws IndexOutOfBoundsException If the index is out of range
   */
  public double getDouble(int i) {
    return Double.parseDouble(get(i));
  }

  /**
   * Gets a field, by its name, as a double
   *
   * @param name The name of the field
   * @return The value of the field
   * @throws NumberFormatException If the format is invalid
   * @throws IllegalArgumentException If the name is invalid
   */
  public double getDouble(String name) {
    return Double.parseDouble(get(name));
  }

  /**
   * Gets a field, by its enumeration, as double
   *
   * @param name The name of the field
   * @return The value of the field
   * @throws NumberFormatException If the format is invalid
   * @throws IndexOutOfBoundsException if The ordinal is out of range
   */
  public double getDouble(Enum<?> name) {
    return Double.parseDouble(get(name));
  }

  /**
   * Gets the number of fields
   *
   * @return The number of fields
   */
  public int size() {
    return reader.columns.size();
  }

  /**
   * The iterator over the fields
   */
  public Iterator<String> iterator() {
    // This is a live view of the reader's list. Calling next() on the reader while iterating makes
    // later use of this iterator throw ConcurrentModificationException.
    return reader.columns.iterator();
  }
}
