/*
 * Converts between strings and typed values, and reads and writes JavaBean-style properties
 * through reflection. It finds getters named get*, and setters, adders and removers by name
 * prefix. Members it finds are cached per Class in this instance's maps. setProperty, addProperty
 * and removeProperty turn string input into the target parameter type with valueForClass, which
 * falls back to constructorForClass for types it doesn't handle itself. getProperty walks dotted
 * paths through getters, and stringForObject turns values back into text. Every reflective call
 * goes through invoke, which unwraps the target exception.
 */
package itec.util;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/* Encapsulate various Reflection uses with some conveniences.
 *
 * Looked-up members are cached lazily; the calls are not synchronized.
 */
public class ReflectionHelper
{
	/**
	 * Text that parseBoolean treats as true, compared ignoring case; any other text, the empty
	 * string included, parses as false.
	 */
	private String[] trueStrings =
		new String[] { "yes", "y", "true", "t", "1" };

	/**
	 * Patterns that parseDateTime tries in this order with Locale.US. The order decides the result
	 * when several patterns can read the same text: a longer pattern listed after a shorter one
	 * only wins if the shorter one leaves text unread.
	 */
	private String[] dateStrings =
		new String[] {
			"MM/dd/yyyy",
			"MM/dd/yyyy HH:mm:ss",
			"MM/dd/yyyy hh:mm:ss a",
			"MM/dd/yyyy HH:mm",
			"MM/dd/yyyy HH:mm a",
			"MM/dd/yy",
			"MM/dd/yy HH:mm:ss",
			"MM/dd/yy hh:mm:ss a",
			"MM/dd/yy HH:mm",
			"MM/dd/yy HH:mm a",
			"MMM dd, yy",
			"MMM dd, yy HH:mm:ss",
			"MMM dd, yy hh:mm:ss a",
			"MMM dd, yy HH:mm",
			"MMM dd, yy HH:mm a",
			"MMM dd, yyyy",
			"MMM dd, yyyy HH:mm:ss",
			"MMM dd, yyyy hh:mm:ss a",
			"MMM dd, yyyy HH:mm",
			"MMM dd, yyyy HH:mm a",
			"EEE MMM dd HH:mm:ss z y",
			"yyyy-MM-dd HH:mm:ss.S",
			"yyyy-MM-dd HH:mm:ss"
		};

	/**
	 * Per-class caches from property name to Method, filled by methodForProperty; a name whose
	 * search found nothing is stored too, with a null Method.
	 */
	private MapK<Class, MapK<String,Method>> setters = new HashMapK<Class, MapK<String,Method>>();
	private MapK<Class, MapK<String,Method>> adders = new HashMapK<Class, MapK<String,Method>>();
	private MapK<Class, MapK<String,Method>> removers = new HashMapK<Class, MapK<String,Method>>();
	/**
	 * Filled by getterForProperty in one pass over gettersForClass, keyed by attribute name.
	 */
	private MapK<Class, MapK<String,Method>> getters = new HashMapK<Class, MapK<String,Method>>();
	/**
	 * Indexed by the requested argument count; slots for counts never found stay null.
	 */
	private MapK<Class, Member[]> constructors = new HashMapK<Class, Member[]>();
	/**
	 * Sorted public getters per class, as built by gettersForClass.
	 */
	private MapK<Class,Method[]> allGetters = new HashMapK<Class, Method[]>();

	/**
	 * Memoizes attributeNameFromGetter, so each Method's derived, interned name is built once.
	 */
	private MapK<Method,String> attributesByGetter = new HashMapK<Method, String>();

	protected static final String setterPrefix = "set";
	protected static final String adderPrefix = "add";
	protected static final String removerPrefix = "remove";

	/**
	 * Orders getters by name, so gettersForClass returns them in a stable order whatever order
	 * getMethods gives.
	 */
	private static Comparator<Method> methodComparator =
		new Comparator<Method>() {
			public int compare(Method o1, Method o2) {
				return o1.getName().compareTo(o2.getName());
			}
		};

	public ReflectionHelper() {
	}

	/**
	 * Replaces both lookup tables; the arrays are stored as given, so later changes to them affect
	 * parsing.
	 */
	public ReflectionHelper(String[] trues, String[] dateFormats) {
		trueStrings = trues;
		dateStrings = dateFormats;
	}

