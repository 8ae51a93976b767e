package com.solterio.dbconnect;

import com.solterio.calendar.activity.ActivityDepository;
import com.solterio.calendar.activity.iofilter.ActivitySubscription;
import com.solterio.dbconnect.actions.DataAction;
import com.solterio.dbconnect.mappings.IDToManyPropertyMapping;
import com.solterio.dbconnect.mappings.PropertyMapping;
import com.solterio.dbconnect.mappings.SimplePropertyMapping;
import com.solterio.dbconnect.mappings.UpdateMapping;
import com.solterio.util.HashMapMap;
import com.solterio.util.MigUtil;
import com.solterio.util.PropertyConsumer;
import com.solterio.util.PropertyKey;
import com.solterio.util.dates.ImmutableDateRange;
import com.solterio.util.io.IOUtil;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class DBUtil {

    /**
     * Will try to create SQL components that works with most databases.
     */
    public static final int DB_GENERIC = 5000;
    /**
     * Will create Sql Server specific SQL.
     */
    public static final int DB_MS_SQL_SERVER = 5001;
    /**
     * Will create MySQL specific SQL.
     */
    public static final int DB_MYSQL = 5002;
    /**
     * Will create PostgreSQL specific SQL.
     */
    public static final int DB_POSTGRE = 5003;

    /**
     * Will create Oracle specific SQL.
     */
    public static final int DB_ORACLE = 5004;
    /**
     * Will create HSQLDB specific SQL.
     */
    public static final int DB_HSQLDB = 5005;

    /**
     * Will create IBM_DB2 specific SQL.
     */
    public static final int DB_DB2 = 5006;


    private static final HashMapMap typeMap = new HashMapMap(8, 0.8f, 32, 0.7f);
    private static final Map conDBTypeMap = Collections.synchronizedMap(new WeakHashMap());

    private static int forceDB = -1;

    // Column create SQL per database, keyed by the property type codes of the mappings.
    static {
        // === DB_GENERIC ===
        int db = DB_GENERIC;
        setSQLColumnCreateType(db, PropertyMapping.INTEGER, "INTEGER");
        setSQLColumnCreateType(db, PropertyMapping.INTEGER_NOT_NULL, "INTEGER NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.INTEGER_AUTO_ID, "INTEGER IDENTITY NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.LONG, "BIGINT");
        setSQLColumnCreateType(db, PropertyMapping.LONG_NOT_NULL, "BIGINT NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.LONG_AUTO_ID, "BIGINT IDENTITY NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.STRING, "TEXT");
        setSQLColumnCreateType(db, PropertyMapping.STRING_NOT_NULL, "TEXT NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_10, "VARCHAR(10)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_10_NOT_NULL, "VARCHAR(10) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_20, "VARCHAR(20)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_20_NOT_NULL, "VARCHAR(20) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_30, "VARCHAR(30)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_30_NOT_NULL, "VARCHAR(30) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_50, "VARCHAR(50)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_50_NOT_NULL, "VARCHAR(50) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_256, "VARCHAR(256)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_256_NOT_NULL, "VARCHAR(256) NOT NULL");

        addPreDefColumnCreateTypes(db);

        // === DB_POSTGRE ===
        db = DB_POSTGRE;
        setSQLColumnCreateType(db, PropertyMapping.INTEGER, "INTEGER");
        setSQLColumnCreateType(db, PropertyMapping.INTEGER_NOT_NULL, "INTEGER NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.INTEGER_AUTO_ID, "SERIAL4");
        setSQLColumnCreateType(db, PropertyMapping.LONG, "BIGINT");
        setSQLColumnCreateType(db, PropertyMapping.LONG_NOT_NULL, "BIGINT NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.LONG_AUTO_ID, "SERIAL8");
        setSQLColumnCreateType(db, PropertyMapping.STRING, "TEXT");
        setSQLColumnCreateType(db, PropertyMapping.STRING_NOT_NULL, "TEXT NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_10, "VARCHAR(10)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_10_NOT_NULL, "VARCHAR(10) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_20, "VARCHAR(20)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_20_NOT_NULL, "VARCHAR(20) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_30, "VARCHAR(30)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_30_NOT_NULL, "VARCHAR(30) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_50, "VARCHAR(50)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_50_NOT_NULL, "VARCHAR(50) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_256, "VARCHAR(256)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_256_NOT_NULL, "VARCHAR(256) NOT NULL");

        addPreDefColumnCreateTypes(db);

        // === DB_MS_SQL_SERVER ===
        db = DB_MS_SQL_SERVER;
        setSQLColumnCreateType(db, PropertyMapping.INTEGER, "INTEGER");
        setSQLColumnCreateType(db, PropertyMapping.INTEGER_NOT_NULL, "INTEGER NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.INTEGER_AUTO_ID, "INTEGER IDENTITY NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.LONG, "BIGINT");
        setSQLColumnCreateType(db, PropertyMapping.LONG_NOT_NULL, "BIGINT NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.LONG_AUTO_ID, "BIGINT IDENTITY NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.STRING, "NTEXT");
        setSQLColumnCreateType(db, PropertyMapping.STRING_NOT_NULL, "NTEXT NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_10, "VARCHAR(10)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_10_NOT_NULL, "VARCHAR(10) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_20, "VARCHAR(20)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_20_NOT_NULL, "VARCHAR(20) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_30, "VARCHAR(30)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_30_NOT_NULL, "VARCHAR(30) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_50, "VARCHAR(50)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_50_NOT_NULL, "VARCHAR(50) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_256, "VARCHAR(256)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_256_NOT_NULL, "VARCHAR(256) NOT NULL");

        addPreDefColumnCreateTypes(db);

        // === DB_MYSQL ===
        db = DB_MYSQL;
        setSQLColumnCreateType(db, PropertyMapping.INTEGER, "INTEGER");
        setSQLColumnCreateType(db, PropertyMapping.INTEGER_NOT_NULL, "INTEGER NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.INTEGER_AUTO_ID, "INTEGER NOT NULL AUTO_INCREMENT");
        setSQLColumnCreateType(db, PropertyMapping.LONG, "BIGINT");
        setSQLColumnCreateType(db, PropertyMapping.LONG_NOT_NULL, "BIGINT NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.LONG_AUTO_ID, "BIGINT NOT NULL AUTO_INCREMENT");
        setSQLColumnCreateType(db, PropertyMapping.STRING, "TEXT");
        setSQLColumnCreateType(db, PropertyMapping.STRING_NOT_NULL, "TEXT NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_10, "VARCHAR(10)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_10_NOT_NULL, "VARCHAR(10) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_20, "VARCHAR(20)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_20_NOT_NULL, "VARCHAR(20) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_30, "VARCHAR(30)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_30_NOT_NULL, "VARCHAR(30) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_50, "VARCHAR(50)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_50_NOT_NULL, "VARCHAR(50) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_256, "VARCHAR(256)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_256_NOT_NULL, "VARCHAR(256) NOT NULL");

        addPreDefColumnCreateTypes(db);

        // === DB_DB2 ===
        db = DB_DB2;
        setSQLColumnCreateType(db, PropertyMapping.INTEGER, "INTEGER");
        setSQLColumnCreateType(db, PropertyMapping.INTEGER_NOT_NULL, "INTEGER NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.INTEGER_AUTO_ID, "INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY");
        setSQLColumnCreateType(db, PropertyMapping.LONG, "BIGINT");
        setSQLColumnCreateType(db, PropertyMapping.LONG_NOT_NULL, "BIGINT NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.LONG_AUTO_ID, "BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY");
        setSQLColumnCreateType(db, PropertyMapping.STRING, "LONG VARCHAR");
        setSQLColumnCreateType(db, PropertyMapping.STRING_NOT_NULL, "LONG VARCHAR NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_10, "VARCHAR(10)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_10_NOT_NULL, "VARCHAR(10) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_20, "VARCHAR(20)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_20_NOT_NULL, "VARCHAR(20) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_30, "VARCHAR(30)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_30_NOT_NULL, "VARCHAR(30) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_50, "VARCHAR(50)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_50_NOT_NULL, "VARCHAR(50) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_256, "VARCHAR(256)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_256_NOT_NULL, "VARCHAR(256) NOT NULL");

        addPreDefColumnCreateTypes(db);

        // === DB_HSQLDB ===
        db = DB_HSQLDB;
        setSQLColumnCreateType(db, PropertyMapping.INTEGER, "INTEGER");
        setSQLColumnCreateType(db, PropertyMapping.INTEGER_NOT_NULL, "INTEGER NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.INTEGER_AUTO_ID, "INTEGER NOT NULL IDENTITY");
        setSQLColumnCreateType(db, PropertyMapping.LONG, "BIGINT");
        setSQLColumnCreateType(db, PropertyMapping.LONG_NOT_NULL, "BIGINT NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.LONG_AUTO_ID, "BIGINT NOT NULL IDENTITY");
        setSQLColumnCreateType(db, PropertyMapping.STRING, "LONGVARCHAR");
        setSQLColumnCreateType(db, PropertyMapping.STRING_NOT_NULL, "LONGVARCHAR NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_10, "VARCHAR(10)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_10_NOT_NULL, "VARCHAR(10) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_20, "VARCHAR(20)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_20_NOT_NULL, "VARCHAR(20) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_30, "VARCHAR(30)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_30_NOT_NULL, "VARCHAR(30) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_50, "VARCHAR(50)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_50_NOT_NULL, "VARCHAR(50) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_256, "VARCHAR(256)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_256_NOT_NULL, "VARCHAR(256) NOT NULL");

        addPreDefColumnCreateTypes(db);

        // === DB_ORACLE ===
        db = DB_ORACLE;
        setSQLColumnCreateType(db, PropertyMapping.INTEGER, "INTEGER");
        setSQLColumnCreateType(db, PropertyMapping.INTEGER_NOT_NULL, "INTEGER NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.INTEGER_AUTO_ID, "INTEGER");
        setSQLColumnCreateType(db, PropertyMapping.LONG, "NUMBER(16)");
        setSQLColumnCreateType(db, PropertyMapping.LONG_NOT_NULL, "NUMBER(16) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.LONG_AUTO_ID, "NUMBER(16)");
        setSQLColumnCreateType(db, PropertyMapping.STRING, "VARCHAR2(4000)");
        setSQLColumnCreateType(db, PropertyMapping.STRING_NOT_NULL, "VARCHAR2(4000) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_10, "VARCHAR2(10)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_10_NOT_NULL, "VARCHAR2(10) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_20, "VARCHAR2(20)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_20_NOT_NULL, "VARCHAR2(20) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_30, "VARCHAR2(30)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_30_NOT_NULL, "VARCHAR2(30) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_50, "VARCHAR2(50)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_50_NOT_NULL, "VARCHAR2(50) NOT NULL");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_256, "VARCHAR(256)");
        setSQLColumnCreateType(db, PropertyMapping.VARCHAR_256_NOT_NULL, "VARCHAR(256) NOT NULL");

        addPreDefColumnCreateTypes(db);
    }

    private static void addPreDefColumnCreateTypes(int db) {
        setSQLColumnCreateType(db, PropertyMapping.PRE_DEF_LAST_MODIFIED, getSQLColumnCreateType(db, PropertyMapping.LONG_NOT_NULL));
        setSQLColumnCreateType(db, PropertyMapping.PRE_DEF_VERSION, getSQLColumnCreateType(db, PropertyMapping.INTEGER_NOT_NULL));
        setSQLColumnCreateType(db, PropertyMapping.PRE_DEF_STATUS, getSQLColumnCreateType(db, PropertyMapping.INTEGER));
        setSQLColumnCreateType(db, PropertyMapping.PRE_DEF_AFFECTED_START, getSQLColumnCreateType(db, PropertyMapping.LONG));
        setSQLColumnCreateType(db, PropertyMapping.PRE_DEF_AFFECTED_END, getSQLColumnCreateType(db, PropertyMapping.LONG));
        setSQLColumnCreateType(db, PropertyMapping.PRE_DEF_DATE_RANGE, getSQLColumnCreateType(db, PropertyMapping.VARCHAR_50_NOT_NULL));
        setSQLColumnCreateType(db, PropertyMapping.PRE_DEF_ARRAY, getSQLColumnCreateType(db, PropertyMapping.STRING));
        setSQLColumnCreateType(db, PropertyMapping.PRE_DEF_XML, getSQLColumnCreateType(db, PropertyMapping.STRING));
    }

    public static String getDBConnectVersion() {
        return "2.0.2";
    }

    public static int getDBConnectVersionInt() {
        return 202;
    }

	   static void appendObjectString(StringBuffer sb, Object o) {
	       if (o == null || o instanceof NullSQLType) {
	           sb.append("null");
	       } else {
	           String oStr = o.toString();
	           if (o instanceof Number) {
	               sb.append(oStr);
	           } else {
	               sb.append('\'').append(oStr).append('\'');
	           }
	       }
	   }

    /**
     * Loads a PropertyMappingList from an XML representation of it.
     *
     * @param s   An inputStream containing the XML data.
     * @param exceptionListener   an ExceptionListener that will be notified of exceptions during the load.
     *                      Note that a working PropertyMappingList can still be created.
     * @return A PropertyMappingList restored from the XML data.
     */
    public synchronized static PropertyMappingList loadMappingsXML(InputStream s, ExceptionListener exceptionListener) {
        s = IOUtil.bufferInputStream(s, 16384);
        XMLDecoder decoder = new XMLDecoder(s, null, exceptionListener);
        PropertyMappingList mappings = (PropertyMappingList)decoder.readObject();
        decoder.close();
        return mappings;
    }

    /**
     * Saves a PropertyMappingList to an XML representation.
     *
     * @param mappings   The PropertyMappingList to save.
     * @param os        An OutputStream to store the XML data into.
     * @param exceptionListener  an ExceptionListener that will be notified of exceptions during the save.
     */
    public synchronized static void saveMappingsXML(PropertyMappingList mappings, OutputStream os, ExceptionListener exceptionListener) {
        os = IOUtil.bufferOutputStream(os, 16384);
        IOUtil.writeXMLObject(os, mappings, exceptionListener);
    }

    /**
     * Loads a PropertyMappingList from a Serialized java representation of it.
     *
     * @param is            An InputStream stream containing the serialized data.
     * @return A PropertyMappingList restored from the serialized data.
     * @throws IOException If anything goes wrong while reading data.
     * @throws ClassNotFoundException If classes in the PropertyMapping are not found in the current classpath.
     */
    public synchronized static PropertyMappingList loadMappingsSerializable(InputStream is) throws IOException, ClassNotFoundException {
        is = IOUtil.bufferInputStream(is, 16384);
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(is);
            return (PropertyMappingList) ois.readObject();
        } finally {
            is.close();
        }
    }

    /**
     * Saves a PropertyMappingList to an serialized representation.
     *
     * @param mappings   The PropertyMappingList to save.
     * @param os        An OutputStream to store the serialized data into.
     * @throws IOException If anything goes wrong while writing data.
     */
    public synchronized static void saveMappingsSerializable(PropertyMappingList mappings, OutputStream os) throws IOException {
        os = IOUtil.bufferOutputStream(os, 16384);
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(os);
            oos.writeObject(mappings);
        } finally {
            os.close();
        }
    }

    public synchronized static boolean loadDataActionQueueXML(DataSynchronizer synchronizer, InputStream is, ExceptionListener exceptionListener) {
        is = IOUtil.bufferInputStream(is, 16384);
        XMLDecoder decoder = new XMLDecoder(is, null, exceptionListener);
        DataAction[] actions = (DataAction[]) decoder.readObject();
        decoder.close();
        if (actions != null && actions.length > 0) {
            synchronizer.addDataActions(Arrays.asList(actions));
            return true;
        }
        return false;
    }

    public synchronized static boolean saveDataActionQueueXML(DataSynchronizer synchronizer, OutputStream os, long maxWaitForIdle, ExceptionListener exceptionListener) {
        // Pause the synchronizer so the queue doesn't change while saving.
        boolean wasPaused = synchronizer.setPaused(true);

        if (!synchronizer.waitForIdle(maxWaitForIdle)) {
            synchronizer.setPaused(wasPaused);
            return false;
        }

        os = IOUtil.bufferOutputStream(os, 16384);
        IOUtil.writeXMLObject(os, synchronizer.getDataActionsInQueue(), exceptionListener);
        synchronizer.setPaused(wasPaused);
        return true;
    }

    public synchronized static boolean loadDataActionQueueSerializable(DataSynchronizer synchronizer, InputStream is) throws IOException, ClassNotFoundException {
        is = IOUtil.bufferInputStream(is, 16384);
        DataAction[] actions = null;
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(is);
            actions = (DataAction[]) ois.readObject();
        } finally {
            is.close();
        }

        if (actions != null && actions.length > 0) {
            synchronizer.addDataActions(Arrays.asList(actions));
            return true;
        }
        return false;
    }

    public synchronized static boolean saveDataActionQueueSerializable(DataSynchronizer synchronizer, OutputStream os, long maxWaitForIdle) throws IOException {
        // Pause the synchronizer so the queue doesn't change while saving.
        boolean wasPaused = synchronizer.setPaused(true);
        if (!synchronizer.waitForIdle(maxWaitForIdle)) {
            synchronizer.setPaused(wasPaused);
            return false;
        }
        try {
            os = IOUtil.bufferOutputStream(os, 16384);
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(synchronizer.getDataActionsInQueue());
        } finally {
            os.close();
            synchronizer.setPaused(wasPaused);
        }
        return true;
    }

    /**
     * Returns an SQLExpression with a static SQL expression that subscribes to all the activities in the depository,
     * using the supplied SQL activity affect colums.
     *
     * @param affectStartColName    The name of the column in the SQL statement that holds the First possible affected time.
     * @param affectEndColName      The name of the column in the SQL statement that holds the Last possible affected time.
     * @param depositoryContext     The depository context from which the subscriptions should be retrieved.
     */
    public static SQLExpression getStaticActivitySubscriptionsSQLExpression(String affectStartColName, String affectEndColName, String depositoryContext) {
        ActivityDepository dep = ActivityDepository.getInstance(depositoryContext);
        ActivitySubscription[] subscrArr = dep.getSubscriptions();
        if (subscrArr.length > 0) {
            StringBuffer sql = new StringBuffer(subscrArr.length * 25);
            sql.append('(');
            for (int i = 0; i < subscrArr.length; i++) {
                ImmutableDateRange dr = subscrArr[i].getDateRange();

                if (i > 0)
                    sql.append(" OR ");
                sql.append(affectStartColName);
                sql.append(" <= ");
                sql.append(dr.getEndMillis());
                sql.append(" AND ");
                sql.append(affectEndColName);
                sql.append(" >= ");
                sql.append(dr.getStartMillis());
            }
            sql.append(')');
            return new StaticSQLExpression(sql.toString());
        } else {
            return new StaticSQLExpression("TRUE = FALSE");
        }
    }

    /**
     * Returns an SQLExpression with a dynamic SQL expression that subscribes to all the activities in the depository,
     * using the supplied SQL activity affect colums. The SQL is rebuilt from the current subscriptions each time it is requested.
     *
     * @param affectStartColName    The name of the column in the SQL statement that holds the First possible affected time.
     * @param affectEndColName      The name of the column in the SQL statement that holds the Last possible affected time.
     * @param depositoryContext     The depository context from which the subscriptions should be retrieved.
     */
    public static SQLExpression getDynamicActivitySubscriptionsSQLExpression(final String affectStartColName, final String affectEndColName, final String depositoryContext) {
        return new SQLExpression() {
            public String getSQL() {
                return getStaticActivitySubscriptionsSQLExpression(affectStartColName, affectEndColName, depositoryContext).getSQL();
            }
        };
    }

	static String getSQLColumnCreateType(int db, int dbColumnType) {
	    return (String) typeMap.get(new Integer(db), new Integer(dbColumnType));
	}

	static void setSQLColumnCreateType(int db, int dbColumnType, String sqlCreateString) {
	    typeMap.put(new Integer(db), new Integer(dbColumnType), sqlCreateString);
	}

    public static void deleteDataInTable(Connection con, String tableName) throws SQLException {
        if (con != null) {
            Statement st  = null;
            try {
                st = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                st.executeUpdate("DELETE FROM " + tableName);
            } finally {
                if (st != null)
                    st.close();
            }
        }
    }

    /**
     * Creates a table in the database corresponding to the mapping list.
     * If the PropertyMappingList contains Autocommit and/or ID ToMany mappings, these are not considered here,
     * but rather in the corresponding create methods: {@link #createUpdateTable} and {@link #createIDToManyTables} respectively.
     *
     * @param con               A JDBC connection matching the database the schema is supposed to be created in.
     * @param mappingList           The PropertyMappingList holding the structure of the database table.
     * @param doDropsFirst          if true, all tables will be attempted to be dropped before there creation.
     * @param constraints           a String concluding the create statement, by adding SQL statements to the schema creation.
     * @return The sql used in creation of the table.
     * @throws java.sql.SQLException    If anything goes wrong with a connection.
     */
    public static String createTable(Connection con, PropertyMappingList mappingList, boolean doDropsFirst, String constraints) throws SQLException {

        PropertyMapping[] columnMappings = mappingList.getPropertyMappings();
        String tableName = mappingList.getName();
        String createSQL = "CREATE TABLE " + tableName + " (\n";
        for (int i = 0; i < columnMappings.length; i++) {
            PropertyMapping cm = columnMappings[i];
            if (i > 0)
                createSQL += ",\n";
            String colTypeSQL = getSQLColumnCreateType(getDatabaseProduct(con), cm.getPropertyType());
            if (colTypeSQL == null)
                throw new IllegalArgumentException("Column '" + cm.getName() + "' has no defined SQLCreateString (See DBUtil)");
            createSQL += "    " + cm.getName() + " " + colTypeSQL;
        }

        if (constraints != null && constraints.length() > 0) {
            createSQL += ",\n" + constraints + "\n";
        }

        createSQL += ")\n";


        if (con != null) {
            Statement st  = null;
            try {
                st = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

                if (doDropsFirst) {
                    try {
                        st.executeUpdate("DROP TABLE " + mappingList.getName());
                    } catch (SQLException e) {}
                }

                System.out.print("Creating Table...");
                st.executeUpdate(createSQL);
                System.out.println(" Done.");


                // ====== ORACLE Identity table Hack ======
                if (getDatabaseProduct(con) == DB_ORACLE) {
                    PropertyMapping pm = mappingList.getMappingOfType(PropertyMapping.MTYPE_AUTO_IDENTITY);
                    if (pm != null) {
                        String identityColName = pm.getName().toUpperCase();
                        String sequenceName = tableName + "_SEQ";
                        String triggerName = (tableName + "_TRG").toUpperCase();
                        tableName = tableName.toUpperCase();

                        try {
                            System.out.print("Dropping Sequence '" + sequenceName + "'...");
                            st.executeUpdate("DROP SEQUENCE " + sequenceName);
                            System.out.println(" Done.");
                        } catch (SQLException e) {}

                        try {
                            System.out.print("Creating Sequence '" + sequenceName + "'...");
                            st.executeUpdate("CREATE SEQUENCE " + sequenceName);
                            System.out.println(" Done.");
                        } catch (SQLException e) {
                            throw e;
                        }

                        try {
                            System.out.print("Dropping Trigger '" + triggerName + "'...");
                            st.executeUpdate("DROP TRIGGER " + triggerName);
                            System.out.println(" Done.");
                        } catch (SQLException e) {}


                        try {
                            System.out.print("Creating Trigger '" + triggerName + "'...");


                            String trig_sql = "CREATE OR REPLACE TRIGGER " + triggerName + " BEFORE INSERT ON " + tableName + "\n" +
                                    "FOR EACH ROW\n" +
                                    "  BEGIN\n" +
                                    "    IF :new." + identityColName + " IS NULL THEN\n" +
                                    "      SELECT " + sequenceName + ".nextval INTO :new." + identityColName + " FROM DUAL;\n" +
                                    "    END IF;\n  END;\n";

                            st.executeUpdate(trig_sql);
                            System.out.println(" Done.");
                        } catch (SQLException e) {
                            throw e;
                        }
                    }
                }
                // ====== ORACLE Identity table  Hack end ======

            } finally {
                if (st != null)
                    st.close();
            }
        }

        return createSQL;
    }

    /**
     * Creates tables corresponding to all the ID to many mappings in the supplied PropertyMappingList.
     * If the PropertyMappingList has no ID mapping an IllegalArgumentException will be thrown.
     * If the PropertyMappingList does not contain any ID to many mappings, this method will do nothing and return.
     *
     * @param con               A JDBC connection matching the database the schema is supposed to be created in.
     * @param mainMappings          The PropertyMappingList holding the structure of the main database table.
     * @param doDropsFirst          if true, all tables will be attempted to be dropped before there creation.
     * @param constraints           a String concluding the create statement, by adding SQL statements to the schema creation.
     * @return The sql used in creation of the Table schema.
     * @throws SQLException If anything goes wrong with a connection.
     */
    public static String createIDToManyTables(Connection con, PropertyMappingList mainMappings, boolean doDropsFirst, String constraints) throws SQLException {
        IDToManyPropertyMapping[] idToManyMappings = mainMappings.getIDToManyPropertyMappings();

        if (idToManyMappings.length == 0)
            return "";

        PropertyMapping idMapping = mainMappings.getIDMapping();
        if (idMapping == null)
            throw new IllegalArgumentException("No ID mapping in mainMappings!");

        String retSQL = "";

        for (int i = 0; i < idToManyMappings.length; i++) {
            IDToManyPropertyMapping idToManyMapping = idToManyMappings[i];
            PropertyMapping otherMapping = idToManyMapping.getPropertyMapping();

            PropertyMapping[] propertyMappings = new PropertyMapping[] {new SimplePropertyMapping(idToManyMapping.getIDName(), null, -1, idMapping.getMappingType(), idMapping.getPropertyType()),
                                        new SimplePropertyMapping(otherMapping.getName(), null, -1, otherMapping.getMappingType(), otherMapping.getPropertyType())};

            PropertyMappingList mappingList = new PropertyMappingList(idToManyMapping.getTableName(), propertyMappings);
            retSQL += createTable(con, mappingList, doDropsFirst, constraints) + "\n";
        }

        return retSQL;
    }

    /**
     * Creates tables needed to register the update time in the PropertyMappingList.
     * If the PropertyMappingList does not contain an update mapping, this method will do nothing and return.
     * If the PropertyMappingList does not contain an ID mapping, an IllegalArgumentException will be thrown.
     *
     * @param con               A JDBC connection matching the database the schema is supposed to be created in.
     * @param mainMappings          The PropertyMappingList holding the structure of the main database table.
     * @param doDropsFirst          if true, all tables will be attempted to be dropped before there creation.
     * @param constraints           a String concluding the create statement, by adding SQL statements to the schema creation.
     * @return The sql used in creation of the tables.
     * @throws SQLException If anything goes wrong with a connection.
     */
    public static String createUpdateTable(Connection con, PropertyMappingList mainMappings, boolean doDropsFirst, String constraints) throws SQLException {
        UpdateMapping updateMapping = mainMappings.getUpdateMapping();

        if (updateMapping == null)
            return "";

        PropertyMapping idMapping = mainMappings.getIDMapping();
        if (idMapping == null)
            throw new IllegalArgumentException("No ID mapping in mainMappings!");

        PropertyMapping[] updateTableMappings = new PropertyMapping[] {new SimplePropertyMapping(updateMapping.getAutoName(), null, Types.BIGINT, PropertyMapping.MTYPE_AUTO_IDENTITY, PropertyMapping.LONG_AUTO_ID),
                new SimplePropertyMapping(updateMapping.getIDName(), null, -1, idMapping.getMappingType(), idMapping.getPropertyType())};

        PropertyMappingList mappingList = new PropertyMappingList(updateMapping.getTableName(), updateTableMappings);
        return createTable(con, mappingList, doDropsFirst, constraints);
    }

    static Map getPropertiesToStorage(PropertyMappingList propertyMappingList, PropertyConsumer pc, PropertyKey key) {
        HashMap propMap = new HashMap(16);
        PropertyMapping[] columnMappings = propertyMappingList.getPropertyMappings();
        IDToManyPropertyMapping[] idMappings = propertyMappingList.getIDToManyPropertyMappings();
        for (int i = 0; i < idMappings.length; i++) {
            columnMappings = (PropertyMapping[]) MigUtil.addToArray(columnMappings, idMappings[i], Integer.MAX_VALUE);
        }

        // Counts columns that are only included because they are always updated, not because they are affected.
        int forcedUpdateWithoutAffected = 0;

        for (int i = 0; i < columnMappings.length; i++) {
            PropertyMapping cm = columnMappings[i];
            if (!cm.canConvertToStorage() || (key != null && !cm.isAffectedByProperty(key) && !cm.isAlwaysUpdate()))
                continue;

            if (key != null && !cm.isAffectedByProperty(key) && cm.isAlwaysUpdate())
                forcedUpdateWithoutAffected++;

            Object valueKey = cm.getName();
            Object colValue = cm.getColumnValueToStorage(pc);
            if (!propertyMappingList.isCanHaveNullProperties() && colValue == null) {
                throw new IllegalArgumentException("null returned from PropertyMapping.getColumnValueToStorage() for mapping: " + cm.getName() + ". Use NullSQLType.");
            } else {
                propMap.put(valueKey, colValue);
            }
        }
        if (forcedUpdateWithoutAffected == propMap.size())
            propMap.clear();
        return propMap;
    }
    

    public static int getDatabaseProduct(Connection con) throws SQLException {
        if (forceDB != -1)
            return forceDB;
        if (con == null)
            return DB_GENERIC;

        String dbName = con.getMetaData().getDatabaseProductName();

        WeakReference ref = (WeakReference) conDBTypeMap.get(con);
        Integer dbType = ref != null ? (Integer) ref.get() : null;
        if (dbType == null) {
            if (dbName.equals("Microsoft SQL Server")) dbType = new Integer(DBUtil.DB_MS_SQL_SERVER);
            else if (dbName.equals("PostgreSQL")) dbType = new Integer(DBUtil.DB_POSTGRE);
            else if (dbName.equals("MySQL")) dbType = new Integer(DBUtil.DB_MYSQL);
            else if (dbName.equals("HSQL Database Engine")) dbType = new Integer(DBUtil.DB_HSQLDB);
            else if (dbName.indexOf("DB2") != -1) dbType = new Integer(DBUtil.DB_DB2);
            else if (dbName.equals("Oracle")) dbType = new Integer(DBUtil.DB_ORACLE);
            else {
                dbType = new Integer(DB_GENERIC);
                System.out.println("Unknown Database Name: " + dbName);
            }
            conDBTypeMap.put(con, new WeakReference(dbType));
        }
        return dbType.intValue();
    }

    public void setForcedDatabaseProduct(int db) {
        forceDB = db;
    }

    public static void close(Connection con) {
        if (con != null) try {
            con.close();
        } catch (SQLException e) {}
    }

    public static void close(Statement st) {
        if (st != null) try {
            st.close();
        } catch (SQLException e) {}
    }
}
