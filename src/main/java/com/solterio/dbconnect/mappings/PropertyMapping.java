package com.solterio.dbconnect.mappings;

import com.solterio.util.PropertyConsumer;
import com.solterio.util.PropertyKey;

import java.io.Serializable;

/**
 * <code>PropertyMapping</code> objects are used to control how Entity instances
 * are saved and updated in tables representing them. Each single field is controlled by
 * its own PropertyMapping.
 *
 * @see UpdateMapping
 */
public abstract class PropertyMapping implements Serializable {

	// Mappings depending on the entity classes SQL type
	public static final int INTEGER = 1000;
	public static final int INTEGER_NOT_NULL = 1001;
	public static final int INTEGER_AUTO_ID = 1002;
	public static final int LONG = 1003;
	public static final int LONG_NOT_NULL = 1004;
	public static final int LONG_AUTO_ID = 1005;
	public static final int STRING = 1006;
	public static final int STRING_NOT_NULL = 1007;
	public static final int VARCHAR_10 = 1008;
	public static final int VARCHAR_10_NOT_NULL = 1009;
	public static final int VARCHAR_20 = 1010;
	public static final int VARCHAR_20_NOT_NULL = 1011;
	public static final int VARCHAR_30 = 1012;
	public static final int VARCHAR_30_NOT_NULL = 1013;
	public static final int VARCHAR_50 = 1014;
	public static final int VARCHAR_50_NOT_NULL = 1015;
	public static final int VARCHAR_256 = 1016;
	public static final int VARCHAR_256_NOT_NULL = 1017;
	public static final int PRE_DEF_LAST_MODIFIED = 1018;
	public static final int PRE_DEF_VERSION = 1019;
	public static final int PRE_DEF_STATUS = 1020;
	public static final int PRE_DEF_AFFECTED_START = 1021;
	public static final int PRE_DEF_AFFECTED_END = 1022;
	public static final int PRE_DEF_DATE_RANGE = 1023;
	public static final int PRE_DEF_ARRAY = 1024;
	/**
	 * PRE_DEF_XML is the upper bound checked by checkingPropertyType. A property type added past
	 * it is rejected by every constructor unless that check moves too.
	 */
	public static final int PRE_DEF_XML = 1025;

	/**
	 * checkingMappingType accepts any value from MTYPE_GENERIC to MTYPE_AFFECTS_END, so these must
	 * stay contiguous and new ones must sit inside that range.
	 */
	public static final int MTYPE_GENERIC = 10000;
	public static final int MTYPE_LAST_MODIFIED = 10001;
	public static final int MTYPE_STATUS = 10002;
	public static final int MTYPE_VERSION = 10003;
	public static final int MTYPE_AUTO_IDENTITY = 10004;
	public static final int MTYPE_ID = 10005;
	public static final int MTYPE_AFFECTS_START = 10006;
	public static final int MTYPE_AFFECTS_END = 10007;

	/**
	 * Each is its own Integer instance, so compare status values with equals, not ==.
	 * StatusMapping hands out STATUS_DELETED as its deleted value.
	 */
	public final static Integer STATUS_NORMAL = new Integer(0);
	public final static Integer STATUS_DELETED = new Integer(1);

	/**
	 * These fields are transient. Subclasses persist them as XML through the getters named in
	 * their persistence delegates.
	 */
	private transient String name = "null";
	private transient int mappingType;
	private transient int propertyType;

	private static final long serialVersionUID = 1L;

	protected PropertyMapping(String name) {
		// The defaults are a generic mapping with the STRING property type.
		this(name, MTYPE_GENERIC, STRING);
	}

	protected PropertyMapping(String name, int mappingType) {
		this(name, mappingType, STRING);
	}

	protected PropertyMapping(String name, int mappingType, int propertyType) {
		// Both checks run before any field is set, so an unknown type throws
		// IllegalArgumentException and no instance is made.
		checkingMappingType(mappingType);
		checkingPropertyType(propertyType);

		// A null name is stored as the text "null", so getName never returns null.
		this.name = name != null ? name : "null";
		this.mappingType = mappingType;
		this.propertyType = propertyType;
	}

