/*
 * Checks that a property mapping list and a queue of data actions come back equal after a round
 * trip through DBUtil's XML format and through Java serialization. Both are compared through
 * state, which flattens an object into nested maps and lists of bean property values. The queue
 * test also blocks the worker to check that a save unable to get an idle queue in time returns
 * false. Such a save leaves the queue running and leaves the caller's stream open.
 */
package com.solterio.dbconnect;

import com.solterio.calendar.activity.AbstractActivity;
import com.solterio.dbconnect.actions.CreateAction;
import com.solterio.dbconnect.actions.DataAction;
import com.solterio.dbconnect.actions.DeleteAction;
import com.solterio.dbconnect.actions.SynchronizeAction;
import com.solterio.dbconnect.actions.UpdateAction;
import com.solterio.dbconnect.mappings.IDToManyPropertyMapping;
import com.solterio.dbconnect.mappings.PropertyKeyMapping;
import com.solterio.dbconnect.mappings.PropertyMapping;
import com.solterio.dbconnect.mappings.SimplePropertyMapping;
import com.solterio.dbconnect.mappings.StaticPropertyMapping;
import com.solterio.dbconnect.mappings.StringDecorateMapping;
import com.solterio.dbconnect.mappings.UpdateMapping;
import com.solterio.util.PropertyKey;
import org.junit.jupiter.api.Test;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.*;

