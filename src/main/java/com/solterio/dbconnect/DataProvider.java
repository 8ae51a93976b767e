package com.solterio.dbconnect;

import com.solterio.util.ListenerSet;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/** Defines the interface and utility methods for a DataProvider
 */
public abstract class DataProvider
{

	/**
	 * Operation codes. OPER_UNDEFINED is -1 and the others run consecutively from 21000 (create)
	 * to 21005 (read to remove), so every code is distinct.
	 */
	public static final int OPER_UNDEFINED = -1;
	public static final int OPER_CREATE = 21000;
	public static final int OPER_READ = 21001;
	public static final int OPER_UPDATE = 21002;
	public static final int OPER_DELETE = 21003;
	public static final int OPER_SYNCHRONIZE = 21004;
	public static final int OPER_READ_TO_REMOVE = 21005;

	/** Creates (inserts) a new record in the underlying data store.
	 * @param creationValues Map with String property names to use as keys and property values to use as values.
	 */
	public abstract void create(Map creationValues) throws Exception;

	/** Reads records from the underlying data store that matches the supplied reading version and objects returned by the policy
	 * @param readingVersion version used when fetching objects. May be null to read the latest version.
	 * @param readPolicyValues Values to use in finding the objects.
	 */
	public abstract RecordSet read(Number readingVersion, Object[] readPolicyValues) throws Exception;

	/** Updates a single existing record in the underlying data store.
	 * @param modifyingVersion The version in which all returned objects will exist.
	 * @return true if the updated succeeded.
	 */
	public abstract boolean update(Map newValues, Number modifyingVersion) throws Exception;

	/** Deletes a single existing record in the underlying data store
	 * @return true if the delete succeeded.
	 */
	public abstract boolean delete(Object id, Number readingVersion) throws Exception;

	/** Mirrors the supplied modifying version. The supplied values reflect the data as represented by the modifying version and should thus be written to the database.
	 */
	public abstract void synchronize(Map values, Number modifyingVersion) throws Exception;

	/** Returns the version the providers will read from. May be null if it reads from the current (updated) versions.
	 */
	public abstract Number getReadTargetVersion(Object id);

	/** Returns the property mappings used by this provider.
	 */
	public abstract PropertyMappingList getPropertyMappings();

	/** Called to make the provider write items to the underlying data store.
	 */
	public abstract void flush() throws Exception;

	/** Disposes the provider.
	 */
	public abstract void dispose();

	/** Returns a logger used by this provider.
	 * If 'null', the Logging mechanism has been disabled.
	 */
	public abstract Logger getLogger();

	/** Sets the logger to use in this provider. Set to 'null' to disable logging.
	 */
	public abstract void setLogger(Logger logger);

	/** Returns the default action to take on concurrent updates.
	 */
	public int getDefaultConcurrentUpdateAction() {return defaultConcurrentUpdateAction;}

	/** Sets the default action to take on concurrent updates.
	 */
	public void setDefaultConcurrentUpdateAction(int defaultConcurrentUpdateAction) {this.defaultConcurrentUpdateAction = defaultConcurrentUpdateAction;}

	/**
	 * Starts at 0. fireConcurrentUpdate returns this value unchanged when no listener is
	 * registered.
	 */
	private int defaultConcurrentUpdateAction = 0;
	/**
	 * Listeners may be held strongly or weakly, as chosen by the caller of
	 * addConcurrentUpdateListener.
	 */
	private final ListenerSet concurrentUpdateListeners = new ListenerSet(ConcurrentUpdateListener.class);

	/** Adds a listener that gets notified of concurrent (or potential concurrent) updates.
	 * @param listener the listener to add
	 */
	public void addConcurrentUpdateListener(ConcurrentUpdateListener listener) {addConcurrentUpdateListener(listener, false);}

	/** Adds a listener that gets notified of concurrent (or potential concurrent) updates. This listener tries to take an action to resolve the conflict.
	 * @param listener the listener to add
	 * @param weakRegister if true registers the listner as a WeakReferennce, if false holds a normal reference.
	 */
	public void addConcurrentUpdateListener(ConcurrentUpdateListener listener, boolean weakRegister) {concurrentUpdateListeners.add(listener, weakRegister);}

	/** Removes the specified listener (if exists).
	 * @param listener the listener to remove.
	 */
	public void removeConcurrentUpdateListener(ConcurrentUpdateListener listener) {concurrentUpdateListeners.remove(listener);}

	/** Informs all concurrentUpdateListeners of a concurrent update.
	 * The event starts out with the default concurrent update action.
	 * @param localLastModifiedTime the last modified time in the part that triggers the warning
	 * @param remoteLastModifiedTime the last modified time in the other part.
	 * @return the action to take, as set on the event after all listeners have been notified
	 */
	protected int fireConcurrentUpdate(Object objectID, Object database, Long localLastModifiedTime, Long remoteLastModifiedTime)
	{
		// Read once, so every listener starts from the same default action.
		int def = getDefaultConcurrentUpdateAction();
		// With no listeners no event is built and the default action is returned directly.
		if (concurrentUpdateListeners.size() == 0) return def;
		ConcurrentUpdateEvent e = new ConcurrentUpdateEvent(objectID, database, def, localLastModifiedTime, remoteLastModifiedTime);
		// All listeners get the same event object in iteration order, so the result is the action
		// left on it by the last listener that set one.
		for(Iterator it = concurrentUpdateListeners.iterator(); it.hasNext();) ((ConcurrentUpdateListener)it.next()).cuncurrentUpdateOccured(e);
		return e.getActionToTake();
	}

	/** Registers a ProptertyChangeListener that will receive notifications when generated (ie. surrogate) IDs become known.
	 * The source of the event is the original ID, the old value is null and the new value is the generated ID.
	 *
	 * @param l the listener to add
	 */
	public void addGeneratedIdListener(PropertyChangeListener l) {addGeneratedIdListener(l, false);}

	/** Registers a ProptertyChangeListener that will receive notifications when generated (ie. surrogate) IDs become known.
	 * The source of the event is the original ID, the old value is null and the new value is the generated ID.
	 *
	 * @param l the listener to add
	 * @param weakRegister register l as a WeakReference if true.
	 */
	public void addGeneratedIdListener(PropertyChangeListener l, boolean weakRegister) {generatedIdListeners.add(l, weakRegister);}

	/** Removes the specified listener (if exists).
	 * @param l the listener to remove.
	 */
	public void removeGeneratedIdListener(PropertyChangeListener l) {generatedIdListeners.remove(l);}

	/**
	 * Kept apart from the concurrent update listeners and may also hold weak references.
	 */
	private final ListenerSet generatedIdListeners = new ListenerSet(PropertyChangeListener.class);

	/**
	 * Notifies generated id listeners with property name "generated_id", old value null and the
	 * generated ID as the new value.
	 */
	protected void fireGeneratedIdUpdate(Object orignialID, Object generatedID)
	{
		// Returning early also skips the PropertyChangeEvent constructor, which throws
		// IllegalArgumentException for a null source. With listeners present, orignialID must not
		// be null.
		if (generatedIdListeners.size() == 0) return;
		PropertyChangeEvent e = new PropertyChangeEvent(orignialID, "generated_id", null, generatedID);
		for(Iterator it = generatedIdListeners.iterator(); it.hasNext();) ((PropertyChangeListener)it.next()).propertyChange(e);
	}
}
