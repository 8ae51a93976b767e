package com.solterio.dbconnect;

import com.solterio.calendar.activity.AbstractActivity;
import com.solterio.calendar.activity.ActivityDepository;
import com.solterio.calendar.activity.DefaultActivity;
import com.solterio.dbconnect.actions.CreateAction;
import com.solterio.dbconnect.actions.DeleteAction;
import com.solterio.dbconnect.actions.UpdateAction;
import com.solterio.dbconnect.mappings.PropertyMapping;
import com.solterio.util.PropertyKey;

import java.util.Map;

/**
 * The calendar component's I/O plug-in. It writes the activity changes of a depository to the
 * DataProvider as queued actions (while auto write is on), and a poll reads the rows changed since
 * the last update marker into the depository.
 */
public class ActivityDataSynchronizer extends DataSynchronizer {

    private final String depositoryContext;

    /**
     * @param dataProvider the provider to write to and read from.
     * @param depositoryContext the context of the depository whose activities are synchronized.
     */
    public ActivityDataSynchronizer(DataProvider dataProvider, String depositoryContext) {
        super(dataProvider);
        this.depositoryContext = depositoryContext;
    }

    public void activityAdded(AbstractActivity activity) {
        if(getAutoWrite() && checkCRUDFilter(activity, DataProvider.OPER_CREATE))
            addDataAction(new CreateAction(getID(activity), DBUtil.getPropertiesToStorage(getPropertyMappings(), activity, null)));
    }

    public void activityChanged(AbstractActivity activity, PropertyKey key, boolean isAdjusting) {
        if(getAutoWrite() == false || (isAdjusting && isDisregardAdjustingProperties()) || checkCRUDFilter(activity, DataProvider.OPER_UPDATE) == false)
            return;
        // Only the columns the key affects, plus the always updated ones. Empty if nothing is affected.
        Map propMap = DBUtil.getPropertiesToStorage(getPropertyMappings(), activity, key);
        if(propMap.isEmpty() == false) {
            Object id = getID(activity);
            addDataAction(new UpdateAction(id, propMap, getDataProvider().getReadTargetVersion(id)));
        }
    }

    public void activityRemoved(AbstractActivity activity) {
        if(getAutoWrite() && checkCRUDFilter(activity, DataProvider.OPER_DELETE)) {
            Object id = getID(activity);
            addDataAction(new DeleteAction(id, getDataProvider().getReadTargetVersion(id)));
        }
    }

    /**
     * Reads the rows changed since the last update marker. A row whose status is deleted removes its
     * activity from the depository; any other row updates its activity, or adds a new one.
     */
    public void pollUpdates() {
        RecordSet recordSet;
        try {
            recordSet = getDataProvider().read(getLastUpdatedMarker(), null);
        } catch(Exception ex) {
            // Fails the PollAction, so the queue retries it or pauses.
            throw new IllegalStateException("Poll failed: " + ex, ex);
        }
        if(recordSet == null)
            return;

        PropertyMappingList mappings = getPropertyMappings();
        PropertyMapping statusMapping = mappings.getMappingOfType(PropertyMapping.MTYPE_STATUS);
        ActivityDepository depository = ActivityDepository.getInstance(depositoryContext);
        Map[] records = recordSet.getRecords();
        for(int i = 0; i < records.length; i++) {
            Map record = records[i];
            AbstractActivity activity = depository.getActivity(record.get(mappings.getIDMapping().getName()));
            if(statusMapping != null && PropertyMapping.STATUS_DELETED.equals(record.get(statusMapping.getName()))) {
                if(activity != null && checkCRUDFilter(activity, DataProvider.OPER_READ_TO_REMOVE))
                    depository.removeActivity(activity, this);
                continue;
            }
            boolean isNew = activity == null;
            if(isNew)
                activity = new DefaultActivity();
            setFromStorage(mappings.getPropertyMappings(), record, activity);
            setFromStorage(mappings.getIDToManyPropertyMappings(), record, activity);
            mappings.readResolve(activity);
            if(isNew && checkCRUDFilter(activity, DataProvider.OPER_READ))
                depository.addActivity(activity, this);
        }
        setLastUpdatedMarker(recordSet.getChangeMark());
    }

    /**
     * The next poll reads every row again.
     */
    public void reset() {
        setLastUpdatedMarker(null);
    }

    private PropertyMappingList getPropertyMappings() {
        return getDataProvider().getPropertyMappings();
    }

    private Object getID(AbstractActivity activity) {
        return getPropertyMappings().getIDMapping().getColumnValueToStorage(activity);
    }

    private static void setFromStorage(PropertyMapping[] mappings, Map record, AbstractActivity activity) {
        for(int i = 0; i < mappings.length; i++) {
            if(mappings[i].canConvertFromStorage())
                mappings[i].setPropertyValueFromStorage(record.get(mappings[i].getName()), activity);
        }
    }
}
