package com.ibm.bi.config.external;

import java.io.IOException;

/**
 * Exception for handling checksum errors when reading ConfigurationProperties on Cloud.
 */
public class CheckedFileContentException extends IOException {

	private static final long serialVersionUID = 4320042297508157266L;

	/**
	 * Extends IOException, so existing I/O error handlers also catch checksum failures.
	 */
	public CheckedFileContentException(String msg) {
		super(msg);
	}

}
