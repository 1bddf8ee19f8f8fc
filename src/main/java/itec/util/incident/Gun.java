/*
 * fire looks up a method by reflection for each victim and calls it with the event, in the order
 * the victims were added. methodFor searches only methods declared on interfaces, walking up the
 * superclass chain. It returns the first one-argument method whose parameter type accepts the
 * event.
 */
package itec.util.incident;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EventObject;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fires events at listeners ("victims"). Each victim gets the event through its public method
 * that takes one argument of the event's type.
 */
public class Gun {
	private final CopyOnWriteArrayList<Object> victims = new CopyOnWriteArrayList<Object>();

	public void addVictim(Object victim) {
		// Adding the same victim twice has no effect.
		victims.addIfAbsent(victim);
	}

	public void removeVictim(Object victim) {
		victims.remove(victim);
	}

	public void fire(EventObject event) {
		// The copy-on-write list lets victims be added or removed during a fire without changing
		// the current round.
		for (Object victim : victims) {
			Method m = methodFor(victim.getClass(), event.getClass());
			if (m == null)
				throw new IllegalArgumentException(victim.getClass().getName() + " takes no " + event.getClass().getName());
			try {
				m.invoke(victim, event);
			} catch (InvocationTargetException e) {
				Throwable t = e.getTargetException();
				// Runtime exceptions thrown by the victim reach the caller unwrapped; checked ones
				// are wrapped in a RuntimeException.
				throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static Method methodFor(Class<?> victim, Class<?> event) {
		for (Class<?> i : victim.getInterfaces()) {
			for (Method m : i.getMethods()) {
				// The first method whose parameter accepts the event wins, so an interface method
				// taking EventObject catches every event.
				if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isAssignableFrom(event))
					return m;
			}
		}
		// Returns null once the chain passes Object.
		return victim.getSuperclass() == null ? null : methodFor(victim.getSuperclass(), event);
	}
}