	/**
	 * Shared instance handed out by getInstance; every caller of getInstance shares its caches.
	 */
	private static final ReflectionHelper rhelp = new ReflectionHelper();

	public static ReflectionHelper getInstance() {
		return rhelp;
	}

	/**
	 * Turns a getter name into its attribute name by dropping get and lower-casing the next
	 * character: getFirstName becomes firstName, and getURL becomes uRL. A bare get would fail at
	 * charAt(3), but gettersForClass only passes names longer than three characters.
	 */
	public String attributeNameFromGetter(Method m) {
		String r = attributesByGetter.getK(m);
		if (r != null) return r;

		String nm = m.getName();
		if (!nm.startsWith("get")) {
			throw new IllegalArgumentException(m + " can not be converted to an attribute name");
		}

		r = (Character.toLowerCase(nm.charAt(3))+nm.substring(4)).intern();
		// TODO: Any upper case acronyms need fixed?

		attributesByGetter.put(m, r);
		return r;
	}

	/* FIXME: If the arguments don't mean anything and only the number matters should we
	 *        really be looking at argcnt at all? At the very least it should be a hint/suggestion
	 *        instead of an absolute criteria. If anything we should fallback to a constructor
	 *        with more arguments if we're looking for a String constructor now and there isn't one.
	 */

	public Member constructorForClass(Class c, String staticMethodName, int argcnt) {
		// Finds a way to build c from argcnt String arguments. It first tries a public static
		// method returning exactly the searched class, named staticMethodName or, when that is
		// null or empty, starting with create or named valueOf; failing that, it tries a public
		// constructor. Every parameter must be String. The result is a Method or a Constructor,
		// and valueForClass tells the two apart. A miss is not cached, so the search runs again on
		// the next call.
		Method n;
		Member m = null;
		Member ms[], ns[];

		ms = constructors.getK(c);
		// The cached array is only as long as the largest count stored so far plus one; larger
		// counts and empty slots fall through to a search.
		if (ms != null && argcnt < ms.length && (m = ms[argcnt]) != null) {
			return m;
		}

		// Interfaces can't be instantiated, so Map, Set and Collection subtypes are searched on
		// HashMap, HashSet and ArrayList instead, while the result is still cached under c. Any
		// other interface is abstract and can only match a static factory.
		Class standin = c;
		if (c.isInterface()) {
			if (Map.class.isAssignableFrom(c)) standin = HashMap.class;
			else if (Set.class.isAssignableFrom(c)) standin = HashSet.class;
			else if (Collection.class.isAssignableFrom(c)) standin = ArrayList.class;
			// TODO: Sorted and Navigatable versions of the above?
		}

		// getMethods returns public methods, inherited ones included, in no fixed order, so when
		// several factories qualify, that order decides which one wins. For Integer with argcnt 1,
		// valueOf(String) qualifies while valueOf(int) fails the String check.
		Method[] methods = standin.getMethods();
		int mods, i, j, len=methods.length;
		Class strc=String.class, args[];

		if (staticMethodName != null && staticMethodName.length() == 0) {
			staticMethodName = null;
		}

		for (i=0; i<len && m == null; i++) {
			n = methods[i];
			mods = n.getModifiers();

			// The return type must be exactly the searched class, so static methods returning a
			// supertype or a subtype are skipped.
			if (Modifier.isPublic(mods)
			    && Modifier.isStatic(mods)
			    && n.getReturnType() == standin
			) {
				args = n.getParameterTypes();
				if (argcnt == args.length) {
					String mname = n.getName();
					if (staticMethodName == null
					      ? (mname.startsWith("create") || mname.equals("valueOf"))
					      : staticMethodName.equals(n.getName())
					) {
						// j reaches argcnt only if every parameter is String; with argcnt 0 the
						// loop is skipped and any matching no-argument factory qualifies.
						for (j=0; j<argcnt; j++) {
							// TODO: it'd be nice to handle more than just Strings here
							if (args[j]==strc); 
							else break;
						}
						if (j == argcnt) {
							m = n;
							break;
						}
					}
				}
			}
		}

		mods = standin.getModifiers();
		// Constructors are tried only when no factory was found and the class is not abstract;
		// getDeclaredConstructors includes non-public ones, hence the isPublic check.
		if (m == null && !Modifier.isAbstract(mods)) {
			Constructor cons[] = standin.getDeclaredConstructors();
			Constructor con;

			len = cons.length;
			for (i=0; i<len && m == null; i++) {
				con = cons[i];
				mods = con.getModifiers();
				args = con.getParameterTypes();
				if (Modifier.isPublic(mods) && argcnt == args.length) {
					for (j=0; j<argcnt; j++) 	{
						if (args[j] != strc) break;
					}
					if (j == argcnt) m = (Member)con;
				}
			}
		}

		// Stores the hit in the slot for argcnt, copying into a longer array when the cached one
		// is too short: with a cached array of length 1 and argcnt 2, a new array of length 3
		// replaces it, keeping slot 0.
		if (m != null) {
			if (ms != null) {
				if (ms.length > argcnt) {
					ms[argcnt] = m;
				}
				else {
					ns = new Member[argcnt+1];
					System.arraycopy(ms, 0, ns, 0, ms.length);
					ns[argcnt] = m;
					constructors.put(c, ns);
				}
			}
			else {
				ms = new Member[argcnt+1];
				ms[argcnt] = m;
				constructors.put(c, ms);
			}
		}

		return m;
	}

