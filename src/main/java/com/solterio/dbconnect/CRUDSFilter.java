package com.solterio.dbconnect;

/**
 * Decides which objects a synchronizer creates, reads, updates, deletes or synchronizes.
 */
public interface CRUDSFilter
{
	/**
	 * @param o the object, such as an activity
	 * @param operation one of the <code>DataProvider.OPER_*</code> codes
	 * @return true if the operation may be done on the object
	 */
	boolean accept(Object o, int operation);
}
