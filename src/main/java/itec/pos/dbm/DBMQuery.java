/*
 * Implements JDO queries over the DBM object database. Declaration strings for imports,
 * parameters, variables, ordering and the filter are only stored when set, and are parsed lazily
 * by a DBMQueryParser built on this query. Any setter or declare call discards the parsed state,
 * so the next execute parses again. Execution checks the parameter count and types and copies the
 * parameters into a values array shared with the filter. The filter is then evaluated against the
 * candidate collection or extent, and the matches are sorted by the ordering. A class and
 * candidates must be set before compiling.
 */
package itec.pos.dbm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static itec.pos.PosFactory.unsupported;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * Provides a query capability for objects managed with the DBM object database.
 **/

public final class DBMQuery implements Query

  {

    /**
     * True only after compile has parsed everything; every setter and declare call resets it, so
     * the next execute parses again.
     */
    private boolean compiled; 
    private List<String> imports; 
    private String importDec; 
    private String parameterDec; 
    private DBMOrder ordering; 
    private String orderingDec;
    /**
     * Parameters and variables share this list, with parameters first, so parameter i is
     * vars.get(i); the execute methods and executeWithMap rely on that position mapping.
     */
    private List<DBMVar> vars; 
    private String variableDec; 
    int paramCnt; 
    private DBMExpr filter;
    protected String filterDec;
    /**
     * One slot per entry of vars, rebuilt or reused by exec; the first paramCnt slots receive the
     * parameter values.
     */
    Object[] values; 
    DBMPersistenceManager persistenceManager; 
    /**
     * True for collection candidates and setClass; an extent supplies its own hasSubclasses value.
     */
    boolean subclasses;
    Class cls; 
    private Collection<Object> candidates; 
    private Extent extent;
    protected DBMQueryParser parser;

    public DBMQuery(DBMPersistenceManager pm) {
      persistenceManager = pm; 
    }
    
    public void close(Object queryResult) {  }

    public void closeAll() {  }

    /**
     * Drops only parse output; the declaration strings, cls and candidates are kept so compile can
     * rebuild from them.
     */
    private void clearCompiledData() {
      compiled = false; 
      imports = null; 
      vars = null; 
      filter = null; 
      paramCnt = 0; 
      values = null;
      ordering = null;
    }

    public void declareImports(String importDec) {
      clearCompiledData(); 
      this.importDec = importDec; 
    }

    /**
     * Created once and reused by every later compile of this query.
     */
    protected DBMQueryParser getParser() {
      if (parser == null) parser = new DBMQueryParser(this);
      return parser; 
    }

    void addImport(String importStatement) {
      if (imports == null) imports = new ArrayList<String>(); 
      imports.add(importStatement);
    } 

    /**
     * The count check fails if a variable was added before this parameter, e.g. variable then
     * parameter leaves paramCnt 1 but vars.size() 2.
     */
    void addParameter(DBMVar param) {
      addVariable(param);
      if (++paramCnt != vars.size()) 
        throw new JDOUserException("Query parameters declared out of order " +
                                   param.getName()); 
    }

    void addOrdering(DBMOrder order) {
      if (ordering == null) ordering = order;
      else ordering.add(order);
    }

    void addVariable(DBMVar var) {
      if (vars == null) vars = new ArrayList<DBMVar>(); 
      if  (vars.contains(var)) 
        throw new JDOUserException("Duplicate variable name " + var.getName()); 
      // The index is the position before adding, so the first entry gets 0; this index matches the
      // slot in values.
      var.setIndex(vars.size()); 
      vars.add(var);
    }

    /**
     * First tries the import as a full class name whose last part is cnm, then as a package
     * prefix. For example, "java.util." + "List" gives "java.util.List". Returns null if neither
     * loads.
     */
    protected static Class checkImport(String im, String cnm, ClassLoader cl) {
      try { 
        if (im.equals(cnm) || im.endsWith("." + cnm)) return Class.forName(im, true, cl); 
        } catch (ClassNotFoundException cnfe) { }
      try { 
        return Class.forName(im + cnm, true, cl); 
        } catch (ClassNotFoundException cnfe) { return null; }
    }

    /**
     * Resolution order: the candidate class by exact, dotted-suffix or nested-suffix name, then
     * each import in order, then the name as given, then java.lang. For example, "String" with no
     * imports fails Class.forName("String") and then finds java.lang.String.
     */
    protected Class resolveClass(String cnm) {
      String ccn = cls.getName();
      if (ccn.equals(cnm) || ccn.endsWith("." + cnm) || ccn.endsWith("$" + cnm)) return cls;
      ClassLoader cl = Thread.currentThread().getContextClassLoader(); 
      if (imports != null) {
        int l = imports.size();
        for (int i = 0; i < l; i++) {
          Class c;
          if ((c = checkImport(imports.get(i), cnm, cl)) != null) return c; 
        }
      }
      try { return Class.forName(cnm, true, cl); } 
      catch (ClassNotFoundException cnfe) { }
      Class c = checkImport("java.lang.", cnm, cl); 
      if (c == null) 
        throw new JDOUserException("Failed to resolve class " +
                                   cnm + " in query.");
      return c; 
    }

    /**
     * Any name not declared as a parameter or variable is treated as a field of the candidate, so
     * undeclared names never fail here.
     */
    protected DBMExpr resolveVar(String id) {
      if (vars != null) {
        int l = vars.size(); 
        for (int i = 0; i < l; i++) {
          DBMVar var = vars.get(i); 
          if (var.getName().equals(id)) return var; 
        }
      }
      return new DBMField(this, id); 
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Methods below inherit javadoc comments from java.jdo.Query
    //
    ////////////////////////////////////////////////////////////////////////

    public void declareParameters(String parameterDec) {
      clearCompiledData(); 
      this.parameterDec = parameterDec; 
    }

    public void declareVariables(String variableDec) {
      clearCompiledData();
      this.variableDec = variableDec;
    }

    /**
     * Imports are parsed first, and parameters before variables, because addParameter rejects
     * parameters that follow variables. A missing filter is detected only after the other
     * declarations parse.
     */
    public synchronized void compile() {
      if (compiled) return; 
      if (cls == null) { throw new JDOUserException("No class set for " + this); }
      if (candidates == null && extent == null) 
        throw new JDOUserException("No candiates set for " + this); 
      DBMQueryParser parser = getParser(); 
      if (importDec != null) parser.parseImports(importDec); 
      if (parameterDec != null) parser.parseParameters(parameterDec); 
      if (variableDec != null) parser.parseVariables(variableDec); 
      if (orderingDec != null) parser.parseOrdering(orderingDec);
      if (filterDec == null) 
        throw new JDOUserException("No filter set for query."); 
      filter = parser.parseFilter(filterDec);
      compiled = true; 
    }

    /**
     * The no-argument form is valid only when no parameters are declared.
     */
    public Object execute() {
      compile(); 
      if (paramCnt > 0) 
        throw new JDOUserException("Query requires " +
                                   paramCnt + " parameters, got 0 for " +
                                   this + ".");
      return exec(null);
    } 

    public String toString() { 
      return (filterDec == null? "query" : filterDec); 
    } 

    public Object execute(Object param1) {
      return executeWithArray(new Object[]{param1}); 
    }

    public Object execute(Object param1, Object param2) {
      return executeWithArray(new Object[]{param1, param2}); 
    }

    public Object execute(Object param1, Object param2, Object param3) {
      return executeWithArray(new Object[]{param1, param2, param3});
    }

    /**
     * The array length must equal the declared parameter count before values are type-checked.
     */
    public Object executeWithArray(Object[] parameters) {
      compile(); 
      if (paramCnt != parameters.length) 
        throw new JDOUserException("Query requires " +
                                   paramCnt + " parameters, got " +
                                   parameters.length + " for " +
                                   this + ".");
      return execute(parameters);
    }

    /**
     * Each non-null value must be an instance of the declared type at the same position; null
     * passes for any parameter.
     */
    protected Object execute(Object[] parameters) {
      for (int i = 0; i < parameters.length; i++) {
        if ((parameters[i] != null) && (! vars.get(i).getType().isInstance(parameters[i])))
          throw new JDOUserException("Value for " + vars.get(i).getName() +
                                     " isn't the right class."); 
      }
      return exec(parameters);
    }

    /**
     * Synchronized because values and the filter's evaluation state are shared per query object,
     * and concurrent runs would overwrite them.
     */
    protected synchronized Object exec(Object[] parameterValues) {
      Collection<Object> result;
      Iterator i = null;
      try {
        int s = vars == null ? 0 : vars.size();
        if (s > 0) {  // slots for parameters and variables; parameters are copied in first
          // The array is reused when its length still fits, otherwise it is replaced; parameter
          // values overwrite the leading slots.
          if (values == null || values.length != s) values = new Object[s];
          if (parameterValues != null) 
            System.arraycopy(parameterValues, 0, values, 0, parameterValues.length); 
        } else values = null;
        
        // A non-null cache result is used as the answer directly, and is then narrowed to the
        // candidate collection if one was set.
        result = filter.cache();
        if (result != null) {
          if (candidates != null) result.retainAll(candidates);
        } else {
          result = new ArrayList<Object>();
          // When the filter is an AND, it can supply a narrowed iterator of candidates, and only
          // its conjuncts without a cached result are tested per object.
          if (filter instanceof DBMAnd &&
              (i = ((DBMAnd)filter).computeCandidates(candidates)) != null) {
           while (i.hasNext()) {
            Object current = i.next(); 
            // matches() on DBMAnd uses cache so we cannot use it, only AND
            // the booleanValueForNonCached expressions.
            if (((DBMAnd)filter).booleanValueForNonCached(current)) result.add(current);
           }
          } else {
            // Full scan: each candidate or extent object is tested with matches.
            if (candidates != null) { i = candidates.iterator(); }  
            else i = extent.iterator();
            while (i.hasNext()) {
              Object current = i.next(); 
              if (filter.matches(current)) result.add(current); 
            }
            // The extent iterator is closed only after a complete scan.
            if (extent != null) extent.close(i); 
          }
        }
        if (ordering != null) {
          result = ordering.sort(result); 
        }
        return result; 
      } finally {
        // Runs even when evaluation throws, so the next execution starts from cleared filter
        // state.
        if (filter != null) filter.clear(); 
      }
    }

    /**
     * Values are picked in declaration order by name; extra keys are ignored, and a present key
     * mapped to null is accepted.
     */
    public Object executeWithMap(Map parameters) {
      compile(); 
      Object[] psvs = new Object[paramCnt]; 
      for (int i = 0; i < paramCnt; i++) {
        DBMVar var = vars.get(i); 
        if (! parameters.containsKey(var.getName())) 
          throw new JDOUserException("Query parameter " + var.getName() + " not specified for " + this + "."); 
        psvs[i] = parameters.get(var.getName());
      }
      return execute(psvs);
    }

    public boolean getIgnoreCache() { return false; }

    public PersistenceManager getPersistenceManager() {
      return persistenceManager; 
    }

    /**
     * Leaves cls untouched, so setClass must still be called for a collection.
     */
    public void setCandidates(Collection pcs) {
      clearCompiledData(); 
      extent = null;
      candidates = pcs;
      subclasses = true; 
    }

    /**
     * Unlike a collection, an extent also supplies the candidate class and subclass flag.
     */
    public void setCandidates(Extent pcs) {
      clearCompiledData(); 
      candidates = null; 
      extent = pcs;
      cls = pcs.getCandidateClass(); 
      subclasses = pcs.hasSubclasses();
    }

    public void setClass(Class cls) {
      clearCompiledData(); 
      this.cls = cls; 
      subclasses = true;
    }

    public void setFilter(String filterDec) {
      clearCompiledData(); 
      this.filterDec = filterDec; 
    }

    /**
     * Ignoring the cache cannot be turned on; getIgnoreCache always reports false.
     */
    public void setIgnoreCache(boolean ignoreCache) {
      throw new JDOFatalUserException("Not implemented."); 
    }

    public void setOrdering(String ordering) {
      clearCompiledData(); 
      orderingDec = ordering;

    }

    // Query calls added after JDO 1.0, which DBM has no use for
    public void setGrouping(String grouping) { throw unsupported("setGrouping"); }
    public void setUnique(boolean unique) { throw unsupported("setUnique"); }
    public void setResult(String data) { throw unsupported("setResult"); }
    public void setResultClass(Class cls) { throw unsupported("setResultClass"); }
    public void setRange(long fromIncl, long toExcl) { throw unsupported("setRange"); }
    public void setRange(String fromInclToExcl) { throw unsupported("setRange"); }
    public void addExtension(String key, Object value) { throw unsupported("addExtension"); }
    public void setExtensions(Map extensions) { throw unsupported("setExtensions"); }
    public FetchPlan getFetchPlan() { throw unsupported("getFetchPlan"); }
    public long deletePersistentAll(Object... parameters) { throw unsupported("deletePersistentAll"); }
    public long deletePersistentAll(Map parameters) { throw unsupported("deletePersistentAll"); }
    public long deletePersistentAll() { throw unsupported("deletePersistentAll"); }
    public void setUnmodifiable() { throw unsupported("setUnmodifiable"); }
    public boolean isUnmodifiable() { throw unsupported("isUnmodifiable"); }
    public void addSubquery(Query sub, String variableDeclaration, String candidateCollectionExpression) { throw unsupported("addSubquery"); }
    public void addSubquery(Query sub, String variableDeclaration, String candidateCollectionExpression, String parameter) { throw unsupported("addSubquery"); }
    public void addSubquery(Query sub, String variableDeclaration, String candidateCollectionExpression, String... parameters) { throw unsupported("addSubquery"); }
    public void addSubquery(Query sub, String variableDeclaration, String candidateCollectionExpression, Map parameters) { throw unsupported("addSubquery"); }
    public void setDatastoreReadTimeoutMillis(Integer interval) { throw unsupported("setDatastoreReadTimeoutMillis"); }
    public Integer getDatastoreReadTimeoutMillis() { throw unsupported("getDatastoreReadTimeoutMillis"); }
    public void setDatastoreWriteTimeoutMillis(Integer interval) { throw unsupported("setDatastoreWriteTimeoutMillis"); }
    public Integer getDatastoreWriteTimeoutMillis() { throw unsupported("getDatastoreWriteTimeoutMillis"); }
    public void cancelAll() { throw unsupported("cancelAll"); }
    public void cancel(Thread thread) { throw unsupported("cancel"); }
    public void setSerializeRead(Boolean serialize) { throw unsupported("setSerializeRead"); }
    public Boolean getSerializeRead() { throw unsupported("getSerializeRead"); }

}
