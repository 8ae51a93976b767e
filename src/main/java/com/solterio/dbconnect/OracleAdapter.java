package com.solterio.dbconnect;

import com.solterio.dbconnect.mappings.PropertyMapping;
import com.solterio.util.io.IOUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Coerces values from ResultSet.getObject into Integer, Long or String, depending on the property
 * type.
 */
public class OracleAdapter extends DBTypeAdapter implements Serializable
{
	public OracleAdapter()
	{
	}


	/** Converts/transforms the supplied object retrieved from the database into a valid Java object for the supplied propertyType
	 *
	 * @param colNum index of the column to use when reading the value from the result set. May be null.
	 * @param columnName name of the column to use if colNum is null.
	 * @param propertyType the type of property
	 * @param rs the result set
	 * @return an object to be used as the value for a property of the supplied type.
	 */
	public Object convertFromDatabase(Integer colNum, String columnName, int propertyType, ResultSet rs) throws SQLException
	{
		Object value = colNum != null ? rs.getObject(colNum.intValue()) : rs.getObject(columnName);
		// Null and String values are returned as read. Only other values are converted.
		if (value != null && !(value instanceof String))
		{
			switch (propertyType)
			{
				case PropertyMapping.INTEGER:
				case PropertyMapping.INTEGER_NOT_NULL:
				case PropertyMapping.INTEGER_AUTO_ID:
				case PropertyMapping.PRE_DEF_VERSION:
				case PropertyMapping.PRE_DEF_STATUS:
					// Values that are not Integers are converted through their text, so a
					// BigDecimal 42 becomes Integer 42. Text such as "4.5" throws
					// NumberFormatException.
					return value instanceof Integer ? value : new Integer(value.toString());
				case PropertyMapping.LONG:
				case PropertyMapping.LONG_NOT_NULL:
				case PropertyMapping.LONG_AUTO_ID:
				case PropertyMapping.PRE_DEF_LAST_MODIFIED:
				case PropertyMapping.PRE_DEF_AFFECTED_START:
				case PropertyMapping.PRE_DEF_AFFECTED_END:
					// Same rule as above: a non-Long value is parsed from its text.
					return value instanceof Long ? value : new Long(value.toString());
				case PropertyMapping.STRING:
				case PropertyMapping.STRING_NOT_NULL:
				case PropertyMapping.PRE_DEF_DATE_RANGE:
				case PropertyMapping.PRE_DEF_ARRAY:
				case PropertyMapping.PRE_DEF_XML:
					// The value must be a Clob here, or a ClassCastException is thrown. Clob
					// positions start at 1, so this reads the whole content as one String.
					return ((Clob) value).getSubString(1l, (int) ((Clob) value).length());
			}
		}
		return value;
	}

	private Object readResolve() throws ObjectStreamException {return IOUtil.getSerializedObject(this);}
	private void writeObject(ObjectOutputStream out) throws IOException {if (getClass() == OracleAdapter.class) IOUtil.writeAsXML(out, this);}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {IOUtil.setSerializedObject(this, IOUtil.readAsXML(in));}

	private static final long serialVersionUID = 1L;
}
