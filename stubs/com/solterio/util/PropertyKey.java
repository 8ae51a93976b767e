/*
 * Stand-in for PropertyKey of the calendar component's utility library, which cannot be had here.
 * Only what dbconnect calls: one shared (interned) key per name, kept through XML and Java
 * serialization because mappings compare keys with ==.
 */
package com.solterio.util;

import com.solterio.util.io.IOUtil;

import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;

public final class PropertyKey implements Serializable
{
	private static final HashMap KEYS = new HashMap();

	static
	{
		// XML rebuilds a key through getKey, so the decoded key is the shared instance.
		IOUtil.setDelegate(PropertyKey.class, new PersistenceDelegate()
		{
			protected Expression instantiate(Object oldInstance, Encoder out)
			{
				return new Expression(oldInstance, PropertyKey.class, "getKey", new Object[] {((PropertyKey) oldInstance).name});
			}
		});
	}

	private final String name;

	private static final long serialVersionUID = 1L;

	private PropertyKey(String name)
	{
		this.name = name;
	}

	/** Returns the one key for the name, creating it the first time.
	 */
	public static PropertyKey getKey(String name)
	{
		synchronized (KEYS)
		{
			PropertyKey key = (PropertyKey) KEYS.get(name);
			if (key == null)
			{
				key = new PropertyKey(name);
				KEYS.put(name, key);
			}
			return key;
		}
	}

	public String toString()
	{
		return name;
	}

	private Object readResolve() throws ObjectStreamException
	{
		return getKey(name);
	}
}
