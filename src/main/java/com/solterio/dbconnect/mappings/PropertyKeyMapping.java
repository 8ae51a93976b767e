/*
 * Maps one column to one entity property identified by a single PropertyKey. On the way to storage
 * it reads the value from a PropertyConsumer, and on the way back it writes the value through
 * setPropertySilent. Both directions are available exactly when the key is non-null. All state is
 * transient, so Java serialization goes through XML: writeObject encodes the bean, readObject
 * decodes it and hands it to IOUtil, and readResolve returns IOUtil's object in place of this one.
 */
package com.solterio.dbconnect.mappings;

import com.solterio.util.PropertyConsumer;
import com.solterio.util.PropertyKey;
import com.solterio.util.io.IOUtil;

import java.beans.DefaultPersistenceDelegate;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;

public class PropertyKeyMapping extends PropertyMapping {

	private final transient PropertyKey key;

	private static final long serialVersionUID = 1L;

	static {
		// DefaultPersistenceDelegate rebuilds an instance by reading these properties through
		// their getters (getName, getMappingType, getPropertyType, getPropertyKey) and passing the
		// values to the constructor in this order, so the names must match the four-argument
		// constructor.
		IOUtil.setDelegate(PropertyKeyMapping.class, new DefaultPersistenceDelegate(
				new String[]{"name", "mappingType", "propertyType", "propertyKey"}));
	}

	public PropertyKeyMapping(String name, int mappingType, int propertyType, PropertyKey key) {
		super(name, mappingType, propertyType);
		this.key = key;
	}

	// **************************************************************************************************************
	// Getters
	// **************************************************************************************************************

	public PropertyKey getPropertyKey() {
		return key;
	}

	// **************************************************************************************************************
	// Convert to Storage methods
	// **************************************************************************************************************

	public boolean canConvertToStorage() {
		return key != null;
	}

	public Object getColumnValueToStorage(PropertyConsumer pc) {
		return pc.getProperty(key);
	}

	// **************************************************************************************************************
	// Convert from Storage methods
	// **************************************************************************************************************

	public boolean canConvertFromStorage() {
		return key != null;
	}

	public void setPropertyValueFromStorage(Object value, PropertyConsumer pc) {
		pc.setPropertySilent(key, value, Boolean.FALSE);
	}

	// **************************************************************************************************************
	// Other Methods
	// **************************************************************************************************************

	/**
	 * @return true if this mapping is affected by the specified property
	 */
	public boolean isAffectedByProperty(PropertyKey key) {
		// Compares by reference, not equals, so only the PropertyKey instance given to the
		// constructor matches; a null argument matches only when the key is null.
		return this.key == key;
	}

	public boolean isAlwaysUpdate() {
		return false;
	}

	// **************************************************************************************************************
	// IO Methods
	// **************************************************************************************************************

	private Object readResolve() throws ObjectStreamException {
		// readObject has already given IOUtil this instance together with the object decoded from
		// XML; serialization then uses the returned object in place of this one, whose transient
		// fields are unset.
		return IOUtil.getSerializedObject(this);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Only the exact class writes the XML; for a StringArrayMapping this check is false, so
		// this level writes nothing and the subclass's own writeObject writes the object once.
		if (getClass() == PropertyKeyMapping.class) {
			IOUtil.writeAsXML(out, this);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));
	}

}
