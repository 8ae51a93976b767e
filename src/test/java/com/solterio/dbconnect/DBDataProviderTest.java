/*
 * Checks DBDataProvider on a test table. The cases are: create, read, update, delete and
 * synchronize of row maps; reads limited by change mark, id list and where expression; id-to-many
 * tag values; typed nulls; concurrent-update listeners; and the OracleAdapter type adapter. Rows
 * are built by TestDatabase.row, and results are checked both through provider reads and through
 * direct SQL. setUp makes a fresh pool and provider for each test, and tearDown disposes the
 * provider.
 */
package com.solterio.dbconnect;

import com.solterio.dbconnect.actions.CreateAction;
import com.solterio.dbconnect.actions.UpdateAction;
import com.solterio.dbconnect.mappings.PropertyMapping;
import com.solterio.dbconnect.mappings.SimplePropertyMapping;
import com.solterio.util.PropertyKey;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DBDataProviderTest
{
	private PooledConnectionProvider connections;
	private DBDataProvider provider;

	@BeforeEach
	void setUp() throws Exception
	{
		connections = TestDatabase.newProvider("");
		PropertyMappingList mappings = TestDatabase.mappings("activities");
		provider = TestDatabase.newDataProvider(connections, mappings);
	}

	@AfterEach
	void tearDown()
	{
		provider.dispose();
	}

	@Test
	void createdRowIsReadBackWithTheCurrentChangeMark() throws Exception
	{
		provider.create(TestDatabase.row(1, "Meeting"));

		RecordSet read = provider.read(null, null);

		assertEquals(1, read.getRecords().length);
		Map record = read.getRecords()[0];
		assertEquals(1L, record.get("id"));
		assertEquals("Meeting", record.get("summary"));
		// A created row's version column equals the version that getReadTargetVersion reports for
		// its id.
		assertEquals(provider.getReadTargetVersion(1L), record.get("version"));
		// Reading from the returned mark when nothing has changed gives null, not an empty set,
		// which is why pollUpdates checks for null.
		assertNull(provider.read(read.getChangeMark(), null), "nothing changed after the mark");
	}

	@Test
	void readsByChangeMarkByIdsAndWithAWhereExpression() throws Exception
	{
		for (int id = 1; id <= 3; id++)
			provider.create(TestDatabase.row(id, id == 2 ? "Lunch" : "Meeting"));
		// The mark taken after the three creates, so a later read from it returns only what
		// changes afterward.
		Number mark = provider.read(null, null).getChangeMark();

		Map changed = TestDatabase.row(3, "Moved");
		// An update given the current version succeeds, and the read from the mark then returns
		// row 3 alone.
		assertTrue(provider.update(changed, provider.getReadTargetVersion(3L)));
		RecordSet sinceMark = provider.read(mark, null);
		assertEquals(List.of(3L), ids(sinceMark));
		assertEquals("Moved", sinceMark.getRecords()[0].get("summary"));

		assertEquals(List.of(1L, 3L), ids(provider.read(null, new Object[] {1L, 3L})));

		provider.setReadWhereExpression(new StaticSQLExpression("summary = 'Lunch'"));
		assertEquals(List.of(2L), ids(provider.read(null, null)));
		// The where expression and the id list both apply: row 1 is not "Lunch", so the result is
		// empty.
		assertEquals(List.of(), ids(provider.read(null, new Object[] {1L})));

		// A mapping list with the same columns but no update mapping.
		DBDataProvider noMarks = new DBDataProvider(connections, new PropertyMappingList("activities", provider.getPropertyMappings().getPropertyMappings()));
		assertEquals(List.of(1L, 2L, 3L), ids(noMarks.read(null, null)), "without an update table every read reads");
		// Without marks the id list still limits the read.
		assertEquals(List.of(2L), ids(noMarks.read(mark, new Object[] {2L})));
	}

	@Test
	void idToManyValuesAndTypedNulls() throws Exception
	{
		Map row = TestDatabase.row(1, "Meeting");
		// An id-to-many value goes under the key "activities_tags" as an array and is stored as
		// one row per tag.
		row.put("activities_tags", new Object[] {"work", "team"});
		provider.create(row);

		assertEquals(2, TestDatabase.query(connections, "SELECT tag FROM activities_tags WHERE activity_id = ?", 1L).size());
		Object[] tags = (Object[]) provider.read(null, null).getRecords()[0].get("activities_tags");
		// The tags come back in no fixed order, so they are compared sorted.
		assertEquals(List.of("team", "work"), sorted(tags));

		Map noSummary = TestDatabase.row(1, null);
		// NullSQLType.VARCHAR writes an SQL NULL into the column. Given as a list, the tags
		// replace the old set, leaving only "home".
		noSummary.put("summary", NullSQLType.VARCHAR);
		noSummary.put("activities_tags", List.of("home"));
		assertTrue(provider.update(noSummary, null));
		assertNull(TestDatabase.query(connections, "SELECT summary FROM activities WHERE id = ?", 1L).get(0)[0]);
		assertEquals(List.of("home"), sorted((Object[]) provider.read(null, null).getRecords()[0].get("activities_tags")));

		Map created = TestDatabase.row(2, null);
		created.put("summary", NullSQLType.VARCHAR);
		provider.create(created);
		assertNull(TestDatabase.query(connections, "SELECT summary FROM activities WHERE id = ?", 2L).get(0)[0]);
	}

	@Test
	void concurrentUpdateListenersAbortOrForce() throws Exception
	{
		provider.create(TestDatabase.row(1, "Meeting"));
		// One more than the current version, so each update below looks concurrent.
		Number wrongVersion = provider.getReadTargetVersion(1L).intValue() + 1;
		List<ConcurrentUpdateEvent> events = new ArrayList<>();
		ConcurrentUpdateListener abort = e -> {
			events.add(e);
			// An action of 1 aborts the update. The default here is 0, and both modified times are
			// 1001.
			e.setActionToTake(1);
		};
		provider.addConcurrentUpdateListener(abort);

		provider.update(TestDatabase.row(1, "Aborted"), wrongVersion);
		assertEquals("Meeting", summary(1));
		assertEquals(1, events.size());
		ConcurrentUpdateEvent event = events.get(0);
		assertEquals(1L, event.getObjectID());
		assertSame(provider, event.getDatabase());
		assertEquals(0, event.getDefaultAction());
		assertEquals(1001L, event.getLocalLastModifiedTime());
		assertEquals(1001L, event.getRemoteLastModifiedTime());

		provider.removeConcurrentUpdateListener(abort);
		// This listener leaves the action at its default of 0, which forces the update through.
		provider.addConcurrentUpdateListener(events::add);
		provider.update(TestDatabase.row(1, "Forced"), wrongVersion);
		assertEquals("Forced", summary(1), "the default action forces the update");
		assertEquals(2, events.size());

		DBDataProvider noListeners = new DBDataProvider(connections, provider.getPropertyMappings());
		// With no listener, the default action of 1 is taken and the update is aborted.
		noListeners.setDefaultConcurrentUpdateAction(1);
		noListeners.update(TestDatabase.row(1, "Aborted"), wrongVersion);
		assertEquals("Forced", summary(1), "with no listener the default action is taken");
	}

	@Test
	void deleteMarksTheStatusAndMissingRowsAreCreatedOnlyWhereAsked() throws Exception
	{
		provider.create(TestDatabase.row(1, "Meeting"));
		assertTrue(provider.delete(1L, provider.getReadTargetVersion(1L)));
		// Delete marks the row's status as deleted and keeps the row.
		assertEquals(PropertyMapping.STATUS_DELETED, TestDatabase.query(connections, "SELECT status FROM activities WHERE id = ?", 1L).get(0)[0]);

		Map missing = TestDatabase.row(2, "Lunch");
		// An update of a missing row returns false and inserts nothing.
		assertFalse(provider.update(missing, null), "no row was updated");
		assertNull(summary(2));

		missing.put("activities_tags", new Object[] {"food"});
		// synchronize creates the missing row, tags included, and later updates the existing row
		// when given its version.
		provider.synchronize(missing, null);
		assertEquals("Lunch", summary(2));
		assertEquals(1, TestDatabase.query(connections, "SELECT tag FROM activities_tags WHERE activity_id = ?", 2L).size());
		provider.synchronize(TestDatabase.row(2, "Dinner"), provider.getReadTargetVersion(2L));
		assertEquals("Dinner", summary(2));
		Map tooLong = TestDatabase.row(2, "x".repeat(300));
		// 300 characters are too long for the summary column; the SQLException reaches the caller
		// and the row keeps "Dinner".
		assertThrows(SQLException.class, () -> provider.synchronize(tooLong, provider.getReadTargetVersion(2L)), "a failed update is no success");
		assertEquals("Dinner", summary(2));

		Map row = TestDatabase.row(3, "Review");
		// The update finds no row for id 3, so its CreateAction fallback creates it.
		new UpdateAction(3L, row, null, new CreateAction(3L, row)).doAction(provider);
		assertEquals("Review", summary(3), "the update's fallback creates the missing row");
	}

	@Test
	void oracleAdapterConvertsNumbersAndClobs() throws Exception
	{
		// HSQLDB stands in for Oracle: its Oracle syntax takes the NUMBER columns of the forced product.
		PooledConnectionProvider ora = TestDatabase.newProvider(";sql.syntax_ora=true");
		PropertyMappingList mappings = TestDatabase.mappings("activities");
		DBUtil util = new DBUtil();
		util.setForcedDatabaseProduct(DBUtil.DB_ORACLE);
		try
		{
			Connection con = ora.borrowConnection();
			DBUtil.createTable(con, mappings, false, null);
			ora.returnConnection(con);
		} finally
		{
			// Reset in finally, even if the create fails, so the tables made next use no forced
			// product.
			util.setForcedDatabaseProduct(-1);
		}
		Connection con = ora.borrowConnection();
		DBUtil.createUpdateTable(con, mappings, false, null);
		DBUtil.createIDToManyTables(con, mappings, false, null);
		ora.returnConnection(con);
		DBDataProvider oracle = new DBDataProvider(ora, mappings);
		oracle.create(TestDatabase.row(1, "Meeting"));

		// Without an adapter the NUMBER column reads as BigDecimal; OracleAdapter turns it into
		// 1001L, and turns version into an Integer.
		assertInstanceOf(BigDecimal.class, oracle.read(null, null).getRecords()[0].get("last_modified"));
		oracle.setDBTypeAdapter(new OracleAdapter());
		Map record = oracle.read(null, null).getRecords()[0];
		assertEquals(1L, record.get("id"));
		assertEquals(1001L, record.get("last_modified"));
		assertInstanceOf(Integer.class, record.get("version"));
		assertEquals("Meeting", record.get("summary"));

		// With LONGVARCHAR as a LOB, a STRING column is a CLOB.
		PooledConnectionProvider lob = TestDatabase.newProvider(";sql.longvar_is_lob=true");
		PropertyKey notesKey = PropertyKey.getKey("notes");
		PropertyMappingList withNotes = TestDatabase.mappings("activities",
				new SimplePropertyMapping("notes", notesKey, Types.LONGVARCHAR, PropertyMapping.MTYPE_GENERIC, PropertyMapping.STRING));
		DBDataProvider clobs = TestDatabase.newDataProvider(lob, withNotes);
		Map row = TestDatabase.row(1, "Meeting");
		row.put("notes", "A long text");
		clobs.create(row);

		assertInstanceOf(Clob.class, clobs.read(null, null).getRecords()[0].get("notes"));
		clobs.setDBTypeAdapter(new OracleAdapter());
		assertEquals("A long text", clobs.read(null, null).getRecords()[0].get("notes"));
	}

	private String summary(long id) throws Exception
	{
		List<Object[]> rows = TestDatabase.query(connections, "SELECT summary FROM activities WHERE id = ?", id);
		// Gives null when no row has the id.
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	private static List<Object> ids(RecordSet records)
	{
		List<Object> ids = new ArrayList<>();
		for (Map record : records.getRecords())
			ids.add(record.get("id"));
		// Natural order, so the comparisons don't depend on the order of the rows.
		ids.sort(null);
		return ids;
	}

	private static List<Object> sorted(Object[] values)
	{
		// Sorts a copy, so the caller's array keeps its order.
		Object[] copy = values.clone();
		Arrays.sort(copy);
		return Arrays.asList(copy);
	}
}
