/*
 * Checks, through round trips on one DefaultActivity, how PropertyMapping variants turn a property
 * into a column value and back. Each test stores a value with setPropertySilent, so no depository
 * hears of it, then writes it with getColumnValueToStorage, reads it back with
 * setPropertyValueFromStorage and inspects getProperty. Other tests check typed nulls, mappings
 * that refuse conversion, and arguments refused at construction.
 */
package com.solterio.dbconnect.mappings;

import com.solterio.calendar.activity.AbstractActivity;
import com.solterio.calendar.activity.DefaultActivity;
import com.solterio.dbconnect.NullSQLType;
import com.solterio.dbconnect.PropertyMappingList;
import com.solterio.util.PropertyKey;
import com.solterio.util.dates.DateRangeI;
import com.solterio.util.dates.ImmutableDateRange;
import org.junit.jupiter.api.Test;

import java.sql.Types;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

class MappingConversionTest
{
	/**
	 * PropertyKey.getKey hands out one shared instance per name, so every mapping built with KEY
	 * and the activity's map use the same key object.
	 */
	private static final PropertyKey KEY = PropertyKey.getKey("value");

	/**
	 * JUnit Jupiter makes a new test instance for each method by default, so this activity starts
	 * with no properties in every test.
	 */
	private final AbstractActivity activity = new DefaultActivity();

	@Test
	void dateRangeIsStoredAsEightFields()
	{
		PropertyMapping mapping = PropertyMapping.getDateRangeMapping("date_range", KEY);
		activity.setPropertySilent(KEY, new ImmutableDateRange(1000, 2000, false, null, null, true, false), false);
		// Eight comma-separated fields: start, end, time zone ID, language, country, a sixth field
		// left empty here, then "y" for hasDate and hasTime; here the null zone and locale leave
		// fields three to five empty and the false hasTime leaves field eight empty.
		assertEquals("1000,2000,,,,,y,", mapping.getColumnValueToStorage(activity));
		mapping.setPropertyValueFromStorage("1000,2000,,,,,y,", activity);
		DateRangeI read = (DateRangeI) activity.getProperty(KEY);
		assertEquals(List.of(1000L, 2000L, true, false), List.of(read.getStartMillis(), read.getEndMillis(), read.getHasDate(), read.getHasTime()));
		assertNull(read.getTimeZone());
		assertNull(read.getLocale());

		// With a zone and locale set and the two flags swapped, fields three to five fill in,
		// field seven goes empty and field eight holds "y".
		activity.setPropertySilent(KEY, new ImmutableDateRange(1000, 2000, false, TimeZone.getTimeZone("Europe/Stockholm"), new Locale("sv", "SE"), false, true), false);
		Object stored = mapping.getColumnValueToStorage(activity);
		assertEquals("1000,2000,Europe/Stockholm,sv,SE,,,y", stored);
		mapping.setPropertyValueFromStorage(stored, activity);
		read = (DateRangeI) activity.getProperty(KEY);
		assertEquals("Europe/Stockholm", read.getTimeZone().getID());
		assertEquals(new Locale("sv", "SE"), read.getLocale());
		assertEquals(List.of(false, true), List.of(read.getHasDate(), read.getHasTime()));
	}

	@Test
	void stringArraysAreJoinedWithTheDelimiter()
	{
		PropertyMapping mapping = PropertyMapping.getStringArrayMapping("ids", KEY, Integer.class, ';');
		// A null element is written as the text "null" and read back as a null element.
		activity.setPropertySilent(KEY, new Integer[] {1, null, 3}, false);
		assertEquals("1;null;3", mapping.getColumnValueToStorage(activity));
		mapping.setPropertyValueFromStorage("1;null;3", activity);
		assertArrayEquals(new Integer[] {1, null, 3}, (Object[]) activity.getProperty(KEY));

		// An empty array is stored as "", but "" reads back as null rather than an empty array.
		activity.setPropertySilent(KEY, new Integer[0], false);
		assertEquals("", mapping.getColumnValueToStorage(activity));
		mapping.setPropertyValueFromStorage("", activity);
		assertNull(activity.getProperty(KEY));

		PropertyMapping strings = PropertyMapping.getStringArrayMapping("names", KEY, String.class, ';');
		// The element "a;b" holds the delimiter itself, so writing it throws; an Object element
		// type is refused when the mapping is built.
		activity.setPropertySilent(KEY, new String[] {"a;b"}, false);
		assertThrows(IllegalArgumentException.class, () -> strings.getColumnValueToStorage(activity));
		assertThrows(IllegalArgumentException.class, () -> PropertyMapping.getStringArrayMapping("x", KEY, Object.class, ';'));
	}

	@Test
	void decoratedAndXMLValues()
	{
		// The decorator strips the suffix "_x" on writing and appends it on reading: "ab_x" is
		// stored as "ab", and "cd" comes back as "cd_x".
		PropertyMapping decorated = new StringDecorateMapping("_x", new PropertyKeyMapping("code", PropertyMapping.MTYPE_GENERIC, PropertyMapping.VARCHAR_10, KEY));
		activity.setPropertySilent(KEY, "ab_x", false);
		assertEquals("ab", decorated.getColumnValueToStorage(activity));
		decorated.setPropertyValueFromStorage("cd", activity);
		assertEquals("cd_x", activity.getProperty(KEY));

		PropertyMapping xml = PropertyMapping.getXMLDelegateMapping("extra", PropertyMapping.MTYPE_GENERIC, KEY);
		assertEquals(PropertyMapping.PRE_DEF_XML, xml.getPropertyType());
		// The stored text is XMLEncoder output, so it holds a "<java" element; clearing the
		// property before reading shows the restored list came from storage.
		activity.setPropertySilent(KEY, new java.util.ArrayList(List.of("a", 1)), false);
		Object stored = xml.getColumnValueToStorage(activity);
		assertTrue(((String) stored).contains("<java"), (String) stored);
		activity.setPropertySilent(KEY, null, false);
		xml.setPropertyValueFromStorage(stored, activity);
		assertEquals(List.of("a", 1), activity.getProperty(KEY));

		// A fresh activity has no value under KEY, so the XML mapping writes a NullSQLType
		// carrying LONGVARCHAR; reading null clears the property.
		assertEquals(Types.LONGVARCHAR, ((NullSQLType) xml.getColumnValueToStorage(new DefaultActivity())).getType());
		xml.setPropertyValueFromStorage(null, activity);
		assertNull(activity.getProperty(KEY));
	}

