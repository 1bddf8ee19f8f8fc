/*
 * Compares candidates by a chain of ordering keys, each one reversed if descending, and consults a
 * later key only on a tie. sort returns a sorted copy and leaves the input as it was.
 */
package itec.pos.dbm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * One ordering key, ascending or descending, with the keys after it for ties. Nulls come first
 * when ascending.
 */
final class DBMOrder implements Comparator<Object> {
  private final DBMExpr key;
  private final boolean ascending;
  private DBMOrder next;

  DBMOrder(DBMExpr key, boolean ascending) {
    this.key = key;
    this.ascending = ascending;
  }

  void add(DBMOrder order) {
    // Appends at the end of the chain, so keys apply in the order they were added.
    if (next == null) next = order;
    else next.add(order);
  }

  Collection<Object> sort(Collection<Object> c) {
    List<Object> l = new ArrayList<Object>(c);
    l.sort(this);
    return l;
  }

  public int compare(Object a, Object b) {
    int r = DBMExpr.compare(key.value(a), key.value(b));
    if (!ascending) r = -r;
    return r != 0 || next == null ? r : next.compare(a, b);
  }
}
