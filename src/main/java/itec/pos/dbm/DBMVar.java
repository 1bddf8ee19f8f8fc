/*
 * Holds one named, typed slot of a DBMQuery. setIndex places it in the query's values array, bind
 * writes that slot and value reads it back, so every DBMVar of one query shares that array.
 */
package itec.pos.dbm;

/**
 * A declared query parameter or variable. Its value sits in the query's values at its index:
 * parameters first, then variables, which a contains() in an && chain binds in turn to each
 * element. Two are equal when their names are.
 */
final class DBMVar extends DBMExpr {
  private final DBMQuery query;
  private final String name;
  private final Class type;
  /**
   * Set by setIndex; indexes below query.paramCnt are parameters.
   */
  private int index;

  DBMVar(DBMQuery query, String name, Class type) {
    this.query = query;
    this.name = name;
    this.type = type;
  }

  String getName() {
    return name;
  }

  Class getType() {
    return type;
  }

  void setIndex(int index) {
    this.index = index;
  }

  /**
   * Whether this is a variable that no contains() has bound yet.
   */
  boolean isUnboundVariable() {
    // A parameter is never unbound. For example, with paramCnt 2, a variable at index 3 is unbound
    // while values[3] is null.
    return index >= query.paramCnt && query.values[index] == null;
  }

  void bind(Object value) {
    query.values[index] = value;
  }

  Object value(Object candidate) {
    // The candidate is ignored; the result is whatever was last bound to this slot.
    return query.values[index];
  }

  @Override
  public boolean equals(Object o) {
    // Type is not compared, so two declarations with one name are equal, and hashCode agrees.
    return o instanceof DBMVar && ((DBMVar) o).name.equals(name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }
}
