/*
 * Pairs a file with the kind of change seen on it; FileChangeMonitor posts these on its event bus.
 */
package com.ibm.bi.logging.glug.internal;

import java.io.File;

/**
 * FileChangeEvent
 * represent a change to a file
 */
public class FileChangeEvent {
    private File changedFile;
    private KindOfChange kindOfChange;
    public enum KindOfChange {
        CREATE, UPDATE, DELETE
    }

    public FileChangeEvent(KindOfChange kindOfChange, File changedFile) {
        this.kindOfChange = kindOfChange;
        this.changedFile = changedFile;
    }

    public File getChangedFile () {
        return changedFile;
    }

    public KindOfChange getKindOfChange () {
        return kindOfChange;
    }

    @Override
    public String toString ()
    {
        // Both fields are dereferenced, so neither may be null; UPDATE on /tmp/x prints
        // "FileChangeEvent: UPDATE /tmp/x".
        return String.format("FileChangeEvent: %s %s", kindOfChange.toString(), changedFile.getPath());
    }
}
