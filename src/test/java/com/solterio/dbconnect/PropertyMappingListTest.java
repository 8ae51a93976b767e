/*
 * Tests which columns DBUtil.getPropertiesToStorage takes from an activity, on the standard
 * activity mappings plus affected-start and XML delegate columns. It also tests that read
 * resolvers run in the order added until removed. JUnit builds new fields for each test, so
 * resolvers added in one test are not seen by the other.
 */
package com.solterio.dbconnect;

import com.solterio.calendar.activity.AbstractActivity;
import com.solterio.calendar.activity.DefaultActivity;
import com.solterio.dbconnect.mappings.PropertyKeyMapping;
import com.solterio.dbconnect.mappings.PropertyMapping;
import com.solterio.util.PropertyKey;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class PropertyMappingListTest
{
	private final PropertyMappingList mappings = TestDatabase.mappings("activities",
			PropertyMapping.getActivityAffectedStartMapping("affected_start"),
			PropertyMapping.getXMLDelegateMapping("extra", PropertyMapping.MTYPE_GENERIC, PropertyKey.getKey("extra")));
	private final AbstractActivity activity = ActivityDataSynchronizerTest.activity(1, "Meeting", 0);

	@Test
	void propertiesToStorageTakeTheColumnsAKeyAffects()
	{
		// Setting tags makes the to-many table's entry, activities_tags, appear in the full map.
		activity.setPropertySilent(TestDatabase.TAGS, new String[] {"work"}, false);
		Map all = DBUtil.getPropertiesToStorage(mappings, activity, null);
		assertEquals(Set.of("id", "last_modified", "summary", "affected_start", "extra", "activities_tags"), all.keySet());
		assertEquals(0L, all.get("affected_start"));

		// With a key given, the map holds id and last_modified plus the columns that key affects.
		// The date range key maps to affected_start. A key no mapping uses yields an empty map,
		// without even the ID.
		assertEquals(Set.of("id", "last_modified", "summary"), DBUtil.getPropertiesToStorage(mappings, activity, TestDatabase.SUMMARY).keySet());
		assertEquals(Set.of("id", "last_modified", "affected_start"),
				DBUtil.getPropertiesToStorage(mappings, activity, AbstractActivity.BASE_DATE_RANGE).keySet());
		assertEquals(Set.of(), DBUtil.getPropertiesToStorage(mappings, activity, PropertyKey.getKey("unmapped")).keySet());

		PropertyMappingList withPlainKey = TestDatabase.mappings("activities",
				new PropertyKeyMapping("note", PropertyMapping.MTYPE_GENERIC, PropertyMapping.STRING, PropertyKey.getKey("note")));
		// The activity has no note value. With nulls allowed the key is still put in the map; once
		// nulls are disallowed the same call throws IllegalArgumentException.
		assertTrue(DBUtil.getPropertiesToStorage(withPlainKey, activity, null).containsKey("note"));
		withPlainKey.setCanHaveNullProperties(false);
		assertThrows(IllegalArgumentException.class, () -> DBUtil.getPropertiesToStorage(withPlainKey, activity, null));
	}

	@Test
	void readResolversRunInOrderUntilRemoved()
	{
		List<String> ran = new ArrayList<>();
		Resolver first = obj -> ran.add("first " + ((AbstractActivity) obj).getID());
		Resolver second = obj -> ran.add("second");
		mappings.addReadResolver(first);
		mappings.addReadResolver(second);
		// Each resolver receives the object; first reads its ID, which is 1 here.
		mappings.readResolve(activity);
		assertEquals(List.of("first 1", "second"), ran);

		assertTrue(mappings.removeReadResolver(first));
		assertFalse(mappings.removeReadResolver(first));
		ran.clear();
		mappings.readResolve(activity);
		assertEquals(List.of("second"), ran);
	}
}
