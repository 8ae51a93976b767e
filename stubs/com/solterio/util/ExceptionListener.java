/*
 * Stand-in for ExceptionListener of the calendar component's utility library, which cannot be had
 * here.
 */
package com.solterio.util;

import java.util.EventListener;

public interface ExceptionListener extends EventListener
{
	void exceptionOccurred(ExceptionEvent e);
}
