/*
 * Drives ActivityDataSynchronizer through real depositories and a test table. Each test plugs
 * synchronizers into depositories with fresh context names, changes activities, then drains the
 * queues before checking the table with SQL or a reader depository after a poll. plugIn records
 * every synchronizer together with its context so that depositoryOf and contextOf can find them
 * later, and tearDown flushes and shuts down every synchronizer that was made.
 */
package com.solterio.dbconnect;

import com.solterio.calendar.activity.AbstractActivity;
import com.solterio.calendar.activity.ActivityDepository;
import com.solterio.calendar.activity.DefaultActivity;
import com.solterio.calendar.activity.iofilter.ActivitySubscription;
import com.solterio.dbconnect.actions.DataAction;
import com.solterio.dbconnect.actions.UpdateAction;
import com.solterio.dbconnect.mappings.PropertyMapping;
import com.solterio.util.PropertyKey;
import com.solterio.util.dates.ImmutableDateRange;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ActivityDataSynchronizerTest
{
	/**
	 * With 3600000L as one hour, the activities and subscriptions below are placed at DAY and hour
	 * offsets from time 0.
	 */
	private static final long DAY = 24 * 3600000L;
	/**
	 * The counter is static and only grows, so each test gets depository names not used before in
	 * the same JVM, and no activities carry over between tests through a shared context.
	 */
	private static int contextCount = 0;

	private PooledConnectionProvider connections;
	private PropertyMappingList mappings;
	/**
	 * The two lists are filled in parallel: the context at index i belongs to the synchronizer at
	 * index i.
	 */
	private final List<DataSynchronizer> synchronizers = new ArrayList<>();
	private final List<String> contexts = new ArrayList<>();

	@BeforeEach
	void setUp() throws Exception
	{
		connections = TestDatabase.newProvider("");
		mappings = TestDatabase.mappings("activities", PropertyMapping.getDateRangeMapping("date_range", AbstractActivity.BASE_DATE_RANGE),
				PropertyMapping.getActivityAffectedStartMapping("affected_start"), PropertyMapping.getActivityAffectedEndMapping("affected_end"));
		// The returned provider is not kept; each synchronizer builds its own DBDataProvider on
		// the same mappings.
		TestDatabase.newDataProvider(connections, mappings);
	}

	@AfterEach
	void tearDown()
	{
		// Each synchronizer gets up to 5000 ms to finish its queue before it stops.
		for (DataSynchronizer sync : synchronizers)
			sync.flushAndShutdown(5000);
	}

	@Test
	void depositoryChangesReachTheTable() throws Exception
	{
		ActivityDataSynchronizer writer = plugIn(newDepository(), true);
		ActivityDepository depository = depositoryOf(writer);
		AbstractActivity meeting = activity(1, "Meeting", 0);
		AbstractActivity lunch = activity(2, "Lunch", 0);
		depository.addActivity(meeting);
		depository.addActivity(lunch);
		meeting.setProperty(TestDatabase.SUMMARY, "Moved", false);
		depository.removeActivity(lunch);
		drain(writer);

		List<Object[]> rows = TestDatabase.query(connections, "SELECT id, summary, status FROM activities ORDER BY id");
		// The change to Meeting gives row 1 the summary "Moved" and leaves its status null.
		assertArrayEquals(new Object[] {1L, "Moved", null}, rows.get(0));
		// Removing Lunch keeps row 2 in the table and only marks its status as deleted.
		assertArrayEquals(new Object[] {2L, "Lunch", PropertyMapping.STATUS_DELETED}, rows.get(1));
	}

	@Test
	void pollBringsAnotherSynchronizersRowsIntoTheDepository() throws Exception
	{
		ActivityDataSynchronizer writer = plugIn(newDepository(), true);
		ActivityDataSynchronizer reader = plugIn(newDepository(), false);
		List<PropertyChangeEvent> marks = new ArrayList<>();
		reader.addLastUpdateMarkerListener(marks::add);
		// Lunch is on day 3, so its range starts at 3 * 86,400,000 = 259,200,000 ms, as checked
		// below.
		AbstractActivity lunch = activity(2, "Lunch", 3);
		depositoryOf(writer).addActivity(activity(1, "Meeting", 0));
		depositoryOf(writer).addActivity(lunch);
		drain(writer);

		poll(reader);
		AbstractActivity read = depositoryOf(reader).getActivity(2L);
		assertEquals("Lunch", read.getProperty(TestDatabase.SUMMARY));
		assertEquals(3 * DAY, ((ImmutableDateRange) read.getProperty(AbstractActivity.BASE_DATE_RANGE)).getStartMillis());
		// One poll sets the marker once, and the event's new value is the marker the reader keeps
		// afterward.
		assertEquals(1, marks.size());
		assertEquals(reader.getLastUpdatedMarker(), marks.get(0).getNewValue());

		depositoryOf(writer).removeActivity(lunch);
		drain(writer);
		poll(reader);
		// The removal reaches the reader as a status-deleted row, which pollUpdates turns into
		// removeActivity. Meeting, which was not changed, stays.
		assertNull(depositoryOf(reader).getActivity(2L), "a status-deleted row removes the activity");
		assertNotNull(depositoryOf(reader).getActivity(1L));
	}

	@Test
	void pollRules() throws Exception
	{
		ActivityDataSynchronizer writer = plugIn(newDepository(), true);
		ActivityDataSynchronizer reader = plugIn(newDepository(), false);
		AbstractActivity meeting = activity(1, "Meeting", 0);
		depositoryOf(writer).addActivity(meeting);
		drain(writer);

		// Refusing OPER_READ keeps the new row out, yet the poll still moves the marker past it.
		reader.setFilter((o, operation) -> operation != DataProvider.OPER_READ);
		poll(reader);
		assertEquals(0, depositoryOf(reader).getActivities().length, "the filter refuses the read");

		reader.setFilter(null);
		poll(reader);
		// Because the marker already passed the row, an unfiltered poll finds nothing; only reset
		// clears the marker.
		assertEquals(0, depositoryOf(reader).getActivities().length, "nothing changed since the last poll");
		reader.reset();
		assertNull(reader.getLastUpdatedMarker());
		poll(reader);
		assertEquals(1, depositoryOf(reader).getActivities().length, "after reset every row is read again");

		// Refusing OPER_READ_TO_REMOVE means the deleted row is read but its activity is kept.
		reader.setFilter((o, operation) -> operation != DataProvider.OPER_READ_TO_REMOVE);
		depositoryOf(writer).removeActivity(meeting);
		drain(writer);
		poll(reader);
		assertEquals(1, depositoryOf(reader).getActivities().length, "the filter refuses the removal");
	}

	@Test
	void writeRules() throws Exception
	{
		ActivityDataSynchronizer writer = plugIn(newDepository(), false);
		// Pausing keeps every action in the queue, and COALESCE_NONE keeps each one separate, so
		// getQueueLength counts every action queued.
		writer.setPaused(true);
		writer.setCoalescingMode(DataSynchronizer.COALESCE_NONE);
		ActivityDepository depository = depositoryOf(writer);
		AbstractActivity meeting = activity(1, "Meeting", 0);
		depository.addActivity(meeting);
		meeting.setProperty(TestDatabase.SUMMARY, "Moved", false);
		depository.removeActivity(meeting);
		assertEquals(0, writer.getQueueLength(), "auto write is off");

		writer.setAutoWrite(true);
		writer.setFilter((o, operation) -> false);
		depository.addActivity(meeting);
		meeting.setProperty(TestDatabase.SUMMARY, "Moved", false);
		depository.removeActivity(meeting);
		assertEquals(0, writer.getQueueLength(), "the filter refuses every operation");

		// Only updates pass, so adding Meeting queues no create.
		writer.setFilter((o, operation) -> operation == DataProvider.OPER_UPDATE);
		depository.addActivity(meeting);
		meeting.setProperty(PropertyKey.getKey("unmapped"), "x", false);
		// A key that no mapping stores leaves the property map empty, so activityChanged queues
		// nothing.
		assertEquals(0, writer.getQueueLength(), "a change that affects no column");
		// An adjusting change is still queued while disregarding adjusting properties is off.
		meeting.setProperty(TestDatabase.SUMMARY, "Adjusting", true);
		DataAction update = writer.getLastDataAction();
		assertInstanceOf(UpdateAction.class, update);
		assertEquals(1L, update.getID());
		assertEquals("Adjusting", ((UpdateAction) update).getPropertyMap().get("summary"));
		assertFalse(((UpdateAction) update).getPropertyMap().containsKey("date_range"), "only the affected columns");

		writer.setDisregardAdjustingProperties(true);
		meeting.setProperty(TestDatabase.SUMMARY, "Adjusting again", true);
		meeting.setProperty(TestDatabase.SUMMARY, "Done", false);
		// The two actions are the update from "Adjusting" and the one from "Done"; "Adjusting
		// again" was skipped.
		assertEquals(2, writer.getQueueLength(), "the adjusting change is skipped");
		// Empties the paused queue before tearDown flushes it.
		writer.removeAllDataActions();
	}

	@Test
	void subscriptionsLimitTheRowsRead() throws Exception
	{
		ActivityDataSynchronizer writer = plugIn(newDepository(), true);
		depositoryOf(writer).addActivity(activity(1, "Monday", 0));
		depositoryOf(writer).addActivity(activity(2, "Friday", 4));
		drain(writer);
		ActivityDataSynchronizer reader = plugIn(newDepository(), false);
		String context = contextOf(reader);
		DBDataProvider provider = (DBDataProvider) reader.getDataProvider();

		// With no subscriptions, the static expression is a condition that matches no row.
		assertEquals("TRUE = FALSE", DBUtil.getStaticActivitySubscriptionsSQLExpression("affected_start", "affected_end", context).getSQL());
		provider.setReadWhereExpression(DBUtil.getDynamicActivitySubscriptionsSQLExpression("affected_start", "affected_end", context));
		assertEquals(0, provider.read(null, null).getRecords().length, "no subscriptions match nothing");

		// The subscription spans 1:00 on day 0 to day 1, which overlaps Monday's 0:00 to 2:00 but
		// not Friday's day 4.
		depositoryOf(reader).addSubscription(new ActivitySubscription(new ImmutableDateRange(3600000L, DAY, false, null, null, true, false)));
		poll(reader);
		assertEquals(1, depositoryOf(reader).getActivities().length);
		assertNotNull(depositoryOf(reader).getActivity(1L));

		depositoryOf(reader).addSubscription(new ActivitySubscription(new ImmutableDateRange(4 * DAY + 3600000L, 5 * DAY, false, null, null, true, false)));
		// This read happens without a poll; the second subscription, 4 days + 1 hour to 5 days,
		// reaches Friday because the dynamic expression is rebuilt on every read.
		assertEquals(2, provider.read(null, null).getRecords().length, "the dynamic expression follows the subscriptions");
	}

	private static String newDepository()
	{
		// The pre-increment makes the first name "test-depository-1".
		return "test-depository-" + (++contextCount);
	}

	private ActivityDataSynchronizer plugIn(String context, boolean autoWrite)
	{
		// Auto write is set before the synchronizer is plugged in, so no change can be seen with
		// the wrong setting.
		ActivityDataSynchronizer sync = new ActivityDataSynchronizer(new DBDataProvider(connections, mappings), context);
		sync.setAutoWrite(autoWrite);
		ActivityDepository.getInstance(context).addIOPlugin(sync);
		synchronizers.add(sync);
		contexts.add(context);
		return sync;
	}

	private String contextOf(DataSynchronizer sync)
	{
		// Finds the synchronizer's index in one list and takes the context at the same index in
		// the other.
		return contexts.get(synchronizers.indexOf(sync));
	}

	private ActivityDepository depositoryOf(DataSynchronizer sync)
	{
		return ActivityDepository.getInstance(contextOf(sync));
	}

	/** An activity on the given day from 0:00 to 2:00. */
	static AbstractActivity activity(long id, String summary, int day)
	{
		AbstractActivity activity = new DefaultActivity();
		activity.setPropertySilent(AbstractActivity.PROP_ID, id, false);
		activity.setPropertySilent(TestDatabase.SUMMARY, summary, false);
		// The last-modified value is 1000 + id, so activity 1 gets 1001.
		activity.setPropertySilent(TestDatabase.LAST_MODIFIED, 1000L + id, false);
		// For day d the range runs from d * DAY to d * DAY + 7,200,000 ms.
		activity.setPropertySilent(AbstractActivity.BASE_DATE_RANGE, new ImmutableDateRange(day * DAY, day * DAY + 2 * 3600000L, false, null, null, true, true), false);
		return activity;
	}

	/** Returns when the queue is empty and its last action has run. */
	static void drain(DataSynchronizer sync)
	{
		sync.flush();
		// The test fails if the synchronizer is not idle within 5000 ms.
		assertTrue(sync.waitForIdle(5000));
	}

	static void poll(DataSynchronizer sync)
	{
		// The poll is queued as an action, so draining waits until it has run.
		sync.schedulePoll();
		drain(sync);
	}
}
