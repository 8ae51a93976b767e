/*
 * Wraps a create request for one entity: doAction passes the stored property map to
 * DataProvider.create. The ID given at construction serves only identity and coalescing. Java
 * serialization goes through an XML form built by IOUtil, which rebuilds the action from the ID
 * and propertyMap getters.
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

public class CreateAction extends PropertyMapAction {

    static {
        // The XML encoder rebuilds the action by calling the two-argument constructor with getID()
        // and getPropertyMap(). Any target version set later is not part of that form.
        IOUtil.setDelegate(CreateAction.class, new DefaultPersistenceDelegate(new String[] {"ID", "propertyMap"}));
    }

    private static final long serialVersionUID = 1;

    public CreateAction(Object id, Map propertyMap) {
        super(DataProvider.OPER_CREATE, id, propertyMap, null);
    }

    public void doAction(DataProvider provider) throws Exception {
        provider.create(getPropertyMap());
    }

    public boolean isTransient() {
        return false;
    }

    private Object readResolve() throws ObjectStreamException {
        return IOUtil.getSerializedObject(this);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        if (getClass() == CreateAction.class) IOUtil.writeAsXML(out, this);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));
    }

}
