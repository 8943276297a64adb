package com.ibm.bi.soap.schema;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * A string type restricted to a list of items, kept in document order.
 */
public class EnumType extends AbstractType {

  private final LinkedHashSet<String> items = new LinkedHashSet<>();

  public EnumType(String name) {
    super(name, PrimitiveType.DEFAULT_HANDLER);
  }

  public void addItem(String item) {
    items.add(item);
  }

  public Collection<String> items() {
    return Collections.unmodifiableCollection(items);
  }

  public boolean contains(String item) {
    return items.contains(item);
  }
}
