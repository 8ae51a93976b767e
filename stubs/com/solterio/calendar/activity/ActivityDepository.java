/*
 * Stand-in for ActivityDepository of the calendar component (the host), which cannot be had here.
 * One depository per context holds activities by ID, subscriptions and I/O plug-ins, and hands
 * each change to the plug-ins: a user's change to all of them, a change read by a plug-in to all
 * but that one.
 */
package com.solterio.calendar.activity;

import com.solterio.calendar.activity.iofilter.AbstractActivityIOPlugin;
import com.solterio.calendar.activity.iofilter.ActivitySubscription;
import com.solterio.util.PropertyKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ActivityDepository
{
	private static final HashMap INSTANCES = new HashMap();

	private final LinkedHashMap activities = new LinkedHashMap();
	private final ArrayList subscriptions = new ArrayList();
	private final ArrayList plugins = new ArrayList();

	private ActivityDepository()
	{
	}

	public static ActivityDepository getInstance(String context)
	{
		synchronized (INSTANCES)
		{
			ActivityDepository dep = (ActivityDepository) INSTANCES.get(context);
			if (dep == null)
			{
				dep = new ActivityDepository();
				INSTANCES.put(context, dep);
			}
			return dep;
		}
	}

	public synchronized void addSubscription(ActivitySubscription subscription)
	{
		subscriptions.add(subscription);
	}

	public synchronized ActivitySubscription[] getSubscriptions()
	{
		return (ActivitySubscription[]) subscriptions.toArray(new ActivitySubscription[subscriptions.size()]);
	}

	public synchronized void addIOPlugin(AbstractActivityIOPlugin plugin)
	{
		plugins.add(plugin);
	}

	public synchronized AbstractActivity getActivity(Object id)
	{
		return (AbstractActivity) activities.get(id);
	}

	public synchronized AbstractActivity[] getActivities()
	{
		return (AbstractActivity[]) activities.values().toArray(new AbstractActivity[activities.size()]);
	}

	/** A user's new activity: stored and handed to every plug-in.
	 */
	public void addActivity(AbstractActivity activity)
	{
		addActivity(activity, null);
	}

	/** An activity that the source plug-in read from its store: handed to every other plug-in.
	 */
	public void addActivity(AbstractActivity activity, AbstractActivityIOPlugin source)
	{
		synchronized (this)
		{
			activities.put(activity.getID(), activity);
			activity.depository = this;
		}
		AbstractActivityIOPlugin[] arr = getPlugins();
		for (int i = 0; i < arr.length; i++)
			if (arr[i] != source)
				arr[i].activityAdded(activity);
	}

	public void removeActivity(AbstractActivity activity)
	{
		removeActivity(activity, null);
	}

	public void removeActivity(AbstractActivity activity, AbstractActivityIOPlugin source)
	{
		synchronized (this)
		{
			activities.remove(activity.getID());
			activity.depository = null;
		}
		AbstractActivityIOPlugin[] arr = getPlugins();
		for (int i = 0; i < arr.length; i++)
			if (arr[i] != source)
				arr[i].activityRemoved(activity);
	}

	void fireActivityChanged(AbstractActivity activity, PropertyKey key, boolean isAdjusting)
	{
		AbstractActivityIOPlugin[] arr = getPlugins();
		for (int i = 0; i < arr.length; i++)
			arr[i].activityChanged(activity, key, isAdjusting);
	}

	private synchronized AbstractActivityIOPlugin[] getPlugins()
	{
		return (AbstractActivityIOPlugin[]) plugins.toArray(new AbstractActivityIOPlugin[plugins.size()]);
	}
}