	public Object invoke(Object o, Method m)
		throws InvocationTargetException, IllegalAccessException
	{
		Object[] args = new Object[0];
		try {
			return invoke(o, m, args);
		}
		catch (InvocationTargetException ite) {
			Throwable t = ite.getTargetException();
			if (t instanceof RuntimeException)
				throw (RuntimeException)t;
			else throw ite;
		}
	}

	/**
	 * Wraps arg in a one-element array, so an array argument is passed as a single parameter
	 * rather than spread across the method's parameters.
	 */
	public Object invoke(Object o, Method m, Object arg)
		throws InvocationTargetException, IllegalAccessException
	{
		Object[] args = new Object[]{arg};
		try {
			return invoke(o, m, args);
		}
		catch (InvocationTargetException ite) {
			Throwable t = ite.getTargetException();
			if (t instanceof RuntimeException)
				throw (RuntimeException)t;
			else throw ite;
		}
	}

	/**
	 * Every reflective call ends here. Anything thrown is caught: the exception inside an
	 * InvocationTargetException is unwrapped, and a RuntimeException is rethrown as is. Anything
	 * else, including checked exceptions, Errors and IllegalAccessException, becomes an Error
	 * naming the method and the target's class, with the original as its cause.
	 */
	public Object invoke(Object o, Method m, Object[] args)
		throws InvocationTargetException, IllegalAccessException
	{
		Throwable t;
		try {
			return m.invoke(o, args);
		}
		catch (Throwable e) {
			t = e;
			if (t instanceof InvocationTargetException)
				t = ((InvocationTargetException)t).getTargetException();
			if (t instanceof RuntimeException)
				throw (RuntimeException)t;
			else {
				Error err = new Error(
					"Failed invoking " + m.getName() + " on a " + o.getClass().getName()
				);
				err.initCause(t);
				throw err;
			}
		}
	}

	/* TODO: Q: Some annotation mechanism may want to include methods like getNameL. How convenient
	 *          is the current usage?
	 */

	private static final boolean methodMatches(String name, String capped, String pre) {
		// Tests whether a method name is pre followed by the capitalized property name. For add
		// and remove with a name ending in s, only singular forms match, never the exact plural:
		// with Items, addItem matches; with Boxes or Classes, es may be dropped, giving addBox;
		// with Entries, ies becomes y, giving addEntry. Other prefixes, and names without a
		// trailing s, need the exact form, such as setName for Name.
		if (name.startsWith(pre)) {
			int l = capped.length();
			int pl = pre.length();

			/* TODO: this is pretty naive as a short term forward fix
			 *       maybe we should at least use a suffix map that associates any
			 *       valid classNameSuffix with any valid method name prefixes?
			 */
			if ((pre.equals(adderPrefix) || pre.equals(removerPrefix))
			    && capped.endsWith("s")
			) {
				// The length l+pl-1 ensures the name is the prefix plus capped minus its final s,
				// with nothing after it.
				if ((l+pl-1) == name.length()
				    && name.regionMatches(pl, capped, 0, (l-1))
				) {
					return true;
				}

				if ((capped.endsWith("ses") || capped.endsWith("xes"))
				    && (l+pl-2) == name.length()
				    && name.regionMatches(pl, capped, 0, (l-2))
				) {
					return true;
				}

				// For ies, the first l-3 characters are compared and the y is checked separately:
				// Entries gives Entr plus y, and the length 7+3-2 = 8 fits addEntry.
				if (capped.endsWith("ies")
				    && name.endsWith("y")
				    && (l+pl-2) == name.length()
				    && name.regionMatches(pl, capped, 0, (l-3))
				) {
					return true;
				}
			}
			else if (name.endsWith(capped) && (l+pl) == name.length()) {
				return true;
			}
		}
		return false;
	}

