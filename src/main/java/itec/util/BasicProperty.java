package itec.util;

/**
 * Marks a type that ReflectionHelper treats as a simple value, written as text rather than as a
 * nested object.
 */
public interface BasicProperty {
}
