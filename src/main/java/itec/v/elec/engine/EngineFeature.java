package itec.v.elec.engine;

/**
 * Marks an optional ability of an engine, such as a test or flashing, that callers find through
 * {@link SEngine#getFeature(Class)}.
 */
public interface EngineFeature {
}
