/*
 * Keeps one manager for the whole process and a weakly held set of registered consumers.
 * Registering adds the consumer and then calls supply on it, which a subclass overrides to hand
 * over what it holds. Later, the subclass reaches every registered consumer of a type through
 * getConsumers. The first constructor call fixes the instance, so a subclass must be made before
 * anything calls getInstance, or its constructor throws.
 */
package com.torriza.consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The one place where the parts of the program register to be handed the shared things they
 * consume. Subclasses hand them over: at once on registration, and again whenever they change.
 * Consumers are held weakly, so a consumer that is no longer used elsewhere drops out.
 */
public class ConsumerManager
{
	private static ConsumerManager instance;

	private final Set<Object> consumers = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

	/**
	 * Makes this the program's consumer manager.
	 * 
	 * @throws IllegalStateException if there already is one
	 */
	protected ConsumerManager()
	{
		// Locks on the class, the same monitor that getInstance holds, so a constructor and
		// getInstance cannot both make an instance.
		synchronized (ConsumerManager.class)
		{
			if (instance != null)
				throw new IllegalStateException("Only one ConsumerManager allowed in a VM.");
			instance = this;
		}
	}

	/**
	 * @return the program's consumer manager; a plain one is made if none was made before
	 */
	public static synchronized ConsumerManager getInstance()
	{
		if (instance == null)
			new ConsumerManager();
		return instance;
	}

	public void registerAsConsumer(Object consumer)
	{
		synchronized (consumers)
		{
			consumers.add(consumer);
		}
		// Called outside the lock, so supply can take its time or register other consumers.
		// Registering twice keeps one entry but supplies twice.
		supply(consumer);
	}

	public void unregisterAsConsumer(Object consumer)
	{
		synchronized (consumers)
		{
			consumers.remove(consumer);
		}
	}

	/**
	 * Hands a newly registered consumer what it consumes.
	 */
	protected void supply(Object consumer)
	{
	}

	/**
	 * @return the registered consumers of the type, as they are now
	 */
	protected <T> List<T> getConsumers(Class<T> type)
	{
		// The list is a copy, so callers may register or unregister consumers while looping over
		// it.
		List<T> list = new ArrayList<T>();
		synchronized (consumers)
		{
			for (Object c : consumers)
				if (type.isInstance(c))
					list.add(type.cast(c));
		}
		return list;
	}
}
