/*
 * Holds the three names used to update an entity's table: the table name and the two column names
 * returned by getAutoName and getIDName. Values are stored as given, nulls included, and never
 * change afterward. All fields are transient, so serialization goes through the XML encoding and
 * readResolve, as in the mapping classes.
 */
package com.solterio.dbconnect.mappings;

import com.solterio.util.io.IOUtil;

import java.beans.DefaultPersistenceDelegate;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The <code>UpdateMapping</code>class is a Serializable object containing information of how to
 * update a table representing an Entity instance.
 *
 * @see PropertyMapping
 */
public class UpdateMapping implements Serializable {

	private final transient String tableName;
	private final transient String autoName;
	private final transient String idName;

	private static final long serialVersionUID = 1L;

	static {
		// IDName is the bean property name for getIDName; the delegate calls the constructor with
		// the three getter values in this order.
		IOUtil.setDelegate(UpdateMapping.class, new DefaultPersistenceDelegate(
				new String[]{"tableName", "autoName", "IDName"}));
	}

	public UpdateMapping(String tableName, String autoName, String idName) {
		this.tableName = tableName;
		this.autoName = autoName;
		this.idName = idName;
	}

	// **************************************************************************************************************
	// Getters
	// **************************************************************************************************************

	public String getTableName() {
		return tableName;
	}


	public String getIDName() {
		return idName;
	}

	public String getAutoName() {
		return autoName;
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
		if (getClass() == UpdateMapping.class) {
			IOUtil.writeAsXML(out, this);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));
	}
}
