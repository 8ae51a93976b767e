package com.solterio.dbconnect;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Converts the values read from a database into the Java objects used for the property types.
 * Set one on a <code>DBDataProvider</code> with <code>setDBTypeAdapter</code>.
 */
public abstract class DBTypeAdapter
{
	/** Reads the value of a column and converts it for the property type.
	 *
	 * @param colNum index of the column to read. May be null.
	 * @param columnName name of the column to read if colNum is null.
	 * @param propertyType the property type of the column's mapping.
	 * @param rs the result set, positioned on the row to read.
	 */
	public abstract Object convertFromDatabase(Integer colNum, String columnName, int propertyType, ResultSet rs) throws SQLException;
}
