/*
 * Marks a status column, fixed to MTYPE_STATUS and PRE_DEF_STATUS, whose value no property
 * converts in either direction. Both can-convert checks return false, and both converters throw
 * IllegalArgumentException through noAccess. Only the name is encoded, since the constructor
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

public class StatusMapping extends PropertyMapping {

	private static final long serialVersionUID = 1L;

	static {
		IOUtil.setDelegate(StatusMapping.class, new DefaultPersistenceDelegate(new String[]{"name"}));
	}

	public StatusMapping(String name) {
		super(name, MTYPE_STATUS, PRE_DEF_STATUS);
	}

	/**
	 * @return false
	 */
	public boolean canConvertToStorage() {
		return false;
	}

	public Object getColumnValueToStorage(PropertyConsumer pc) {
		// noAccess always throws, so the return below is never reached; it exists only because the
		// method must return a value.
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

	/**
	 * @return false
	 */
	public boolean isAffectedByProperty(PropertyKey key) {
		return false;
	}

	public boolean isAlwaysUpdate() {
		return false;
	}

	// **************************************************************************************************************
	// Other Methods
	// **************************************************************************************************************


	public Object getStatusDeletedValue() {
		// Returns the shared PropertyMapping constant, Integer 1; STATUS_NORMAL, Integer 0, is the
		// other status value defined there.
		return STATUS_DELETED;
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
		if (getClass() == StatusMapping.class) {
			IOUtil.writeAsXML(out, this);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));
	}

}
