/*
 * Evaluates a conjunction of filter terms left to right. A contains term over an unbound variable
 * acts as an existential loop: each fitting element is bound in turn, the rest of the chain is
 * tried with it, and the search backtracks on failure.
 */
package itec.pos.dbm;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Terms joined by &&, tried in order. A term contains(v) with a variable v not yet bound binds v
 * to each element of the collection in turn (of v's type), and the chain holds if the terms after
 * it hold for one of them.
 */
final class DBMAnd extends DBMExpr {
  private final DBMQuery query;
  private final List<DBMExpr> terms;

  DBMAnd(DBMQuery query, List<DBMExpr> terms) {
    this.query = query;
    this.terms = terms;
  }

  Object value(Object candidate) {
    return holds(candidate, 0);
  }

  /**
   * Example: for items.contains(v) && v.price > 3, each non-null element of items that is an
   * instance of v's type is bound to v and the price term is tried; the first element that passes
   * makes the whole chain true. A target that is not a Collection, null included, makes the chain
   * false.
   */
  private boolean holds(Object candidate, int from) {
    for (int i = from; i < terms.size(); i++) {
      DBMExpr term = terms.get(i);
      DBMVar v = term instanceof DBMQueryParser.Call ? ((DBMQueryParser.Call) term).unboundVariable() : null;
      if (v != null) {
        Object c = ((DBMQueryParser.Call) term).target.value(candidate);
        if (!(c instanceof Collection)) return false;
        for (Object e : (Collection<?>) c) {
          if (e == null || !v.getType().isInstance(e)) continue;
          v.bind(e);
          boolean found = holds(candidate, i + 1);
          // Unbinds before returning even on success, so no binding outlives the call.
          v.bind(null);
          if (found) return true;
        }
        return false;
      }
      if (!term.matches(candidate)) return false;
    }
    return true;
  }

  /**
   * The candidates an index gives for the terms, or null: no term has one (see cache()).
   */
  Iterator<Object> computeCandidates(Collection<Object> candidates) {
    return null;
  }

  /**
   * Whether the terms an index did not answer hold; as no term has one, all of them.
   */
  boolean booleanValueForNonCached(Object candidate) {
    return matches(candidate);
  }

  /**
   * Unbinds every variable, in case an evaluation stopped half way.
   */
  @Override
  void clear() {
    if (query.values != null) Arrays.fill(query.values, query.paramCnt, query.values.length, null);
  }
}
