/*
 * Stores an array property in one text column by joining the elements' string forms with a
 * delimiter. On load it rebuilds the array by splitting the text and passing each piece to a
 * one-String constructor of the element class. That constructor is looked up once at construction,
 * so an element class without one is rejected right away. Key handling, the can-convert checks and
 * isAffectedByProperty come from PropertyKeyMapping.
 */
package com.solterio.dbconnect.mappings;

import com.solterio.util.MigUtil;
import com.solterio.util.PropertyConsumer;
import com.solterio.util.PropertyKey;
import com.solterio.util.io.IOUtil;

import java.beans.DefaultPersistenceDelegate;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

/**
 * Use this class to create an delemited table data column from an array.
 */
public class StringArrayMapping extends PropertyKeyMapping {

	private final transient Class idClassType;
	private final transient char delimiter;
	/**
	 * Cached result of getStringConstructor, used for every element in
	 * setPropertyValueFromStorage.
	 */
	private final transient Constructor constr;

	private static final long serialVersionUID = 1L;

	static {
		// IDClassType is the bean property name for getIDClassType, because a name starting with
		// two capitals stays unchanged; the four names follow the constructor's parameters.
		IOUtil.setDelegate(StringArrayMapping.class, new DefaultPersistenceDelegate(
				new String[]{"name", "propertyKey", "IDClassType", "delimiter"}));
	}

	public StringArrayMapping(String name, PropertyKey idArrayKey, Class idClassType, char delimiter) {
		super(name, MTYPE_GENERIC, PRE_DEF_ARRAY, idArrayKey);
		this.idClassType = idClassType;
		this.delimiter = delimiter;
		constr = getStringConstructor(idClassType);
	}

	// **************************************************************************************************************
	// Getters
	// **************************************************************************************************************

	public Class getIDClassType() {
		return idClassType;
	}

	public char getDelimiter() {
		return delimiter;
	}

	// **************************************************************************************************************
	// Convert to Storage methods
	// **************************************************************************************************************

	public Object getColumnValueToStorage(PropertyConsumer pc) {
		Object[] idArr = (Object[]) pc.getProperty(getPropertyKey());
		// A null or empty array is stored as the empty string, which setPropertyValueFromStorage
		// reads back as a null property, not as an empty array.
		if (idArr == null || idArr.length == 0)
			return "";

		StringBuffer buf = new StringBuffer(idArr.length * 16); // Optimized initial length estimation
		for (int i = 0; i < idArr.length; i++) {
			if (i != 0)
				buf.append(delimiter);

			// A null element becomes the text null, which loading turns back into a null element.
			String text = String.valueOf(idArr[i]);
			// An element containing the delimiter would split into extra pieces on load, so it is
			// rejected; for example, with ',' the array {"a", "b,c"} throws on "b,c".
			if (text.indexOf(delimiter) != -1)
				throw new IllegalArgumentException("Array object: '" + text + "' contains the delimiter: " + delimiter);

			buf.append(text);
		}
		// Example: Integer[]{1, 2, 3} with delimiter ',' gives "1,2,3".
		return buf.toString();
	}

	public void setPropertyValueFromStorage(Object value, PropertyConsumer pc) {
		String text = value != null ? value.toString() : "";
		// Null or empty text skips tokenizing and leads to a null property.
		String[] parts = text.length() > 0 ? MigUtil.toTokens(text, delimiter) : null;

		try {
			if (parts != null && parts.length > 0) {
				// The component type is idClassType, so for Integer the property receives an
				// Integer[] rather than an Object[]; if MigUtil.toTokens returns ["4", "null",
				// "6"], the result is Integer[]{4, null, 6}.
				Object[] arr = (Object[]) Array.newInstance(idClassType, parts.length);
				for (int i = 0; i < parts.length; i++) {
					String part = parts[i];
					arr[i] = part.equals("null") ? null : constr.newInstance(new Object[]{part});
				}
				pc.setPropertySilent(getPropertyKey(), arr, Boolean.FALSE);
			} else {
				pc.setPropertySilent(getPropertyKey(), null, Boolean.FALSE);
			}
		} catch (Exception e) {
			// A failure, such as a piece the element constructor rejects, is printed and not
			// rethrown; the property is set only after every element is built, so it keeps its
			// previous value.
			e.printStackTrace();
		}
	}

	private static Constructor getStringConstructor(Class clazz) {
		try {
			return clazz.getConstructor(new Class[]{String.class});
		} catch (NoSuchMethodException e) {
			// Turns the reflection failure into an IllegalArgumentException thrown from the
			// StringArrayMapping constructor.
			throw new IllegalArgumentException(clazz.toString() + " has no String constructor!");
		}
	}

	// **************************************************************************************************************
	// IO Methods
	// **************************************************************************************************************

	private Object readResolve() throws ObjectStreamException {
		return IOUtil.getSerializedObject(this);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		if (getClass() == StringArrayMapping.class) {
			IOUtil.writeAsXML(out, this);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));
	}

}
