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

public class LastModifiedMapping extends PropertyKeyMapping {

    private static final long serialVersionUID = 1;

    static {
        // Order matches the constructor (colName, lastModifiedKey).
        IOUtil.setDelegate(LastModifiedMapping.class, new DefaultPersistenceDelegate(new String[] {"name", "propertyKey"}));
    }

    /** Creates a new instance of LastModifiedMapping
     *
     * @param colName           the name of the column or variable representing last modified in a specific stored entity
     * @param lastModifiedKey   the PropertyKey used when converting objects to and from storage.
     */
    public LastModifiedMapping(String colName, PropertyKey lastModifiedKey) {
        super(colName, MTYPE_LAST_MODIFIED, PRE_DEF_LAST_MODIFIED, lastModifiedKey);
    }

    public Object getColumnValueToStorage(PropertyConsumer pc) {
        Object lm = pc.getProperty(getPropertyKey());
        // A missing value is written as a typed BIGINT null rather than a plain null.
        return (lm != null ? lm : NullSQLType.BIGINT);
    }


    public void setPropertyValueFromStorage(Object sqlSource, PropertyConsumer pc) {
        // The stored value is set back unconverted.
        pc.setPropertySilent(getPropertyKey(), sqlSource, Boolean.FALSE);
    }

    /** Returns false.
     *
     * @param key   the key to test
     * @return      false
     */
    public boolean isAffectedByProperty(PropertyKey key) {
        return false;
    }

    /**
     * The column is flagged by this method rather than by any property change, since
     * isAffectedByProperty is always false.
     */
    public boolean isAlwaysUpdate() {
        return true;
    }

    private Object readResolve() throws ObjectStreamException {
        return IOUtil.getSerializedObject(this);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        if (getClass() == LastModifiedMapping.class) IOUtil.writeAsXML(out, this);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));
    }
}
