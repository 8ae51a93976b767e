/*
 * Maps one property to a PRE_DEF_XML column whose text is the XML form of the value, written by
 * IOUtil.writeXMLObject and read back with a java.beans XMLDecoder. The static block gives the
 * mapping itself a persistence delegate built from its three constructor properties. Through that
 * delegate, Java serialization of the mapping is done in XML by writeObject and readObject, and
 * readResolve then swaps in the object that was read.
 */
package com.solterio.dbconnect.mappings;

import com.solterio.dbconnect.NullSQLType;
import com.solterio.util.PropertyConsumer;
import com.solterio.util.PropertyKey;
import com.solterio.util.io.IOUtil;

import java.beans.DefaultPersistenceDelegate;
import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.nio.charset.StandardCharsets;

/**
 * Stores the property's value as XML text (java.beans XMLEncoder) and reads the text back into a
 * value. A null value is stored as a typed null and a null column reads back as null.
 */
public class XMLDelegateMapping extends PropertyKeyMapping {

	private static final long serialVersionUID = 1L;

	static {
		// Order matches the constructor (name, mappingType, key).
		IOUtil.setDelegate(XMLDelegateMapping.class, new DefaultPersistenceDelegate(
				new String[]{"name", "mappingType", "propertyKey"}));
	}

	public XMLDelegateMapping(String name, int mappingType, PropertyKey key) {
		super(name, mappingType, PRE_DEF_XML, key);
	}

	public Object getColumnValueToStorage(PropertyConsumer pc) {
		Object value = pc.getProperty(getPropertyKey());
		// A null value is stored as a typed LONGVARCHAR null, not as the XML form of null.
		if (value == null)
			return NullSQLType.LONGVARCHAR;

		ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
		IOUtil.writeXMLObject(bos, value, null);
		// The XML bytes are decoded as UTF-8, and setPropertyValueFromStorage encodes the text
		// back with UTF-8, so the round trip uses one charset.
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}

	public void setPropertyValueFromStorage(Object value, PropertyConsumer pc) {
		Object propValue = null;
		if (value != null) {
			XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(value.toString().getBytes(StandardCharsets.UTF_8)));
			// Only the first object in the text is read. A null column leaves propValue null,
			// which is then set as the property.
			propValue = decoder.readObject();
			decoder.close();
		}
		pc.setPropertySilent(getPropertyKey(), propValue, Boolean.FALSE);
	}

	// **************************************************************************************************************
	// IO Methods
	// **************************************************************************************************************

	private Object readResolve() throws ObjectStreamException {
		return IOUtil.getSerializedObject(this);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Only the exact class writes itself as XML here; an instance of a subclass writes nothing
		// in this method.
		if (getClass() == XMLDelegateMapping.class) {
			IOUtil.writeAsXML(out, this);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The object read from XML is kept for readResolve, which returns it in place of this
		// instance.
		IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));
	}

}
