package com.solterio.dbconnect;

import java.util.EventListener;

/**
 * Told when a row was changed by someone else since it was read. The listener may set the action
 * to take on the event.
 */
public interface ConcurrentUpdateListener extends EventListener
{
	void cuncurrentUpdateOccured(ConcurrentUpdateEvent e);
}
