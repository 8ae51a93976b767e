/*
 * Stand-in for AbstractActivity of the calendar component (the host), which cannot be had here.
 * Properties live in a map; a change made with setProperty is handed to the I/O plug-ins of the
 * depository that holds the activity. Recurrences are not expanded: the affected date range reads
 * as the base date range.
 */
package com.solterio.calendar.activity;

import com.solterio.util.PropertyConsumer;
import com.solterio.util.PropertyKey;

import java.util.HashMap;

public abstract class AbstractActivity implements PropertyConsumer
{
	public static final PropertyKey PROP_ID = PropertyKey.getKey("id");
	public static final PropertyKey BASE_DATE_RANGE = PropertyKey.getKey("baseDateRange");
	public static final PropertyKey PROP_AFFECTED_DATE_RANGE = PropertyKey.getKey("affectedDateRange");
	public static final PropertyKey PROP_RECURRENCE = PropertyKey.getKey("recurrence");

	private final HashMap properties = new HashMap();

	/** The depository that holds this activity, or null. */
	ActivityDepository depository = null;

	public Object getID()
	{
		return getProperty(PROP_ID);
	}

	public synchronized Object getProperty(PropertyKey key)
	{
		return properties.get(key == PROP_AFFECTED_DATE_RANGE ? BASE_DATE_RANGE : key);
	}

	/** Sets the property and hands the change to the plug-ins of the depository holding this activity.
	 */
	public void setProperty(PropertyKey key, Object value, boolean isAdjusting)
	{
		setPropertySilent(key, value, Boolean.valueOf(isAdjusting));
		ActivityDepository dep = depository;
		if (dep != null)
			dep.fireActivityChanged(this, key, isAdjusting);
	}

	public synchronized void setPropertySilent(PropertyKey key, Object value, Boolean isAdjusting)
	{
		properties.put(key, value);
	}
}
