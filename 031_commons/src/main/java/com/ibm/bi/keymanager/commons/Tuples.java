/*
 * Holds two or three values in public final fields, built through the tuple2 and tuple3 factories;
 * only Tuple2 defines value-based equals and hashCode, so it can serve as a map key.
 */
package com.ibm.bi.keymanager.commons;

import java.util.Objects;

public class Tuples {

  private Tuples() {}

  public static <O, T> Tuple2<O, T> tuple2(O one, T two) {
    return new Tuple2<>(one, two);
  }

  public static <O, T, D> Tuple3<O, T, D> tuple3(O one, T two, D three) {
    return new Tuple3<>(one, two, three);
  }

  public static class Tuple2<O, T> {

    public final O one;
    public final T two;

    public Tuple2(O one, T two) {
      this.one = one;
      this.two = two;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      Tuple2<?, ?> tuple2 = (Tuple2<?, ?>) o;
      // Equality is field by field with Objects.equals, so a null compares equal to a null, and
      // the getClass check excludes subclasses.
      return Objects.equals(one, tuple2.one) && Objects.equals(two, tuple2.two);
    }

    @Override
    public int hashCode() {
      return Objects.hash(one, two);
    }
  }

  public static class Tuple3<O, T, D> {

    public final O one;
    public final T two;

    public final D three;

    public Tuple3(O one, T two, D three) {
      this.one = one;
      this.two = two;
      this.three = three;
    }
  }

}
