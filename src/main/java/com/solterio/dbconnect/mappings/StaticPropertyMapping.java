/*
 * Writes one fixed value, given at construction, into its column for every entity, ignoring the
 * PropertyConsumer, and never loads anything back. A null value is sent as
 * NullSQLType.wrap(sqlType), so the column still gets a typed null. Because it reads no property,
 * it reports itself unaffected by every key and not always updated. Serialization follows the same
 * XML scheme as the other mappings.
 */
package com.solterio.dbconnect.mappings;

import com.solterio.dbconnect.NullSQLType;
import com.solterio.util.PropertyConsumer;
import com.solterio.util.PropertyKey;
import com.solterio.util.io.IOUtil;

import java.beans.DefaultPersistenceDelegate;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.sql.Types;

public class StaticPropertyMapping extends PropertyMapping implements Serializable {

	private transient Object toStorageValue = null;
	private transient int sqlType = Types.INTEGER;

	private static final long serialVersionUID = 1L;

	static {
		// Names follow the five-argument constructor's parameter order, and each needs a getter,
		// such as getToStorageValue, for DefaultPersistenceDelegate to rebuild the object.
		IOUtil.setDelegate(StaticPropertyMapping.class, new DefaultPersistenceDelegate(
				new String[]{"name", "toStorageValue", "sqlType", "mappingType", "propertyType"}));
	}

	/**
	 * @param name
	 * @param toStorageValue
	 * @param sqlType
	 * @param mappingType
	 * @throws IllegalArgumentException if the specified mapping type or property type is unknown
	 */
	public StaticPropertyMapping(String name, Object toStorageValue, int sqlType, int mappingType, int propertyType) {
		super(name, mappingType, propertyType);
		this.toStorageValue = toStorageValue;
		this.sqlType = sqlType;
	}

	// **************************************************************************************************************
	// Getters
	// **************************************************************************************************************

	public int getSqlType() {
		return sqlType;
	}

	// **************************************************************************************************************
	// Convert from Storage methods
	// **************************************************************************************************************

	public boolean canConvertFromStorage() {
		// Goes with the empty setPropertyValueFromStorage below: loading leaves the entity
		// untouched.
		return false;
	}

	public Object getToStorageValue() {
		return toStorageValue;
	}

	// **************************************************************************************************************
	// Convert to Storage methods
	// **************************************************************************************************************

	public boolean canConvertToStorage() {
		return true;
	}

	public Object getColumnValueToStorage(PropertyConsumer pc) {
		// Example: a toStorageValue of Integer 5 is returned as is on every call; a null
		// toStorageValue with sqlType Types.INTEGER yields NullSQLType.wrap(Types.INTEGER).
		return toStorageValue != null ? toStorageValue : NullSQLType.wrap(getSqlType());
	}

	/**
	 * Does nothing, so a caller that loads without checking canConvertFromStorage gets neither an
	 * error nor a change.
	 */
	public void setPropertyValueFromStorage(Object value, PropertyConsumer pc) {
	}


	public boolean isAlwaysUpdate() {
		return false;
	}

	/**
	 * @return true if this mapping is affected by the specified property
	 */
	public boolean isAffectedByProperty(PropertyKey key) {
		// Returns false for every key, null included, since no property feeds the column.
		return false;
	}

	// **************************************************************************************************************
	// IO Methods
	// **************************************************************************************************************

	private Object readResolve() throws ObjectStreamException {
		return IOUtil.getSerializedObject(this);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Writes XML only for the exact class, so a subclass instance gets no second copy from
		// this level.
		if (getClass() == StaticPropertyMapping.class) {
			IOUtil.writeAsXML(out, this);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));
	}

}
