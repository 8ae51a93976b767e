/*
 * Stand-in for PropertyConsumer of the calendar component's utility library, which cannot be had
 * here. Only the members dbconnect calls.
 */
package com.solterio.util;

public interface PropertyConsumer
{
	Object getProperty(PropertyKey key);

	/** Sets the property without telling anyone of the change.
	 */
	void setPropertySilent(PropertyKey key, Object value, Boolean isAdjusting);
}
