/*
 * Fixtures shared by the dbconnect tests. Each newProvider call opens a separate in-memory HSQLDB
 * database, and mappings describes an activity table with a fixed set of columns. newDataProvider
 * creates the tables for a mapping list on a provider and wraps them. row and query write and read
 * data in the shape those mappings use. The usual order is newProvider, mappings, newDataProvider,
 * since the data provider needs its tables to exist.
 */
package com.solterio.dbconnect;

import com.solterio.calendar.activity.AbstractActivity;
import com.solterio.dbconnect.mappings.IDMapping;
import com.solterio.dbconnect.mappings.IDToManyPropertyMapping;
import com.solterio.dbconnect.mappings.LastModifiedMapping;
import com.solterio.dbconnect.mappings.PropertyMapping;
import com.solterio.dbconnect.mappings.SimplePropertyMapping;
import com.solterio.dbconnect.mappings.StatusMapping;
import com.solterio.dbconnect.mappings.UpdateMapping;
import com.solterio.dbconnect.mappings.VersionMapping;
import com.solterio.util.PropertyKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test helper: in-memory HSQLDB databases and the activity table's mappings. */
final class TestDatabase
{
	/**
	 * Shared keys, so tests and mappings refer to the same PropertyKey instances.
	 */
	static final PropertyKey SUMMARY = PropertyKey.getKey("summary");
	static final PropertyKey LAST_MODIFIED = PropertyKey.getKey("lastModified");
	static final PropertyKey TAGS = PropertyKey.getKey("tags");

	/**
	 * Numbers the databases test1, test2 and so on, so no two providers share tables.
	 */
	private static int dbCount = 0;

	private TestDatabase()
	{
	}

	/** A pooled provider on a new, empty in-memory database; urlOptions may add HSQLDB settings. */
	static PooledConnectionProvider newProvider(String urlOptions) throws SQLException
	{
		// urlOptions is appended straight after the database name, so any options must bring their
		// own leading separator.
		return new PooledConnectionProvider("org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:mem:test" + (++dbCount) + urlOptions, "SA", "");
	}

	/** ID, version, status, last modified, summary, the tags to-many table and the update table, plus the given mappings. */
	static PropertyMappingList mappings(String table, PropertyMapping... more)
	{
		// The five fixed columns come first and extras follow. This order sets the column order in
		// the generated CREATE TABLE, which DBUtilSchemaTest checks.
		PropertyMapping[] columns = {new IDMapping("id", PropertyMapping.LONG_NOT_NULL, AbstractActivity.PROP_ID),
				new VersionMapping("version"), new StatusMapping("status"), new LastModifiedMapping("last_modified", LAST_MODIFIED),
				new SimplePropertyMapping("summary", SUMMARY, Types.VARCHAR, PropertyMapping.MTYPE_GENERIC, PropertyMapping.VARCHAR_256)};
		// Copied into an ArrayList because List.of returns an immutable list.
		List all = new ArrayList(List.of(columns));
		all.addAll(List.of(more));
		// Names derive from the table: "activities" gives "activities_tags" and
		// "activities_updates", both linked by activity_id.
		IDToManyPropertyMapping tags = new IDToManyPropertyMapping(table + "_tags", "activity_id",
				new SimplePropertyMapping("tag", TAGS, Types.VARCHAR, PropertyMapping.MTYPE_GENERIC, PropertyMapping.VARCHAR_50_NOT_NULL));
		return new PropertyMappingList(table, (PropertyMapping[]) all.toArray(new PropertyMapping[0]), tags,
				new UpdateMapping(table + "_updates", "mark", "activity_id"));
	}

	/** Creates the tables of the mappings and returns a DBDataProvider on them. */
	static DBDataProvider newDataProvider(ConnectionProvider provider, PropertyMappingList mappings) throws SQLException
	{
		Connection con = provider.borrowConnection();
		try
		{
			// The main, update and to-many tables are created in that order. The connection goes
			// back in the finally block even if a create fails.
			DBUtil.createTable(con, mappings, false, null);
			DBUtil.createUpdateTable(con, mappings, false, null);
			DBUtil.createIDToManyTables(con, mappings, false, null);
		} finally
		{
			provider.returnConnection(con);
		}
		return new DBDataProvider(provider, mappings);
	}

	/** A row for the mappings without extra columns. */
	static Map row(long id, String summary)
	{
		Map row = new HashMap();
		row.put("id", id);
		// last_modified is 1000 + id, so row(7, ...) gives 1007. The row has no version or status.
		row.put("last_modified", 1000L + id);
		row.put("summary", summary);
		return row;
	}

	/** Runs a query with parameters and returns its rows as arrays. */
	static List<Object[]> query(ConnectionProvider provider, String sql, Object... params) throws SQLException
	{
		Connection con = provider.borrowConnection();
		try (PreparedStatement st = con.prepareStatement(sql))
		{
			// JDBC parameters are numbered from 1.
			for (int i = 0; i < params.length; i++)
				st.setObject(i + 1, params[i]);
			List<Object[]> rows = new ArrayList<>();
			try (ResultSet rs = st.executeQuery())
			{
				while (rs.next())
				{
					Object[] row = new Object[rs.getMetaData().getColumnCount()];
					for (int i = 0; i < row.length; i++)
						row[i] = rs.getObject(i + 1);
					rows.add(row);
				}
			}
			return rows;
		} finally
		{
			// The statement is closed by the try block before the connection is returned,
			// including when the query fails.
			provider.returnConnection(con);
		}
	}
}
