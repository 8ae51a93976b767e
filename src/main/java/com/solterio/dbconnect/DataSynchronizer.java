package com.solterio.dbconnect;

import com.solterio.calendar.activity.iofilter.AbstractActivityIOPlugin;
import com.solterio.dbconnect.actions.DataAction;
import com.solterio.dbconnect.actions.PollAction;
import com.solterio.util.ExceptionEvent;
import com.solterio.util.ExceptionListener;
import com.solterio.util.LicenseValidator;
import com.solterio.util.ListenerSet;
import com.solterio.util.MigUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Abstract base that queues DataActions and runs them one at a time on a single worker thread
 * against the DataProvider. It adds coalescing, retries, pausing and timed polling.
 */
public abstract class DataSynchronizer extends AbstractActivityIOPlugin {

    /**
     * These values are compared numerically, so their order is part of the contract.
     */
    public static final int COALESCE_NONE = 1500;
    public static final int COALESCE_ADJACENT = 1501;
    public static final int COALESCE_REORDER = 1502;

    private Logger logger = null;

    private DataProvider dataProvider = null;

    private int coalescingMode = COALESCE_ADJACENT;

    private int pollTimerStopCount = 0;
    /**
     * Any value <= 0 keeps polling off.
     */
    private int pollInterval = -1;
    /**
     * The 1000 ms delay is replaced before the timer ever starts, since startOrStopPollTimer sets
     * both delays from pollInterval.
     */
    private final Timer pollTimer = new PollTimer(1000);
    private final DataActionQueue dataActionQueue = new DataActionQueue();

    private boolean autoWrite = false;
    /** The number of times to retry a failed action.
     * 0 = No retries.
     */
    private int retryCount = 0;

    private Number lastUpdatedMarker = null;

    private CRUDSFilter crudsFilter = null;

    private boolean disregardAdjustingProperties = false;

