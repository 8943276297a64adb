/*
 * Polls one folder and republishes each created, changed or deleted file as a FileChangeEvent on a
 * Guava EventBus. The constructor builds a commons-io observer for the folder. start attaches the
 * listener, takes a baseline snapshot and schedules checkAndNotify on the supplied executor. The
 * listener callbacks run on the executor thread, so EventBus subscribers are reached from there.
 * stop must only be called after start, because it cancels the scheduled job and releases the
 * observer.
 */
package com.ibm.bi.logging.glug.internal;

import com.google.common.eventbus.EventBus;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileChangeMonitor
 * register a listener for file modification events, then execute periodically to
 * let observer find events and notify. for now, it can identify creates/updates/deletes
 * and stuff those into an event bus message.
 */
public class FileChangeMonitor {
    private static final Logger LOG = LoggerFactory.getLogger(FileChangeMonitor.class);
    private File watchedFolder;
    private ScheduledExecutorService executorService;
    private EventBus eventBus;
    /**
     * Set only by start; calling stop before start finds it null.
     */
    private ScheduledFuture<?> futureScheduledFileChecks;
    private FileAlterationObserver fileAlterationObserver;
    /**
     * Interval in seconds, used both as the initial delay and as the period.
     */
    private long checkInterval;

    public FileChangeMonitor(File watchedFolder, ScheduledExecutorService executorService, long checkIntervalSeconds, EventBus eventBus) {
        this.watchedFolder = watchedFolder;
        this.executorService = executorService;
        checkInterval = checkIntervalSeconds;
        // Built here but not initialized until start, so no snapshot of the folder exists yet.
        fileAlterationObserver = new FileAlterationObserver(watchedFolder);
        this.eventBus = eventBus;
    }

    /**
     * initialize and start periodic scheduled job.
     * @throws Exception can be thrown when starting observer
     */
    public void start() throws Exception {
        fileAlterationObserver.addListener(fileChangelistener);
        // Records the files already present as the baseline, so they are not reported as created
        // on the first check.
        fileAlterationObserver.initialize();
        // The first check runs one interval after start. Under ScheduledExecutorService rules, an
        // exception escaping a run suppresses all later runs.
        futureScheduledFileChecks = executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // let the observer detect changes and notify the listener
                fileAlterationObserver.checkAndNotify();
            }
        }, checkInterval, checkInterval, TimeUnit.SECONDS);
    }

    public void stop() throws Exception {
        // false lets a check already in progress finish instead of interrupting it.
        futureScheduledFileChecks.cancel(false);
        fileAlterationObserver.destroy();
    }

    /**
     * This initializer runs before the constructor body, but it reads watchedFolder and eventBus
     * only inside callbacks, which fire after start, by which time both are set.
     */
    private FileAlterationListener fileChangelistener = new FileAlterationListenerAdaptor() {
        @Override
        public void onFileCreate(File createdFile) {
            LOG.info("notify created file {}/{}", watchedFolder, createdFile.getName());
            eventBus.post(new FileChangeEvent(FileChangeEvent.KindOfChange.CREATE, createdFile));
        }

        @Override
        public void onFileChange(File changedFile) {
            LOG.info("notify change to file {}/{}", watchedFolder, changedFile.getName());
            eventBus.post(new FileChangeEvent(FileChangeEvent.KindOfChange.UPDATE, changedFile));
        }

        @Override
        public void onFileDelete(File deletedFile) {
            LOG.info("notify deleted file {}/{}", watchedFolder, deletedFile.getName());
            eventBus.post(new FileChangeEvent(FileChangeEvent.KindOfChange.DELETE, deletedFile));
        }
    };
}
