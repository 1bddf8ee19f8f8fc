/*
 * Lets generic code get instances of T through newObject without naming their class.
 */
package itec.util;

/**
 * Makes new objects of one type.
 */
public interface Factory<T> {
	T newObject();
}
