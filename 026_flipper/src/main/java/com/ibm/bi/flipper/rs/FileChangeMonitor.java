/*
 * Polls one folder for modifications to a single named regular file and tells the
 * java.util.Observer instances registered on this Observable about each one. The constructor
 * builds a commons-io FileAlterationObserver filtered to that file name. start registers the
 * change listener, takes the initial snapshot and schedules periodic checkAndNotify calls on the
 * given executor helper; stop cancels that schedule and releases the observer. stop depends on the
 * future that start stores, so start must run first.
 */
package com.ibm.bi.flipper.rs;

import com.ibm.bi.flipper.exec.ExecutorServiceHelper;

import java.io.File;
import java.util.Observable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileChangeMonitor extends Observable {
	private static final Logger LOG = LoggerFactory.getLogger(FileChangeMonitor.class);
	
	private String watchedFolder;
	private String watchedFilename;
	private ExecutorServiceHelper executorService;
	private ScheduledFuture<?> futureScheduledFileChecks;
	private FileAlterationObserver fileAlterationObserver;
	private long checkInterval;

	/**
	 * Creates observable watching given folder for a change to given filename.
	 * @param watchedFolder folder to be monitored
	 * @param watchedFilename file name to be monitored if present in the folder
	 * @param executorService scheduling service for checking for changes
	 * @param checkIntervalSeconds interval in seconds for checks
	 */
	public FileChangeMonitor (String watchedFolder, String watchedFilename, ExecutorServiceHelper executorService,
								long checkIntervalSeconds) {
		this.watchedFolder = watchedFolder;
		this.watchedFilename = watchedFilename;
		this.executorService = executorService;
		this.checkInterval = checkIntervalSeconds;
		// Only regular files whose name equals watchedFilename pass, so other files and subfolders
		// never cause a notification.
		IOFileFilter fileNameFilter = FileFilterUtils.and(
				FileFilterUtils.fileFileFilter(),
				FileFilterUtils.nameFileFilter(watchedFilename)
				);
		fileAlterationObserver = new FileAlterationObserver( new File(watchedFolder), fileNameFilter);
	}
	
	public void start() throws Exception {
		fileAlterationObserver.addListener(fileChangelistener );
		// initialize records the current folder state, so the first scheduled check reports only
		// changes made after start and not the file's existing presence.
		fileAlterationObserver.initialize();
		futureScheduledFileChecks = executorService.schedule("watching file " + watchedFilename, new Runnable() {
			public void run() {
				// Each run compares the folder with the previous snapshot and calls the listener
				// for any differences.
				fileAlterationObserver.checkAndNotify();
			}
		}, checkInterval, checkInterval, TimeUnit.SECONDS);
	}

	public void stop() throws Exception {
		// cancel(false) lets a check that is already running finish instead of interrupting it.
		futureScheduledFileChecks.cancel(false);
		fileAlterationObserver.destroy();
	}

	/**
	 * Field initializers run before the constructor body, so this listener exists by the time
	 * start registers it. Only onFileChange is overridden, so creating or deleting the file
	 * notifies nobody.
	 */
	private FileAlterationListener fileChangelistener = new FileAlterationListenerAdaptor() {
		public void onFileChange(File notUsed) {
			LOG.info("notify change to file {}/{}", FileChangeMonitor.this.watchedFolder, FileChangeMonitor.this.watchedFilename);
			// notifyObservers does nothing unless setChanged was called first; observers run on
			// the scheduler thread that performed the check.
			setChanged();
			notifyObservers();
			clearChanged();
		}
	};

}
