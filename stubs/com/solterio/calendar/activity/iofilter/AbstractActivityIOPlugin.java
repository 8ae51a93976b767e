/*
 * Stand-in for AbstractActivityIOPlugin of the calendar component (the host), which cannot be had
 * here. The depository hands its activity changes to these hooks.
 */
package com.solterio.calendar.activity.iofilter;

import com.solterio.calendar.activity.AbstractActivity;
import com.solterio.util.PropertyKey;

public abstract class AbstractActivityIOPlugin
{
	public abstract void activityAdded(AbstractActivity activity);

	public abstract void activityRemoved(AbstractActivity activity);

	public abstract void activityChanged(AbstractActivity activity, PropertyKey key, boolean isAdjusting);
}