	// TODO: specialize for the setter or adder method cases?
	protected Method methodForProperty(Class c, String name, String pre,
	                                   MapK<Class, MapK<String,Method>> map, int minArgs, int maxArgs)
	{
		// Finds the first declared method whose name fits pre and name per methodMatches and whose
		// parameter count lies in minArgs..maxArgs, and caches it in map. It searches c first,
		// then each superclass up to but not including Object; interfaces are not searched, and
		// non-public methods are found too. Within one class, the order of getDeclaredMethods
		// decides between overloads such as setX(int) and setX(String).
		Class current;
		Method n, m;
		Class oc = Object.class;
		MapK<String,Method> clsMap;

		clsMap = map.getK(c);

		if (clsMap == null) map.put(c, clsMap = new HashMapK<String,Method>());

		m = clsMap.getK(name);

		// A null from getK is ambiguous; containsKeyK separates a name whose earlier search found
		// nothing from a name never searched, so failed searches are not repeated.
		if (m != null || clsMap.containsKeyK(name)) return m;

		// Capitalizes only the first character, with an English locale so the case mapping doesn't
		// depend on the default locale: name becomes Name.
		String capped =
			name.substring(0, 1).toUpperCase(Locale.ENGLISH) +
				name.substring(1);

		outer:
		for (current=c; current != oc && current != null; ) {
			Method[] methods = current.getDeclaredMethods();
			int i, nargs, len=methods.length;
			
			for (i=0; i<len; i++) {
				n = methods[i];
				nargs = n.getParameterTypes().length;

				if (nargs >= minArgs &&
				    nargs <= maxArgs &&
				    methodMatches(n.getName(), capped, pre)
				) {
					m = n;
					break outer;
				}
			}

			current = current.getSuperclass();
		}

		// Stored even when m is null, which the containsKeyK check above relies on.
		clsMap.put(name, m);

		return m;
	}

	/**
	 * Unlike methodForProperty, builds the whole attribute-to-getter map for c on first use, from
	 * public getters only, and returns null for an unknown name.
	 */
	public Method getterForProperty(Class c, String name) {
		MapK<String, Method> clsMap;
		clsMap = getters.getK(c);
		if (clsMap == null) {
			clsMap = new HashMapK<String, Method>();

			Method[] meths = gettersForClass(c);
			int len = meths.length;
			for (int i=0; i<len; i++) {
				clsMap.put(attributeNameFromGetter(meths[i]), meths[i]);
			}

			getters.put(c, clsMap);
		}
		return clsMap.getK(name);
	}

	/**
	 * Collects public zero-argument methods named get plus at least one more character, skipping
	 * those declared by Object such as getClass. Each one is looked up again with getMethod, which
	 * picks one method per name, so covariant duplicates from getMethods collapse in the set.
	 * Lookup failures are printed and skipped. The sorted array is cached, and the same array is
	 * returned on every later call.
	 */
	public Method[] gettersForClass(Class<?> c) {
		Method[] m = allGetters.getK(c);
		if (m == null) {
			Set<Method> ml = new HashSet<Method>();

			Method[] methods = c.getMethods();
			Method n;
			int len=methods.length;
			for (int i=0; i<len; ++i) {
				n = methods[i];
				if (n.getDeclaringClass() == Object.class) continue;

				if (n.getParameterTypes().length == 0) {
					String nm = n.getName();
					if (nm.startsWith("get") && nm.length() > 3) {
						try {
							ml.add(c.getMethod(nm));
						}
						catch (SecurityException e) {
							e.printStackTrace();
						}
						catch (NoSuchMethodException e) {
							e.printStackTrace();
						}
					}
				}
			}
			m = ml.toArray(new Method[ml.size()]);
			Arrays.sort(m, methodComparator);
			allGetters.put(c, m);
		}
		return m;
	}

	/**
	 * Case-insensitive membership in trueStrings: with the defaults, YES and T are true, while no,
	 * false and the empty string are false.
	 */
	public boolean parseBoolean(String assertion) {
		int i, len = trueStrings.length;
		for (i=0; i<len; i++) {
			if (assertion.equalsIgnoreCase(trueStrings[i])) return true;
		}
		return false;
	}

