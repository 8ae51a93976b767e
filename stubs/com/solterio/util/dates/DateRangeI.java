/*
 * Stand-in for DateRangeI of the calendar component's utility library, which cannot be had here.
 * Only the members dbconnect calls.
 */
package com.solterio.util.dates;

import java.util.Locale;
import java.util.TimeZone;

public interface DateRangeI
{
	long getStartMillis();

	long getEndMillis();

	TimeZone getTimeZone();

	Locale getLocale();

	boolean getHasDate();

	boolean getHasTime();
}
