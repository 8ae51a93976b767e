/*
 * Marks a version column, fixed to MTYPE_VERSION and PRE_DEF_VERSION, that no property converts in
 * either direction. Both can-convert checks return false, and both converters throw
 * IllegalArgumentException through noAccess. Only the name is encoded, because the constructor
 * supplies the type codes.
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

public class VersionMapping extends PropertyMapping {

	private static final long serialVersionUID = 1L;

	static {
		IOUtil.setDelegate(VersionMapping.class,
				new DefaultPersistenceDelegate(new String[]{"name"}));
	}

	public VersionMapping(String name) {
		super(name, MTYPE_VERSION, PRE_DEF_VERSION);
	}

	/**
	 * This method always returns false.
	 */
	public boolean canConvertToStorage() {
		return false;
	}

	public Object getColumnValueToStorage(PropertyConsumer pc) {
		// Always throws; the return below only satisfies the compiler.
		noAccess();
		return null;
	}

	public boolean canConvertFromStorage() {
		return false;
	}

	/**
	 * Always throws, this method should never be called.
	 */
	public void setPropertyValueFromStorage(Object value, PropertyConsumer pc) {
		noAccess();
	}


	public boolean isAffectedByProperty(PropertyKey key) {
		// False for every key, null included.
		return false;
	}

	public boolean isAlwaysUpdate() {
		return false;
	}

	private static void noAccess() {
		throw new IllegalArgumentException("Should never be called.");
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
		if (getClass() == VersionMapping.class) {
			IOUtil.writeAsXML(out, this);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));
	}

}
