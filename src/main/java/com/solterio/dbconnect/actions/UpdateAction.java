/*
 * Updates an entity by passing the property map and target version to DataProvider.update. When
 * that returns false and a fallback action was given, the fallback then runs against the same
 * provider. Serialization uses IOUtil's XML form, rebuilt through the four-argument constructor,
 * so the fallback is encoded too.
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

public class UpdateAction extends PropertyMapAction {

    static {
        IOUtil.setDelegate(UpdateAction.class, new DefaultPersistenceDelegate(new String[] {"ID", "propertyMap", "targetVersion", "noUpdateAction"}));
    }

    /**
     * This field is not transient, but writeObject never calls default serialization, so it also
     * travels only in the XML form. Null means there is no fallback.
     */
    private final DataAction noUpdateAction;

    private static final long serialVersionUID = 1;

    public UpdateAction(Object id, Map propertyMap) {
        this(id, propertyMap, null);
    }

    public UpdateAction(Object id, Map propertyMap, Number targetVersion) {
        this(id, propertyMap, targetVersion, null);
    }

    public UpdateAction(Object id, Map propertyMap, Number targetVersion, DataAction insertActionOnNoUpdate) {
        super(DataProvider.OPER_UPDATE, id, propertyMap, targetVersion);
        this.noUpdateAction = insertActionOnNoUpdate;
    }

    public DataAction getNoUpdateAction() {
        return noUpdateAction;
    }

    public void doAction(DataProvider provider) throws Exception {
        boolean hasUpdated = provider.update(getPropertyMap(), getTargetVersion());
        // A false result with no fallback ends quietly. If update throws, the exception propagates
        // and the fallback never runs.
        if (!hasUpdated && noUpdateAction != null) {
            noUpdateAction.doAction(provider);
        }
    }

    public boolean isTransient() {
        return false;
    }

    private Object readResolve() throws ObjectStreamException {
        return IOUtil.getSerializedObject(this);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        if (getClass() == UpdateAction.class) IOUtil.writeAsXML(out, this);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));
    }

}
