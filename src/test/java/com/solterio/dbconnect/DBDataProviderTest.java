package com.solterio.dbconnect;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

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
		TestDatabase.createTables(connections, mappings);
		provider = new DBDataProvider(connections, mappings);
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
		assertEquals(provider.getReadTargetVersion(1L), record.get("version"));
		assertNull(provider.read(read.getChangeMark(), null), "nothing changed after the mark");
	}
}
