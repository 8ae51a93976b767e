package com.solterio.dbconnect;

/**
 * A part of an SQL WHERE clause. The SQL is asked for each time it is used, so an implementation
 * may build it anew from its current state.
 */
public abstract class SQLExpression
{
	public abstract String getSQL();
}
