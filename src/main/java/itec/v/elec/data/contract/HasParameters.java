/*
 * Lets a piece of engine data hand out its parameter definitions as a set.
 */
package itec.v.elec.data.contract;

import java.util.Set;

/**
 * Engine data that holds parameter definitions.
 */
public interface HasParameters<T> {

	Set<T> getParameters();
}