class PersistenceTest
{
	@Test
	void mappingListsSurviveXMLAndSerialization() throws Exception
	{
		// Holds one mapping of each kind listed, including a decorated key mapping, an XML
		// delegate, a to-many mapping and an update mapping. A kind that fails to save or load
		// changes state and fails the comparison.
		PropertyMappingList list = new PropertyMappingList("activities", new PropertyMapping[] {
				PropertyMapping.getIDMapping("id", AbstractActivity.PROP_ID, PropertyMapping.LONG_NOT_NULL),
				PropertyMapping.getVersionMapping("version"), PropertyMapping.getStatusMapping("status"),
				PropertyMapping.getLastModifiedMapping("last_modified", TestDatabase.LAST_MODIFIED),
				new SimplePropertyMapping("summary", TestDatabase.SUMMARY, PropertyKey.getKey("title"), Types.VARCHAR, PropertyMapping.MTYPE_GENERIC, PropertyMapping.VARCHAR_256),
				new StaticPropertyMapping("kind", "meeting", Types.VARCHAR, PropertyMapping.MTYPE_GENERIC, PropertyMapping.VARCHAR_20),
				PropertyMapping.getDateRangeMapping("date_range", AbstractActivity.BASE_DATE_RANGE),
				PropertyMapping.getActivityAffectedStartMapping("affected_start"), PropertyMapping.getActivityAffectedEndMapping("affected_end"),
				PropertyMapping.getStringArrayMapping("categories", PropertyKey.getKey("categories"), Integer.class, ';'),
				new StringDecorateMapping("_x", new PropertyKeyMapping("code", PropertyMapping.MTYPE_GENERIC, PropertyMapping.VARCHAR_10, PropertyKey.getKey("code"))),
				PropertyMapping.getXMLDelegateMapping("extra", PropertyMapping.MTYPE_GENERIC, PropertyKey.getKey("extra"))},
				new IDToManyPropertyMapping("activity_tags", "activity_id",
						new SimplePropertyMapping("tag", TestDatabase.TAGS, Types.VARCHAR, PropertyMapping.MTYPE_GENERIC, PropertyMapping.VARCHAR_50)),
				new UpdateMapping("activity_updates", "mark", "activity_id"));
		// Collects whatever the XML calls pass to their problem callbacks; staying empty means
		// nothing was reported.
		List<Exception> problems = new ArrayList<>();

		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		DBUtil.saveMappingsXML(list, xml, problems::add);
		PropertyMappingList fromXML = DBUtil.loadMappingsXML(new ByteArrayInputStream(xml.toByteArray()), problems::add);
		assertEquals(List.of(), problems);
		assertEquals(state(list), state(fromXML));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DBUtil.saveMappingsSerializable(list, bytes);
		PropertyMappingList fromBytes = DBUtil.loadMappingsSerializable(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(state(list), state(fromBytes));
		// Index 4 is the summary mapping. assertSame expects deserialization to yield the shared
		// SUMMARY key instance rather than an equal copy.
		assertSame(TestDatabase.SUMMARY, ((SimplePropertyMapping) fromBytes.getPropertyMappings()[4]).getToStorageKey());
	}

	@Test
	void actionQueuesSurviveXMLAndSerialization() throws Exception
	{
		PooledConnectionProvider connections = TestDatabase.newProvider("");
		PropertyMappingList mappings = TestDatabase.mappings("activities");
		DBDataProvider provider = TestDatabase.newDataProvider(connections, mappings);
		ActivityDataSynchronizer saved = new ActivityDataSynchronizer(provider, "saved-queue");
		saved.setPaused(true);
		Map row = TestDatabase.row(1, "Meeting");
		Map withNull = TestDatabase.row(2, null);
		// Replaces the plain null with the NullSQLType.VARCHAR constant, so the round trip must
		// carry that value through both formats.
		withNull.put("summary", NullSQLType.VARCHAR);
		List<DataAction> actions = List.of(new CreateAction(1L, row), new UpdateAction(1L, row, 7, new CreateAction(1L, row)),
				new DeleteAction(1L, 8), new SynchronizeAction(2L, withNull, 9));
		saved.addDataActions(actions);
		List<Exception> problems = new ArrayList<>();

		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		assertTrue(DBUtil.saveDataActionQueueXML(saved, xml, 5000, problems::add));
		// A second, paused synchronizer keeps the loaded actions queued so they can be compared.
		ActivityDataSynchronizer fromXML = new ActivityDataSynchronizer(provider, "loaded-queue");
		fromXML.setPaused(true);
		assertTrue(DBUtil.loadDataActionQueueXML(fromXML, new ByteArrayInputStream(xml.toByteArray()), problems::add));
		assertEquals(List.of(), problems);
		assertEquals(state(actions.toArray()), state(fromXML.getDataActionsInQueue()));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		assertTrue(DBUtil.saveDataActionQueueSerializable(saved, bytes, 5000));
		// Cleared first so the serialized load is compared to the four actions alone, not appended
		// after the XML ones.
		fromXML.removeAllDataActions();
		assertTrue(DBUtil.loadDataActionQueueSerializable(fromXML, new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(state(actions.toArray()), state(fromXML.getDataActionsInQueue()));

		saved.removeAllDataActions();
		saved.setPaused(false);
		synchronized (provider)
		{
			// The worker takes the action and then waits for the provider, so it is not idle.
			saved.addDataAction(new CreateAction(3L, TestDatabase.row(3, "Review")));
			saved.flush();
			// The worker holds an action and is blocked, so with only 100 ms the save cannot find
			// the queue idle and returns false.
			assertFalse(DBUtil.saveDataActionQueueXML(saved, new ByteArrayOutputStream(), 100, problems::add));
			assertFalse(saved.getPaused(), "a save that times out leaves the queue running");
			// A real file stream is used because its channel can show whether the save closed it.
			File file = File.createTempFile("queue", ".ser");
			file.deleteOnExit();
			try (FileOutputStream out = new FileOutputStream(file))
			{
				assertFalse(DBUtil.saveDataActionQueueSerializable(saved, out, 100));
				assertTrue(out.getChannel().isOpen(), "nor is the caller's stream closed");
			}
			assertFalse(saved.getPaused());
		}
		saved.flushAndShutdown(5000);
		fromXML.flushAndShutdown(0);
	}

	/** The values of an object's bean properties, nested objects and arrays included. */
	static Object state(Object o) throws Exception
	{
		// Leaf values are returned as they are and compared with equals, including Class and
		// PropertyKey.
		if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character
				|| o instanceof Class || o instanceof PropertyKey)
			return o;
		// Arrays become lists so equality compares their elements instead of array identity.
		if (o instanceof Object[])
		{
			List<Object> list = new ArrayList<>();
			for (Object element : (Object[]) o)
				list.add(state(element));
			return list;
		}
		// A TreeMap makes the result independent of insertion order; the keys must be mutually
		// comparable, such as the String column names used here.
		Map<Object, Object> map = new TreeMap<>();
		if (o instanceof Map)
		{
			for (Object entry : ((Map) o).entrySet())
				map.put(((Map.Entry) entry).getKey(), state(((Map.Entry) entry).getValue()));
			return map;
		}
		// Recording the class name makes two beans with equal properties but different classes
		// compare unequal.
		map.put("class", o.getClass().getName());
		// Stopping at Object.class leaves out getClass; only properties with a getter are read,
		// each flattened recursively.
		for (PropertyDescriptor pd : Introspector.getBeanInfo(o.getClass(), Object.class).getPropertyDescriptors())
			if (pd.getReadMethod() != null)
				map.put(pd.getName(), state(pd.getReadMethod().invoke(o)));
		return map;
	}
}
