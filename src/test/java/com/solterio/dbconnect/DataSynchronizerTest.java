/*
 * Drives ActivityDataSynchronizer's action queue against a DBDataProvider, with a new in-memory
 * database for each test. The tests cover run order, the coalescing modes, retries and pausing
 * after failure, the queue controls, the coalesce and action delays, shutdown and the poll timer.
 * setUp wires the database, the provider and a synchronizer whose pollUpdates override counts
 * calls in polls before delegating. tearDown flushes and shuts the synchronizer down, so every
 * test stops its worker. Most checks run on a paused queue so its contents can be read before
 * anything executes.
 */
package com.solterio.dbconnect;

import com.solterio.dbconnect.actions.CreateAction;
import com.solterio.dbconnect.actions.DataAction;
import com.solterio.dbconnect.actions.DeleteAction;
import com.solterio.dbconnect.actions.PropertyMapAction;
import com.solterio.dbconnect.actions.SynchronizeAction;
import com.solterio.dbconnect.actions.UpdateAction;
import com.solterio.util.ExceptionEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static com.solterio.dbconnect.ActivityDataSynchronizerTest.drain;
import static org.junit.jupiter.api.Assertions.*;

class DataSynchronizerTest
{
	/**
	 * Static so it keeps counting across the per-test instances JUnit creates, giving queue names
	 * such as "queue-test-1" and "queue-test-2".
	 */
	private static int contextCount = 0;

	private PooledConnectionProvider connections;
	private DBDataProvider provider;
	/**
	 * Atomic because the timer's polls increment it while the test thread reads it in awaitPolls.
	 */
	private final AtomicInteger polls = new AtomicInteger();
	private ActivityDataSynchronizer sync;

	@BeforeEach
	void setUp() throws Exception
	{
		connections = TestDatabase.newProvider("");
		PropertyMappingList mappings = TestDatabase.mappings("activities");
		provider = TestDatabase.newDataProvider(connections, mappings);
		sync = new ActivityDataSynchronizer(provider, "queue-test-" + (++contextCount))
		{
			public void pollUpdates()
			{
				polls.incrementAndGet();
				super.pollUpdates();
			}
		};
	}

	@AfterEach
	void tearDown()
	{
		sync.flushAndShutdown(5000);
	}

	@Test
	void actionsRunInOrderAgainstTheProvider() throws Exception
	{
		sync.addDataAction(new CreateAction(1L, TestDatabase.row(1, "Meeting")));
		sync.addDataAction(new UpdateAction(1L, TestDatabase.row(1, "Moved")));
		sync.addDataAction(new DeleteAction(1L));
		sync.addDataAction(new SynchronizeAction(2L, TestDatabase.row(2, "Lunch")));
		// flush returns with the queue already empty. waitForIdle then also waits for the worker
		// to finish the last action before the rows are read.
		sync.flush();
		assertEquals(0, sync.getQueueLength());
		assertTrue(sync.waitForIdle(5000));

		List<Object[]> rows = TestDatabase.query(connections, "SELECT id, summary, status FROM activities ORDER BY id");
		// Row 1 is still present after the DeleteAction, with summary "Moved" and status 1. So the
		// delete is expected to mark the status rather than remove the row. Row 2 came from the
		// SynchronizeAction and has a null status.
		assertArrayEquals(new Object[] {1L, "Moved", 1}, rows.get(0));
		assertArrayEquals(new Object[] {2L, "Lunch", null}, rows.get(1));
	}

