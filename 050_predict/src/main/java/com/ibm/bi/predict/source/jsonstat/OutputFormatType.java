package com.ibm.bi.predict.source.jsonstat;

/**
 * Enum specifying well known formats of JSONStat
 *
 */
public enum OutputFormatType {
  /**
   * AUTO lets the writer choose sparse or dense output from the share of missing values.
   */
  AUTO("auto"),
  JSONSTAT_DENSE("jsonstat-dense"),
  JSONSTAT_SPARSE("jsonstat-sparse");

  /**
   * Converts a string value into the OutputFormatType if possible, else Exception
   *
   * @return OutputFormatType if input matches
   * @throws IllegalArgumentException if no match is found
   */
  public static OutputFormatType fromString(String type) {
    // The match is exact and case-sensitive. A null argument matches nothing and ends in
    // IllegalArgumentException.
    for (OutputFormatType t : values()) {
      if (t.type.equals(type)) {
        return t;
      }
    }
    throw new IllegalArgumentException("Unknown output format type: " + type);
  }

  private final String type;

  /**
   * Constructor
   *
   * @param type the name of the type
   */
  OutputFormatType(String type) {
    this.type = type;
  }

  /** @return the string value for this type */
  public String type() {
    return this.type;
  }
}
