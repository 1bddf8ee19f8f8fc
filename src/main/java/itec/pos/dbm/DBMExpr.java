/*
 * Base of the compiled query nodes, plus the value rules they share for mixed numbers, characters
 * and nulls in ordering, equality and arithmetic. A subclass supplies value; matches, cache and
 * clear have defaults that evaluation without an index relies on.
 */
package itec.pos.dbm;

import java.util.Collection;
import java.util.Objects;

import javax.jdo.JDOUserException;

/**
 * A node of a compiled JDOQL filter or ordering, evaluated against one candidate object.
 */
abstract class DBMExpr {
  /**
   * The value of this expression for the candidate.
   */
  abstract Object value(Object candidate);

  boolean matches(Object candidate) {
    // Only Boolean.TRUE matches; null or any non-Boolean value counts as false.
    return Boolean.TRUE.equals(value(candidate));
  }

  /**
   * The objects this expression holds for, taken from an index, or null where no index answers
   * it. DBM keeps no index over fields, so it is always null.
   */
  Collection<Object> cache() {
    return null;
  }

  /**
   * Drops what an evaluation left behind.
   */
  void clear() {
  }

  private static boolean decimal(Object n) {
    return n instanceof Double || n instanceof Float || n instanceof java.math.BigDecimal;
  }

  /**
   * A single character counts as a number beside a number and as a string beside a string.
   */
  private static Object as(Object v, Object other) {
    // Example: compare('A', 66) turns 'A' into 65 and gives -1, while equal('a', "a") turns the
    // character into a string and gives true.
    if (!(v instanceof Character)) return v;
    return other instanceof String ? v.toString() : (Object) Integer.valueOf((Character) v);
  }

  /**
   * Orders values with nulls first; numbers of any kind compare by value.
   */
  @SuppressWarnings("unchecked")
  static int compare(Object a, Object b) {
    // compare(null, 5) is -1, compare(5, null) is 1, and two nulls give 0.
    if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
    Object x = as(a, b), y = as(b, a);
    // If either side is a Double, Float or BigDecimal, both compare as doubles, so Integer 3
    // against 2.5 gives 1; otherwise both compare as longs, so Integer 3 and Long 3 give 0.
    if (x instanceof Number && y instanceof Number)
      return decimal(x) || decimal(y) ? Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue())
          : Long.compare(((Number) x).longValue(), ((Number) y).longValue());
    try {
      return ((Comparable<Object>) x).compareTo(y);
    } catch (ClassCastException e) {
      throw new JDOUserException("Can't compare " + a + " with " + b + ".");
    }
  }

  static boolean equal(Object a, Object b) {
    Object x = as(a, b), y = as(b, a);
    // Numbers compare by value, so Integer 1 equals Long 1; two nulls are equal through
    // Objects.equals.
    return x instanceof Number && y instanceof Number ? compare(x, y) == 0 : Objects.equals(x, y);
  }

  /**
   * + - * / and negation ("neg", b unused) over numbers; + joins when either side is a String.
   */
  static Object arithmetic(String op, Object a, Object b) {
    // A null operand gives null; neg ignores b, so for neg only a null a gives null.
    if (a == null || b == null && !op.equals("neg")) return null;
    if (op.equals("+") && (a instanceof String || b instanceof String)) return String.valueOf(a) + b;
    // For neg, y is a Long zero only so that the number check passes; the default branch negates x
    // alone.
    Object x = as(a, b), y = op.equals("neg") ? Long.valueOf(0) : as(b, a);
    if (!(x instanceof Number && y instanceof Number)) throw new JDOUserException("Not numbers: " + a + " " + op + " " + b);
    // Results are always Long or Double: 7 / 2 gives Long 3, 7 / 2.0 gives Double 3.5, and integer
    // division by zero throws ArithmeticException.
    boolean d = decimal(x) || decimal(y);
    Number p = (Number) x, q = (Number) y;
    switch (op) {
      case "+": return d ? (Object) (p.doubleValue() + q.doubleValue()) : p.longValue() + q.longValue();
      case "-": return d ? (Object) (p.doubleValue() - q.doubleValue()) : p.longValue() - q.longValue();
      case "*": return d ? (Object) (p.doubleValue() * q.doubleValue()) : p.longValue() * q.longValue();
      case "/": return d ? (Object) (p.doubleValue() / q.doubleValue()) : p.longValue() / q.longValue();
      default: return d ? (Object) (-p.doubleValue()) : -p.longValue();
    }
  }
}
