/*
 * Checks DBUtil's schema helpers on a fresh in-memory HSQLDB database from TestDatabase and checks
 * the SQL text they return without a connection. Emptying a table must clear the main table and
 * leave the update table's row. The generated SQL is generic unless a product is forced.
 */
package com.solterio.dbconnect;

import org.junit.jupiter.api.Test;

import java.sql.Connection;

import static org.junit.jupiter.api.Assertions.*;

class DBUtilSchemaTest
{
	@Test
	void tablesFromMappingsTakeRowsAndCanBeEmptied() throws Exception
	{
		PooledConnectionProvider pool = TestDatabase.newProvider("");
		PropertyMappingList mappings = TestDatabase.mappings("activities");
		DBDataProvider provider = TestDatabase.newDataProvider(pool, mappings);
		provider.create(TestDatabase.row(1, "Meeting"));

		Connection con = pool.borrowConnection();
		assertEquals(DBUtil.DB_HSQLDB, DBUtil.getDatabaseProduct(con));
		// Only the main table is cleared. The assertion on activities_updates below expects the
		// one row left there by the create to survive.
		DBUtil.deleteDataInTable(con, "activities");
		pool.returnConnection(con);

		assertEquals(0L, TestDatabase.query(pool, "SELECT COUNT(*) FROM activities").get(0)[0]);
		assertEquals(1L, TestDatabase.query(pool, "SELECT COUNT(*) FROM activities_updates").get(0)[0]);
	}

	@Test
	void sqlWithoutConnectionIsGenericUnlessAProductIsForced() throws Exception
	{
		PropertyMappingList mappings = TestDatabase.mappings("activities");

		String sql = DBUtil.createTable(null, mappings, false, "PRIMARY KEY (id)");
		assertTrue(sql.startsWith("CREATE TABLE activities (\n    id BIGINT NOT NULL,\n    version INTEGER NOT NULL,"), sql);
		assertTrue(sql.endsWith(",\nPRIMARY KEY (id)\n)\n"), sql);
		assertTrue(DBUtil.createUpdateTable(null, mappings, false, null).contains("mark BIGINT IDENTITY NOT NULL"));
		assertTrue(DBUtil.createIDToManyTables(null, mappings, false, null).contains("CREATE TABLE activities_tags (\n    activity_id BIGINT NOT NULL,\n    tag VARCHAR(50) NOT NULL"));

		DBUtil util = new DBUtil();
		// The product is forced through an instance, yet it changes the output of the static call
		// below. The finally block therefore resets it to -1, so later tests get generic SQL
		// again.
		util.setForcedDatabaseProduct(DBUtil.DB_POSTGRE);
		try
		{
			assertTrue(DBUtil.createUpdateTable(null, mappings, false, null).contains("mark SERIAL8"));
		} finally
		{
			util.setForcedDatabaseProduct(-1);
		}
	}
}