    protected DataSynchronizer(DataProvider dataProvider) {
        if(LicenseValidator.isLicenseValid("D") == false) {
            System.out.println("This is an Evaluation Version that only will allow a limited number of transactions. (disabled, DataSynchronizer.addAction()...");
        }
        if(LicenseValidator.getComponentVersionInt() < 564) {
            throw new IllegalAccessError("At least MiG Calendar Component version 5.6.4 needed. Currently: " + LicenseValidator.getComponentVersion());
        }
        this.dataProvider = dataProvider;
        // The worker starts here, before any subclass constructor has run. It blocks until the
        // first action arrives.
        dataActionQueue.start();
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public boolean isDisregardAdjustingProperties() {
        return disregardAdjustingProperties;
    }

    public void setDisregardAdjustingProperties(boolean disregard) {
        this.disregardAdjustingProperties = disregard;
    }

    public int getCoalescingMode() {
        return coalescingMode;
    }

    public void setCoalescingMode(int mode) {
        // The constants are ordered NONE < ADJACENT < REORDER. Only a stronger mode re-coalesces
        // the queued actions, starting at index 1 so the head is left alone. A weaker mode affects
        // later adds only. The queue's lock is held, as for every other change of the queue.
        synchronized(dataActionQueue.updateQueue) {
            if(mode > coalescingMode)
                dataActionQueue.coalesceQueue(mode, 1);
            coalescingMode = mode;
        }
    }

    public CRUDSFilter getFilter() {
        return crudsFilter;
    }

    public void setFilter(CRUDSFilter filter) {
        this.crudsFilter = filter;
    }

    boolean checkCRUDFilter(Object o, int operation) {
        // With no filter, every object and operation is accepted.
        return crudsFilter == null || crudsFilter.accept(o, operation);
    }

    public int getPollInterval() {
        synchronized(pollTimer) {
            return pollInterval;
        }
    }

    public void setPollInterval(int millis) {
        synchronized(pollTimer) {
            if(logger != null)
                logger.info("Changing pollIntervall from: " + pollInterval + " to " + millis);
            this.pollInterval = millis;
            startOrStopPollTimer();
        }
    }

    private void startOrStopPollTimer() {
        synchronized(pollTimer) {
            // The timer runs only with a positive interval and no outstanding stopPollTimer calls.
            if(pollInterval > 0 && pollTimerStopCount == 0) {
                pollTimer.setDelay(pollInterval);
                pollTimer.setInitialDelay(pollInterval);
                // restart resets the countdown, so a new interval counts from now.
                pollTimer.restart();
            } else
                pollTimer.stop();
        }
    }
    /**
     * Stops and starts nest: two stopPollTimer calls need two startPollTimer calls. With no
     * outstanding stop, this just restarts the countdown.
     */
    public void startPollTimer() {
        synchronized(pollTimer) {
            if(pollTimerStopCount > 0)
                pollTimerStopCount--;
            startOrStopPollTimer();
        }
    }

    public void stopPollTimer() {
        synchronized(pollTimer) {
            pollTimerStopCount++;
            // Only the first stop halts the timer; further ones only count.
            if(pollTimerStopCount == 1)
                startOrStopPollTimer();
        }
    }


    final class PollTimer extends Timer implements ActionListener {
        public PollTimer(int delay) {
            super(delay, null);
            addActionListener(this);
            setRepeats(true);
        }
        public void actionPerformed(ActionEvent e) {
            // Ticks arrive on the Swing event thread and only enqueue. A paused queue gets no
            // polls.
            if(getPaused() == false)
                DataSynchronizer.this.schedulePoll();
        }
    }

    public long getDefaultPollInterval() {
        return 0;
    }

    public void schedulePoll() {
        if(logger != null)
            logger.finest("Scheduling Poll");
        dataActionQueue.addAction(new PollAction(this));
    }

    public void pollUpdates() {

    }

    public Number getLastUpdatedMarker() {
        return lastUpdatedMarker;
    }

    public void setLastUpdatedMarker(Number marker) {
        // Setting an equal marker does nothing and fires no event.
        if(MigUtil.equals(lastUpdatedMarker, marker) == false) {
            if(logger != null)
                logger.finer("New LastUpdateMarker: " + marker);
            Number old = lastUpdatedMarker;
            lastUpdatedMarker = marker;
            fireLastUpdateMarkerChange(old, marker);
        }
    }

    public boolean getAutoWrite() {
        return autoWrite;
    }

    public void setAutoWrite(boolean write) {
        if(autoWrite != write) {
            if (logger != null)
                logger.info("Changed AutoWrite: " + write);
            autoWrite = write;
        }
    }

    public abstract void reset();

    public void flushAndShutdown(long maxWaitMillis) {
        if(logger != null)
            logger.info("Starting Flush and Shutdown...");
        // The order matters. Polling stops before intake closes, so the timer adds no PollAction
        // to a queue that would reject it. Intake closes before the drain, so the queue can only
        // shrink. The drain, the wait for the last action taken off and the join each take up to
        // maxWaitMillis, so the total can reach three times that.
        setAutoWrite(false);
        setPollInterval(-1);
        dataActionQueue.stopAcceptingActions();
        dataActionQueue.waitForEmptyQueue(maxWaitMillis);
        // An empty queue may still have its last action running, which stop would skip.
        dataActionQueue.waitForIdle(maxWaitMillis);
        // Stopping after the drain lets the worker leave its wait. Whatever is still queued is
        // taken off without running.
        dataActionQueue.stopQueue();
        try {
            dataActionQueue.join(maxWaitMillis);
        } catch(InterruptedException ex) {
            // Ignore
        }
        if(logger != null)
            logger.info("Flush and Shutdown Done.");
    }
    public void flush() {
        if(logger != null)
            logger.info("Starting Flushing...");
        // This waits until the queue is empty or the worker stops.
        dataActionQueue.waitForEmptyQueue(Long.MAX_VALUE);
        if(logger != null)
            logger.info("Flushing Done.");
    }

    /**
     * Leaves the data synchronizer unharmed, no queue shutdown. Returns false if flush takes longer than maxWaitMillis,
     * else true.
     * @param maxWaitMillis Time to wait until returning false.
     * @return False if flush takes longer then maxWaitMillis, else true.
     */
    public boolean flush(long maxWaitMillis) {
        if(logger != null)
            logger.info("Starting Flushing. Waiting max: " + maxWaitMillis);
        boolean res = dataActionQueue.waitForEmptyQueue(maxWaitMillis);
        if(logger != null)
            logger.info("Flushing Done.");
        return res;
    }

    public int getQueueLength() {
        return dataActionQueue.getQueueLength();
    }

    public void addDataAction(DataAction action) {
        if(logger != null)
            logger.finer("Adding " + action);
        dataActionQueue.addAction(action);
    }

    public void addDataActions(Collection actions) {
        if(logger != null)
            logger.finer("Adding " + actions.size() + " DataActions.");
        dataActionQueue.addActions(actions);
    }

    public DataAction[] getDataActionsInQueue() {
        // COALESCE_NONE makes coalesceQueue do nothing, so this is a plain snapshot.
        return dataActionQueue.getActionsInQueue(COALESCE_NONE);
    }

    public DataAction[] getDataActionsInQueue(int coalesceMode) {
        // A mode stronger than the current one coalesces the live queue itself, not a copy.
        // Otherwise the queue is returned as it is.
        return dataActionQueue.getActionsInQueue(coalesceMode > getCoalescingMode() ? coalesceMode : COALESCE_NONE);
    }

    public boolean removeDataAction(DataAction action) {
        if(logger != null)
            logger.finer("Removing " + action);
        return dataActionQueue.removeAction(action);
    }

    public boolean removeAllDataActions() {
        if(logger != null)
            logger.finer("Removing all DataActions from the queue");
        return dataActionQueue.removeAllActions();
    }

    public DataAction removeFirstDataAction() {
        return dataActionQueue.removeFirstAction();
    }

    public DataAction removeLastDataAction() {
        return dataActionQueue.removeLastAction();
    }

    public DataAction getFirstDataAction() {
        return dataActionQueue.getFirstAction();
    }

    public DataAction getLastDataAction() {
        return dataActionQueue.getLastAction();
    }

    public boolean setPaused(boolean paused) {
        if(logger != null)
            logger.finer("Paused state set to: " + paused);
        return dataActionQueue.setPaused(paused);
    }

    public boolean getPaused() {
        return dataActionQueue.getPaused();
    }

    public boolean waitForIdle(long maxWaitMillis) {
        if(logger != null)
            logger.finer("Waiting for Idle queue. Waiting max: " + maxWaitMillis);
        boolean res = dataActionQueue.waitForIdle(maxWaitMillis);
        if(logger != null)
            logger.finer("Waiting for Idle Done: " + res);
        return res;
    }

    public boolean isReadSupported() {
        return true;
    }

    public boolean isWriteSupported() {
        return true;
    }

    public DataProvider getDataProvider() {
        return dataProvider;
    }

    /** Gets the delay time between the execution of actions.
     *
     * @return Returns the delay time between the execution of actions.
     */
    public int getActionDelay() {
        return dataActionQueue.actionDelay;
    }

    /**
     * Sets the delay time between the execution of actions.
     * Defaults to 0, meaning queued actions will be executed as fast as they are available.
     * @param millis A positive number indicating the time to wait between the execution of actions.
     */
    public void setActionDelay(int millis) {
        // The worker reads this volatile value without a lock, so a change applies from the next
        // action.
        if(dataActionQueue.actionDelay != millis) {
            if(logger != null)
                logger.finest("Changing 'Action Delay' to " + millis);
            dataActionQueue.actionDelay = millis;
        }
    }

    /** Gets the wait time for the next action in the queue after a change has occurred. Will delay action for the
     * specfied time.
     * @return Returns the wait time for the next action in the queue after a change has occurred.
     */
    public int getCoalesceDelay() {
        return dataActionQueue.coalesceDelay;
    }

    /** Sets delay for the next action in the queue after a change has occurred. Will delay action for the
     * specified time.
     * @param millis Positive integer indication time to wait in milliseconds.
     */
    public void setCoalesceDelay(int millis) {
        if(dataActionQueue.coalesceDelay != millis) {
            if(logger != null)
                logger.finest("Changing 'Coalesce Delay' to " + millis);
            dataActionQueue.coalesceDelay = millis;
        }
    }

    /** Gets the maximum time to wait for the action at the beginning of the queue.
     * This can be used to prevent too long wait times for coalesced items.
     * Per default this property is 0.
     * @return A positiv integer indication the time to wait in milliseconds. A value &lt;= 0 indicates no maximum delay time.
     */
    public int getCoalesceMaxDelay() {
        return dataActionQueue.coalesceMaxDelay;
    }

    /** Sets the maximum time to wait for the action at the beginning of the queue.
     * This can be used to prevent too long wait times for coalesced items.
     * Per default this property is 0, meaning no maximum delay time.
     * @param millis A positiv integer indication the time to wait in milliseconds.
     */
    public void setCoalesceMaxDelay(int millis) {
        if(dataActionQueue.coalesceMaxDelay != millis) {
            if(logger != null)
                logger.finest("Changing 'Coalesce Max Delay' to " + millis);
            dataActionQueue.coalesceMaxDelay = millis;
        }
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int count) {
        this.retryCount = count;
    }

    public int getRetryDelay() {
        return dataActionQueue.retryDelay;
    }

    /**
     * A value of 0 or less retries without sleeping.
     */
    public void setRetryDelay(int millis) {
        dataActionQueue.retryDelay = millis;
    }

    private static int actionCount = 0;

    /**
     * Local (in memory) queue through which the data actions reach the data provider. Makes all data changes
     * done to the database get queued, the operation returns instantly.
     */
    private class DataActionQueue extends Thread {
        /**
         * Guarded by its own monitor, which is also what the worker and the waiters wait on.
         */
        private final LinkedList updateQueue = new LinkedList();
        private volatile boolean stop = false;
        private volatile boolean stopAcceptingActions = false;

        private volatile boolean paused = false;
        private volatile int actionDelay = 0;
        private volatile int retryDelay = 100;

        private final Object idleWaiter = new Object();
        private volatile boolean idling = false;

        private volatile int coalesceDelay = 0;
        private volatile int coalesceMaxDelay = 0;
        // Should only be altered when queue is synchronized
        private volatile long maxCoalesceAt = Long.MAX_VALUE;
        // Remaining time to wait for further coalescing before the first action is executed
        private volatile int queueCoalesceWait = 0;

        public DataActionQueue() {
            super("dbconnect_data_sync_queue");
        }

        /**
         * Run - method. Keeps running as long as the stop field is false.
         * Keeps taking the first object from the queue, making that action.
         */
        @Override
        public void run() {

            while(true) {
                DataAction action;

                synchronized (updateQueue)
                {
                    // Wait for update if empty or paused
                    while(paused || updateQueue.size() == 0)
                    {
                        try
                        {
                            // The worker returns only from here. After stop it therefore first
                            // empties a non-paused queue before exiting.
                            if(stop == true)
                                return;
                            idling = true;
                            // The lock order is updateQueue, then idleWaiter. waitForIdle takes
                            // only idleWaiter.
                            synchronized(idleWaiter) {
                                idleWaiter.notifyAll();
                            }
                            updateQueue.wait();
                            idling = false;
                        }
                        catch(InterruptedException ex)
                        {
                            // An interrupt is treated as a stop request.
                            stop = true;
                        }
                    }

                    // Only a non-poll head waits here for further coalescing. The wait runs in
                    // slices of at most 50 ms. Each slice counts in full, even when a notify ends
                    // it early. touchCoalesceDelay refills the counter. With coalesceDelay 120 the
                    // slices are 50, 50 and 20.
                    if(updateQueue.getFirst() instanceof PollAction == false) {
                        // Wait for further coalescing. Only PollActions are executed instantly.
                        while(paused == false && queueCoalesceWait > 0 && System.currentTimeMillis() < maxCoalesceAt && stop == false) {
                            int waitMillis = Math.min(50, queueCoalesceWait);
                            try {
                                queueCoalesceWait -= waitMillis;
                                updateQueue.wait(waitMillis);
                            } catch (InterruptedException e) {
                                stop = true;
                            }
                        }
                    }
                    // Long.MAX_VALUE means no cap is active, so the next touchCoalesceDelay opens
                    // a fresh coalesceMaxDelay window for the new head.
                    maxCoalesceAt = Long.MAX_VALUE;

                    // A clear or a pause during the coalescing wait sends the worker back to wait.
                    if(paused || updateQueue.size() == 0)
                        continue;

                    action = (DataAction)updateQueue.removeFirst();
                }

                // Listeners are fired outside the queue lock. The notify then wakes
                // waitForEmptyQueue callers so they recheck the size.
                fireQueueChange();
                synchronized (updateQueue) {
                    updateQueue.notifyAll();
                }

                try
                {
                    DataProvider dataProvider = getDataProvider();
                    // The provider monitor is held over all attempts, the retry sleeps and the
                    // action delay.
                    synchronized (dataProvider)
                    {
                        int retries = getRetryCount();
                        // Each action gets retryCount + 1 attempts, so 2 gives 3. Once stop is set
                        // this loop is skipped, so actions still queued then are taken off without
                        // running.
                        while(retries >= 0 && stop == false) {
                            try
                            {
                                if(logger != null)
                                    logger.finer("Doing Action: " + action);
                                action.doAction(dataProvider);
                                // Might have updated the version num if reading version from changed property
                                synchronized(updateQueue) {
                                    // Update the target version of the queued actions with the same ID
                                    Object id = action.getID();
                                    // After a success, every queued action with the same ID gets
                                    // the provider's current read target version. Later actions on
                                    // that item then work against the version this one produced.
                                    for(Iterator it = updateQueue.iterator(); it.hasNext(); ) {
                                        DataAction da = (DataAction)it.next();
                                        if(da.getID().equals(id) == true)
                                            da.setTargetVersion(dataProvider.getReadTargetVersion(action.getID()));
                                    }
                                }
                                break;
                            } catch(Exception ex) {
                                // A paused queue gets no retries; the failure is handled at once.
                                if (paused == false && retries != 0) {
                                    if(retryDelay > 0) {
                                        try {
                                            sleep(retryDelay);
                                        } catch (InterruptedException e) {
                                            stop = true;
                                            // stop is now set, so the loop condition ends the
                                            // retries.
                                            continue;
                                        }
                                    }
                                    if(logger != null)
                                        logger.fine("Redoing Action: " + action);
                                    retries--;
                                } else {
                                    // On the final failure, or on any failure while paused, the
                                    // action goes back to the head and the queue pauses. This
                                    // keeps the order, and nothing runs until setPaused(false).
                                    // The rethrow reaches the outer catch, which logs and fires
                                    // the listeners.
                                    synchronized(updateQueue) {
                                        setPaused(true);
                                        updateQueue.addFirst(action);
                                    }
                                    fireQueueChange();
                                    synchronized(updateQueue) {
                                        updateQueue.notifyAll();
                                    }
                                    throw ex;
                                }
                            }
                        }
                        if(actionDelay > 0) {
                            try {
                                sleep(actionDelay);
                            } catch(InterruptedException ex) {
                                stop = true;
                            }
                        }
                    }
                } catch(Exception ex) {
                    // Log exception
                    String err = "Queue DataAction Failed after " + getRetryCount() + " retries. Queue Paused. Action: " + action;
                    // The queue stays paused after this, with the failed action at its head.
                    if(logger != null)
                        logger.log(Level.WARNING, err, ex);

                    // Fire queue error
                    fireException(err, ex);
                    fireQueueError(err, ex);
                }
            }
        }

        private void addAction(DataAction action) {
            if(LicenseValidator.isLicenseValid("D") == false) {
                // The counter is static, so all synchronizers share this limit.
                if(actionCount++ > 1000) {
                    throw new IllegalAccessError("Demo Transaction count (1000) reached!");
                }
            }

            synchronized (updateQueue) {
                checkStopped();
                checkStoppedAddingActions();
                int before = updateQueue.size();

                // Check the last action in queue, if new, can coalesce will return true.
                if(getCoalescingMode() == COALESCE_ADJACENT && updateQueue.size() > 0 && action.canCoalesce((DataAction)updateQueue.getLast()) == true) {
                    updateQueue.removeLast();
                }

                updateQueue.add(action);

                if(getCoalescingMode() == COALESCE_REORDER) {
                    coalesceQueueReorder(updateQueue.size() - 1);
                }

                // before equal to size means the new action replaced one. Appending to a non-empty
                // queue leaves the running wait as it is.
                if(updateQueue.size() == 1 || before == updateQueue.size()) {
                    // If queue is empty or actions has coalesced to nothing, re-touch timer
                    touchCoalesceDelay();
                }
            }
            // Listeners run on the calling thread, outside the lock; the notify wakes the worker.
            fireQueueChange();
            synchronized (updateQueue) {
                updateQueue.notifyAll();
            }
        }

        private void addActions(Collection actions) {
            synchronized (updateQueue) {
                checkStopped();
                checkStoppedAddingActions();
                int before = updateQueue.size();
                updateQueue.addAll(actions);
                // Coalescing starts at before, so only the new actions are checked. If the queue
                // was empty, before is 0 and the batch stays as given.
                coalesceQueue(getCoalescingMode(), before);

                if(updateQueue.size() == 1 || before == updateQueue.size()) {
                    // If queue is empty or actions has coalesced to nothing, re-touch timer
                    touchCoalesceDelay();
                }
            }
            fireQueueChange();
            synchronized (updateQueue) {
                updateQueue.notifyAll();
            }
        }

        /** Sets the triggering event time for the next action in queue.
         *  Must already be synchronized, only called from the add actions methods.
         */
        private void touchCoalesceDelay() {
            queueCoalesceWait = coalesceDelay;
            // Only the first touch of a window sets the cap. Later touches refill
            // queueCoalesceWait but keep the deadline. Example: coalesceMaxDelay 500 and
            // coalesceDelay 100, with actions arriving every 40 ms. The head still runs about 500
            // ms after the first touch, once the current slice ends.
            if(maxCoalesceAt == Long.MAX_VALUE && coalesceMaxDelay > 0)
                maxCoalesceAt = System.currentTimeMillis() + coalesceMaxDelay;
        }

        /** Cancels any coalescing wait so the next action is executed immediately.
         */
        private void cancelCoalesceDelay() {
            queueCoalesceWait = 0;
            maxCoalesceAt = Long.MAX_VALUE;
        }

        private boolean removeAction(DataAction action) {
            boolean result;
            synchronized (updateQueue) {
                checkStopped();
                result = updateQueue.remove(action);
            }
            if(result == true)
                fireQueueChange();
            synchronized (updateQueue) {
                updateQueue.notifyAll();
            }
            return result;
        }

        private void coalesceQueue(int mode, int addedIndex) {
            if(mode == COALESCE_REORDER) {
                coalesceQueueReorder(addedIndex);
            } else if(mode == COALESCE_ADJACENT) {
                coalesceQueueAdjacent(addedIndex);
            }
        }

        private void coalesceQueueReorder(int addedIndex) {
            // Won't be able to coalesce no one
            if(addedIndex == 0 || updateQueue.size() <= 1) // Just added to empty queue, can't coalesceUpdate with anyone.
                return;

            // Each added action is matched backward against the actions queued before addedIndex,
            // nearest first. It absorbs at most one of them per pass.
            ListIterator forwardIter = updateQueue.listIterator(addedIndex);
            while(forwardIter.hasNext()) {
                DataAction newDA = (DataAction)forwardIter.next();
                ListIterator backIter = updateQueue.listIterator(addedIndex);
                while(backIter.hasPrevious()) {
                    // If target can update source, remove source action
                    DataAction oldDA = (DataAction)backIter.previous();
                    if (newDA.canCoalesce(oldDA) == true) {
                        backIter.remove();
                        // The removal shifts the added actions one place left. It also invalidates
                        // forwardIter, which as a LinkedList iterator would throw
                        // ConcurrentModificationException, so the scan restarts at addedIndex.
                        forwardIter = updateQueue.listIterator(addedIndex);
                        break;
                    }
                }
            }
        }


        private void coalesceQueueAdjacent(int addedIndex) {

            // Won't be able to coalesceUpdate no one
            if(addedIndex == 0 || updateQueue.size() <= 1) // Just added to empty queue, can't coalesceUpdate with anyone.
                return;

            ListIterator it = updateQueue.listIterator(addedIndex);
            while (it.hasNext()) {
                DataAction da1 = (DataAction)it.next();
                // The second action is stepped back over, so it is the next da1 and is also
                // compared with the one after. canCoalesce true drops da1, the older action, and
                // keeps the newer second one. Example: A, B, C where each absorbs the one before
                // leaves only C.
                if(it.hasNext()) {
                    boolean coalesce = da1.canCoalesce((DataAction)it.next());
                    it.previous();
                    if(coalesce) {
                        // Step back over the first too, and remove it
                        it.previous();
                        it.remove();
                    }
                }
            }
        }

        private boolean removeAllActions() {
            synchronized (updateQueue) {
                checkStopped();
                if(updateQueue.size() == 0)
                    return false;
                updateQueue.clear();
            }
            fireQueueChange();
            synchronized (updateQueue) {
                updateQueue.notifyAll();
            }
            return true;
        }

        private void stopQueue() {
            synchronized (updateQueue) {
                // Cancelling the coalescing wait and notifying lets the worker see stop without
                // sitting out the delay.
                cancelCoalesceDelay();
                stop = true;
            updateQueue.notifyAll();
        }
        }

        /**
         * Actions already queued still run, but without the coalescing wait.
         */
        private void stopAcceptingActions() {
            synchronized (updateQueue) {
                cancelCoalesceDelay();
                stopAcceptingActions = true;
            updateQueue.notifyAll();
        }
        }

        private boolean setPaused(boolean paused) {
            synchronized (updateQueue) {
                if(this.paused != paused) {
                    this.paused = paused;
                    updateQueue.notifyAll();
                    // Both branches return the previous state: a change returns its opposite, and
                    // no change returns the same value.
                    return !paused;
                }
                return paused;
            }
        }

        private boolean getPaused() {
            synchronized (updateQueue) {
                return paused;
            }
        }

        private boolean waitForEmptyQueue(long maxWaitMillis) {
            long now = System.currentTimeMillis();
            // Saturate to avoid overflow for very long waits
            long lastExit = maxWaitMillis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + maxWaitMillis;
            boolean reachedZero;
            synchronized (updateQueue) {
                // Pausing is lifted for the wait so the queue can drain, and coalescing is
                // cancelled so the head runs at once. The earlier paused state is restored before
                // returning.
                boolean oldPaused = getPaused();
                setPaused(false);
                cancelCoalesceDelay();
                while(stop == false && updateQueue.size() != 0 && System.currentTimeMillis() < lastExit) {
                    try {
                        // wait(0) would block without a limit, hence at least 1 ms.
                        updateQueue.wait(Math.max(1, lastExit - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        stop = true;
                    }
                }
                reachedZero = updateQueue.size() == 0;
                setPaused(oldPaused);
            }
            return reachedZero;
        }

        private boolean waitForIdle(long maxWaitMillis) {
            long now = System.currentTimeMillis();
            // Saturate to avoid overflow for very long waits
            long lastExit = maxWaitMillis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + maxWaitMillis;

            synchronized (idleWaiter) {
                // idling is set only while the worker is blocked on an empty or paused queue, so
                // an already idle queue returns true at once. The coalescing wait is cancelled on
                // each pass so it cannot hold off idleness.
                while(idling == false && stop == false && System.currentTimeMillis() < lastExit){
                    cancelCoalesceDelay();
                    try {
                        idleWaiter.wait(Math.max(1, lastExit - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        // Unlike the other waits, an interrupt here does not set stop.
                        return idling;
                    }
                }
            }
            return idling;
        }

        private void checkStopped() {
            if(stop == true)
                throw new IllegalStateException("Can't add or remove Actions for a shut down thread!");
        }
        /**
         * Only adds check this, so removals still work while the queue drains.
         */
        private void checkStoppedAddingActions() {
            if(stopAcceptingActions == true)
                throw new IllegalStateException("Can't add Actions for a shut down thread!");
        }

        private DataAction[] getActionsInQueue(int coalesceMode)
        {
            synchronized (updateQueue) {
                if(updateQueue.size() > 1)
                    coalesceQueue(coalesceMode, 1);
                return (DataAction[])updateQueue.toArray(new DataAction[updateQueue.size()]);
            }
        }

        private int getQueueLength()
        {
            synchronized (updateQueue) {
                return updateQueue.size();
            }
        }

        /**
         * Returns null on an empty queue.
         */
        private DataAction removeFirstAction() {
            DataAction action;
            synchronized (updateQueue) {
                action = (updateQueue.size() > 0 ? (DataAction)updateQueue.removeFirst() : null);
            }
            return action;
        }

        private DataAction removeLastAction() {
            DataAction action;
            synchronized (updateQueue) {
                action = (updateQueue.size() > 0 ? (DataAction)updateQueue.removeLast() : null);
            }
            return action;
        }

        private DataAction getLastAction() {
            DataAction action;
            synchronized (updateQueue) {
                action = (updateQueue.size() > 0 ? (DataAction)updateQueue.getLast() : null);
            }
            return action;
        }

        private DataAction getFirstAction() {
            DataAction action;
            synchronized (updateQueue) {
                action = (updateQueue.size() > 0 ? (DataAction)updateQueue.getFirst() : null);
            }
            return action;
        }
    }

    // --------------------------- Listener stuff -----------------------------------------

    //------------- LastUpdateMarkerslisteners -----------------

    private final transient ListenerSet updateMarkerListeners = new ListenerSet(PropertyChangeListener.class);

    /**
     * Adds an PropertyChangeListener to be notified when the LastUpdate markers change.
     * @param  listener  PropertyChangeListener to be added
     */
    public void addLastUpdateMarkerListener(PropertyChangeListener listener) {
        addLastUpdateMarkerListener(listener, false);
    }

    /**
     * Adds an PropertyChangeListener to be notified when the LastUpdate markers change.
     * @param  listener  PropertyChangeListener to be added
     * @param asWeakRef Indiciates wether the listener should be added as weak reference or not.
     */
    public void addLastUpdateMarkerListener(PropertyChangeListener listener, boolean asWeakRef) {
        updateMarkerListeners.add(listener, asWeakRef);
    }

    /**
     * Removes an PropertyChangeListener to be notified when the LastUpdate markers change.
     * @param  listener  PropertyChangeListener to be removed
     */
    public void removeLastUpdateMarkerListener(PropertyChangeListener listener) {
        updateMarkerListeners.remove(listener);
    }

    private void fireLastUpdateMarkerChange(Number oldMarker, Number newMarker) {
        // Skips building an event when nobody listens.
        if(updateMarkerListeners.size() > 0) {
            updateMarkerListeners.fireEvent(new PropertyChangeEvent(this, "lastUpdateMarker", oldMarker, newMarker));
        }
    }

    //------------- Queue listeners -----------------

    private final transient ListenerSet queueListeners = new ListenerSet(ChangeListener.class);

    /**
     * Adds an ChangeListener to be notified when the queue of DataActions changes.
     * @param  listener  ChangeListener to be added.
     */
    public void addQueueListener(ChangeListener listener) {
        addQueueListener(listener, false);
    }

    /**
     * Adds an ChangeListener to be notified when the queue of DataActions changes.
     * @param  listener  ChangeListener to be added
     * @param asWeakRef Indiciates wether the listener should be added as weak reference or not.
     */
    public void addQueueListener(ChangeListener listener, boolean asWeakRef) {
        queueListeners.add(listener, asWeakRef);
    }

    /**
     * Removes an ChangeListener to be notified when the queue of DataActions changes.
     * @param  listener  ChangeListener to be removed
     */
    public void removeQueueListener(ChangeListener listener) {
        queueListeners.remove(listener);
    }

    /**
     * Listeners run on whichever thread changed the queue, including the worker thread.
     */
    private void fireQueueChange() {
        if(queueListeners.size() > 0) {
            queueListeners.fireEvent(new ChangeEvent(this));
        }
    }

    //--------------------  Exception listeners --------------------------------

    private final transient ListenerSet exceptionListeners = new ListenerSet(ExceptionListener.class);

    /**
     * Adds an ExceptionListener to be notified when an exception occurs.
     * @param  listener  ExceptionListener to be added
     */
    public void addExceptionListener(ExceptionListener listener) {
        addExceptionListener(listener, false);
    }

    /**
     * Adds an ExceptionListener to be notified when an exception occurs.
     * @param  listener  ExceptionListener to be added
     * @param asWeakRef Indiciates wether the listener should be added as weak reference or not.
     */
    public void addExceptionListener(ExceptionListener listener, boolean asWeakRef) {
        exceptionListeners.add(listener, asWeakRef);
    }

    /**
     * Removes an ExceptionListener to be notified when an exception occurs.
     * @param  listener  ExceptionListener to be removed
     */
    public void removeExceptionListener(ExceptionListener listener) {
        exceptionListeners.remove(listener);
    }

    /**
     * Fires an ExceptionEvent to all listeners.
     * @param msg The message describing the error.
     * @param ex The exception that should be fired.
     */
    protected void fireException(String msg, Exception ex) {
        if(exceptionListeners.size() > 0) {
            exceptionListeners.fireEvent(new ExceptionEvent(this, msg, ex));
        }
    }

    // ----------------------- Queue Error Listeners ---------------------

    private final transient ListenerSet queueErrorListeners = new ListenerSet(ExceptionListener.class);

    /**
     * Adds an ExceptionListener to be notified when the queue pauses because an exception occurs.
     * @param  listener  ExceptionListener to be added
     */
    public void addQueueErrorListener(ExceptionListener listener) {
        addQueueErrorListener(listener, false);
    }

    /**
     * Adds an ExceptionListener to be notified when the queue pauses because an exception occurs.
     * @param  listener  ExceptionListener to be added
     * @param asWeakRef Indiciates wether the listener should be added as weak reference or not.
     */
    public void addQueueErrorListener(ExceptionListener listener, boolean asWeakRef) {
        queueErrorListeners.add(listener, asWeakRef);
    }

    /**
     * Removes an ExceptionListener to be notified when the queue pauses because an exception occurs.
     * @param  listener  ExceptionListener to be removed
     */
    public void removeQueueErrorListener(ExceptionListener listener) {
        queueErrorListeners.remove(listener);
    }

    /**
     * Fires an ExceptionEvent to all queue error listeners.
     * @param msg The message describing the error.
     * @param ex The exception that should be fired.
     */
    protected void fireQueueError(String msg, Exception ex) {
        if(queueErrorListeners.size() > 0) {
            queueErrorListeners.fireEvent(new ExceptionEvent(this, msg, ex));
        }
    }

}
