/*
 * Synchronizes one entity: doAction sends the property map and target version to
 * DataProvider.synchronize, while the ID serves identity and coalescing. The action is not
 * transient. Serialization uses IOUtil's XML form, rebuilt through the three-argument constructor
 * from the ID, propertyMap and targetVersion getters.
 */
package com.solterio.dbconnect.actions;

import com.solterio.dbconnect.DataProvider;
import com.solterio.util.io.IOUtil;

import java.beans.DefaultPersistenceDelegate;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.Map;

public class SynchronizeAction extends PropertyMapAction {

    static {
        IOUtil.setDelegate(SynchronizeAction.class, new DefaultPersistenceDelegate(new String[] {"ID", "propertyMap", "targetVersion"}));
    }

    private static final long serialVersionUID = 1;

    public SynchronizeAction(Object id, Map propertyMap) {
        this(id, propertyMap, null);
    }

    public SynchronizeAction(Object id, Map propertyMap, Number targetVersion) {
        super(DataProvider.OPER_SYNCHRONIZE, id, propertyMap, targetVersion);
    }

    public void doAction(DataProvider provider) throws Exception {
        provider.synchronize(getPropertyMap(), getTargetVersion());
    }

    public boolean isTransient() {
        return false;
    }

    private Object readResolve() throws ObjectStreamException {
        return IOUtil.getSerializedObject(this);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only an exact SynchronizeAction writes the XML, and a subclass writes nothing from this
        // method.
        if (getClass() == SynchronizeAction.class) IOUtil.writeAsXML(out, this);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Registers the XML-built instance against this one so that readResolve can return it in
        // place of this shell, whose transient fields stay unset.
        IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));
    }
}
