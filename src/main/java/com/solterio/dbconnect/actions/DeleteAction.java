/*
 * Represents deleting one entity by ID, optionally guarded by a target version, and doAction
 * passes both to DataProvider.delete. isTransient returns false, unlike the DataAction default.
 * Serialization goes through IOUtil's XML form, which is rebuilt from the ID and targetVersion
 * getters.
 */
package com.solterio.dbconnect.actions;

import com.solterio.dbconnect.DataProvider;
import com.solterio.util.io.IOUtil;

import java.beans.DefaultPersistenceDelegate;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;

public class DeleteAction extends DataAction {

    static {
        IOUtil.setDelegate(DeleteAction.class, new DefaultPersistenceDelegate(new String[] {"ID", "targetVersion"}));
    }

    private static final long serialVersionUID = 1;

    public DeleteAction(Object id ) {
        this(id, null);
    }

    public DeleteAction(Object id, Number targetVersion) {
        super(DataProvider.OPER_DELETE, id, targetVersion);
    }

    public void doAction(DataProvider provider) throws Exception {
        provider.delete(getID(), getTargetVersion());
    }

    public boolean isTransient() {
        return false;
    }

    private Object readResolve() throws ObjectStreamException {
        return IOUtil.getSerializedObject(this);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only an exact DeleteAction writes the XML. For a subclass this method writes nothing,
        // and since all inherited fields are transient and no default write is called, nothing
        // else is written either.
        if (getClass() == DeleteAction.class) IOUtil.writeAsXML(out, this);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));
    }


}
