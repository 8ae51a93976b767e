/*
 * Asks a DataSynchronizer to poll for updates, and the provider passed to doAction is not used.
 * The synchronizer is held through a weak reference, so once it is collected or was never given,
 * the action does nothing. Otherwise serialization follows the same IOUtil XML path as the other
 * actions.
 */
package com.solterio.dbconnect.actions;

import com.solterio.dbconnect.DataProvider;
import com.solterio.dbconnect.DataSynchronizer;
import com.solterio.util.io.IOUtil;

import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.lang.ref.WeakReference;

public class PollAction extends DataAction {

    private transient WeakReference synchRef = null;

    static {
        // The synchronizer is not written, so a loaded poll action never polls.
        IOUtil.setDelegate(PollAction.class, new PersistenceDelegate() {
            protected Expression instantiate(Object oldInstance, Encoder out) {
                return new Expression(oldInstance, PollAction.class, "new", new Object[] {null});
            }
        });
    }

    private static final long serialVersionUID = 1;

    public PollAction(DataSynchronizer synch) {
        // The ID is a random non-negative int below Integer.MAX_VALUE. For example, Math.random()
        // = 0.5 gives 1073741823. Two polls coalesce only if these numbers happen to match.
        super(DataProvider.OPER_READ, new Integer((int)(Math.random() * Integer.MAX_VALUE)), null);
        synchRef = (synch != null ? new WeakReference(synch) : null);
    }


    public void doAction(DataProvider provider) throws Exception {
        DataSynchronizer s = getDataSynchronizer();
        if (s == null) return;
        s.pollUpdates();
    }

    public DataSynchronizer getDataSynchronizer() {
        return (synchRef != null ? ((DataSynchronizer)synchRef.get()) : null);
    }

    public boolean canCoalesce(DataAction destination) {
        // The cast holds because super.canCoalesce already required the same class. The comparison
        // is by identity, so two actions whose synchronizers are both gone (null) also match.
        return super.canCoalesce(destination) && getDataSynchronizer() == ((PollAction)destination).getDataSynchronizer();
    }

    private Object readResolve() throws ObjectStreamException {
        return IOUtil.getSerializedObject(this);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        if (getClass() == PollAction.class) IOUtil.writeAsXML(out, this);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));
    }


}
