/*
 * Creates the tables for one mapping list on a pooled connection, then plugs a writing
 * synchronizer into one depository and a polling synchronizer into a second one. Each program
 * argument becomes an activity in the writer's depository, the first is then changed and, with two
 * or more arguments, the last is removed, and flush sends the queued actions to the database. The
 * reader's provider limits each read to rows that meet the reader depository's subscriptions. main
 * waits on a latch that the reader's marker listener counts down, prints what the reader holds,
 * and shuts both synchronizers down before disposing the pool.
 */
package com.solterio.dbconnect.example;

import com.solterio.calendar.activity.AbstractActivity;
import com.solterio.calendar.activity.ActivityDepository;
import com.solterio.calendar.activity.DefaultActivity;
import com.solterio.calendar.activity.iofilter.ActivitySubscription;
import com.solterio.dbconnect.ActivityDataSynchronizer;
import com.solterio.dbconnect.DBDataProvider;
import com.solterio.dbconnect.DBUtil;
import com.solterio.dbconnect.PooledConnectionProvider;
import com.solterio.dbconnect.PropertyMappingList;
import com.solterio.dbconnect.mappings.PropertyMapping;
import com.solterio.dbconnect.mappings.SimplePropertyMapping;
import com.solterio.dbconnect.mappings.UpdateMapping;
import com.solterio.util.PropertyKey;
import com.solterio.util.dates.ImmutableDateRange;

import java.sql.Connection;
import java.sql.Types;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the calendar host's part: one depository ("writer") writes its activities to the database
 * through an ActivityDataSynchronizer, and a second one ("reader") polls them back.
 * The program arguments are the summaries of the activities to add. The JDBC driver, URL, user and
 * password come from the system properties dbconnect.driver, dbconnect.url, dbconnect.user and
 * dbconnect.password (default: HSQLDB in memory).
 */
public class ActivitySyncExample {