	/**
	 * Builds a new lenient SimpleDateFormat on each call, so no formatter is shared between calls.
	 * Example: for 01/02/2020 10:30, MM/dd/yyyy reads only the first 10 characters and is
	 * remembered, the patterns with seconds fail at the missing colon, and MM/dd/yyyy HH:mm
	 * consumes all 16 characters and is returned.
	 */
	protected Date parseDateTime(String datetime) {
		SimpleDateFormat sdf = new SimpleDateFormat(dateStrings[0], Locale.US);
		sdf.setLenient(true);

		int i = 0, len = dateStrings.length;
		Date first = null;

		while (true) {
			// The first pattern in list order that consumes the whole text wins. Failing that,
			// the first pattern that matches a leading part of the text is used. Returns null
			// when no pattern fits.
			ParsePosition pp = new ParsePosition(0);
			Date d = sdf.parse(datetime, pp);
			if (d != null) {
				if (pp.getIndex() == datetime.length()) return d;
				if (first == null) first = d;
			}
			if (++i == len) return first;
			sdf.applyLocalizedPattern(dateStrings[i]);
		}
	}

	/**
	 * Removes everything from a property. A zero-argument remover is called once; a one-argument
	 * remover is called once per current value, read through the getter. Map values or Collection
	 * elements are copied first, so the remover can change the underlying collection while the
	 * loop runs. A null value, or a value of any other kind, removes nothing.
	 */
	public void removeProperty(Object o, String attr)
		throws NoSuchMethodException, InvocationTargetException
	{
		Class c = o.getClass();
		Method m = removerForProperty(c, attr);

		if (m == null) throw new NoSuchMethodException(attr);
		try {
			if (m.getParameterTypes().length == 0) {
				invoke(o, m);
			}
			else {
				Method g = getterForProperty(c, attr);
				if (g == null) throw new NoSuchMethodException(
					"There is no method to get the values for the " + attr + " attribute for removal."
				);
				Object set = invoke(o, g);

				if (set != null) {
					Iterator i = null;
					if (set instanceof Map) {
						i = new ArrayList(((Map)set).values()).iterator();
					}
					else if (set instanceof Collection) {
						i = new HashSet((Collection)set).iterator();
					}
					if (i != null) {
						while (i.hasNext()) {
							invoke(o, m, i.next());
						}
					}
				}
			}
		}
		catch (IllegalAccessException iae) {
			throw new NoSuchMethodException(attr);
		}
	}

	/**
	 * Accepts removers taking zero or one argument, which removeProperty tells apart.
	 */
	private Method removerForProperty(Class c, String name) {
		return methodForProperty(c, name, removerPrefix, removers, 0, 1);
	}

	/**
	 * Follows a dotted path such as owner.name, one getter per segment. When the current object is
	 * a Collection, its first element in iteration order is used; an empty collection, or a null
	 * at any step, yields null. Example: for owner.name, end is 5 and owner is read; then end is
	 * -1, name is read and the loop stops.
	 */
	public Object getProperty(Object o, String nm)
		throws IllegalArgumentException, NoSuchMethodException, InvocationTargetException
	{
		Object[] args = new Object[0];

		String attr=null;
		Method m;
		int start=0, end;

		try {
			while (true) {
				if ((end = nm.indexOf('.', start)) < 0) {
					attr = nm.substring(start);
				}
				else {
					attr = nm.substring(start, end);
				}
				start = end + 1;

				if (o instanceof Collection) {
					Collection c = (Collection)o;
					if (c.size() <= 0) return null;
					o = c.iterator().next();
				}

				m = getterForProperty(o.getClass(), attr);
				if (m == null) throw new NoSuchMethodException(attr);
				o = invoke(o, m, args);

				if (o == null) return null;
				if (end <= 0) break;
			}
		}
		catch (IllegalAccessException e) {
			throw new NoSuchMethodException(attr);
		}

		return o;
	}

