/*
 * Stand-in for ExceptionEvent of the calendar component's utility library, which cannot be had
 * here.
 */
package com.solterio.util;

import java.util.EventObject;

public class ExceptionEvent extends EventObject
{
	private final String message;
	private final Exception exception;

	public ExceptionEvent(Object source, String message, Exception exception)
	{
		super(source);
		this.message = message;
		this.exception = exception;
	}

	public String getMessage()
	{
		return message;
	}

	public Exception getException()
	{
		return exception;
	}
}
