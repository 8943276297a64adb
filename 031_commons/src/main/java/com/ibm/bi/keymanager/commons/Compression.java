/*
 * Compresses and decompresses byte arrays with gzip, writes a directory tree into a zip stream,
 * and extracts a zip stream into a directory. Zipping first gathers every file and subdirectory
 * recursively, then writes only regular files, naming each entry by its path relative to the
 * zipped directory. Unzipping reads entries in order, checks each resolved path, then writes files
 * or creates directories. Failures are rethrown as COMPRESSION_ERROR CommonsExceptions carrying
 * the cause.
 */
package com.ibm.bi.keymanager.commons;

import static com.ibm.bi.keymanager.commons.ErrorCode.COMPRESSION_ERROR;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class Compression {
	private Compression() {
	}

	public static byte[] gzipCompress(byte[] data) {
		final ByteArrayOutputStream compressedData = new ByteArrayOutputStream();
		// The gzip stream closes before toByteArray is read, because closing writes the gzip
		// trailer; reading the bytes inside the try block would return incomplete output.
		try (final GzipCompressorOutputStream compressionStream = new GzipCompressorOutputStream(compressedData);) {
			IOUtils.copy(new ByteArrayInputStream(data), compressionStream);

		} catch (final IOException e) {
			throw COMPRESSION_ERROR.exception(e);
		}
		return compressedData.toByteArray();
	}

	public static byte[] gzipDecompress(byte[] data) {
		final ByteArrayOutputStream decompressedData = new ByteArrayOutputStream();
		try (final GzipCompressorInputStream decompressionStream = new GzipCompressorInputStream(
				new ByteArrayInputStream(data));) {

			IOUtils.copy(decompressionStream, decompressedData);

		} catch (final IOException e) {
			throw COMPRESSION_ERROR.exception(e);
		}
		return decompressedData.toByteArray();
	}

	public static void zipDirectory(File directory, OutputStream compressionSink, int bufferSize) {
		try {
			final List<File> subFiles = subFiles(directory);
			writeZipFile(directory, subFiles, compressionSink, bufferSize);
		} catch (final IOException e) {
			throw COMPRESSION_ERROR.exception(e);
		}
	}

	public static void zipDirectory(File directory, OutputStream compressionSink) {
		// Delegates with a default buffer of 1,000,000 bytes per file.
		zipDirectory(directory, compressionSink, 100_0000);
	}

	/**
	 * Basic zip decompacting to given directory. Parent directories of file
	 * entries are created; entries resolving outside the target directory are
	 * rejected.
	 */
	public static void unzipToDirectory(InputStream decompressionSource, File directory) {
		boolean mkdirResult = false;
		try (final ZipInputStream zipInputStream = new ZipInputStream(decompressionSource)) {
			// mkdir creates only this one level; deeper parents of file entries are created later
			// by extractFile through mkdirs.
			if (!directory.exists()) {
				directory.mkdir();
			}
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			while (zipEntry != null) {
				final String filePath = directory.getCanonicalPath() + File.separator + zipEntry.getName();
				if (!new File(filePath).getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
					throw new IOException("zip entry outside of target directory: " + zipEntry.getName());
				}
				if (!zipEntry.isDirectory()) {
					// A new 1,000,000-byte buffer is allocated for each file entry.
					Compression.extractFile(zipInputStream, filePath, new byte[100_0000]);
				} else {
					final File dir = new File(filePath);
					// Directory entries use mkdir, which creates one level only; a directory entry
					// whose parent is missing is not created, though files under it still get
					// their parents through extractFile.
					mkdirResult = dir.mkdir();
				}
				// closeEntry skips any unread data of this entry, so getNextEntry starts at the
				// next entry header.
				zipInputStream.closeEntry();
				zipEntry = zipInputStream.getNextEntry();
			}
		} catch (final Exception e) {
			throw COMPRESSION_ERROR.exception(e);
		}
	}

	private static List<File> subFiles(File directoryToZip) {
		final List<File> allFiles = new ArrayList<>();
		subFiles(directoryToZip, allFiles);
		return allFiles;
	}

	/**
	 * Depth-first, pre-order walk: each directory is added before its contents, and listFiles
	 * returns null for non-directories or on I/O errors, which ends that branch.
	 */
	private static void subFiles(File file, List<File> allFiles) {
		final File[] files = file.listFiles();
		if (files != null) {
			for (final File f : files) {
				allFiles.add(f);
				if (f.isDirectory()) {
					subFiles(f, allFiles);
				}
			}
		}
	}

	private static void writeZipFile(File directoryToZip, List<File> fileList, OutputStream compressionSink, int bufferSizeB) throws IOException {

		// Closing the ZipOutputStream writes the zip central directory and also closes
		// compressionSink.
		try (ZipOutputStream zipOutputStream = new ZipOutputStream(compressionSink)) {
			for (final File file : fileList) {
				if (!file.isDirectory()) { // we only zip files, not directories
					// A fresh buffer of bufferSizeB bytes is allocated for each file.
					addToZip(directoryToZip, file, zipOutputStream, new byte[bufferSizeB]);
				}
			}
		}
	}

	private static void addToZip(File directoryToZip, File file, ZipOutputStream zipOutputStream, byte[] compressionBuffer) throws IOException {

		try (final FileInputStream fis = new FileInputStream(file)) {
		// The entry name is the file's canonical path minus the canonical root and one separator,
		// e.g. /data/x/y.txt under /data gives x/y.txt.
		final String zipFilePath = file.getCanonicalPath().substring(directoryToZip.getCanonicalPath().length() + 1);
		final ZipEntry zipEntry = new ZipEntry(zipFilePath);
		zipOutputStream.putNextEntry(zipEntry);
		int length;
		// read returns -1 at end of file, which ends the loop; a read of 0 bytes writes nothing.
		while ((length = fis.read(compressionBuffer)) >= 0) {
			zipOutputStream.write(compressionBuffer, 0, length);
		}
		zipOutputStream.closeEntry();
		fis.close();
		}
	}

	private static void extractFile(ZipInputStream zipInputStream, String filePath, byte[] buffer) throws IOException {
		final File file = new File(filePath);
		// with this command, no issue in extracting nested dir
		file.getParentFile().mkdirs();
		try (final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
			int read;
			// Reading from the ZipInputStream returns -1 at the end of the current entry, not of
			// the whole archive, so only this entry's bytes are written.
			while ((read = zipInputStream.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}

		}
	}

}
