/*
 * Base for enumerated constants that register themselves per concrete subclass when built with the
 * two-argument constructor. That constructor files each instance in a name map and in an array
 * kept sorted by index, rejecting duplicate names or indices. valueOf then finds constants by name
 * or by binary search on index. Equality and hash code rest only on the concrete class and the
 * index.
 */
package itec.util;

import itec.xml.IXAware;
import itec.xml.IXDefaultInfo;
import itec.xml.IXInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class EnumeratedType implements IXAware {

	private String name;

	private int index;

	/**
	 * Per subclass, an array sorted by ascending index; each registration replaces it with a new
	 * array one element longer.
	 */
	private static MapK<Class<? extends EnumeratedType>, EnumeratedType[]> values = new HashMapK<Class<? extends EnumeratedType>, EnumeratedType[]>();
	private static MapK<Class<? extends EnumeratedType>, MapK<String, ? extends EnumeratedType>> valueByName = new HashMapK<Class<? extends EnumeratedType>, MapK<String, ? extends EnumeratedType>>();

	/**
	 * One descriptor shared by every subclass, built on the first ixinfo call.
	 */
	private static IXInfo info;

	public IXInfo ixinfo() {
		if (info == null) {
			info = new IXDefaultInfo(new String[] { "name" }, new int[] { 2 }, new String[] {
					"name" });
		}
		return info;
	}

	protected EnumeratedType() {
	}

	/**
	 * Registers nothing, so such an instance is absent from valuesForClass and valueOf.
	 */
	protected EnumeratedType(String name) {
		this.name = name;
	}

	@SuppressWarnings("unchecked")
	public static <T extends EnumeratedType> List<T> valuesForClass(Class<T> c) {
		T[] classValues = (T[]) values.getK(c);
		// A fixed-size view of the current array; later registrations replace that array, so the
		// returned list does not grow.
		return classValues == null ? new ArrayList<T>() : Arrays.asList(classValues);
	}

	@SuppressWarnings("unchecked")
	private static <T extends EnumeratedType> MapK<String, T> valuesForClassByName(Class<T> c) {
		MapK<String, T> classValues = (MapK<String, T>) valueByName.getK(c);
		if (classValues == null) {
			valueByName.put(c, classValues = new HashMapK<String, T>());
		}
		return classValues;
	}

	@SuppressWarnings("unchecked")
	protected EnumeratedType(int index, String name) {
		this.index = index;
		this.name = name;
		Class<EnumeratedType> c = (Class<EnumeratedType>) getClass();
		// Names are keyed per concrete class, so two subclasses may use the same name.
		if (valuesForClassByName(c).put(name, this) != null) {
			throw new RuntimeException("Duplicate " + getClass().getName() + ": " + name);
		}
		EnumeratedType[] values = EnumeratedType.values.getK(c);
		if (values != null) {
			int i;
			int size = values.length;
			// Scans down from the highest index; i stops at the last element with a smaller index,
			// or -1. With indices 1, 3, 5 and a new 4, i stops at 1, the new element goes to slot
			// 2, slots 0 and 1 are copied before it and 5 moves to slot 3.
			for (i = size; --i >= 0;) {
				int oi = values[i].index;
				if (oi == index)
					throw new RuntimeException("Duplicate index " + index + " for " + c.getName() + ": " + name);
				if (oi < index) {
					break;
				}
			}
			EnumeratedType[] newvalues = new EnumeratedType[size + 1];
			newvalues[++i] = this;
			if (i > 0)
				System.arraycopy(values, 0, newvalues, 0, i);
			if (size > i)
				System.arraycopy(values, i, newvalues, i + 1, size - i);
			values = newvalues;
		} else {
			values = new EnumeratedType[] { this };
		}
		EnumeratedType.values.put(c, values);
	}

	public static <T extends EnumeratedType> Iterator<T> iteratorForClass(Class<T> c) {
		return valuesForClass(c).iterator();
	}

	/**
	 * @exception IllegalArgumentException
	 *                if name does not exist
	 */
	protected static <T extends EnumeratedType> T valueOf(Class<T> c, String name) throws IllegalArgumentException {
		T e = valuesForClassByName(c).getK(name);
		if (e == null)
			throw new IllegalArgumentException("Enumerated constant " + name + " does not exist for enumerated class "
					+ c.getName());
		return e;
	}

	/**
	 * @exception IllegalArgumentException
	 *                if index does not exist
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends EnumeratedType> T valueOf(Class<T> c, int index) throws IllegalArgumentException {
		// A negative index or a class with no registered constants gives null, which matches
		// indexOf returning -1 for null.
		if (index < 0)
			return null;
		T[] values = (T[]) EnumeratedType.values.getK(c);
		if (values == null)
			return null;
		int low = 0;
		int high = values.length - 1;
		while (low <= high) {
			// Binary search over the sorted array; low + (high - low) / 2 keeps mid from
			// overflowing.
			int mid = low + ((high - low) / 2);
			T e = values[mid];
			int ci = ((EnumeratedType) e).index;
			if (ci == index)
				return e;
			if (ci < index) {
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}
		throw new IllegalArgumentException("Enumerated constant index " + index
				+ " does not exist for enumerated class " + c.getName());
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	public int getIndex() {
		return index;
	}

	public static int indexOf(EnumeratedType type) {
		return type == null ? -1 : type.getIndex();
	}

	public int hashCode() {
		return index;
	}

	public boolean equals(Object o) {
		// Names are ignored, and constants of different subclasses are never equal even when their
		// indices match.
		return o != null && getClass() == o.getClass() && index == ((EnumeratedType) o).getIndex();
	}
}
