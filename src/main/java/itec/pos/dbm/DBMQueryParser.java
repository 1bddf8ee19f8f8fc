/*
 * Turns the JDOQL strings of a DBMQuery into declarations on the query and DBMExpr trees that are
 * evaluated per candidate through value(). expression() splits its text into tokens with TOKEN. A
 * recursive descent then runs or → and → comparison → sum → product → unary → primary, each level
 * binding tighter than the one before. Names resolve through the query, so imports and
 * declarations must be parsed before the filter and ordering that use them. The fields tokens and
 * at are reset for each expression, so parse calls on one parser must not overlap.
 */
package itec.pos.dbm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jdo.JDOUserException;

/**
 * Reads the JDOQL parts of a DBMQuery: imports ("import a.B; import c.*"), parameters
 * ("String name, int min"), variables ("Item i; Part p"), ordering ("price descending, name
 * ascending") and the filter. The filter knows || | && & == != &lt; &lt;= &gt; &gt;= + - * / ! and
 * unary -, parentheses, field navigation, this, literals (numbers, quoted strings, true, false,
 * null), and the methods contains, isEmpty, startsWith and endsWith.
 */
final class DBMQueryParser {
  /**
   * Group 1 is one token; the surrounding whitespace is swallowed. Two-character operators come
   * before single characters, so "a<=1" reads as a, <=, 1 and not a, <, =, 1.
   */
  private static final Pattern TOKEN = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?[lLfFdD]?"
      + "|\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|[A-Za-z_$][\\w$]*|==|!=|<=|>=|&&|\\|\\||[-+*/<>!()&|.,])\\s*");
  private static final List<String> COMPARISONS = Arrays.asList("==", "!=", "<", "<=", ">", ">=");
  /**
   * Keys are name/arity; call() checks name + "/" + argument count against them.
   */
  private static final List<String> METHODS = Arrays.asList("contains/1", "isEmpty/0", "startsWith/1", "endsWith/1");
  /**
   * Primitive names map to wrapper classes, since values are evaluated boxed.
   */
  private static final Map<String, Class<?>> PRIMITIVES = Map.of("boolean", Boolean.class, "byte", Byte.class,
      "char", Character.class, "short", Short.class, "int", Integer.class, "long", Long.class,
      "float", Float.class, "double", Double.class);
  /**
   * A Const whose value is the candidate itself.
   */
  private static final DBMExpr THIS = new Const(null) {
    Object value(Object candidate) {
      return candidate;
    }
  };

  private final DBMQuery query;
  private List<String> tokens;
  private int at;

  DBMQueryParser(DBMQuery query) {
    this.query = query;
  }

  void parseImports(String imports) {
    for (String s : imports.split(";")) {
      s = s.trim();
      if (s.isEmpty()) continue;
      if (!s.startsWith("import ")) throw new JDOUserException("Not an import: " + s);
      s = s.substring("import ".length()).trim();
      // "import c.*" is kept as the prefix "c." with its dot.
      query.addImport(s.endsWith("*") ? s.substring(0, s.length() - 1) : s);
    }
  }

  void parseParameters(String parameters) {
    // Blank pieces are skipped, so an empty string or a trailing comma adds nothing.
    for (String s : parameters.split(",")) if (!s.isBlank()) query.addParameter(declaration(s));
  }

  void parseVariables(String variables) {
    for (String s : variables.split(";")) if (!s.isBlank()) query.addVariable(declaration(s));
  }

  private DBMVar declaration(String s) {
    // Exactly "type name": "final int x" has three words and is rejected.
    String[] typeAndName = s.trim().split("\\s+");
    if (typeAndName.length != 2) throw new JDOUserException("Not a declaration: " + s);
    Class<?> type = PRIMITIVES.get(typeAndName[0]);
    return new DBMVar(query, typeAndName[1], type != null ? type : query.resolveClass(typeAndName[0]));
  }

  void parseOrdering(String ordering) {
    for (String s : ordering.split(",")) {
      s = s.trim();
      // The direction is the last word, so the expression before it may hold spaces. For example,
      // "price * 2 descending" orders by "price * 2". With no space, space is -1 and the check
      // below throws.
      int space = s.lastIndexOf(' ');
      String direction = s.substring(space + 1);
      boolean ascending = direction.equals("ascending") || direction.equals("asc");
      if (space < 0 || !ascending && !direction.equals("descending") && !direction.equals("desc"))
        throw new JDOUserException("Ordering needs ascending or descending: " + s);
      query.addOrdering(new DBMOrder(expression(s.substring(0, space)), ascending));
    }
  }

  /**
   * The filter, always as a DBMAnd so that contains() can bind variables.
   */
  DBMExpr parseFilter(String filter) {
    DBMExpr e = expression(filter);
    // A single term is wrapped in a one-element DBMAnd.
    return e instanceof DBMAnd ? e : new DBMAnd(query, new ArrayList<DBMExpr>(List.of(e)));
  }

  private DBMExpr expression(String s) {
    tokens = new ArrayList<String>();
    Matcher m = TOKEN.matcher(s);
    // Each match must start exactly at i; otherwise some character is unreadable. An empty string
    // yields no tokens, so primary's next() throws "Query ends too soon".
    for (int i = 0; i < s.length(); i = m.end()) {
      if (!m.find(i) || m.start() != i) throw new JDOUserException("Can't read query at: " + s.substring(i));
      tokens.add(m.group(1));
    }
    at = 0;
    DBMExpr e = or();
    // Leftover tokens mean the text was not one expression, for example "a b" or "a < b < c".
    if (at < tokens.size()) throw new JDOUserException("Unexpected " + tokens.get(at) + " in: " + s);
    return e;
  }

  private boolean take(String token) {
    if (at < tokens.size() && tokens.get(at).equals(token)) {
      at++;
      return true;
    }
    return false;
  }

  private String next() {
    if (at >= tokens.size()) throw new JDOUserException("Query ends too soon: " + String.join(" ", tokens));
    return tokens.get(at++);
  }

  private DBMExpr or() {
    DBMExpr e = and();
    while (take("||") || take("|")) e = new Op("||", e, and());
    return e;
  }

  private DBMExpr and() {
    List<DBMExpr> terms = new ArrayList<DBMExpr>();
    terms.add(comparison());
    while (take("&&") || take("&")) terms.add(comparison());
    return terms.size() == 1 ? terms.get(0) : new DBMAnd(query, terms);
  }

  private DBMExpr comparison() {
    DBMExpr e = sum();
    // At most one comparison per level; a chained comparison leaves its second operator for the
    // caller to reject.
    if (at < tokens.size() && COMPARISONS.contains(tokens.get(at))) return new Op(next(), e, sum());
    return e;
  }

  private DBMExpr sum() {
    DBMExpr e = product();
    while (at < tokens.size() && (tokens.get(at).equals("+") || tokens.get(at).equals("-"))) e = new Op(next(), e, product());
    return e;
  }

  private DBMExpr product() {
    DBMExpr e = unary();
    while (at < tokens.size() && (tokens.get(at).equals("*") || tokens.get(at).equals("/"))) e = new Op(next(), e, unary());
    return e;
  }

  private DBMExpr unary() {
    if (take("!")) return new Op("!", unary(), null);
    // "neg" marks unary minus, so it is not confused with binary "-".
    if (take("-")) return new Op("neg", unary(), null);
    DBMExpr e = primary();
    // Navigation binds tighter than ! and -: "!x.y.contains(z)" is ! applied to Call(DBMField(x,
    // y), contains, z).
    while (take(".")) {
      String name = next();
      e = take("(") ? call(e, name) : new DBMField(query, e, name);
    }
    return e;
  }

  private DBMExpr primary() {
    String t = next();
    char c = t.charAt(0);
    if (t.equals("(")) {
      DBMExpr e = or();
      if (!take(")")) throw new JDOUserException("Missing ) in query.");
      return e;
    }
    // The quotes are stripped and every backslash-escaped character stands for itself, so \"
    // becomes " and \n becomes n.
    if (c == '"' || c == '\'') return new Const(t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1"));
    if (Character.isDigit(c)) return new Const(number(t));
    if (t.equals("true") || t.equals("false")) return new Const(Boolean.valueOf(t));
    if (t.equals("null")) return new Const(null);
    if (t.equals("this")) return THIS;
    // Keywords are tested first. A bare name followed by ( is a method on the candidate; otherwise
    // the query resolves it.
    if (Character.isJavaIdentifierStart(c)) return take("(") ? call(THIS, t) : query.resolveVar(t);
    throw new JDOUserException("Unexpected " + t + " in query.");
  }

  private static Object number(String t) {
    char last = Character.toLowerCase(t.charAt(t.length() - 1));
    // One trailing suffix letter is dropped before parsing.
    String digits = Character.isLetter(last) ? t.substring(0, t.length() - 1) : t;
    // Float and double suffixes, a fraction or an exponent give a Double, so "2.5f" is 2.5 and
    // "1e3" is 1000.0. Everything else is a Long: "10L" is 10.
    if (last == 'f' || last == 'd' || digits.contains(".") || digits.contains("e") || digits.contains("E"))
      return Double.valueOf(digits);
    return Long.valueOf(digits);
  }

  private DBMExpr call(DBMExpr target, String name) {
    List<DBMExpr> args = new ArrayList<DBMExpr>();
    if (!take(")")) {
      // Arguments are full expressions separated by commas.
      do args.add(or()); while (take(","));
      if (!take(")")) throw new JDOUserException("Missing ) after the arguments of " + name + ".");
    }
    // For example, contains with two arguments is rejected as unknown.
    if (!METHODS.contains(name + "/" + args.size())) throw new JDOUserException("Unknown method " + name + " in query.");
    return new Call(target, name, args.toArray(new DBMExpr[args.size()]));
  }

  private static class Const extends DBMExpr {
    private final Object value;

    Const(Object value) {
      this.value = value;
    }

    Object value(Object candidate) {
      return value;
    }
  }

  /**
   * A binary operator, or the unary ! and neg with b null. Comparing with null by order is false.
   */
  private static final class Op extends DBMExpr {
    private final String op;
    private final DBMExpr a, b;

    Op(String op, DBMExpr a, DBMExpr b) {
      this.op = op;
      this.a = a;
      this.b = b;
    }

    Object value(Object candidate) {
      if (op.equals("||")) return a.matches(candidate) || b.matches(candidate);
      if (op.equals("!")) return !a.matches(candidate);
      // b is null for the unary ops, so y stays null.
      Object x = a.value(candidate), y = b == null ? null : b.value(candidate);
      switch (op) {
        case "==": return equal(x, y);
        case "!=": return !equal(x, y);
        // An ordered comparison with a null on either side is false, never an error.
        case "<": return x != null && y != null && compare(x, y) < 0;
        case "<=": return x != null && y != null && compare(x, y) <= 0;
        case ">": return x != null && y != null && compare(x, y) > 0;
        case ">=": return x != null && y != null && compare(x, y) >= 0;
        // The remaining ops (+, -, *, / and neg) all go to arithmetic.
        default: return arithmetic(op, x, y);
      }
    }
  }

  /**
   * A method call; a null target holds nothing and is empty.
   */
  static final class Call extends DBMExpr {
    final DBMExpr target;
    private final String name;
    private final DBMExpr[] args;

    Call(DBMExpr target, String name, DBMExpr[] args) {
      this.target = target;
      this.name = name;
      this.args = args;
    }

    /**
     * The variable that this contains() is to bind, or null.
     */
    DBMVar unboundVariable() {
      // Only a contains() whose single argument is a still-unbound variable qualifies.
      return name.equals("contains") && args[0] instanceof DBMVar && ((DBMVar) args[0]).isUnboundVariable()
          ? (DBMVar) args[0] : null;
    }

    Object value(Object candidate) {
      Object t = target.value(candidate);
      // On a null target, isEmpty is true and every other method is false.
      if (t == null) return name.equals("isEmpty");
      try {
        switch (name) {
          case "contains": return ((Collection<?>) t).contains(args[0].value(candidate));
          // Only isEmpty accepts a Map; contains on a Map fails the cast below.
          case "isEmpty": return t instanceof Map ? ((Map<?, ?>) t).isEmpty() : ((Collection<?>) t).isEmpty();
          // The argument is turned into text, so null is compared as "null".
          case "startsWith": return ((String) t).startsWith(String.valueOf(args[0].value(candidate)));
          default: return ((String) t).endsWith(String.valueOf(args[0].value(candidate)));
        }
      } catch (ClassCastException e) {
        // A cast failure from a wrong target type is reported as a query error.
        throw new JDOUserException("Can't call " + name + " on " + t.getClass().getName() + ".");
      }
    }
  }
}
