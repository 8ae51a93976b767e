package com.solterio.dbconnect;

import com.solterio.util.ExceptionEvent;
import com.solterio.util.ExceptionListener;
import com.solterio.util.ListenerSet;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * This class fetches a "real" connection from the database driver, that is optionally using a connection pool, and is optionally testing the connection for validity.
 */
public class PooledConnectionProvider extends ConnectionProvider
{
	/**
	 * Null disables logging. Every log call in this class checks for null first.
	 */
	private Logger logger = null;

	private final String driverClassName;
	private final String connectionURLString;
	private final String user;
	private final String password;
	private final Properties properties;

	private Driver currentDriver = null;

	private String borrowCheckSQL = null;
	private String returnCheckSQL = null;
	/**
	 * Used as the statement query timeout for both the borrow and the return check.
	 */
	private int checkSQLMaxWait = 10; // in seconds

	/**
	 * Limit on borrowed connections. A negative value removes the limit, and dispose sets it to 0
	 * so that every later borrow fails.
	 */
	private int maxLiveConnectionCount = 100;
	private boolean autoCommit = true;

	/**
	 * This list is also the lock guarding the pool, the faulty list and the borrow counter.
	 */
	private final transient LinkedList unusedConnections = new LinkedList();
	private final transient LinkedList faultyConnections = new LinkedList();
	/**
	 * Incremented on each borrow and decremented on each non-null return, including returns that
	 * end up dropped.
	 */
	private transient int borrowedConnections = 0;

	public PooledConnectionProvider(String driverClassName, String connectionURLString) throws SQLException
	{
		this(driverClassName, connectionURLString, null, null, null);
	}

	public PooledConnectionProvider(String driverClassName, String connectionURLString, String user, String password) throws SQLException
	{
		this(driverClassName, connectionURLString, null, user, password);
	}

	public PooledConnectionProvider(String driverClassName, String connectionURLString, Properties properties) throws SQLException
	{
		this(driverClassName, connectionURLString, properties, null, null);
	}

	private PooledConnectionProvider(String driverClassName, String connectionURLString, Properties properties, String user, String password) throws SQLException
	{
		// A private String instance, because registerDriver synchronizes on it. An interned
		// literal would share that lock with unrelated code.
		this.driverClassName = new String(driverClassName);
		this.connectionURLString = connectionURLString;
		// User and password are kept only as a pair. If either is null both become null, and
		// createConnection then connects with the URL alone or with the properties.
		this.user = (password != null) ? user : null;
		this.password = (user != null) ? password : null;
		this.properties = properties;
		try
		{
			registerDriver();
		} catch(Exception ex)
		{
			// Any failure to load, instantiate or register the driver surfaces as an SQLException.
			throw new SQLException("Could not find driver: " + driverClassName, ex.toString());
		}
	}

	public void dispose()
	{
		if (logger != null) logger.info("Disposing logger.");
		// Closes only idle pooled connections. Borrowed ones stay open.
		trimPooledConnections(0);
		maxLiveConnectionCount = 0;
		if (borrowedConnections > 0)
		{
			String s = "You can not dispose a provider that has live (borrowed) connections.";
			if (logger != null) logger.warning(s);
			// Only reported, never thrown, so dispose always completes.
			new IllegalStateException(s).printStackTrace();
		}
	}

	public Logger getLogger() {return logger;}

	public void setLogger(Logger logger) {this.logger = logger;}


	/**
	 * Tests the database by creating a new connection and running the borrow check SQL on it
	 * (or the return check SQL if no borrow check SQL is set).
	 * Returns null if the connection is OK, otherwise the exception that occurred.
	 */
	public SQLException isDBConnectionOK(int maxWaitSeconds)
	{
		// The borrow SQL is preferred. If both are null, checkConnection passes, and only the
		// opening of a connection is tested.
		String checkSQL = (getBorrowCheckSQL() == null) ? getReturnCheckSQL() : getBorrowCheckSQL();
		return isDBConnectionOK(maxWaitSeconds, checkSQL);
	}

	public SQLException isDBConnectionOK(int maxWaitSeconds, String checkSQL)
	{
		// DriverManager's login timeout is global, so the old value is restored in finally.
		int oldWait = DriverManager.getLoginTimeout();
		Connection con = null;
		try
		{
			// The login timeout is global in the DriverManager, so it is changed only for the duration of this check.
			DriverManager.setLoginTimeout(maxWaitSeconds);
			con = createConnection();
			return checkConnection(con, checkSQL, maxWaitSeconds);
		} catch (SQLException ex)
		{
			return ex;
		} finally
		{
			DriverManager.setLoginTimeout(oldWait);
			if (con != null)
				try
				{
					con.close();
				} catch (SQLException ex)
				{
					// A return in finally replaces the check result with the close exception.
					return ex;
				}
		}
	}

