package com.solterio.dbconnect;

/**
 * Joins the SQL of several expressions with an operator, such as "AND". Null expressions and
 * expressions with blank SQL are left out.
 */
public class CompositeSQLExpression extends SQLExpression
{
	private final SQLExpression[] expressions;
	private final String operator;

	public CompositeSQLExpression(SQLExpression[] expressions, String operator)
	{
		this.expressions = expressions;
		this.operator = operator;
	}

	/**
	 * Each part is put in parentheses. Returns "" when no part is left.
	 */
	public String getSQL()
	{
		StringBuffer sql = new StringBuffer(64);
		for (int i = 0; i < expressions.length; i++)
		{
			String part = expressions[i] != null ? expressions[i].getSQL() : null;
			if (part == null || part.trim().length() == 0)
				continue;

			if (sql.length() > 0)
				sql.append(' ').append(operator).append(' ');
			sql.append('(').append(part).append(')');
		}
		return sql.toString();
	}
}
