/*
 * Stand-in for ListenerSet of the calendar component's utility library, which cannot be had here.
 * Holds listeners strongly or through WeakReferences and fires events to them.
 */
package com.solterio.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;

public class ListenerSet
{
	private final Class listenerClass;
	/** Each entry is a listener or a WeakReference to one. */
	private final ArrayList entries = new ArrayList();

	public ListenerSet(Class listenerClass)
	{
		this.listenerClass = listenerClass;
	}

	public synchronized void add(Object listener, boolean weak)
	{
		entries.add(weak ? new WeakReference(listener) : listener);
	}

	public synchronized boolean remove(Object listener)
	{
		for (Iterator it = entries.iterator(); it.hasNext();)
		{
			if (get(it.next()) == listener)
			{
				it.remove();
				return true;
			}
		}
		return false;
	}

	/** Returns the number of live listeners; collected weak ones are dropped.
	 */
	public synchronized int size()
	{
		return live().size();
	}

	/** Iterates over a snapshot of the live listeners.
	 */
	public synchronized Iterator iterator()
	{
		return live().iterator();
	}

	/** Calls, on every live listener, the method of the listener class that takes this event.
	 */
	public void fireEvent(EventObject e)
	{
		Method method = null;
		Method[] methods = listenerClass.getMethods();
		for (int i = 0; i < methods.length && method == null; i++)
		{
			Class[] params = methods[i].getParameterTypes();
			if (params.length == 1 && params[0].isInstance(e))
				method = methods[i];
		}
		if (method == null)
			throw new IllegalArgumentException(listenerClass + " has no method taking " + e.getClass());

		for (Iterator it = iterator(); it.hasNext();)
		{
			try
			{
				method.invoke(it.next(), new Object[] {e});
			} catch (InvocationTargetException ex)
			{
				Throwable cause = ex.getCause();
				if (cause instanceof RuntimeException) throw (RuntimeException) cause;
				if (cause instanceof Error) throw (Error) cause;
				throw new IllegalStateException(cause);
			} catch (IllegalAccessException ex)
			{
				throw new IllegalStateException(ex);
			}
		}
	}

	private ArrayList live()
	{
		ArrayList list = new ArrayList(entries.size());
		for (Iterator it = entries.iterator(); it.hasNext();)
		{
			Object listener = get(it.next());
			if (listener != null)
				list.add(listener);
			else
				it.remove();
		}
		return list;
	}

	private static Object get(Object entry)
	{
		return entry instanceof WeakReference ? ((WeakReference) entry).get() : entry;
	}
}
