/*
 * Stores a date range property as one comma-separated string and parses it back.
 * getColumnValueToStorage writes eight fields in a fixed order, and setPropertyValueFromStorage
 * reads them by position, so the two must change together. Loading builds an ImmutableDateRange
 * and sets it silently on the consumer. Serialization uses IOUtil's XML form built from name and
 * propertyKey.
 */
package com.solterio.dbconnect.mappings;

import com.solterio.util.MigUtil;
import com.solterio.util.PropertyConsumer;
import com.solterio.util.PropertyKey;
import com.solterio.util.dates.DateRangeI;
import com.solterio.util.dates.ImmutableDateRange;
import com.solterio.util.io.IOUtil;

import java.beans.DefaultPersistenceDelegate;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.Locale;
import java.util.TimeZone;

/** This mapping maps a DateRangeI to a storage String containing
 *  values that uniquely identify the DateRangeI object.
 *
 *  The values is created the following way:
 *  startmillis, endmillis, timezoneID, localelanguage, localecountry, localevariant, hasDate, hasTime
 *  where hasDate and hasTime are 'y' or empty.
 *  example: '1098164400000,1098250799000,,en,US,,,y'
 */
public class DateRangeMapping extends PropertyKeyMapping {


    private static final long serialVersionUID = 1;

    static {
        IOUtil.setDelegate(DateRangeMapping.class, new DefaultPersistenceDelegate(new String[] {"name", "propertyKey"}));
    }

    public DateRangeMapping(String colName, PropertyKey dateRangeKey) {
        super(colName, MTYPE_GENERIC, PRE_DEF_DATE_RANGE, dateRangeKey);
    }

    public Object getColumnValueToStorage(PropertyConsumer pc) {
        DateRangeI dr = (DateRangeI)pc.getProperty(getPropertyKey());

        // 46 is only an initial capacity, and the buffer grows for longer time zone IDs or locale
        // parts.
        StringBuffer buf = new StringBuffer(46);
        buf.append(dr.getStartMillis());
        buf.append(',');
        buf.append(dr.getEndMillis());
        buf.append(',');
        TimeZone tz = dr.getTimeZone();
        // A null time zone leaves the third field empty, and parsing turns that back into null.
        if (tz != null) buf.append(tz.getID());
        buf.append(',');
        Locale locale = dr.getLocale();
        if (locale != null) {
            buf.append(locale.getLanguage());
            buf.append(',');
            buf.append(locale.getCountry());
            buf.append(',');
            buf.append(locale.getVariant());
            buf.append(',');
        } else {
            // Three commas keep language, country and variant as three empty fields, so later
            // field positions stay fixed.
            buf.append(",,,");
        }

        // Each flag is written as 'y' or left empty. Any non-empty text reads back as true.
        if (dr.getHasDate()) buf.append('y');
        buf.append(',');
        if (dr.getHasTime()) buf.append('y');

        return buf.toString();
    }

    public void setPropertyValueFromStorage(Object sqlSource, PropertyConsumer pc) {
        String drStr = sqlSource.toString();
        // The indexing below expects empty fields to be kept as empty tokens, giving eight parts.
        // The class comment's example yields parts[2] empty, parts[3] "en", parts[4] "US",
        // parts[5] and parts[6] empty, and parts[7] "y".
        String[] parts = MigUtil.toTokens(drStr, ',');

        long st = Long.parseLong(parts[0]);
        long en = Long.parseLong(parts[1]);

        TimeZone tz = (parts[2].length() > 0 ? TimeZone.getTimeZone(parts[2]) : null);

        Locale loc = null;
        // A locale is built only when the language field is non-empty, so a country or variant
        // alone is dropped.
        if (parts[3].length() > 0) loc = new Locale(parts[3], parts[4], parts[5]);

        boolean hasDate = parts[6].length() > 0;
        boolean hasTime = parts[7].length() > 0;

        ImmutableDateRange dr = new ImmutableDateRange(st, en, false, tz, loc, hasDate, hasTime);
        pc.setPropertySilent(getPropertyKey(), dr, Boolean.FALSE);
    }

    private Object readResolve() throws ObjectStreamException {
        return IOUtil.getSerializedObject(this);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        if (getClass() == DateRangeMapping.class) IOUtil.writeAsXML(out, this);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));
    }
}
