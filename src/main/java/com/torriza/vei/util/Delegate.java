/*
 * On each call, the proxy looks up a public method of the handler with the same name and parameter
 * types. If it finds one that the handler does not inherit unchanged from Object, the call runs on
 * the handler; otherwise the interface method runs on the delegate. An exception thrown by the
 * chosen method reaches the caller unwrapped.
 */
package com.torriza.vei.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Proxies that let a handler take over some methods of an object.
 */
public final class Delegate {

	private Delegate() {
	}

	/**
	 * @return a proxy with every interface of the delegate and of the handler: a method the
	 *         handler has (by name and parameter types, Object's own methods aside) runs on the
	 *         handler, any other on the delegate
	 */
	@SuppressWarnings("unchecked")
	public static <T> T create(final T delegate, final Object handler) {
		// The LinkedHashSet drops interfaces that both classes share, because Proxy refuses a
		// repeated interface.
		Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
		addInterfaces(delegate.getClass(), interfaces);
		addInterfaces(handler.getClass(), interfaces);
		return (T) Proxy.newProxyInstance(delegate.getClass().getClassLoader(), interfaces.toArray(new Class<?>[0]),
				(proxy, method, args) -> {
					Method target = method;
					Object on = delegate;
					try {
						Method m = handler.getClass().getMethod(method.getName(), method.getParameterTypes());
						if (m.getDeclaringClass() != Object.class) {
							target = m;
							on = handler;
						}
					} catch (NoSuchMethodException e) {
						// the delegate's
					}
					try {
						return target.invoke(on, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	/**
	 * Walks up the superclass chain, because getInterfaces returns only the interfaces a class
	 * names itself.
	 */
	private static void addInterfaces(Class<?> c, Set<Class<?>> interfaces) {
		for (; c != null; c = c.getSuperclass()) {
			for (Class<?> i : c.getInterfaces()) {
				interfaces.add(i);
			}
		}
	}
}