	/** Trims the Pool by closing (and removing) pooled connections until only 'i' connections are left in the pool
	 */
	public void trimPooledConnections(int i)
	{
		synchronized (unusedConnections)
		{
			// Closes the oldest first. With 5 pooled and i = 2, the first 3 are closed, because
			// returns are appended at the end.
			while (unusedConnections.size() > i)
			{
				DBUtil.close((Connection) unusedConnections.removeFirst());
			}
		}
	}

	/** Returns true if the connections that will be returned by this provider will have AutoCommit set to true, otherwise false.
	 * <p>AutoCommit is default true.
	 * <p>Changing this affects new connections and connections that are returned to the pool.
	 */
	public boolean isAutoCommit()
	{
		return autoCommit;
	}

	/** Sets the AutoCommit value that connections created or pooled by this provider will have.
	 */
	public void setAutoCommit(boolean b)
	{
		if (logger != null) logger.info("Setting AutoCommit from " + autoCommit + " to " + b);
		this.autoCommit = b;
	}


	/** Returns a connection from the pool that passes the borrow check, or a newly created one if there is none.
	 */
	public Connection borrowConnection() throws SQLException
	{
		synchronized (unusedConnections)
		{
			// Only borrowed connections count toward the limit; idle pooled ones do not.
			if (maxLiveConnectionCount >= 0 && borrowedConnections >= maxLiveConnectionCount)
			{
				String s = "More than Maximum (" + maxLiveConnectionCount + ") Connections borrowed.";
				if (logger != null) logger.warning(s);
				throw new IllegalStateException(s);
			}

			while (unusedConnections.size() > 0)
			{
				Connection con = (Connection) unusedConnections.removeFirst();
				if (logger != null) logger.finer("New Pool Size: " + unusedConnections.size());
				// A connection that fails the check is already closed by checkConnection, so the
				// loop just moves on to the next one.
				if (checkConnection(con, borrowCheckSQL, checkSQLMaxWait) == null)
				{
					if (logger != null) logger.finer("Borrowing Connection from pool: " + con);
					borrowedConnections++;
					return con;
				}
			}
			// Counted before the lock is left, so borrows at the same time cannot pass the limit.
			borrowedConnections++;
		}
		// Created outside the lock, so a slow connect does not hold up other borrows and returns.
		Connection con = null;
		try
		{
			con = createConnection();
		} finally
		{
			if (con == null)
				synchronized (unusedConnections)
				{
					borrowedConnections--;
				}
		}
		if (logger != null) logger.fine("Borrowing Connection by creating a new one: " + con);
		return con;

	}

	/** Marks a faulty Connection so it won't be returned to the
	 * pool when returnConnection is called for this particular Connection.
	 */
	public void markFaulty(Connection con)
	{
		if (con != null)
			synchronized (unusedConnections)
			{
				// Duplicates are ignored. Matching uses equals through contains and remove.
				if (!faultyConnections.contains(con))
				{
					if (logger != null) logger.finer("Marking faulty Connection: " + con);
					faultyConnections.add(con);
				}
			}
	}

	public void returnConnection(Connection con)
	{//we assume that all connections passed in here was obtained thru the borrowConnection method
		if (con == null)
		{
			if (logger != null) logger.warning("Returned a null connection!");
			return;
		}
		if (logger != null) logger.finer("Returning Connection: " + con);
		synchronized (unusedConnections)
		{
			borrowedConnections--;
			if (faultyConnections.remove(con))
			{//this connection was marked as faulty, so we drop it
				DBUtil.close(con);
				return;
			}
			try
			{
				boolean wasAutoCommit = con.getAutoCommit();
				// Pending work is committed so the next borrower does not inherit an open
				// transaction.
				if (!wasAutoCommit) con.commit();
				if (wasAutoCommit != autoCommit) con.setAutoCommit(autoCommit); // reset to this provider's AutoCommit setting
			} catch (SQLException ex)
			{
				// A connection that cannot be reset is closed instead of pooled, and exception
				// listeners are told.
				DBUtil.close(con);
				String s = "Failed resetting AutoCommit to true";
				if (logger != null) logger.warning(s + " Exeption: " + ex);
				fireException(s, ex);
				return;
			}
			// Connections that fail the return check are already closed by checkConnection.
			if (checkConnection(con, returnCheckSQL, checkSQLMaxWait) == null)
			{
				unusedConnections.add(con);
				if (logger != null) logger.finer("New Pool Size: " + unusedConnections.size());
			} else
			{
				if (logger != null) logger.fine("Closing and Dropping faulty Connection: " + con);
				DBUtil.close(con);
			}
		}
	}

	public int getBorrowedConnections()
	{
		return borrowedConnections;
	}

	public int getCheckSQLMaxWait()
	{
		return checkSQLMaxWait;
	}