    /**
     * The same key objects go into the mapping list and into the activities, so the summary and
     * last-modified mappings find the values set below.
     */
    private static final PropertyKey SUMMARY = PropertyKey.getKey("summary");
    private static final PropertyKey LAST_MODIFIED = PropertyKey.getKey("lastModified");
    /**
     * 86,400,000 ms; the long factor makes the whole product a long, so values like firstDay + i *
     * DAY are computed in long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    public static void main(String[] args) throws Exception {
        PooledConnectionProvider connections = new PooledConnectionProvider(
                System.getProperty("dbconnect.driver", "org.hsqldb.jdbc.JDBCDriver"),
                System.getProperty("dbconnect.url", "jdbc:hsqldb:mem:example"),
                System.getProperty("dbconnect.user", "SA"), System.getProperty("dbconnect.password", ""));

        // The status mapping is what pollUpdates checks to tell deleted rows, and affected_start
        // and affected_end are the columns the reader's subscription expression compares against.
        // The UpdateMapping names the table example_updates, with columns mark and activity_id,
        // that the change marks are kept in.
        PropertyMappingList mappings = new PropertyMappingList("example_activities", new PropertyMapping[] {
                PropertyMapping.getIDMapping("id", AbstractActivity.PROP_ID, PropertyMapping.LONG_NOT_NULL),
                PropertyMapping.getVersionMapping("version"),
                PropertyMapping.getStatusMapping("status"),
                PropertyMapping.getLastModifiedMapping("last_modified", LAST_MODIFIED),
                PropertyMapping.getDateRangeMapping("date_range", AbstractActivity.BASE_DATE_RANGE),
                PropertyMapping.getActivityAffectedStartMapping("affected_start"),
                PropertyMapping.getActivityAffectedEndMapping("affected_end"),
                new SimplePropertyMapping("summary", SUMMARY, Types.VARCHAR, PropertyMapping.MTYPE_GENERIC, PropertyMapping.VARCHAR_256)},
                null, new UpdateMapping("example_updates", "mark", "activity_id"));

        // All three tables are created on one borrowed connection, which is handed back to the
        // pool before any synchronizer borrows from it.
        Connection con = connections.borrowConnection();
        DBUtil.createTable(con, mappings, true, null);
        // The update table is given "PRIMARY KEY (mark)" as its extra clause.
        DBUtil.createUpdateTable(con, mappings, true, "PRIMARY KEY (mark)");
        DBUtil.createIDToManyTables(con, mappings, true, null);
        connections.returnConnection(con);

        // The writer: every change to its depository becomes a queued action.
        ActivityDataSynchronizer writer = new ActivityDataSynchronizer(new DBDataProvider(connections, mappings), "writer");
        // Auto write has to be on before any activity is added, since activityAdded,
        // activityChanged and activityRemoved queue nothing while it is off.
        writer.setAutoWrite(true);
        ActivityDepository writerDepository = ActivityDepository.getInstance("writer");
        writerDepository.addIOPlugin(writer);

        // The current time rounded down to a multiple of DAY, which is midnight UTC. Activity i
        // runs from 9:00 to 10:00 on day i; for i = 2 it starts at firstDay + 172,800,000 +
        // 32,400,000.
        long firstDay = System.currentTimeMillis() / DAY * DAY;
        AbstractActivity[] activities = new AbstractActivity[args.length];
        for (int i = 0; i < args.length; i++) {
            activities[i] = new DefaultActivity();
            // The ids 1 to n become the id column values, because getID reads them through the ID
            // mapping.
            activities[i].setPropertySilent(AbstractActivity.PROP_ID, Long.valueOf(i + 1), Boolean.FALSE);
            activities[i].setPropertySilent(SUMMARY, args[i], Boolean.FALSE);
            activities[i].setPropertySilent(LAST_MODIFIED, Long.valueOf(System.currentTimeMillis()), Boolean.FALSE);
            activities[i].setPropertySilent(AbstractActivity.BASE_DATE_RANGE,
                    new ImmutableDateRange(firstDay + i * DAY + 9 * 3600000L, firstDay + i * DAY + 10 * 3600000L, false, null, null, true, true), Boolean.FALSE);
            // Adding the activity to the plugged-in depository reaches activityAdded, which queues
            // a CreateAction holding every mapped column.
            writerDepository.addActivity(activities[i]);
        }
        // A non-adjusting change reaches activityChanged and queues an UpdateAction holding only
        // the columns that the summary key affects. With the arguments A, B and C, row 1 ends up
        // as "A (changed)".
        if (args.length > 0)
            activities[0].setProperty(SUMMARY, args[0] + " (changed)", false);
        // The removal queues a DeleteAction. With A, B and C, activity 3 is removed, so the reader
        // should end up with activities 1 and 2.
        if (args.length > 1)
            writerDepository.removeActivity(activities[args.length - 1]);
        // The queued create, update and delete actions have to reach the database before the
        // reader's first poll can read them.
        writer.flush();

        // The reader: polls the rows whose affected range meets its subscription.
        DBDataProvider readerProvider = new DBDataProvider(connections, mappings);
        // The expression is rebuilt from the reader's subscriptions each time it is used, so the
        // subscription added a few lines below is in effect from the first read onward.
        readerProvider.setReadWhereExpression(DBUtil.getDynamicActivitySubscriptionsSQLExpression("affected_start", "affected_end", "reader"));
        ActivityDataSynchronizer reader = new ActivityDataSynchronizer(readerProvider, "reader");
        ActivityDepository readerDepository = ActivityDepository.getInstance("reader");
        // The subscription covers every day that holds an activity: with three arguments it spans
        // firstDay to firstDay + 3 days, which includes the 9:00 to 10:00 slot on days 0, 1 and 2.
        readerDepository.addSubscription(new ActivitySubscription(new ImmutableDateRange(firstDay, firstDay + args.length * DAY, false, null, null, true, false)));
        readerDepository.addIOPlugin(reader);
        // pollUpdates ends by setting the last update marker, so this latch opens when the first
        // poll has finished.
        CountDownLatch polled = new CountDownLatch(1);
        reader.addLastUpdateMarkerListener(e -> polled.countDown());
        // 200 ms keeps the first poll well inside the 10-second wait below.
        reader.setPollInterval(200);
        // If no poll has arrived, the program still goes on and prints whatever the reader's
        // depository holds.
        if (polled.await(10, TimeUnit.SECONDS) == false)
            System.out.println("No poll within 10 seconds.");

        AbstractActivity[] read = readerDepository.getActivities();
        System.out.println("The reader's depository holds " + read.length + " activities:");
        for (int i = 0; i < read.length; i++)
            System.out.println("  " + read[i].getID() + ": " + read[i].getProperty(SUMMARY) + " " + read[i].getProperty(AbstractActivity.BASE_DATE_RANGE));

        // Each synchronizer gets up to 5000 ms to finish its queue. Disposing the pool after both
        // have shut down keeps their last actions supplied with connections.
        writer.flushAndShutdown(5000);
        reader.flushAndShutdown(5000);
        connections.dispose();
    }
}