	@Test
	void affectedRangeColumnsAreWriteOnly()
	{
		// getProperty answers PROP_AFFECTED_DATE_RANGE with the BASE_DATE_RANGE value, so the
		// affected columns read 1000 and 2000.
		activity.setPropertySilent(AbstractActivity.BASE_DATE_RANGE, new ImmutableDateRange(1000, 2000, false, null, null, true, true), false);
		PropertyMapping start = PropertyMapping.getActivityAffectedStartMapping("affected_start");
		PropertyMapping end = PropertyMapping.getActivityAffectedEndMapping("affected_end");

		assertEquals(1000L, start.getColumnValueToStorage(activity));
		assertEquals(2000L, end.getColumnValueToStorage(activity));
		assertEquals(List.of(PropertyMapping.MTYPE_AFFECTS_START, PropertyMapping.MTYPE_AFFECTS_END), List.of(start.getMappingType(), end.getMappingType()));
		// Changes to the recurrence or the base range mark these columns as affected, an unrelated
		// key does not, and neither column can be read back.
		assertTrue(start.isAffectedByProperty(AbstractActivity.PROP_RECURRENCE));
		assertTrue(end.isAffectedByProperty(AbstractActivity.BASE_DATE_RANGE));
		assertFalse(start.isAffectedByProperty(KEY));
		assertFalse(start.canConvertFromStorage());
	}

	@Test
	void nullsAreTypedAndSpecialColumnsRefuseConversion()
	{
		// An unset property is written as a NullSQLType carrying the column's own SQL type.
		assertEquals(Types.VARCHAR, ((NullSQLType) new SimplePropertyMapping("s", KEY, Types.VARCHAR, PropertyMapping.MTYPE_GENERIC, PropertyMapping.STRING)
				.getColumnValueToStorage(activity)).getType());
		assertEquals(Types.CHAR, ((NullSQLType) new StaticPropertyMapping("s", null, Types.CHAR, PropertyMapping.MTYPE_GENERIC, PropertyMapping.STRING)
				.getColumnValueToStorage(activity)).getType());
		// A static mapping writes its fixed value whatever the activity holds.
		assertEquals("fixed", new StaticPropertyMapping("s", "fixed", Types.CHAR, PropertyMapping.MTYPE_GENERIC, PropertyMapping.STRING).getColumnValueToStorage(activity));
		assertEquals(Types.BIGINT, ((NullSQLType) PropertyMapping.getLastModifiedMapping("m", KEY).getColumnValueToStorage(activity)).getType());

		// An ID column declared LONG_NOT_NULL refuses both a missing value and an explicit
		// NullSQLType.BIGINT.
		PropertyMapping id = PropertyMapping.getIDMapping("id", KEY, PropertyMapping.LONG_NOT_NULL);
		assertThrows(IllegalArgumentException.class, () -> id.getColumnValueToStorage(activity));
		activity.setPropertySilent(KEY, NullSQLType.BIGINT, false);
		assertThrows(IllegalArgumentException.class, () -> id.getColumnValueToStorage(activity));

		// Status and version columns convert in neither direction, and both calls throw.
		for (PropertyMapping special : List.of(PropertyMapping.getStatusMapping("status"), PropertyMapping.getVersionMapping("version")))
		{
			assertFalse(special.canConvertToStorage() || special.canConvertFromStorage());
			assertThrows(IllegalArgumentException.class, () -> special.getColumnValueToStorage(activity));
			assertThrows(IllegalArgumentException.class, () -> special.setPropertyValueFromStorage(1, activity));
		}
	}

	@Test
	void unknownTypesAndClashingNamesAreRefused()
	{
		// One past MTYPE_AFFECTS_END as mapping type, or one past PRE_DEF_XML as property type, is
		// refused by the constructor.
		assertThrows(IllegalArgumentException.class, () -> new SimplePropertyMapping("s", KEY, Types.VARCHAR, PropertyMapping.MTYPE_AFFECTS_END + 1, PropertyMapping.STRING));
		assertThrows(IllegalArgumentException.class, () -> new SimplePropertyMapping("s", KEY, Types.VARCHAR, PropertyMapping.MTYPE_GENERIC, PropertyMapping.PRE_DEF_XML + 1));

		PropertyMapping[] columns = {PropertyMapping.getIDMapping("id", KEY, PropertyMapping.LONG_NOT_NULL)};
		// The to-many mapping is named "ID" and the list already has a column "id"; the list
		// constructor throws on this pair, though the names differ only in case.
		IDToManyPropertyMapping clash = new IDToManyPropertyMapping("ID", "activity_id", new PropertyKeyMapping("tag", PropertyMapping.MTYPE_GENERIC, PropertyMapping.VARCHAR_50, KEY));
		assertThrows(IllegalArgumentException.class, () -> new PropertyMappingList("activities", columns, clash, null));
	}
}
