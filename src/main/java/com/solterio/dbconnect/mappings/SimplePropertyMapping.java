/*
 * Maps a column to entity properties through two keys: one is read when writing to storage and one
 * is set when loading, and they may be the same key or differ. Each direction is offered only when
 * its key is non-null. A null property value going to storage is replaced by
 * NullSQLType.wrap(sqlType), so the column's SQL type travels with the null. Every field is
 * transient, and serialization runs through the XML encoding registered in the static block.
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

public class SimplePropertyMapping extends PropertyMapping implements Serializable {

	/**
	 * Read by getColumnValueToStorage and checked by isAffectedByProperty; null turns off the
	 * to-storage direction.
	 */
	private transient PropertyKey toStorageKey = null;
	/**
	 * Set by setPropertyValueFromStorage; null turns off the from-storage direction.
	 */
	private transient PropertyKey fromStorageKey = null;
	/**
	 * A java.sql.Types code used only to type the null placeholder; the Types.INTEGER default is
	 * overwritten by every constructor, since all of them end in the six-argument one.
	 */
	private transient int sqlType = Types.INTEGER;

	private static final long serialVersionUID = 1L;

	static {
		// Property names and order match the six-argument constructor, which
		// DefaultPersistenceDelegate calls with the getter values when the object is rebuilt.
		IOUtil.setDelegate(SimplePropertyMapping.class, new DefaultPersistenceDelegate(
				new String[]{"name", "toStorageKey", "fromStorageKey", "sqlType", "mappingType", "propertyType"}));
	}

	/**
	 * Create a new PropertyMapping.
	 *
	 * @param name
	 * @param key
	 * @param sqlType the {@link Types} value of this PropertyMapping.
	 */
	public SimplePropertyMapping(String name, PropertyKey key, int sqlType) {
		this(name, key, key, sqlType, MTYPE_GENERIC, -1);
	}

	public SimplePropertyMapping(String name, PropertyKey toStorageKey, PropertyKey fromStorageKey, int sqlType) {
		this(name, toStorageKey, fromStorageKey, sqlType, MTYPE_GENERIC, -1);
	}

	/**
	 * @param name
	 * @param key
	 * @param sqlType
	 * @param mappingType
	 * @throws IllegalArgumentException if the specified mapping type or property type is unknown
	 */
	public SimplePropertyMapping(String name, PropertyKey key, int sqlType, int mappingType, int propertyType) {
		// Uses the same key for both directions.
		this(name, key, key, sqlType, mappingType, propertyType);
	}

	public SimplePropertyMapping(String name, PropertyKey toStorageKey, PropertyKey fromStorageKey, int sqlType,
								 int mappingType, int propertyType) {
		super(name, mappingType, propertyType);
		this.toStorageKey = toStorageKey;
		this.fromStorageKey = fromStorageKey;
		this.sqlType = sqlType;
	}

	// **************************************************************************************************************
	// Getters
	// **************************************************************************************************************

	public PropertyKey getToStorageKey() {
		return toStorageKey;
	}

	public PropertyKey getFromStorageKey() {
		return fromStorageKey;
	}

	public int getSqlType() {
		return sqlType;
	}

	// **************************************************************************************************************
	// Converter methods
	// **************************************************************************************************************

	public boolean canConvertFromStorage() {
		return fromStorageKey != null;
	}

	public boolean canConvertToStorage() {
		return toStorageKey != null;
	}

	public Object getColumnValueToStorage(PropertyConsumer pc) {
		Object value = pc.getProperty(toStorageKey);
		// Example: with sqlType Types.VARCHAR and a null property, the column receives
		// NullSQLType.wrap(Types.VARCHAR) instead of a bare null.
		return value != null ? value : NullSQLType.wrap(sqlType);
	}

	public void setPropertyValueFromStorage(Object value, PropertyConsumer pc) {
		pc.setPropertySilent(fromStorageKey, value, Boolean.FALSE);
	}

	/**
	 * @return true if this mapping is affected by the specified property
	 */
	public boolean isAffectedByProperty(PropertyKey key) {
		// Only the to-storage key counts, compared by reference; a change to a distinct
		// fromStorageKey does not affect this mapping.
		return toStorageKey == key;
	}

	public boolean isAlwaysUpdate() {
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
		if (getClass() == SimplePropertyMapping.class) {
			IOUtil.writeAsXML(out, this);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));
	}

}