	private void checkingMappingType(int type) {
		// Inclusive range 10000 to 10007.
		if (type >= MTYPE_GENERIC && type <= MTYPE_AFFECTS_END)
			return;
		throw new IllegalArgumentException("Unknown mapping type: " + type);
	}

	private void checkingPropertyType(int type) {
		// Inclusive range 1000 to 1025.
		if (type >= INTEGER && type <= PRE_DEF_XML)
			return;
		throw new IllegalArgumentException("Unknown property type: " + type);
	}

	// **************************************************************************************************************
	// Getters
	// **************************************************************************************************************

	public String getName() {
		return name;
	}

	public int getMappingType() {
		return mappingType;
	}

	public int getPropertyType() {
		return propertyType;
	}

	// **************************************************************************************************************
	// Converter methods
	// **************************************************************************************************************

	/**
	 * @return true if this PropertyMapping is able to convert the its field valueBean to a data type
	 *         compatible with the corresponding tables column.
	 */
	public abstract boolean canConvertToStorage();

	/**
	 * Will throw an exception if this PropertyMapping is can not convert from Entity to Database.
	 *
	 * @return The valueBean retrieved from the specified PropertyConsumer in a format
	 *         compatible with the corresponding tables column.
	 */
	public abstract Object getColumnValueToStorage(PropertyConsumer pc);

	/**
	 * @return true if this PropertyMapping is able to convert a valueBean from the corresponding
	 *         database table back to the data type used by the Entity field.
	 */
	public abstract boolean canConvertFromStorage();

	/**
	 * Will throw an exception if this PropertyMapping is can not convert from Database to Entity.
	 */
	public abstract void setPropertyValueFromStorage(Object value, PropertyConsumer pc);

	// **************************************************************************************************************
	// Other Methods
	// **************************************************************************************************************


	/**
	 * @return true if this mapping is affected by the specified property
	 */
	public abstract boolean isAffectedByProperty(PropertyKey key);


	/**
	 * @return true if this mapping should always be updated even if no change has been done to the affected
	 *         values. This is useful if other fields depend on the values of this mapping; for example the
	 *         modified-field that will be needed to be updated even if no changes will be done.
	 */
	public abstract boolean isAlwaysUpdate();


	// **************************************************************************************************************
	// Static factory Methods
	// **************************************************************************************************************

	public static final PropertyMapping getXMLDelegateMapping(String name, int mappingType, PropertyKey key) {
		return new XMLDelegateMapping(name, mappingType, key);
	}

	public static final PropertyMapping getStringArrayMapping(String name, PropertyKey idArrayKey,
															  Class idClassType, char delimiter) {
		// Throws IllegalArgumentException when idClassType has no public constructor taking a
		// String.
		return new StringArrayMapping(name, idArrayKey, idClassType, delimiter);
	}

	public static final PropertyMapping getDateRangeMapping(String name, PropertyKey dateRangeKey) {
		return new DateRangeMapping(name, dateRangeKey);
	}

	public static final PropertyMapping getActivityAffectedStartMapping(String name) {
		// true gives the start mapping, false the end mapping.
		return new ActivityAffectedMapping(name, true);
	}

	public static final PropertyMapping getActivityAffectedEndMapping(String name) {
		return new ActivityAffectedMapping(name, false);
	}

	public static final PropertyMapping getStatusMapping(String name) {
		return new StatusMapping(name);
	}

	public static final PropertyMapping getVersionMapping(String name) {
		return new VersionMapping(name);
	}

	public static final PropertyMapping getIDMapping(String name, PropertyKey idKey, int propertyType) {
		// The factory takes the key before the property type, but the constructor takes them in
		// the other order.
		return new IDMapping(name, propertyType, idKey);
	}

	public static final PropertyMapping getLastModifiedMapping(String name, PropertyKey lastModifiedKey) {
		return new LastModifiedMapping(name, lastModifiedKey);
	}


}