	@Test
	void coalescingKeepsTheNewerAction() throws Exception
	{
		// Paused so nothing runs and coalescing can be observed in the queue itself.
		sync.setPaused(true);
		sync.setCoalescingMode(DataSynchronizer.COALESCE_NONE);
		sync.addDataAction(update(7, "one"));
		sync.addDataAction(update(7, "two"));
		assertEquals(List.of("one", "two"), summaries());

		sync.removeAllDataActions();
		sync.setCoalescingMode(DataSynchronizer.COALESCE_ADJACENT);
		// The create and the first update differ in type and are not merged. The second update
		// shares the ID and keys of the first and replaces it, which leaves "zero" and "two".
		sync.addDataAction(new CreateAction(7L, TestDatabase.row(7, "zero")));
		sync.addDataAction(update(7, "one"));
		sync.addDataAction(update(7, "two"));
		assertEquals(List.of("zero", "two"), summaries(), "the new action replaces the last");
		sync.removeLastDataAction();
		// After removeLastDataAction leaves only "zero", the batch is create 8, update 7 "one",
		// update 7 "two". Create 8 and update 7 do not merge, but the two updates do, which gives
		// zero, eight, two.
		sync.addDataActions(List.of(new CreateAction(8L, TestDatabase.row(8, "eight")), update(7, "one"), update(7, "two")));
		assertEquals(List.of("zero", "eight", "two"), summaries(),
				"the newer of two neighbours in a batch stays, also after a pair that does not coalesce");
		drain(sync);
		assertEquals("two", TestDatabase.query(connections, "SELECT summary FROM activities WHERE id = ?", 7L).get(0)[0]);

		sync.setPaused(true);
		Map onlyVersion = TestDatabase.row(7, null);
		onlyVersion.remove("summary");
		// onlyVersion keeps id and last_modified but has no summary, while update() drops
		// last_modified. The two updates of 7 therefore have different key sets. The delete of 9
		// and the update of 8 differ by type or ID, so all four stay.
		sync.addDataActions(List.of(new DeleteAction(9L), update(7, "one"), new UpdateAction(7L, onlyVersion), update(8, "two")));
		assertEquals(4, sync.getQueueLength(), "other property keys or IDs are kept");

		sync.removeAllDataActions();
		sync.setCoalescingMode(DataSynchronizer.COALESCE_NONE);
		sync.addDataActions(List.of(update(7, "one"), new DeleteAction(8L), update(7, "two")));
		// Passing a mode to getDataActionsInQueue only previews that coalescing. The updates of 7
		// are separated by the delete of 8, so adjacent mode merges nothing.
		assertEquals(3, sync.getDataActionsInQueue(DataSynchronizer.COALESCE_ADJACENT).length, "no neighbours to coalesce");
		sync.setCoalescingMode(DataSynchronizer.COALESCE_REORDER);
		// Switching to REORDER coalesces the queued actions at once. The two updates of 7 merge
		// across the delete, which leaves two actions.
		assertEquals(List.of("two"), summaries(), "a stronger mode coalesces what is queued");
		assertEquals(2, sync.getQueueLength());

		// The delete of 8 queued earlier sits before the update of 7, so it is not last. The new
		// delete absorbs it and takes the tail, which gives IDs 7 then 8 and still two actions.
		sync.addDataAction(new DeleteAction(8L));
		assertEquals(List.of(7L, 8L), List.of(sync.getFirstDataAction().getID(), sync.getLastDataAction().getID()),
				"an added action absorbs an older one that is not last");
		assertEquals(2, sync.getQueueLength());
		sync.removeAllDataActions();
	}