	/**
	 * Works on declared types only: each segment before the last replaces tc with its getter's
	 * return type, so a List-typed segment makes the next getter lookup run on List itself, not on
	 * its elements. The answer is the return type of the last segment's getter.
	 */
	public Class getPropertyType(Class tc, String nm)
		throws NoSuchMethodException
	{
		String attr;
		Method m;
		int start=0, end;

		while (true) {
			if ((end = nm.indexOf('.', start)) > 0)	{
				attr = nm.substring(start, end);
				start = end + 1;
				m = getterForProperty(tc, attr);
				if (m == null) throw new NoSuchMethodException(attr);

				tc = m.getReturnType();
				if (tc == null) return null;

			}
			else break;
		}

		m = getterForProperty(tc, nm.substring(start));
		if (m == null) throw new NoSuchMethodException(nm.substring(start));

		return m.getReturnType();
	}

	/* BEGIN: this group probably isn't well optimized (yet?).
	 */

	public void setProperty(Object o, String attr, Object v)
		throws IllegalArgumentException, NoSuchMethodException, InvocationTargetException
	{
		// Calls the setter for attr after adapting v to its parameter type. With no setter, it
		// falls back to addProperty only when the property's declared type is a Collection and its
		// current value is null or empty; getPropertyType throws NoSuchMethodException if there is
		// no getter either.
		Method m = setterForProperty(o.getClass(), attr);

		if (m == null) {
			/* Do an add as a fallback? */
			if (Collection.class.isAssignableFrom(getPropertyType(o.getClass(), attr))) {
				Object old = getProperty(o, attr);
				if (old == null || ((Collection)old).size() == 0) {
					addProperty(o, attr, v);
					return;
				}
			}
			throw new NoSuchMethodException(attr);
		}

		try {
			// null is passed through unconverted, and values already assignable to the parameter
			// type are passed unchanged.
			if (v != null) {
				Class typ = m.getParameterTypes()[0];

				if (!typ.isAssignableFrom(v.getClass())) {
					// For Collection parameters, a Collection value is copied into an ArrayList or
					// a HashSet when that fits typ, and a single value is wrapped in a one-element
					// list or set. For a typ such as SortedSet neither fits, and v is left as it
					// is.
					if (Collection.class.isAssignableFrom(typ)) {
						if (v instanceof Collection) {
							if (typ.isAssignableFrom(List.class)) {
								v = new ArrayList((Collection)v);
							}
							else if (typ.isAssignableFrom(Set.class)) {
								v = new HashSet((Collection)v);
							}
						}
						else if (typ.isAssignableFrom(List.class)) {
							ArrayList a = new ArrayList(1);
							a.add(v);
							v = a;
						}
						else if (typ.isAssignableFrom(Set.class)) {
							HashSet a = new HashSet(1);
							a.add(v);
							v = a;
						}
					}
					else if (typ.isArray()
						&& !isBasicProperty(typ)
						&& !v.getClass().isArray()
					) {
						// For arrays of object components, a Collection becomes an array of the
						// component type and a single value becomes a one-element array.
						// isBasicProperty keeps primitive arrays out of this branch, so a String
						// for an int[] parameter goes to valueForClass below.
						if (v instanceof Collection) {
							v = ((Collection)v).toArray((Object[])
								Array.newInstance(
									typ.getComponentType(),
									((Collection)v).size()
								)
							);
						}
						else {
							Object a = Array.newInstance(typ.getComponentType(), 1);
							Array.set(a, 0, v);
							v = a;
						}
					}
					else if (v instanceof String) {
						// Other mismatched values are left unchanged, so m.invoke raises an
						// IllegalArgumentException for them.
						v = valueForClass(typ, (String)v);
					}
				}
			}
			invoke(o, m, v);
		}
		catch (IllegalArgumentException iae) {
			throw iae;
		}
		catch (IllegalAccessException e) {
			throw new NoSuchMethodException(attr);
		}
	}

	/**
	 * Calls the adder once per element when v is a Collection, otherwise once with v. A String is
	 * first converted to the adder's parameter type, and if that conversion produces a Collection,
	 * its elements are added one by one.
	 */
	public void addProperty(Object o, String attr, Object v)
		throws IllegalArgumentException, NoSuchMethodException, InvocationTargetException
	{
		Method m = adderForProperty(o.getClass(), attr);
		if (m == null) throw new NoSuchMethodException(attr);
		try {
			if (v instanceof String) {
				v = valueForClass(m.getParameterTypes()[0], (String)v);
			}
			if (v instanceof Collection) {
				Iterator i = ((Collection)v).iterator();

				while (i.hasNext()) {
					invoke(o, m, i.next());
				}
			}
			else {
				invoke(o, m, v);
			}
		}
		catch (IllegalAccessException e) {
			throw new NoSuchMethodException(attr);
		}
	}

