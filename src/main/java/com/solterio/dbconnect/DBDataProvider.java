package com.solterio.dbconnect;

import com.solterio.dbconnect.mappings.IDToManyPropertyMapping;
import com.solterio.dbconnect.mappings.PropertyMapping;
import com.solterio.dbconnect.mappings.UpdateMapping;
import com.solterio.util.MigUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * DBDataProvider allows for read/write interaction with a JDBC database table.
 * <p>
 * This works in harmony with the <code>PropertyMappingList</code> class which specify how column values are read/stored. Values
 * read from the database can be converted by setting a <code>DBTypeAdapter</code> on the instance.
 * <p>
 * If the row version in the database differs from the expected version during <code>synchronize()</code>, <code>update()</code>
 * or <code>delete()</code>, <code>fireConcurrentUpdate()</code> is called to decide whether the update is aborted or forced.
 * <p>
 * Call <code>getReadWhereExpression()</code> and <code>setReadWhereExpression()</code> to set filtering conditions for all read
 * table records.
 */
public class DBDataProvider extends DataProvider 
{
    /**
	 * The Logger to log messages to
	 */
	private Logger logger = null;

	/**
	 * This is the ConnectionProvider that handles borrowing and returning Connections, as well as Connection errors.
	 */
	private final ConnectionProvider conProvider;

	/**
	 * A list of which DataProvider columns should map to which DB-Table columns (propertyMapping.getName()).
	 */
	private final PropertyMappingList propertyMappingList;

	/**
	 * A mapping to the update table and its auto incremented column. This is used for fetching the 'change mark'.
	 */
	private final UpdateMapping updateMapping;

	/**
	 * A mapping between the DP column that is the 'RowVersion' and this DB Table column.
	 */
	private final PropertyMapping versionCM;

	/**
	 * A mapping between the DP column that is the 'LastModified Date' and this DB Table column.
	 */
	private final PropertyMapping lastModifiedCM;

	/**
	 * The mapping between the unique DP ID column and this DB Table column.
	 */
	private final PropertyMapping idCM;

	/**
	 * The SQLExpression that filters table records to those marked in the update table after the mark given to
	 * <code>read()</code>.
	 */
	private final MarkExpression markExpression;

    /**
	 * The SQLExpression that filters table records by IDs.
	 */
	private final IDFilterExpression idFilterExpression;

	/**
	 * The active <code>DBTypeAdapter</code> of this DataProvider.
	 */
	private DBTypeAdapter dbTypeAdapter = null;

	/**
	 * The active <code>whereExpression</code> for all read operations
	 */
	private SQLExpression readWhereExpression = null;

	/**
	 * This map maps Object-IDs with their row versions (Numbers) as last read from or written to the database. Before issuing
	 * new <code>UPDATES</code>, the database RowVersion and the expected version are checked for concurrency.
	 */
	private final Map idDBVersionMap = Collections.synchronizedMap(new HashMap());

	/**
	 * This is the constructor.
	 * <p>
	 * It analyses the propertyMappings supplied to get various special case mappings like versionCM and lastModified. If an id
	 * mapping is not found, an IllegalArgumentException is thrown.
	 *
	 * @param conProvider
	 *            The ConnectionProvider to use.
	 * @param propertyMappingList
	 *            A <code>PropertyMappingList</code> listing the unique ID <code>PropertyMapping</code> of this provider
	 * @throws IllegalArgumentException
	 *             if an ID <code>PropertyMapping</code> is not found
	 */
	public DBDataProvider(ConnectionProvider conProvider, PropertyMappingList propertyMappingList)
	{
		this.conProvider = conProvider;
		this.propertyMappingList = propertyMappingList;

		idCM = propertyMappingList.getIDMapping();
		if (idCM == null)
			throw new java.lang.IllegalArgumentException("propertyMappingList must contain an ID PropertyMapping!");

		versionCM = propertyMappingList.getMappingOfType(PropertyMapping.MTYPE_VERSION);
		lastModifiedCM = propertyMappingList.getMappingOfType(PropertyMapping.MTYPE_LAST_MODIFIED);

		updateMapping = propertyMappingList.getUpdateMapping();

		if (updateMapping != null)
		{
			markExpression = new MarkExpression(idCM.getName() + " IN (SELECT " + updateMapping.getIDName() + " FROM "
					+ updateMapping.getTableName() + " WHERE " + updateMapping.getAutoName() + " > "); // Note trailing space
		}
		else
			markExpression = null;

		idFilterExpression = new IDFilterExpression(idCM.getName());
	}

