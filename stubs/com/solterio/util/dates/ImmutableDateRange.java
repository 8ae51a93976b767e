/*
 * Stand-in for ImmutableDateRange of the calendar component's utility library, which cannot be had
 * here. A plain value holder with the seven-argument constructor dbconnect calls.
 */
package com.solterio.util.dates;

import java.util.Locale;
import java.util.TimeZone;

public class ImmutableDateRange implements DateRangeI
{
	private final long startMillis;
	private final long endMillis;
	/** Kept as given; the host's meaning of this flag is not modelled by the stand-in. */
	private final boolean flag;
	private final TimeZone timeZone;
	private final Locale locale;
	private final boolean hasDate;
	private final boolean hasTime;

	public ImmutableDateRange(long startMillis, long endMillis, boolean flag, TimeZone timeZone, Locale locale, boolean hasDate, boolean hasTime)
	{
		this.startMillis = startMillis;
		this.endMillis = endMillis;
		this.flag = flag;
		this.timeZone = timeZone;
		this.locale = locale;
		this.hasDate = hasDate;
		this.hasTime = hasTime;
	}

	public long getStartMillis()
	{
		return startMillis;
	}

	public long getEndMillis()
	{
		return endMillis;
	}

	public TimeZone getTimeZone()
	{
		return timeZone;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public boolean getHasDate()
	{
		return hasDate;
	}

	public boolean getHasTime()
	{
		return hasTime;
	}

	public String toString()
	{
		return startMillis + "-" + endMillis;
	}
}
