package com.ibm.bi.platform.commons.crypto.internal.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Class to lock a file to avoid concurrent saving of it.
 * 
 */

public class CAMLockFile {
	private FileChannel channel;
	private FileLock lock;

	public CAMLockFile(String filename) throws FileNotFoundException {
		File file = new File(filename);
		// Mode "rw" creates the file if it does not exist.
		channel = new RandomAccessFile(file, "rw").getChannel();
	}

	/**
	 * Try to lock the file, retrying until the lock is acquired.
	 * 
	 * @throws IOException
	 */
	public void lock() throws IOException {
		// channel.lock() blocks while another process holds the lock; OverlappingFileLockException
		// means this JVM already holds it, so poll every 100 ms.
		while (true) {
			try {

				lock = channel.lock();
				break;
			} catch (OverlappingFileLockException e) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					// An interrupt ends the wait as an IOException.
					throw new IOException(e1);
				}
			}
		}
	}

	/**
	 * The channel is always closed, so this object cannot be locked again after unlock.
	 */
	public void unlock() throws IOException {
		if (lock != null) {
			lock.release();
		}
		channel.close();
	}

}
