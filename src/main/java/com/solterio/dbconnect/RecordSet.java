package com.solterio.dbconnect;

import java.util.Map;

/** The records returned by a read, and the change mark that they were read at.
 */
public class RecordSet
{
	private final Map[] records;
	private final Number changeMark;

	public RecordSet(Map[] records, Number changeMark)
	{
		this.records = records;
		this.changeMark = changeMark;
	}

	/** Returns one map per record, with column names as keys.
	 */
	public Map[] getRecords()
	{
		return records;
	}

	/** Returns the mark to give the next read, so that it reads only what changed after this one.
	 */
	public Number getChangeMark()
	{
		return changeMark;
	}
}