	public void setCheckSQLMaxWait(int seconds)
	{
		this.checkSQLMaxWait = seconds;
	}

	public String getBorrowCheckSQL()
	{
		return borrowCheckSQL;
	}

	/** Use this SQL in conjunction with setCheckSQLMaxWait to ask the database
	 * if a pooled connection is still valid when it is borrowed.
	 * If the statement times out, or throws an exception this is interpreted
	 * as an invalid connection. May be null to skip the check.
	 */
	public void setBorrowCheckSQL(String sql)
	{
		if (logger != null) logger.info("New BorrowCheckSQL: " + sql);
		this.borrowCheckSQL = sql;
	}

	public String getReturnCheckSQL()
	{
		return returnCheckSQL;
	}

	/** Use this SQL in conjunction with setCheckSQLMaxWait to ask the database
	 * if a connection is still valid when it is returned to the pool.
	 * If the statement times out, or throws an exception this is interpreted
	 * as an invalid connection. May be null to skip the check.
	 */
	public void setReturnCheckSQL(String sql)
	{
		if (logger != null) logger.info("New ReturnCheckSQL: " + sql);
		this.returnCheckSQL = sql;
	}

	public int getMaxLiveConnectionCount()
	{
		return maxLiveConnectionCount;
	}

	public void setMaxLiveConnectionCount(int i)
	{
		if (logger != null) logger.info("New Max Liv eConnection Count: " + i);
		this.maxLiveConnectionCount = i;
	}

	/**
	 * Precedence is properties first, then user and password, then the URL alone. AutoCommit is
	 * applied to every new connection.
	 */
	private Connection createConnection() throws SQLException
	{
		Connection con = null;
		try
		{
			if (properties != null)
				con = DriverManager.getConnection(connectionURLString, properties);
			else if (user != null)
				con = DriverManager.getConnection(connectionURLString, user, password);
			else
				con = DriverManager.getConnection(connectionURLString);
		} catch (SQLException sqlEx)
		{
			try
			{
				// Re-registers the driver so that a later attempt can succeed. The original
				// exception is still thrown unless the registration itself fails.
				registerDriver();
			} catch (Exception allEx)
			{
				throw new SQLException("Could not find driver: " + driverClassName, allEx.toString());
			}
			throw sqlEx;
		}
		if (logger != null) logger.finer("Creating Connection: " + con + " with AutoCommit: " + autoCommit);
		try
		{
			con.setAutoCommit(autoCommit);
		} catch (SQLException ex)
		{
			DBUtil.close(con);
			throw ex;
		}
		return con;
	}

	/** First removes the current driver, then creates and registers a new driver.
	 * @throws Exception if creation or reg. of driver fails.
	 */
	private void registerDriver() throws Exception
	{
		synchronized (driverClassName)
		{
			// Deregistering the previous instance keeps repeated registrations from piling up
			// driver instances in DriverManager.
			if (currentDriver != null) DriverManager.deregisterDriver(currentDriver);
			currentDriver = (Driver) Class.forName(driverClassName).newInstance();
			DriverManager.registerDriver(currentDriver);
		}
	}

	private SQLException checkConnection(Connection con, String sql, int maxWaitSeconds)
	{
		// A null SQL means no check, so the connection counts as valid.
		if (sql == null) return null;
		Statement st = null;
		try
		{
			st = con.createStatement();
			st.setQueryTimeout(maxWaitSeconds);
			st.execute(sql);
		} catch (SQLException ex)
		{//the check failed, so the connection is dropped
			DBUtil.close(st);
			// The connection is closed too. Callers must not use con after a non-null result.
			DBUtil.close(con);
			if (logger != null) logger.fine("Connection Check Failed for Connection: " + con + " Exception: " + ex);
			return ex;
		}
		DBUtil.close(st);
		return null;
	}

	private final transient ListenerSet sqlExceptionListeners = new ListenerSet(ExceptionListener.class);

	/** Adds a listener that gets notified when a SQLException occurred.
	 * @param listener the listener to add
	 */
	public void addExceptionListener(ExceptionListener listener) {addExceptionListener(listener, false);}

	/** Adds a listener that gets notified when a SQLException occurred
	 * @param listener the listener to add
	 * @param weakRegister if true registers the listner as a WeakReferennce, if false holds a normal reference.
	 */
	public void addExceptionListener(ExceptionListener listener, boolean weakRegister) {sqlExceptionListeners.add(listener, weakRegister);}

	/** Removes the specified listener (if exists).
	 * @param listener the listener to remove.
	 */
	public void removeExceptionListener(ExceptionListener listener) {sqlExceptionListeners.remove(listener);}

	protected void fireException(String description, Exception exception)
	{
		// Skips building the event when nobody listens.
		if (sqlExceptionListeners.size() > 0)
			sqlExceptionListeners.fireEvent(new ExceptionEvent(this, description, exception));
	}

}