	/**
	 * Works like addProperty, but with the remover found for attr.
	 */
	public void removeProperty(Object o, String attr, Object v)
		throws IllegalArgumentException, NoSuchMethodException, InvocationTargetException
	{
		Method m = removerForProperty(o.getClass(), attr);
		if (m == null) throw new NoSuchMethodException(attr);
		try {
			if (v instanceof String) {
				v = valueForClass(m.getParameterTypes()[0], (String)v);
			}
			if (v instanceof Collection) {
				Iterator i = ((Collection)v).iterator();

				while (i.hasNext()) {
					invoke(o, m, i.next());
				}
			}
			else {
				invoke(o, m, v);
			}
		}
		catch (IllegalAccessException e) {
			throw new NoSuchMethodException(attr);
		}
	}

	/**
	 * Only one-argument methods qualify as setters.
	 */
	public Method setterForProperty(Class c, String name) {
		return methodForProperty(c, name, setterPrefix, setters, 1, 1);
	}

	public Method adderForProperty(Class c, String name) {
		/* TODO: make methodForProperty variable arguments count for this case? */
		return methodForProperty(c, name, adderPrefix, adders, 1, 1);
	}

	/* Should these only accept String? Does it really matter? */

	public boolean isBasicProperty(Class type) {
		// True for primitives, numbers, strings, dates, booleans, classes, characters, primitive
		// arrays and BasicProperty types; setProperty uses it to keep primitive arrays out of the
		// element-wrapping branch.
		return
			type.isPrimitive()										  ||
			Number.class.isAssignableFrom(type)						  ||
			String.class.isAssignableFrom(type)						  ||
			Date.class.isAssignableFrom(type)						  ||
			Boolean.class.isAssignableFrom(type)					  ||
			Class.class.isAssignableFrom(type)						  ||
			Character.class.isAssignableFrom(type)					  ||
			(type.isArray() && type.getComponentType().isPrimitive()) ||
			BasicProperty.class.isAssignableFrom(type)
				;
	}

