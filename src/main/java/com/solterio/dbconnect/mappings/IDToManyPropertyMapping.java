/*
 * Wraps another PropertyMapping whose value lives in a separate table. The inherited name holds
 * the table name, and idName names that table's ID column. The six conversion and update methods
 * below forward to the wrapped mapping. Its mapping and property types are copied at construction.
 * Serialization uses IOUtil's XML form built from tableName, IDName and propertyMapping.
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
import java.io.Serializable;

/** Wraps a PropertyMapping that is stored in a separate table, keyed by an ID column.
 */
public class IDToManyPropertyMapping extends PropertyMapping implements Serializable {

    private final transient String idName;
    private final transient PropertyMapping pm;

    private static final long serialVersionUID = 1;

    static {
        // "IDName" maps to getIDName and "tableName" to getTableName, so the XML calls the
        // constructor with the table name, the ID column name and the wrapped mapping, in that
        // order.
        IOUtil.setDelegate(IDToManyPropertyMapping.class, new DefaultPersistenceDelegate(new String[] {"tableName", "IDName", "propertyMapping"}));
    }

    public IDToManyPropertyMapping(String tableName, String idName, PropertyMapping pm) {
        // pm must be non-null because its types are read here. The name passed up is the table
        // name, which getTableName returns.
        super(tableName, pm.getMappingType(), pm.getPropertyType());

        this.idName = idName;
        this.pm = pm;
    }

    public String getTableName() {
        return getName();
    }

    public String getIDName() {
        return idName;
    }

    public PropertyMapping getPropertyMapping() {
        return pm;
    }

    public boolean canConvertFromStorage() {
        return pm.canConvertFromStorage();
    }

    public void setPropertyValueFromStorage(Object sqlStore, PropertyConsumer pc) {
        pm.setPropertyValueFromStorage(sqlStore, pc);
    }

    public boolean canConvertToStorage() {
        return pm.canConvertToStorage();
    }

    public Object getColumnValueToStorage(PropertyConsumer pc) {
        return pm.getColumnValueToStorage(pc);
    }

    public boolean isAffectedByProperty(PropertyKey key) {
        return pm.isAffectedByProperty(key);
    }

    public boolean isAlwaysUpdate() {
        return pm.isAlwaysUpdate();
    }

    private Object readResolve() throws ObjectStreamException {
        return IOUtil.getSerializedObject(this);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        if (getClass() == IDToManyPropertyMapping.class) IOUtil.writeAsXML(out, this);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));
    }


}
