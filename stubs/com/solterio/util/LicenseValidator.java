/*
 * Stand-in for LicenseValidator of the calendar component's utility library, which cannot be had
 * here. It always refuses a licence, so dbconnect runs in its evaluation mode. It stands for
 * version 5.6.4 of the calendar component.
 */
package com.solterio.util;

public final class LicenseValidator
{
	private LicenseValidator()
	{
	}

	/** Always false: this stand-in accepts no licence.
	 */
	public static boolean isLicenseValid(String product)
	{
		return false;
	}

	public static String getComponentVersion()
	{
		return "5.6.4";
	}

	public static int getComponentVersionInt()
	{
		return 564;
	}
}
