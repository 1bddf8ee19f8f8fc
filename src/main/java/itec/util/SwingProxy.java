/*
 * Builds a dynamic proxy for one interface. Its handler decides, for each call, whether to run the
 * target directly, queue the call, or block until the event thread has run it.
 */
package itec.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.swing.SwingUtilities;

/**
 * Wraps a listener so that its methods always run on the Swing event thread, whichever thread
 * calls them. Calls of void methods from other threads are queued; the others wait for the result.
 */
public class SwingProxy {
	private SwingProxy() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T proxy(Class<T> type, final T target) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
				// Object methods such as equals and toString run on the caller's thread, as do
				// calls already on the event thread; this also keeps invokeAndWait from being
				// called on that thread, where it throws.
				if (method.getDeclaringClass() == Object.class || SwingUtilities.isEventDispatchThread())
					return call(method, args);
				if (method.getReturnType() == void.class) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								call(method, args);
							} catch (Throwable t) {
								// Nobody waits for a queued call, so its failure is rethrown on
								// the event thread, wrapped in a RuntimeException.
								throw new RuntimeException(t);
							}
						}
					});
					return null;
				}
				// One-element arrays let the Runnable hand the result or the target's exception
				// back to the waiting thread, which throws that exception itself.
				final Object[] result = new Object[1];
				final Throwable[] failure = new Throwable[1];
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						try {
							result[0] = call(method, args);
						} catch (Throwable t) {
							failure[0] = t;
						}
					}
				});
				if (failure[0] != null)
					throw failure[0];
				return result[0];
			}

			private Object call(Method method, Object[] args) throws Throwable {
				try {
					return method.invoke(target, args);
				} catch (InvocationTargetException e) {
					// Unwrapping lets callers see the target's own exception instead of the
					// reflection wrapper.
					throw e.getTargetException();
				}
			}
		});
	}
}
