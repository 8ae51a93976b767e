/*
 * Stand-in for ActivitySubscription of the calendar component (the host), which cannot be had here.
 * A subscribed date range.
 */
package com.solterio.calendar.activity.iofilter;

import com.solterio.util.dates.ImmutableDateRange;

public class ActivitySubscription
{
	private final ImmutableDateRange dateRange;

	public ActivitySubscription(ImmutableDateRange dateRange)
	{
		this.dateRange = dateRange;
	}

	public ImmutableDateRange getDateRange()
	{
		return dateRange;
	}
}
