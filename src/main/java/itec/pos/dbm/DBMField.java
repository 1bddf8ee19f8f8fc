/*
 * Reads a named field by reflection from the candidate, or from the value of a target expression,
 * as one step of a JDOQL path such as a.b.
 */
package itec.pos.dbm;

import java.lang.reflect.Field;

import javax.jdo.JDOUserException;

/**
 * A field of the candidate, or of the object another expression gives. Navigating through null
 * gives null.
 */
final class DBMField extends DBMExpr {
  private final DBMQuery query;
  private final DBMExpr target;
  private final String name;

  DBMField(DBMQuery query, String name) {
    this(query, null, name);
  }

  DBMField(DBMQuery query, DBMExpr target, String name) {
    this.query = query;
    this.target = target;
    this.name = name;
  }

  Object value(Object candidate) {
    Object o = target == null ? candidate : target.value(candidate);
    if (o == null) return null;
    // Searches from the runtime class up through its superclasses, so a field in a subclass hides
    // one of the same name higher up; private fields are opened with setAccessible.
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      } catch (IllegalAccessException | RuntimeException e) {
        throw new JDOUserException("Can't read field " + name + " of " + c.getName() + " in " + query + ".", e);
      }
    }
    // Reached only when no class in the chain declares the name.
    throw new JDOUserException("No field " + name + " in " + o.getClass().getName() + " for " + query + ".");
  }
}
