/*
 * Writes one end of an activity's affected date range to a storage column as epoch milliseconds,
 * with isStart choosing the start or end of the range read from the consumer. The mapping is
 * write-only, so loading leaves the property untouched. It reports itself affected by changes to
 * the affected range, the base range or the recurrence keys. Serialization uses IOUtil's XML form
 * built from name and start.
 */
package com.solterio.dbconnect.mappings;

import com.solterio.calendar.activity.AbstractActivity;
import com.solterio.util.PropertyConsumer;
import com.solterio.util.PropertyKey;
import com.solterio.util.dates.ImmutableDateRange;
import com.solterio.util.io.IOUtil;

import java.beans.DefaultPersistenceDelegate;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;

/** This mapping returns the start or end millis of the activity's affected date range,
 * depending on isStart.
 */
public class ActivityAffectedMapping extends PropertyMapping {

    private final transient boolean isStart;

    private static final long serialVersionUID = 1;

    static {
        // The delegate names "start", so the bean property behind the constructor's boolean is
        // read through the isStart() getter.
        IOUtil.setDelegate(ActivityAffectedMapping.class, new DefaultPersistenceDelegate(new String[] {"name", "start"}));
    }

    /**
     * Creates a new instance of ActivityAffectedMapping
     */
    public ActivityAffectedMapping(String colName, boolean isStart) {
        super(colName, isStart ? MTYPE_AFFECTS_START : MTYPE_AFFECTS_END,
                isStart ? PRE_DEF_AFFECTED_START : PRE_DEF_AFFECTED_END);

        this.isStart = isStart;
    }

    public boolean isStart() {
        return isStart;
    }

    public boolean canConvertToStorage() {
        return true;
    }

    public Object getColumnValueToStorage(PropertyConsumer pc) {
        ImmutableDateRange aDR = (ImmutableDateRange)pc.getProperty(AbstractActivity.PROP_AFFECTED_DATE_RANGE);
        // Expects the affected range property to be set, since a null range makes this throw
        // NullPointerException. For example, a range from 1000 to 5000 yields Long 1000 when
        // isStart is true and 5000 otherwise.
        return new Long(isStart ? aDR.getStartMillis() : aDR.getEndMillis());
    }

    public boolean canConvertFromStorage() {
        return false;
    }

    public void setPropertyValueFromStorage(Object sqlSource, PropertyConsumer pc) {
        //  The value cannot be set from storage.
    }

    public boolean isAffectedByProperty(PropertyKey key) {
        // Whenever the recurrence or the date range is set, this property changes
        return (key == AbstractActivity.PROP_AFFECTED_DATE_RANGE ||
                key == AbstractActivity.BASE_DATE_RANGE ||
                key == AbstractActivity.PROP_RECURRENCE);
    }

    public boolean isAlwaysUpdate() {
        return false;
    }

    private Object readResolve() throws ObjectStreamException {
        return IOUtil.getSerializedObject(this);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        if (getClass() == ActivityAffectedMapping.class) IOUtil.writeAsXML(out, this);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));
    }
}
