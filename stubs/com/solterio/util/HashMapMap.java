/*
 * Stand-in for HashMapMap of the calendar component's utility library, which cannot be had here.
 * A map keyed by two keys.
 */
package com.solterio.util;

import java.util.HashMap;

public class HashMapMap
{
	private final HashMap outer;
	private final int innerCapacity;
	private final float innerLoadFactor;

	public HashMapMap(int outerCapacity, float outerLoadFactor, int innerCapacity, float innerLoadFactor)
	{
		outer = new HashMap(outerCapacity, outerLoadFactor);
		this.innerCapacity = innerCapacity;
		this.innerLoadFactor = innerLoadFactor;
	}

	public synchronized Object put(Object key1, Object key2, Object value)
	{
		HashMap inner = (HashMap) outer.get(key1);
		if (inner == null)
		{
			inner = new HashMap(innerCapacity, innerLoadFactor);
			outer.put(key1, inner);
		}
		return inner.put(key2, value);
	}

	public synchronized Object get(Object key1, Object key2)
	{
		HashMap inner = (HashMap) outer.get(key1);
		return inner != null ? inner.get(key2) : null;
	}
}
