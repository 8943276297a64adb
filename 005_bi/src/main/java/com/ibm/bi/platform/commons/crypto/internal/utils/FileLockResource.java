/*
 * Holds a lock on a file from construction until close, so the object can be used with
 * try-with-resources. An IOException while locking or unlocking is rethrown as CAMCryptoException,
 * with a message built from the lock file path.
 */
package com.ibm.bi.platform.commons.crypto.internal.utils;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class implementing lock on a file.
 * 
 */
public class FileLockResource implements AutoCloseable {
	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(FileLockResource.class);
	
	private final CAMLockFile lockFile;
	private final String lockFilePath;

	/**
	 * Lock the provided file
	 * @param lockFilePath
	 * 				: Path to the file to lock.
	 */
	public FileLockResource(final String lockFilePath)
	 throws CAMCryptoException {
		this.lockFilePath = lockFilePath;
		try {
			// If lock throws, the constructor throws and no object exists, so close is never
			// reached for a lock that was not acquired.
			lockFile = new CAMLockFile(lockFilePath);
			lockFile.lock();
			LOGGER.info("lock acquired on file {}", lockFilePath);
		} catch (IOException e) {
			throw new CAMCryptoException(e, CamCryptoMessageKeys.could_not_acquire_keystore_lock.buildMessage(lockFilePath));
		}

	}

	/**
	 * unlock the file
	 */
	@Override
	public void close() 
			throws CAMCryptoException {
		try {
			// A NullPointerException from unlock is swallowed, while an IOException is rethrown as
			// CAMCryptoException.
			lockFile.unlock();
			LOGGER.info("file {} is unlocked", lockFilePath);
		} catch (final NullPointerException e) {
            /**
             * Silently ignored.
             */
		}catch (final IOException e) {
			throw new CAMCryptoException(e, CamCryptoMessageKeys.could_not_unlock_keystore_lock.buildMessage(lockFilePath));
		}
	}
}