	@Test
	void failedActionsAreRetriedOrPauseTheQueue() throws Exception
	{
		List<ExceptionEvent> exceptions = new ArrayList<>();
		List<ExceptionEvent> queueErrors = new ArrayList<>();
		sync.addExceptionListener(exceptions::add);
		sync.addQueueErrorListener(queueErrors::add);
		// One retry, 200 ms apart. A failure that remains after the retry pauses the queue.
		sync.setRetryCount(1);
		sync.setRetryDelay(200);

		// Fails on its first run and succeeds on its second, which the single retry allows.
		FlakyAction once = new FlakyAction(1, 1);
		long start = System.currentTimeMillis();
		sync.addDataAction(once);
		drain(sync);
		assertEquals(2, once.runs, "the action runs again and succeeds");
		assertTrue(System.currentTimeMillis() - start >= 200, "the retry waits the retry delay");
		assertFalse(sync.getPaused());

		// Five failures outlast the single retry. The action is reported once to each listener and
		// put back at the head, and the CreateAction for 3 waits behind it.
		FlakyAction down = new FlakyAction(2, 5);
		sync.addDataAction(down);
		sync.addDataAction(new CreateAction(3L, TestDatabase.row(3, "Later")));
		long deadline = System.currentTimeMillis() + 5000;
		// The failure happens on the worker thread, so the test polls for the queue error for up
		// to 5 s.
		while (queueErrors.isEmpty() && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		assertTrue(sync.waitForIdle(5000));
		assertTrue(sync.getPaused());
		assertSame(down, sync.getFirstDataAction(), "the failed action goes back to the head");
		assertEquals(2, sync.getQueueLength());
		// Only the final failure reaches the exception listeners. The retried failure of the first
		// FlakyAction added no event.
		assertEquals(1, exceptions.size());
		assertEquals(1, queueErrors.size());
		assertEquals("down", queueErrors.get(0).getException().getMessage());

		// With no failures left, the unpaused queue runs row 2 and then row 3 alongside row 1.
		down.failures = 0;
		sync.setPaused(false);
		drain(sync);
		assertEquals(3, TestDatabase.query(connections, "SELECT id FROM activities").size());
	}

	@Test
	void queueControlsAndShutdown() throws Exception
	{
		AtomicInteger changes = new AtomicInteger();
		sync.addQueueListener(e -> changes.incrementAndGet());
		sync.setPaused(true);
		DataAction first = new CreateAction(1L, TestDatabase.row(1, "One"));
		DataAction second = new CreateAction(2L, TestDatabase.row(2, "Two"));
		DataAction third = new CreateAction(3L, TestDatabase.row(3, "Three"));
		sync.addDataAction(first);
		sync.addDataAction(second);
		sync.addDataAction(third);
		// Paused means idle even with three actions queued.
		assertTrue(sync.waitForIdle(5000), "a paused queue is idle");
		assertEquals(3, sync.getQueueLength(), "a paused queue runs nothing");

		assertSame(first, sync.getFirstDataAction());
		assertSame(third, sync.getLastDataAction());
		assertSame(first, sync.removeFirstDataAction());
		assertSame(third, sync.removeLastDataAction());
		assertTrue(sync.removeDataAction(second));
		assertFalse(sync.removeAllDataActions());
		sync.addDataAction(first);
		assertTrue(sync.removeAllDataActions());
		// Six events: four adds, the removeDataAction and the one clearing that removed something.
		// The assertion counts nothing for removeFirstDataAction, removeLastDataAction or clearing
		// an empty queue.
		assertEquals(6, changes.get(), "adds, the removal and the clearing are heard");

		// A 60 s coalesce delay keeps the head waiting, so the queue length stays 1 until drain
		// flushes it.
		sync.setCoalesceDelay(60000);
		sync.setPaused(false);
		sync.addDataAction(first);
		Thread.sleep(100);
		assertEquals(1, sync.getQueueLength(), "the coalesce delay holds the head");
		sync.setPaused(true);
		Thread.sleep(100);
		assertEquals(1, sync.getQueueLength(), "a pause during the coalesce delay holds the head");
		sync.setPaused(false);
		drain(sync);
		assertEquals(1, TestDatabase.query(connections, "SELECT id FROM activities").size(), "flush runs it at once");

		sync.setCoalesceDelay(200);
		sync.addDataAction(second);
		Thread.sleep(50);
		// The queue is cleared while the worker waits out the 200 ms coalesce delay. The 300 ms
		// sleep passes that delay, and the next add checks that the worker still takes work.
		sync.removeAllDataActions();
		Thread.sleep(300);
		sync.setCoalesceDelay(0);
		sync.setActionDelay(300);
		long start = System.currentTimeMillis();
		sync.addDataAction(second);
		assertTrue(sync.flush(5000), "a clear during the coalesce delay leaves the worker running");
		assertTrue(sync.waitForIdle(5000));
		// The action delay is counted after the action, and waitForIdle includes it, so at least
		// 300 ms pass.
		assertTrue(System.currentTimeMillis() - start >= 300, "the action delay follows each action");

		sync.addDataAction(third);
		// Runs the queued third action before stopping. After that, adding throws
		// IllegalStateException.
		sync.flushAndShutdown(5000);
		assertEquals(0, sync.getQueueLength());
		assertEquals(3, TestDatabase.query(connections, "SELECT id FROM activities").size());
		assertThrows(IllegalStateException.class, () -> sync.addDataAction(first));
	}

	@Test
	void pollIntervalSchedulesPolls() throws Exception
	{
		// A 20 ms interval starts the timer; awaitPolls(1) confirms it fires.
		sync.setPollInterval(20);
		awaitPolls(1);
		// Stops are counted: two stops need two starts, so after one start the count must not move
		// for 200 ms.
		sync.stopPollTimer();
		sync.stopPollTimer();
		drain(sync);
		// Sampled after the drain, so the wait below only sees polls made after the stops.
		int stopped = polls.get();
		sync.startPollTimer();
		Thread.sleep(200);
		assertEquals(stopped, polls.get(), "one stop is still outstanding");

		sync.startPollTimer();
		awaitPolls(stopped + 1);
		sync.setPollInterval(-1);
	}

	/**
	 * Waits up to 5 s in 10 ms steps and reports the count reached if the target is missed.
	 */
	private void awaitPolls(int count) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 5000;
		while (polls.get() < count && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		assertTrue(polls.get() >= count, "polls: " + polls.get());
	}

	/**
	 * Drops last_modified, so every such update of one ID carries only id and summary and two of
	 * them can coalesce.
	 */
	private static UpdateAction update(long id, String summary)
	{
		Map map = TestDatabase.row(id, summary);
		map.remove("last_modified");
		return new UpdateAction(id, map);
	}

	/** The summaries of the queued actions that carry a property map. */
	private List<Object> summaries()
	{
		List<Object> summaries = new ArrayList<>();
		for (DataAction action : sync.getDataActionsInQueue())
			if (action instanceof PropertyMapAction)
				summaries.add(((PropertyMapAction) action).getPropertyMap().get("summary"));
		return summaries;
	}

	/** Fails a number of times, then creates its row. */
	private static class FlakyAction extends DataAction
	{
		/**
		 * Volatile because the test thread resets it while the worker reads it. The post-decrement
		 * test means FlakyAction(1, 1) throws on the first run (1 > 0) and succeeds on the second
		 * (0 > 0 is false).
		 */
		private volatile int failures;
		private volatile int runs = 0;

		FlakyAction(long id, int failures)
		{
			super(DataProvider.OPER_CREATE, id, null);
			this.failures = failures;
		}

		public void doAction(DataProvider dataProvider) throws Exception
		{
			runs++;
			if (failures-- > 0)
				throw new SQLException("down");
			dataProvider.create(TestDatabase.row((Long) getID(), "Flaky"));
		}
	}
}
