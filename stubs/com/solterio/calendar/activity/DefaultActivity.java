/*
 * Stand-in for the calendar component's concrete activity, which cannot be had here.
 */
package com.solterio.calendar.activity;

public class DefaultActivity extends AbstractActivity
{
	public DefaultActivity()
	{
	}
}