	public Number getReadTargetVersion(Object id)
	{
		return (Number) idDBVersionMap.get(id);
	}

	public Logger getLogger()
	{
		return logger;
	}

	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}

	public void flush() throws Exception
	{
	}

	public void dispose()
	{
		conProvider.dispose();
	}

	/**
	 * Returns the <code>PropertyMappingList</code> this provider uses.
	 * 
	 * @return the <code>PropertyMappingList</code> this provider uses.
	 */
	public PropertyMappingList getPropertyMappings()
	{
		return propertyMappingList;
	}

	/**
	 * Returns the active <code>DBTypeAdapter</code> of this <code>DataProvider</code>.
	 * 
	 * @return the active <code>DBTypeAdapter</code> of this <code>DataProvider</code>.
	 */
	public DBTypeAdapter getDBTypeAdapter()
	{
		return dbTypeAdapter;
	}

	/**
	 * Sets a <code>DBTypeAdapter</code> that is used on data returned from the database.
	 * 
	 * @param adapter
	 *            The <code>DBTypeAdapter</code> to use.
	 */
	public void setDBTypeAdapter(DBTypeAdapter adapter)
	{
		if (logger != null)
			logger.info("Setting DBTypeAdapter: " + adapter);

		dbTypeAdapter = adapter;
	}

    /**
     * Returns the active <code>SQLExpression</code> used as WHERE parameters for all read operations
     *
     * @return the active <code>SQLExpression</code> used as WHERE parameters for all read operations
     */
    public synchronized SQLExpression getReadWhereExpression()
    {
        return readWhereExpression;
    }

    /**
     * Sets a <code>SQLExpression</code> to be used as WHERE parameters for all read operations.
     *
     * @param expr
     *            The <code>SQLExpression</code> to set.
     */
    public synchronized void setReadWhereExpression(SQLExpression expr)
    {
        if (logger != null)
            logger.info("Setting ReadWhereExpression: " + expr);

        readWhereExpression = expr;
    }

	/**
	 * This method extracts the ID from the dataMap, or throws an IllegalStateException
	 * 
	 * @param dataMap
	 *            The data map
	 * @return The ID
	 */
	private Object extractID(Map dataMap)
	{
		Object id = dataMap.get(idCM.getName());
		if (id == null)
		{
			String s = "ID in dataMap is null!";
			if (logger != null)
				logger.warning(s);
			throw new java.lang.IllegalStateException(s);
		}

		return id;
	}

	public synchronized void synchronize(Map colNameDataMap, Number targetVersion) throws Exception
	{
		update(colNameDataMap, true, targetVersion);
	}

	public synchronized boolean update(Map colNameDataMap, Number targetVersion) throws Exception
	{
		return update(colNameDataMap, false, targetVersion);
	}

	private boolean update(Map dataMap, boolean createIfNotExist, Number targetVersion) throws Exception
	{
		Object id = extractID(dataMap);

		if (logger != null)
			logger.fine((createIfNotExist ? "Synchronizing ID: " : "Updating ID: ") + id);

		dataMap = new HashMap(dataMap);

		checkErraticDataInMap(dataMap);

		Map externalMappingList = extractIDToManyColumns(dataMap);

		if (logger != null)
			logger.finest("Update. External Table Count: " + (externalMappingList == null ? 0 : externalMappingList.size()));

		Connection con = null;
		Statement st = null;
		PreparedStatement pst = null;
		ResultSet rs = null;

		try
		{
			con = conProvider.borrowConnection();
			con.setAutoCommit(false);

			// Fetch the database versions to validate against
			if (versionCM != null)
			{
				st = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

				StringBuffer sql = new StringBuffer(64);
				sql.append("SELECT ");

				if (lastModifiedCM != null)
					sql.append(lastModifiedCM.getName()).append(',');

				sql.append(versionCM.getName());
				sql.append(" FROM ");
				sql.append(propertyMappingList.getName());
				sql.append(" WHERE ");
				sql.append(idCM.getName());
				sql.append(" = ");

				DBUtil.appendObjectString(sql, id);

				String sqlStr = sql.toString();

				if (logger != null)
					logger.finer("Getting RowVersions for comparing records with database. SQL: " + sqlStr);

				rs = st.executeQuery(sqlStr);
			}

			if (rs != null && rs.next() == false) // rs is only != null if there is a version column
			{
				// No row with this ID exists in the database.
				if (logger != null)
					logger.finer("No RowVersion records found for ID: " + id);
			}
			else
			{
				StringBuffer updateSQL = new StringBuffer(64);
				ArrayList updObjects = new ArrayList(dataMap.size() + 4);
				String verColName = (versionCM != null) ? versionCM.getName() : null;
				updateSQL.append("UPDATE ");
				updateSQL.append(propertyMappingList.getName());
				updateSQL.append(" SET ");

				Number localLastModified = lastModifiedCM != null ? (Number) dataMap.get(lastModifiedCM.getName()) : null;

				if (versionCM != null) // Validate version numbers...
				{
					Number dbVersion = (Number) getObjectSafe(rs, null, versionCM);
					Number dbLastModified = lastModifiedCM != null ? (Number) getObjectSafe(rs, null, lastModifiedCM) : null;

					Integer newVersion = validateAndCreateVersion(id, dbVersion, dbLastModified, localLastModified, targetVersion);

					if (newVersion == null) // Concurrent update was aborted
						return true;

					updateSQL.append(verColName).append(" = ?,");
					updObjects.add(newVersion);
				}

				Iterator iter = dataMap.entrySet().iterator();
				while (iter.hasNext())
				{
					Map.Entry entry = (Map.Entry) iter.next();
					String colName = (String) entry.getKey();
					if (verColName != null && verColName.equals(colName))
						continue;

					Object value = entry.getValue();

					updateSQL.append(colName).append(" = ?,");
					if (logger != null)
						logger.finest("Setting column: '" + colName + "' to '" + value + "' for ID: " + id);
					updObjects.add(value);
				}
				// remove last comma
				updateSQL.deleteCharAt(updateSQL.length() - 1);

				updateSQL.append(" WHERE ");
				updateSQL.append(idCM.getName());
				updateSQL.append(" = ");
				DBUtil.appendObjectString(updateSQL, id);

				close(rs);
				close(st);

				String updateSQLStr = updateSQL.toString();

				if (logger != null)
					logger.finer("Update SQL: " + updateSQLStr);

				pst = con.prepareStatement(updateSQLStr, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
				for (int i = 0; i < updObjects.size(); i++)
				{
					Object o = updObjects.get(i);

					if (logger != null)
						logger.finest("Parameter " + (i + 1) + ": '" + o + "'");

					if (o instanceof NullSQLType == false)
						pst.setObject(i + 1, o);
					else
						pst.setNull(i + 1, ((NullSQLType) o).getType());
				}

				int updateResult = pst.executeUpdate();
				if (updateResult > 0) // At least one row was updated
				{
					close(pst);

					// Update external tables
					if (externalMappingList != null)
						updateExternalTables(con, id, externalMappingList);

					markChanged(con, id);

					if (logger != null)
						logger.finer("Committing Update.");

					con.commit();

					return true;
				}
			}
		}
		catch (SQLException ex)
		{
			if (con != null)
			{
				if (logger != null)
					logger.finer("Rolling Back Update. Exception: " + ex);
				con.rollback();
				markFaulty(con);
			}
			throw ex;
		}
		finally
		{
			close(rs);
			close(st);
			close(pst);

			returnConnection(con);
		}

		// No row was updated: synchronize creates it, update reports that nothing changed.
		if (createIfNotExist)
		{
			// create() writes the ID-to-many values too, so they go back into the map.
			if (externalMappingList != null)
				dataMap.putAll(externalMappingList);
			create(dataMap);
		}

		return createIfNotExist;
	}

	public synchronized void create(Map dataMap) throws Exception
	{
		Object id = extractID(dataMap);

		if (logger != null)
			logger.fine("Creating ID: " + id);

		// Copy so the caller's map is not modified
		dataMap = new HashMap(dataMap);

		checkErraticDataInMap(dataMap);

		Map externalMappingList = extractIDToManyColumns(dataMap);

		if (logger != null)
			logger.finest("Create. External Table Count: " + (externalMappingList == null ? 0 : externalMappingList.size()));

		Connection con = null;
		PreparedStatement st = null;

		try
		{
			con = conProvider.borrowConnection();
			con.setAutoCommit(false);

			// Construct INSERT statement
			StringBuffer sql = new StringBuffer(128);
			sql.append("INSERT INTO ");
			sql.append(propertyMappingList.getName());
			sql.append(" (");

			Object values[] = new Object[dataMap.size() + 1];
			StringBuffer valuesQSql = new StringBuffer(values.length + 4);

			int r = 0;
			if (versionCM != null)
			{
				sql.append(versionCM.getName());
				valuesQSql.append('?');

				Integer newVersion = createNewVersion();
				idDBVersionMap.put(id, newVersion);
				values[r++] = newVersion;
			}

			Iterator iter = dataMap.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry) iter.next();
				Object colName = entry.getKey();
				Object value = entry.getValue();

				if (value instanceof NullSQLType == false) // Null values are left out of the INSERT
				{
					if (r > 0)
					{
						sql.append(',');
						valuesQSql.append(',');
					}

					sql.append(colName);
					valuesQSql.append('?');
					values[r++] = value;

					if (logger != null)
						logger.finest("Setting " + colName + " to " + value + ", for ID: " + id);
				}
			}

			sql.append(") VALUES (").append(valuesQSql).append(')');

			String sqlStr = sql.toString();

			if (logger != null)
				logger.finer("Update SQL: " + sqlStr);

			st = con.prepareStatement(sqlStr, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			for (int i = 0; i < r; i++)
			{
				if (logger != null)
					logger.finest("Parameter " + (i + 1) + ": '" + values[i] + "'");

				st.setObject(i + 1, values[i]);
			}

			st.executeUpdate();
			close(st);

			// Update external tables
			if (externalMappingList != null)
				updateExternalTables(con, id, externalMappingList);

			markChanged(con, id);

			if (logger != null)
				logger.finer("Committing Create.");

			con.commit();

		}
		catch (Exception ex)
		{
			if (con != null)
			{
				if (logger != null)
					logger.finer("Rolling Back Update. Exception: " + ex);
				con.rollback();
				markFaulty(con);
			}
			throw ex;
		}
		finally
		{
			close(st);
			returnConnection(con);
		}
	}

	private void checkErraticDataInMap(final Map map)
	{
		// If there are irregular data in the map, show a warning message

		if (versionCM != null && map.containsKey(versionCM.getName()))
		{
			String s = "A 'Version' column must not come in the dataMap!";
			if (logger != null)
				logger.severe(s);
			MigUtil.TRACE(s);
		}
	}

	private Map extractIDToManyColumns(Map dataMap)
	{
		IDToManyPropertyMapping[] idMappings = propertyMappingList.getIDToManyPropertyMappings();
		if (idMappings.length == 0)
			return null;

		HashMap retMap = null;
		for (int i = 0; i < idMappings.length; i++)
		{
			String name = idMappings[i].getTableName();
			if (dataMap.containsKey(name))
			{
				if (retMap == null)
					retMap = new HashMap(8);

				retMap.put(name, dataMap.remove(name));
			}
		}

		return retMap;
	}

	private void updateExternalTables(Connection con, Object id, Map oneToManyDataMap) throws Exception
	{
		if (logger != null)
			logger.finer("Updating External Table for ID: " + id);

		StringBuffer sql = new StringBuffer(64);
		ArrayList sqlSt = new ArrayList();

		Iterator it = oneToManyDataMap.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();

			String idToManyTableName = (String) entry.getKey();
			IDToManyPropertyMapping toManyPropertyMapping = null;

			IDToManyPropertyMapping[] idMappings = propertyMappingList.getIDToManyPropertyMappings();
			for (int i = 0; i < idMappings.length; i++)
			{
				IDToManyPropertyMapping idMapping = idMappings[i];
				if (idMapping.getTableName().equals(idToManyTableName))
				{
					toManyPropertyMapping = idMapping;
					break;
				}
			}

			if (toManyPropertyMapping == null)
				continue;

			Object[] otherIDs = extractArray(entry.getValue());

			String idColName = toManyPropertyMapping.getIDName();
			String otherColName = toManyPropertyMapping.getPropertyMapping().getName();

			// The old rows are deleted and each pair of id, otherID is inserted as a batch statement

			sql = new StringBuffer(64);
			sql.append("DELETE FROM ");
			sql.append(idToManyTableName);
			sql.append(" WHERE ");
			sql.append(idColName);
			sql.append(" = ");
			DBUtil.appendObjectString(sql, id);

			sqlSt.add(sql.toString());

			if (otherIDs != null)
			{
				for (int i = 0; i < otherIDs.length; i++)
				{
					Object othersID = otherIDs[i];
					if (othersID == null || othersID instanceof NullSQLType)
					{
						String s = "ID is null for column: " + otherColName + " value: " + othersID;
						if (logger != null)
							logger.warning(s);
						throw new IllegalStateException(s);
					}

					sql = new StringBuffer(64);
					sql.append("INSERT INTO ");
					sql.append(idToManyTableName);
					sql.append(" (");
					sql.append(idColName);
					sql.append(',');
					sql.append(otherColName);
					sql.append(") VALUES (");

					DBUtil.appendObjectString(sql, id);
					sql.append(',');
					DBUtil.appendObjectString(sql, othersID);
					sql.append(')');

					sqlSt.add(sql.toString());
				}
			}
		}

		if (sql.length() > 0)
		{
			Statement st = null;
			try
			{
				st = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

				int iSize = sqlSt.size();
				for (int i = 0; i < iSize; i++)
				{
					String bSql = (String) sqlSt.get(i);
					if (logger != null)
						logger.finest("Batching SQL: " + bSql);

					st.addBatch(bSql);
				}

				st.executeBatch();
			}
			finally
			{
				close(st);
			}
		}
	}

	private Object[] extractArray(Object value)
	{
		if (value == null || value instanceof NullSQLType)
			return null;

		if (value instanceof Object[])
			return (Object[]) value;
		else if (value instanceof Collection)
		{
			Collection col = (Collection) value;
			return col.toArray();
		}
		else
			return new Object[] { value };
	}

	public synchronized RecordSet read(Number fromMark, Object[] ids) throws SQLException
	{
		// The current change mark is fetched from the update table. If it differs from fromMark, all rows marked
		// after fromMark are read.

		if (logger != null)
			logger.finest("Checking for new records.");

		Number newChangeMark = fetchCurrentChangeMark();
		// Without an update table there are no change marks, so every read reads.
		if (updateMapping != null && MigUtil.equals(newChangeMark, fromMark)) // If the same, return nothing
		{
			if (logger != null)
				logger.finest("No new records found. Change Marks same: " + fromMark);
			return null;
		}

		if (logger != null)
			logger.finer("Reading records because: New change mark: " + newChangeMark + ", old: " + fromMark);

		Connection con = null;
		Statement st = null;
		ResultSet rs = null;

		try
		{
			con = conProvider.borrowConnection();

			st = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			StringBuffer sql = new StringBuffer(128);
			sql.append("SELECT * FROM ");
			sql.append(propertyMappingList.getName());

			if (markExpression != null)
				markExpression.fromMark = fromMark;
            idFilterExpression.ids = ids;

            CompositeSQLExpression whereExpr = new CompositeSQLExpression(
                    new SQLExpression[] { readWhereExpression, idFilterExpression, markExpression }, "AND");

			String where = whereExpr.getSQL();
			if (where.trim().length() > 0)
				sql.append(" WHERE ").append(where);

			String sqlStr = sql.toString();

			if (logger != null)
				logger.finer("Read SQL: " + sqlStr);

			rs = st.executeQuery(sqlStr);
			Map[] mapData = readRecords(propertyMappingList, rs);

			return new RecordSet(mapData, newChangeMark);

		}
		catch (SQLException ex)
		{
			markFaulty(con);
			throw ex;
		}
		finally
		{
			close(rs);
			close(st);
			returnConnection(con);
		}
	}

	private Map[] readRecords(PropertyMappingList mappingList, ResultSet rs) throws SQLException
	{
		if (rs.next() == false) // If no rows were found
			return new Map[0];

		PropertyMapping[] columnMappings = mappingList.getPropertyMappings();

		ArrayList records = new ArrayList(16);
		Object[] rowObjectCache = new Object[columnMappings.length];
		HashMap idToValueMapMap = new HashMap();

		int idIndex = mappingList.getIndexOfType(PropertyMapping.MTYPE_ID); // Required to be != -1
		int versionIndex = mappingList.getIndexOfType(PropertyMapping.MTYPE_VERSION);

		do
		{
			for (int i = 0; i < columnMappings.length; i++)
			{
				rowObjectCache[i] = getObjectSafe(rs, null, columnMappings[i]);
			}

			HashMap colNameValueMap = new HashMap();

			Object id = rowObjectCache[idIndex];
			Integer version = (versionIndex != -1) ? (Integer) rowObjectCache[versionIndex] : null;

			if (versionCM != null)
				idDBVersionMap.put(id, version); // For later Update control check

			if (logger != null)
				logger.finer("Read ID: " + id);

			for (int i = 0; i < columnMappings.length; i++)
			{
				PropertyMapping cm = columnMappings[i];

				if (logger != null)
					logger.finest("Read Column: '" + cm.getName() + "' Value: '" + rowObjectCache[i] + "'");

				colNameValueMap.put(cm.getName(), rowObjectCache[i]);
			}

			idToValueMapMap.put(id, colNameValueMap);
			records.add(colNameValueMap);
		}
		while (rs.next());

		// Only read this information if the DataProvider's PropertyMappingList specifies it.
		IDToManyPropertyMapping[] externalMappings = mappingList.getIDToManyPropertyMappings();
		if (externalMappings.length > 0)
		{
			Set idSet = idToValueMapMap.keySet();
			if (idSet.size() > 0) // Make sure result map is not empty
			{
				for (int i = 0; i < externalMappings.length; i++)
				{
					IDToManyPropertyMapping idToManyMapping = externalMappings[i];

					HashMap idToOtherIDMap = getExternalIDs(idToManyMapping, idSet);
					Iterator it = idToOtherIDMap.keySet().iterator();
					while (it.hasNext())
					{
						Object id = it.next();
						HashMap valueMap = (HashMap) idToValueMapMap.get(id);
						if (valueMap != null)
							valueMap.put(idToManyMapping.getTableName(), idToOtherIDMap.get(id));
					}
				}
			}
		}

		return (Map[]) records.toArray(new Map[records.size()]);
	}

	private Object getObjectSafe(ResultSet rs, Integer forceColNum, PropertyMapping cm) throws SQLException
	{
		return getObjectSafe(rs, forceColNum, cm.getName(), cm.getPropertyType());
	}

	// Reads the value through the DBTypeAdapter if one is set, otherwise by column number or name.
	private Object getObjectSafe(ResultSet rs, Integer forceColNum, String columnName, int propertyType) throws SQLException
	{
		if (dbTypeAdapter != null)
			return dbTypeAdapter.convertFromDatabase(forceColNum, columnName, propertyType, rs);

		return (forceColNum != null) ? rs.getObject(forceColNum.intValue()) : rs.getObject(columnName);
	}

	private HashMap getExternalIDs(IDToManyPropertyMapping idMapping, Set idSet) throws SQLException
	{
		// Reads the other IDs of the external table for every ID in idSet and maps each ID to an array of them.

		StringBuffer ids = new StringBuffer(idSet.size() * 16);
		Iterator it = idSet.iterator();
		while (it.hasNext())
		{
			Object id = it.next();
			DBUtil.appendObjectString(ids, id);
			if (it.hasNext())
				ids.append(',');
		}

		StringBuffer sql = new StringBuffer(64);
		sql.append("SELECT ");
		sql.append(idMapping.getIDName());
		sql.append(',');
		sql.append(idMapping.getPropertyMapping().getName());
		sql.append(" FROM ");
		sql.append(idMapping.getTableName());
		sql.append(" WHERE ");

		sql.append(idMapping.getIDName());
		sql.append(" IN (");
		sql.append(ids);
		sql.append(')');

		HashMap retMap = new HashMap(idSet.size() * 2);

		Connection con = null;
		Statement st = null;
		ResultSet rs = null;

		try
		{
			con = conProvider.borrowConnection();
			st = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			String sqlStr = sql.toString();

			if (logger != null)
				logger.finer("Reading External Table ID list SQL: " + sqlStr);

			rs = st.executeQuery(sqlStr);
			while (rs.next())
			{
				Object id = getObjectSafe(rs, null, idMapping.getIDName(), idCM.getPropertyType());
				Object otherID = getObjectSafe(rs, null, idMapping.getPropertyMapping());

				if (logger != null)
					logger.finest("Read External Table ID1: " + id + ", ID2: " + otherID);

				Object otherIDs[] = (Object[]) retMap.remove(id);
				otherIDs = (otherIDs == null) ? new Object[] { otherID } : MigUtil.addToArray(otherIDs, otherID, Integer.MAX_VALUE);

				retMap.put(id, otherIDs);
			}

		}
		catch (SQLException ex)
		{
			markFaulty(con);
			throw ex;
		}
		finally
		{
			close(rs);
			close(st);
			returnConnection(con);
		}

		return retMap;
	}

	public synchronized boolean delete(Object id, Number targetVersion) throws Exception
	{
		// The row is not removed; it is marked as deleted through an update().

		if (logger != null)
			logger.fine("Deleting ID: " + id + " (via Update)");

		String rowStatusColumnName = propertyMappingList.getMappingOfType(PropertyMapping.MTYPE_STATUS).getName();

		HashMap deleteMap = new HashMap(4);
		deleteMap.put(rowStatusColumnName, PropertyMapping.STATUS_DELETED);

		if (lastModifiedCM != null)
			deleteMap.put(lastModifiedCM.getName(), new Long(System.currentTimeMillis()));

		deleteMap.put(propertyMappingList.getIDMapping().getName(), id);

		return update(deleteMap, false, targetVersion);
	}

	/**
	 * Queries the database and returns the <code>Number</code> that is the maximum auto value of the update table.
	 * 
	 * @return The current change mark, or <code>null</code> if there is no update mapping or no result row.
	 * @throws SQLException
	 */
	private Number fetchCurrentChangeMark() throws SQLException
	{
		if (updateMapping == null)
			return null;

		if (logger != null)
			logger.finest("Fetching current Change Mark.");

		Statement st = null;
		Connection con = null;
		ResultSet rs = null;

		try
		{
			con = conProvider.borrowConnection();
			st = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			StringBuffer sql = new StringBuffer(80);
			sql.append("SELECT MAX(");
			sql.append(updateMapping.getAutoName());
			sql.append(") FROM ");
			sql.append(updateMapping.getTableName());

			String sqlStr = sql.toString();

			if (logger != null)
				logger.finest("Change Mark SQL: " + sqlStr);

			rs = st.executeQuery(sqlStr);

			if (rs.next() == false)
				return null;

			return (Number) getObjectSafe(rs, new Integer(1), updateMapping.getAutoName(), PropertyMapping.LONG_AUTO_ID);

		}
		catch (SQLException ex)
		{
			markFaulty(con);
			throw ex;
		}
		finally
		{
			close(rs);
			close(st);
			returnConnection(con);
		}
	}

	private void markChanged(Connection con, Object id) throws SQLException
	{
		if (updateMapping == null)
			return;

		if (logger != null)
			logger.finer("Marking ID as Changed: " + id);

		Statement st = null;
		try
		{
			st = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

			StringBuffer sql = new StringBuffer(64);
			sql.append("DELETE FROM ");
			sql.append(updateMapping.getTableName());
			sql.append(" WHERE ");
			sql.append(updateMapping.getIDName());
			sql.append(" = ");

			DBUtil.appendObjectString(sql, id);

			String sqlStr = sql.toString();
			if (logger != null)
				logger.finest("Deleting old Mark SQL: " + sqlStr);

			st.addBatch(sqlStr);

			sql = new StringBuffer(64);
			sql.append("INSERT INTO ");
			sql.append(updateMapping.getTableName());
			sql.append(" (");
			sql.append(updateMapping.getIDName());
			sql.append(") VALUES (");
			DBUtil.appendObjectString(sql, id);
			sql.append(')');

			sqlStr = sql.toString();
			if (logger != null)
				logger.finest("Inserting new Mark SQL: " + sqlStr);

			st.addBatch(sqlStr);

			st.executeBatch();
		}
		finally
		{
			close(st);
		}
	}

	private Integer validateAndCreateVersion(Object objID, Number dbVersion, Number dbLastModified, Number objLastModified,
			Number expectedVersion) throws Exception
	{
		// Compares the version number fetched from the database with the expected one. Returns the new version to write,
		// or null if the concurrent update was aborted.

		if (logger != null)
			logger.finest("Comparing RowVersions. Expected: '" + expectedVersion + "'  DB: '" + dbVersion + "'  for ID: '" + objID
					+ "'");

		if (MigUtil.equals(expectedVersion, dbVersion) == false)
			idDBVersionMap.remove(objID);

		if (dbVersion != null && expectedVersion != null && expectedVersion.intValue() != dbVersion.intValue())
		// Expected version is different than database version.
		{
			Long dbLastModifiedLong = (dbLastModified != null) ? new Long(dbLastModified.longValue()) : null;
			Long objLastModifiedLong = (objLastModified != null) ? new Long(objLastModified.longValue()) : null;

			int oper = fireConcurrentUpdate(objID, this, objLastModifiedLong, dbLastModifiedLong);

			if (oper == 1) // Abort
			{
				if (logger != null)
					logger.fine("Aborting Concurrent Update.");

				return null;
			}

			if (logger != null)
				logger.fine("Forcing Concurrent Update. Expected version: '" + expectedVersion + "'  DB: '" + dbVersion
						+ "'  for ID: '" + objID + "'");

			return createNewVersion();
		}

		Integer newVersion = createNewVersion();
		idDBVersionMap.put(objID, newVersion);

		if (logger != null)
			logger.finest("Setting Local RowVersion to: '" + newVersion + "'  for ID: '" + objID + "'");

		return newVersion;
	}

	private Integer createNewVersion()
	{
		// Generate a random version number
		return new Integer((int) (Math.random() * Integer.MAX_VALUE));
	}

	private void returnConnection(Connection con)
	{
		if (con != null)
			conProvider.returnConnection(con);
	}

	private void markFaulty(Connection con)
	{
		if (con != null)
			conProvider.markFaulty(con);
	}

	private void close(ResultSet rs)
	{
		if (rs != null)
			try
			{
				rs.close();
			}
			catch (SQLException ex)
			{ // Ignore
			}
	}

	private void close(Statement st)
	{
		if (st != null)
			try
			{
				st.close();
			}
			catch (SQLException ex)
			{ // Ignore
			}
	}

	private static class MarkExpression extends SQLExpression
	{
		private final String baseSQL;
		private Number fromMark = null;

		public MarkExpression(String baseSQL)
		{
			this.baseSQL = baseSQL;
		}

		public String getSQL()
		{
			return (fromMark != null) ? baseSQL + fromMark + ")" : "";
		}
	}

	private static class IDFilterExpression extends SQLExpression
	{
		private final String idColumnName;
		private Object[] ids = null;

		public IDFilterExpression(String idColumnName)
		{
			this.idColumnName = idColumnName;
		}

		public String getSQL()
		{
            if (ids == null || ids.length == 0)
                return "";

			StringBuffer idArray = new StringBuffer(ids.length * 15);
			idArray.append(idColumnName);
			idArray.append(" IN (");

			for (int i = 0; i < ids.length; i++)
			{
				if (i > 0)
					idArray.append(',');

				DBUtil.appendObjectString(idArray, ids[i]);
			}

			idArray.append(')');

			return idArray.toString();
		}
	}
}
