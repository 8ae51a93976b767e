package com.solterio.dbconnect;

import com.solterio.util.ExceptionEvent;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PooledConnectionProviderTest
{
	@Test
	void returnedConnectionIsBorrowedAgainUntilTrimmed() throws Exception
	{
		PooledConnectionProvider pool = TestDatabase.newProvider("");
		Connection con = pool.borrowConnection();
		pool.returnConnection(con);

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
		assertThrows(IllegalStateException.class, pool::borrowConnection);
		pool.returnConnection(con);

		pool.dispose();

		assertTrue(con.isClosed(), "dispose closes the pooled connections");
		assertThrows(IllegalStateException.class, pool::borrowConnection);
	}

	@Test
	void databaseAndDriverChecks() throws Exception
	{
		PooledConnectionProvider pool = TestDatabase.newProvider("");
		assertNull(pool.isDBConnectionOK(5));
		pool.setReturnCheckSQL("SELECT * FROM NO_SUCH_TABLE");
		assertInstanceOf(SQLException.class, pool.isDBConnectionOK(5));

		assertThrows(SQLException.class, () -> new PooledConnectionProvider("no.such.Driver", "jdbc:none"));
	}
}
