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

/** Mapping class for the ID column or property.
 */
public class IDMapping extends PropertyKeyMapping {


    private static final long serialVersionUID = 1;

    static {
        // Order matches the constructor (colName, propertyType, idKey).
        IOUtil.setDelegate(IDMapping.class, new DefaultPersistenceDelegate(new String[] {"name", "propertyType", "propertyKey"}));
    }

    /** Creates a new instance of IDMapping
     *
     * @param colName   the name of the column or variable representing the ID in a specific stored entity
     * @param propertyType  the property type of the ID
     * @param idKey     the PropertyKey used when converting objects to and from storage.
     */
    public IDMapping(String colName, int propertyType, PropertyKey idKey) {
        super(colName, MTYPE_ID, propertyType, idKey);
    }

    public Object getColumnValueToStorage(PropertyConsumer pc) {
        Object id = pc.getProperty(getPropertyKey());
        // Writes must carry a real ID. A NullSQLType placeholder is rejected just like null.
        if (id == null || id instanceof NullSQLType) throw new IllegalArgumentException("ID must never be null! " +
                "Name: " + getName() + ", PropertyKey: " + getPropertyKey() + ", id: " + id + ", pc: " + pc);
        return id;
    }


    public void setPropertyValueFromStorage(Object sqlSource, PropertyConsumer pc) {
        // The stored value is set as-is, with no type conversion.
        pc.setPropertySilent(getPropertyKey(), sqlSource, Boolean.FALSE);
    }

    /**
     * No property change marks the ID as affected. isAlwaysUpdate returns true instead.
     */
    public boolean isAffectedByProperty(PropertyKey key) {
        return false;
    }

    public boolean isAlwaysUpdate() {
        return true;
    }

    private Object readResolve() throws ObjectStreamException {
        return IOUtil.getSerializedObject(this);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        if (getClass() == IDMapping.class) IOUtil.writeAsXML(out, this);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));
    }


}
