/*
 * Lets a piece of engine data hand out its signal points as a set.
 */
package itec.v.elec.data.contract;

import java.util.Set;

/**
 * Engine data that holds signal points.
 */
public interface HasSignalPoints<T> {

	Set<T> getSignalPoints();
}
