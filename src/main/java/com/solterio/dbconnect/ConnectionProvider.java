package com.solterio.dbconnect;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out JDBC connections and takes them back.
 */
public abstract class ConnectionProvider
{
	public abstract Connection borrowConnection() throws SQLException;

	/** Takes back a connection that was borrowed from this provider.
	 */
	public abstract void returnConnection(Connection con);

	/** Marks a connection so that it is dropped, not reused, when it is returned.
	 */
	public abstract void markFaulty(Connection con);

	public abstract void dispose();
}
