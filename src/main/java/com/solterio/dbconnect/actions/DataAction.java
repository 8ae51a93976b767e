package com.solterio.dbconnect.actions;

import com.solterio.dbconnect.DataProvider;
import com.solterio.util.MigUtil;

import java.io.Serializable;

/** A superclass that represents an action to be performed on a DataProvider.
 * Subclasses implement different types of actions.
 */
public abstract class DataAction implements Serializable {

    /**
     * All state is transient. Persisted subclasses write themselves as XML and are rebuilt through
     * their constructors.
     */
    private final transient Object id;
    private final transient int operation;
    private transient Number targetVersion = null;

    private static final long serialVersionUID = 1;

    protected DataAction(int oper, Object id, Number targetVersion) {
        // Every action needs an ID, because canCoalesce and toString rely on it.
        if (id == null) throw new IllegalArgumentException("id == null!");

        this.operation = oper;
        this.id = id;
        this.targetVersion = targetVersion;
    }

    /** Should perform this action on the DataProvider.
     *
     * @param dataProvider  the provider to use in the action
     * @throws Exception    if the action could not be performed.
     */
    public abstract void doAction(DataProvider dataProvider) throws Exception;

    public Object getID() {
        return id;
    }

    /** Determines the operation performed by this action.
     *
     * @return the operation code, see {@link #translateOperation(int)}.
     */
    public int getOperation() {
        return operation;
    }

    /** The version of the remote entity this action should be performed on.
     *
     * @return  the target version. May be null.
     */
    public Number getTargetVersion() {
        return targetVersion;
    }

    /**
     * Null is allowed and means no version is targeted.
     */
    public void setTargetVersion(Number newVersion) {
        targetVersion = newVersion;
    }

    /**
     * Coalescing requires the exact same class and equal IDs. Subclasses add further conditions on
     * top of this.
     */
    public boolean canCoalesce(DataAction destination) {
        return destination != null && destination.getClass() == getClass() && MigUtil.equals(getID(), destination.getID());
    }
    /**
     * The persisted subclasses for create, update, delete and synchronize override this to return
     * false.
     */
    public boolean isTransient() {
        return true;
    }

    public String toString() {
        return MigUtil.getSimpleClassName(getClass()) + " performing '" + translateOperation(getOperation()) + "' operation on ID: '" + getID() + "'";
    }

    /**
     * The DataProvider.OPER_* codes map to names. OPER_UNDEFINED is "Undefined" and any other value is "Unknown".
     */
    public static String translateOperation(int oper) {
        switch (oper) {
            case DataProvider.OPER_UNDEFINED: return "Undefined";
            case DataProvider.OPER_CREATE: return "Create";
            case DataProvider.OPER_READ: return "Read";
            case DataProvider.OPER_UPDATE: return "Update";
            case DataProvider.OPER_DELETE: return "Delete";
            case DataProvider.OPER_SYNCHRONIZE: return "Synchronize";
            case DataProvider.OPER_READ_TO_REMOVE: return "Read to Remove";
            default: return "Unknown";
        }
    }
}
