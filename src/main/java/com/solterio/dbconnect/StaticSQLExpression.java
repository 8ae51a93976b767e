package com.solterio.dbconnect;

/**
 * Use this implementation of SQLExpression to avoid substitutions
 */
public class StaticSQLExpression extends SQLExpression
{
	private final String sqlString;

	public StaticSQLExpression(String sql)
	{
		// Rejected at construction, so getSQL never returns null.
		if (sql == null) throw new IllegalArgumentException("The SQL string may not be null.");
		this.sqlString = sql;
	}
	public String getSQL() {return sqlString;}
}
