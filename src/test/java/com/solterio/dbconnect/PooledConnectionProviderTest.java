/*
 * Tests PooledConnectionProvider on fresh in-memory HSQLDB databases. It checks that returned
 * connections are reused until trimmed and that connections failing the borrow check, marked
 * faulty or closed by the caller are dropped. It also checks the live-connection limit under
 * concurrent borrows, dispose, and the database and driver checks.
 */
package com.solterio.dbconnect;

import com.solterio.util.ExceptionEvent;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.*;

class PooledConnectionProviderTest
{
	@Test
	void returnedConnectionIsBorrowedAgainUntilTrimmed() throws Exception
	{
		PooledConnectionProvider pool = TestDatabase.newProvider("");
		Connection con = pool.borrowConnection();
		pool.returnConnection(con);

		// The single idle connection is handed out again. trimPooledConnections(0) then closes the
		// idle ones, so the next borrow opens a new one.
		assertSame(con, pool.borrowConnection());
		pool.returnConnection(con);
		pool.trimPooledConnections(0);

		assertTrue(con.isClosed());
		assertNotSame(con, pool.borrowConnection());
	}

	@Test
	void faultyConnectionsAreDroppedAndReported() throws Exception
	{
		PooledConnectionProvider pool = TestDatabase.newProvider("");
		List<ExceptionEvent> events = new ArrayList<>();
		pool.addExceptionListener(events::add);

		Connection failsCheck = pool.borrowConnection();
		pool.returnConnection(failsCheck);
		// Set after the return, so the pooled connection fails the check at the next borrow and is
		// closed and replaced.
		pool.setBorrowCheckSQL("SELECT * FROM NO_SUCH_TABLE");
		Connection fresh = pool.borrowConnection();
		assertNotSame(failsCheck, fresh);
		assertTrue(failsCheck.isClosed(), "a connection failing the borrow check is closed");
		pool.setBorrowCheckSQL(null);

		pool.markFaulty(fresh);
		pool.returnConnection(fresh);
		assertTrue(fresh.isClosed(), "a connection marked faulty is closed on return");

		Connection closedByCaller = pool.borrowConnection();
		assertNotSame(fresh, closedByCaller);
		closedByCaller.close();
		pool.returnConnection(closedByCaller);
		// The borrow-check failure and the faulty mark raised no event; only the failed reset of
		// the caller-closed connection did. It still counts as returned, so zero are borrowed.
		assertEquals(1, events.size(), "a connection that cannot be reset is reported");
		assertInstanceOf(SQLException.class, events.get(0).getException());
		assertEquals(0, pool.getBorrowedConnections());
	}

	@Test
	void liveConnectionLimitAndDispose() throws Exception
	{
		PooledConnectionProvider pool = TestDatabase.newProvider("");
		pool.setMaxLiveConnectionCount(1);
		Connection con = pool.borrowConnection();
		// With a limit of 1, a second borrow throws instead of waiting.
		assertThrows(IllegalStateException.class, pool::borrowConnection);
		pool.returnConnection(con);

		pool.dispose();

		assertTrue(con.isClosed(), "dispose closes the pooled connections");
		assertThrows(IllegalStateException.class, pool::borrowConnection);

		PooledConnectionProvider empty = TestDatabase.newProvider("");
		empty.setMaxLiveConnectionCount(1);
		// Each task waits until all eight have counted down, so all borrows start together. This
		// needs eight threads, since fewer would leave the latch waiting forever.
		CountDownLatch start = new CountDownLatch(8);
		List<Callable<Connection>> borrows = Collections.nCopies(8, () -> {
			start.countDown();
			start.await();
			return empty.borrowConnection();
		});
		int borrowed = 0;
		for (Future<Connection> borrow : Executors.newFixedThreadPool(8).invokeAll(borrows))
			try
			{
				borrow.get();
				borrowed++;
			} catch (ExecutionException ex)
			{
				assertInstanceOf(IllegalStateException.class, ex.getCause());
			}
		assertEquals(1, borrowed, "borrows at the same time keep to the limit");
		// The single winner is never returned, so one stays borrowed.
		assertEquals(1, empty.getBorrowedConnections());
	}

	@Test
	void databaseAndDriverChecks() throws Exception
	{
		PooledConnectionProvider pool = TestDatabase.newProvider("");
		// Null means the check passed; a failing check query yields its SQLException instead.
		assertNull(pool.isDBConnectionOK(5));
		pool.setReturnCheckSQL("SELECT * FROM NO_SUCH_TABLE");
		assertInstanceOf(SQLException.class, pool.isDBConnectionOK(5));

		// An unknown driver class makes the constructor throw SQLException.
		assertThrows(SQLException.class, () -> new PooledConnectionProvider("no.such.Driver", "jdbc:none"));
	}
}
