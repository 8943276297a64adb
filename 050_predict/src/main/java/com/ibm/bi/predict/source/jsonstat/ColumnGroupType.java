package com.ibm.bi.predict.source.jsonstat;

/**
 * Property types for {@link ColumnGroup}s that are used to define special handling for specific
 * columns.
 */
public enum ColumnGroupType {
  /**
   * These strings are what fromString matches, so "time" gives TIME.
   */
  TIME("time"),
  METRIC("metric"),
  VALUE("value"),
  OTHER("other");

  /** Property string name for this type */
  private final String type;

  /**
   * Determines the {@link ColumnGroupType} from the specified string value
   *
   * @throws IllegalArgumentException if no match is found
   */
  public static ColumnGroupType fromString(String type) {
    // The match is exact and case-sensitive. A null argument matches nothing and ends in
    // IllegalArgumentException.
    for (ColumnGroupType t : values()) {
      if (t.type.equals(type)) {
        return t;
      }
    }
    throw new IllegalArgumentException("Unknown column group type: " + type);
  }

  /**
   * Constructor
   *
   * @param type the name of the type
   */
  ColumnGroupType(String type) {
    this.type = type;
  }

  /** @return the string value for this type */
  public String type() {
    return this.type;
  }
}
