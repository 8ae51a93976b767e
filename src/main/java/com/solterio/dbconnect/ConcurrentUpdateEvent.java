package com.solterio.dbconnect;

import java.util.EventObject;

/**
 * Tells of a concurrent (or potential concurrent) update. The action to take starts as the
 * default action; 1 aborts the update and any other value forces it.
 */
public class ConcurrentUpdateEvent extends EventObject
{
	private final Object objectID;
	private final int defaultAction;
	private final Long localLastModifiedTime;
	private final Long remoteLastModifiedTime;
	private int actionToTake;

	public ConcurrentUpdateEvent(Object objectID, Object database, int defaultAction, Long localLastModifiedTime, Long remoteLastModifiedTime)
	{
		super(database);
		this.objectID = objectID;
		this.defaultAction = defaultAction;
		this.localLastModifiedTime = localLastModifiedTime;
		this.remoteLastModifiedTime = remoteLastModifiedTime;
		this.actionToTake = defaultAction;
	}

	public Object getObjectID()
	{
		return objectID;
	}

	public Object getDatabase()
	{
		return getSource();
	}

	public int getDefaultAction()
	{
		return defaultAction;
	}

	public Long getLocalLastModifiedTime()
	{
		return localLastModifiedTime;
	}

	public Long getRemoteLastModifiedTime()
	{
		return remoteLastModifiedTime;
	}

	public int getActionToTake()
	{
		return actionToTake;
	}

	public void setActionToTake(int actionToTake)
	{
		this.actionToTake = actionToTake;
	}
}
