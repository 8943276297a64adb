/*
 * Supplies the properties of one file to a polling configuration. Each poll compares the file's
 * modification time with the time recorded at the last successful load, and only a change triggers
 * a full reload. With checkCRC the file is read through CheckedInputStreamFilter, so content that
 * does not match its crc32 header is skipped and retried on the next poll.
 */
package com.ibm.bi.config.external;

import com.netflix.config.PollResult;
import com.netflix.config.PolledConfigurationSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileConfigurationSource implements PolledConfigurationSource {

	private static final Logger LOG = LoggerFactory.getLogger(FileConfigurationSource.class);

	private File file;
	/**
	 * Starts at 0, and File.lastModified returns 0 for a missing file, so a file that does not
	 * exist is never loaded.
	 */
	private long lastPolled;
	private boolean checkCRC;

	public FileConfigurationSource(File file, boolean checkCRC) {
		this.file = file;
		this.checkCRC = checkCRC;
	}

	@Override
	public PollResult poll(boolean initial, Object checkPoint) throws IOException {
		long lastModified = file.lastModified();
		if (lastModified != lastPolled) {
			return checkCRC ? loadAndCheckCRC(lastModified) : load(lastModified); 
		} else {
			return PollResult.createFull(null);
		}
	}

	PollResult load(long lastModified) throws IOException {
		try (InputStream fin = new FileInputStream(file)) {
			PollResult result = load(fin);
			// Recorded only after parsing succeeds, so a failed load leaves the time unchanged and
			// is retried on the next poll.
			lastPolled = lastModified;
			LOG.debug("Updated configuration file {} loaded", file);
			return result;
		}
	}

	PollResult loadAndCheckCRC(long lastModified) throws IOException {
		try (InputStream raw = new FileInputStream(file);
				InputStream fin = new CheckedInputStreamFilter(raw)) {
			PollResult result = load(fin);
			lastPolled = lastModified;
			LOG.debug("Updated configuration file {} loaded", file);
			return result;
		} catch (CheckedFileContentException cfx) {
			LOG.debug("content of file {} did not match checksum. File update may be in progress.  Will retry load on next poll.", file);
			return PollResult.createFull(null);
		}
	}

	PollResult load(InputStream is) throws IOException {
		Properties props = new Properties();
		Map<String, Object> map = new HashMap<String, Object>();
		props.load(is);
		for (Map.Entry<Object, Object> entry : props.entrySet()) {
			// The cast holds because Properties.load stores only String keys.
			map.put((String) entry.getKey(), entry.getValue());
		}
		LOG.debug("Updated configuration file {} loaded", file);
		return PollResult.createFull(map);
	}
}
