/*
 * Stand-in for MigUtil of the calendar component's utility library, which cannot be had here.
 * Only the members dbconnect calls.
 */
package com.solterio.util;

import java.lang.reflect.Array;
import java.util.ArrayList;

public final class MigUtil
{
	private MigUtil()
	{
	}

	/** Prints a trace message to the error stream.
	 */
	public static void TRACE(String message)
	{
		System.err.println(message);
	}

	/** Null-safe equals: two nulls are equal.
	 */
	public static boolean equals(Object o1, Object o2)
	{
		return o1 == o2 || (o1 != null && o1.equals(o2));
	}

	/** Returns a new array of the same component type with o inserted at index. An index past the
	 * end appends.
	 */
	public static Object[] addToArray(Object[] array, Object o, int index)
	{
		index = Math.min(index, array.length);
		Object[] newArray = (Object[]) Array.newInstance(array.getClass().getComponentType(), array.length + 1);
		System.arraycopy(array, 0, newArray, 0, index);
		newArray[index] = o;
		System.arraycopy(array, index, newArray, index + 1, array.length - index);
		return newArray;
	}

	/** Returns a new array without o, compared by identity if identity is true, else with equals.
	 */
	public static Object[] removeFromArray(Object[] array, Object o, boolean identity)
	{
		ArrayList list = new ArrayList(array.length);
		for (int i = 0; i < array.length; i++)
		{
			if (identity ? array[i] != o : !equals(array[i], o))
				list.add(array[i]);
		}
		return list.toArray((Object[]) Array.newInstance(array.getClass().getComponentType(), list.size()));
	}

	/** Returns the class name without its package.
	 */
	public static String getSimpleClassName(Class c)
	{
		String name = c.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/** Splits the text at every delimiter, keeping empty tokens, trailing ones too.
	 */
	public static String[] toTokens(String text, char delimiter)
	{
		ArrayList tokens = new ArrayList();
		int start = 0;
		for (int i = text.indexOf(delimiter); i != -1; i = text.indexOf(delimiter, start))
		{
			tokens.add(text.substring(start, i));
			start = i + 1;
		}
		tokens.add(text.substring(start));
		return (String[]) tokens.toArray(new String[tokens.size()]);
	}
}