	/**
	 * Converts text to type by checking cases in a fixed order; the first branch that fits wins.
	 * Several tests use type.isAssignableFrom, so a supertype target gets the first branch it
	 * accepts: Object gets the String back, and Number gets a Double. Wrapper types map the empty
	 * string to null. Primitive numeric types hand it to valueOf, which throws, and a primitive
	 * boolean gets false.
	 */
	public Object valueForClass(Class type, String v)
		throws IllegalArgumentException
	{
		/* Warn: Be carefull about how much you add to the validation/transformation here.
		 *       You'll want to be tried not to handle any cases you could get
		 *       fancier about later by catching an IllegalArgumentException in your action.
		 */

		if (v == null) return v;

		// Tries the exact constant name first, then the upper-cased text, so red finds RED; if
		// neither exists, the second IllegalArgumentException propagates.
		if (type.isEnum()) {
			try {
				return Enum.valueOf(type, v);
			}
			catch (IllegalArgumentException e) {
				return Enum.valueOf(type, v.toUpperCase(Locale.ENGLISH));
			}
		}

		if (type.isAssignableFrom(String.class)) {
			return v;
		}

		// parseDateTime returns null when no pattern fits, so a Date target can receive null.
		if (type.isAssignableFrom(Date.class)) {
			return parseDateTime(v);
		}

		if (type.isAssignableFrom(Timestamp.class)) {
			return new Timestamp(parseDateTime(v).getTime());
		}

		if (type == Double.TYPE) return Double.valueOf(v);
		if (type.isAssignableFrom(Double.class)) {
			return v.length() == 0 ? null : Double.valueOf(v);
		}

		if (type == Long.TYPE) return Long.valueOf(v);
		if (type.isAssignableFrom(Long.class)) {
			return v.length() == 0 ? null : Long.valueOf(v);
		}

		if (type == Integer.TYPE) return Integer.valueOf(v);
		if (type.isAssignableFrom(Integer.class)) {
			return v.length() == 0 ? null : Integer.valueOf(v);
		}

		if (type == Short.TYPE) return Short.valueOf(v);
		if (type.isAssignableFrom(Short.class)) {
			return v.length() == 0 ? null : Short.valueOf(v);
		}

		if (type == Byte.TYPE) return Byte.valueOf(v);
		if (type.isAssignableFrom(Byte.class)) {
			return v.length() == 0 ? null : Byte.valueOf(v);
		}

		if (type == Float.TYPE) return Float.valueOf(v);
		if (type.isAssignableFrom(Float.class)) {
			return v.length() == 0 ? null : Float.valueOf(v);
		}

		if (type == Character.TYPE) return new Character(v.charAt(0));
		if (type.isAssignableFrom(Character.class)) {
			return v.length() == 0 ? null : new Character(v.charAt(0));
		}

		// Text not found in trueStrings gives false rather than an error.
		if (type == Boolean.TYPE) return Boolean.valueOf(parseBoolean(v));
		if (type.isAssignableFrom(Boolean.class)) {
			return v.length() == 0 ? null : new Boolean(parseBoolean(v));
		}

		// char[] takes the characters directly; the other primitive arrays go to the Hex decoders,
		// matching the Hex.encodeToString calls in stringForObject.
		if (type.isArray()) {
			Class eType = type.getComponentType();

			if (eType == Character.TYPE) {
				return v.toCharArray();
			}

			if (eType == Byte.TYPE) {
				return Hex.decodeBytes(v);
			}

			if (eType == Short.TYPE) {
				return Hex.decodeShorts(v);
			}

			if (eType == Integer.TYPE) {
				return Hex.decodeInts(v);
			}

			if (eType == Long.TYPE) {
				return Hex.decodeLongs(v);
			}

			if (eType == Double.TYPE) {
				return Hex.decodeDoubles(v);
			}

			if (eType == Float.TYPE) {
				return Hex.decodeFloats(v);
			}
		}

		// A class name that is not found falls through to the constructor search below.
		if (type.isAssignableFrom(Class.class)) {
			try {
				return Class.forName(v);
			}
			catch (ClassNotFoundException cnfe){
			}
		}

		// Last resort: a one-String static factory or constructor, such as new BigDecimal("1.5").
		// Its parameter is String, so the recursive valueForClass call returns v unchanged.
		Member con = constructorForClass(type, null, 1);
		if (con != null) {
			try {
				if (con instanceof Constructor) {
					return ((Constructor)con).newInstance(
						valueForClass(((Constructor)con).getParameterTypes()[0], v)
					);
				}
				else {
					return ((Method)con).invoke(
						null, valueForClass(((Method)con).getParameterTypes()[0], v)
					);
				}
			}
			catch (Exception e) {
				// A failure that has a message is reported with that message; one without a
				// message falls through to the generic error below.
				if (e.getMessage() != null) {
					throw new IllegalArgumentException(
						"The following error occurred converting \"" +
						v + "\" to a " + Strings.englify(type) + ": " + e.getMessage()
					);
				}
			}
		}

		throw new IllegalArgumentException(
			"\"" + v + "\" can not be converted to a " + Strings.englify(type) + "."
		);
	}

	/* END: this group probably isn't well optimized (yet?).
	 */

	public String getString(Object o, String nm)
		throws IllegalArgumentException, NoSuchMethodException, InvocationTargetException
	{
		// Reads a dotted property path and renders the value with stringForObject; a null at any
		// step gives null.
		return stringForObject(getProperty(o, nm));
	}

	/**
	 * Reverse of valueForClass for the types it handles: a char array becomes its text, other
	 * primitive arrays go to Hex.encodeToString, a Class gives its name, and anything else gives
	 * its toString.
	 */
	public String stringForObject(Object o) {
		if (o == null) return null;

		Class c = o.getClass();

		if (c.isArray()) {
			Class eType = c.getComponentType();

			if (eType == Character.TYPE) {
				return new String((char[])o);
			}

			if (eType == Byte.TYPE) {
				return Hex.encodeToString((byte[])o);
			}

			if (eType == Short.TYPE) {
				return Hex.encodeToString((short[])o);
			}

			if (eType == Integer.TYPE) {
				return Hex.encodeToString((int[])o);
			}

			if (eType == Long.TYPE) {
				return Hex.encodeToString((long[])o);
			}

			if (eType == Float.TYPE) {
				return Hex.encodeToString((float[])o);
			}

			if (eType == Double.TYPE) {
				return Hex.encodeToString((double[])o);
			}
		}

		if (c.isPrimitive()) return o.toString();

		if (o instanceof Class) {
			return ((Class)o).getName();
		}

		return o.toString();
	}
}
