/*
 * Wraps another PropertyMapping and moves a fixed suffix between the entity and the column. Values
 * loaded from storage get addString appended before the wrapped mapping stores them. Values sent
 * to storage lose the same number of trailing characters. Name and both type codes are copied from
 * the wrapped mapping at construction, and every other question is forwarded to it.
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

/**
 * Decorator implementation of the PropertyMapping that can be used to add some text to a
 * non StringMapping PropertyMapping implementation
 */
public class StringDecorateMapping extends PropertyMapping {

	private final String addString;
	private final PropertyMapping wrappedMapping;

	private static final long serialVersionUID = 1L;

	static {
		// Names match getAddString and getWrappedMapping and the constructor's parameter order,
		// which DefaultPersistenceDelegate needs to rebuild the object.
		IOUtil.setDelegate(StringDecorateMapping.class, new DefaultPersistenceDelegate(
				new String[]{"addString", "wrappedMapping"}));
	}

	public StringDecorateMapping(String addString, PropertyMapping wrappedMapping) {
		// Calls the wrapped mapping's getters, so a null wrappedMapping fails here with a
		// NullPointerException.
		super(wrappedMapping.getName(), wrappedMapping.getMappingType(), wrappedMapping.getPropertyType());
		this.addString = addString;
		this.wrappedMapping = wrappedMapping;
	}

	// **************************************************************************************************************
	// Getters
	// **************************************************************************************************************

	public String getAddString() {
		return addString;
	}

	public PropertyMapping getWrappedMapping() {
		return wrappedMapping;
	}

	// **************************************************************************************************************
	// Convert to Storage methods
	// **************************************************************************************************************

	public boolean canConvertToStorage() {
		return wrappedMapping.canConvertToStorage();
	}

	public Object getColumnValueToStorage(PropertyConsumer pc) {
		// toString is called on the wrapped result, so a null from the wrapped mapping throws
		// NullPointerException.
		String text = wrappedMapping.getColumnValueToStorage(pc).toString();
		// Cuts addString.length() characters from the end without checking that they equal
		// addString; for example, "_x" with "abc_x" gives "abc", and a text shorter than the
		// suffix makes substring throw StringIndexOutOfBoundsException.
		return text.substring(0, text.length() - addString.length());
	}

	// **************************************************************************************************************
	// Convert from Storage methods
	// **************************************************************************************************************

	public boolean canConvertFromStorage() {
		return wrappedMapping.canConvertFromStorage();
	}

	public void setPropertyValueFromStorage(Object value, PropertyConsumer pc) {
		// Concatenation turns any value into a String, and null into "null" plus the suffix; for
		// example, "abc" with "_x" gives the wrapped mapping "abc_x".
		wrappedMapping.setPropertyValueFromStorage(value + addString, pc);
	}

	public boolean isAffectedByProperty(PropertyKey key) {
		return wrappedMapping.isAffectedByProperty(key);
	}

	public boolean isAlwaysUpdate() {
		return wrappedMapping.isAlwaysUpdate();
	}

	// **************************************************************************************************************
	// IO Methods
	// **************************************************************************************************************

	private Object readResolve() throws ObjectStreamException {
		return IOUtil.getSerializedObject(this);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		if (getClass() == StringDecorateMapping.class) {
			IOUtil.writeAsXML(out, this);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));
	}

}
