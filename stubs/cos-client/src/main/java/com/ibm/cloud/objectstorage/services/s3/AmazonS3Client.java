/*
 * Stand-in for the cloud object storage client: a client of a local object store, one endpoint's folder.
 *  - A bucket is a folder of the endpoint's folder (S3 bucket names: 3 to 63 lower-case letters, digits, dots and
 *    hyphens). Buckets are made outside the client (the program's calls never make one).
 *  - An object is the file <bucket>/<key> ("/" in a key makes sub-folders); its content type, disposition and ETag
 *    (MD5 hex of the content; for a multipart upload the MD5 of the parts' MD5s, "-" and the number of parts) are
 *    kept in .meta/<bucket>/<key> of the endpoint's folder, as properties.
 *  - A multipart upload keeps its parts in .uploads/<upload ID>/ until it is completed or aborted.
 * A listing has at most 1000 keys a page (or the request's maximum); listNextBatchOfObjects gives the next page.
 * Errors are AmazonS3Exceptions with the status and code S3 answers (404 NoSuchBucket, NoSuchKey, NoSuchUpload;
 * 400 InvalidBucketName, InvalidArgument, InvalidPart; 416 InvalidRange). The store has no accounts: any
 * credentials are accepted.
 */
package com.ibm.cloud.objectstorage.services.s3;

import com.ibm.cloud.objectstorage.services.s3.model.AbortMultipartUploadRequest;
import com.ibm.cloud.objectstorage.services.s3.model.AmazonS3Exception;
import com.ibm.cloud.objectstorage.services.s3.model.Bucket;
import com.ibm.cloud.objectstorage.services.s3.model.CompleteMultipartUploadRequest;
import com.ibm.cloud.objectstorage.services.s3.model.GetObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.InitiateMultipartUploadRequest;
import com.ibm.cloud.objectstorage.services.s3.model.InitiateMultipartUploadResult;
import com.ibm.cloud.objectstorage.services.s3.model.ListObjectsRequest;
import com.ibm.cloud.objectstorage.services.s3.model.ObjectListing;
import com.ibm.cloud.objectstorage.services.s3.model.ObjectMetadata;
import com.ibm.cloud.objectstorage.services.s3.model.PartETag;
import com.ibm.cloud.objectstorage.services.s3.model.PutObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.PutObjectResult;
import com.ibm.cloud.objectstorage.services.s3.model.S3Object;
import com.ibm.cloud.objectstorage.services.s3.model.S3ObjectSummary;
import com.ibm.cloud.objectstorage.services.s3.model.UploadPartRequest;
import com.ibm.cloud.objectstorage.services.s3.model.UploadPartResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class AmazonS3Client implements AmazonS3 {

	/** The most keys of a listing's page unless the request sets it, as S3. */
	private static final int DEFAULT_MAX_KEYS = 1000;

	private static final Pattern BUCKET_NAME = Pattern.compile("[a-z0-9][a-z0-9.-]{1,61}[a-z0-9]");

	private final Path folder;
	private final URI endpoint;
	private final boolean pathStyleAccess;

	AmazonS3Client(Path folder, URI endpoint, boolean pathStyleAccess) {
		this.folder = folder;
		this.endpoint = endpoint;
		this.pathStyleAccess = pathStyleAccess;
	}

	@Override
	public List<Bucket> listBuckets() {
		List<Bucket> buckets = new ArrayList<>();
		if (Files.isDirectory(folder)) {
			try (Stream<Path> dirs = Files.list(folder)) {
				for (Path dir : (Iterable<Path>) dirs.sorted()::iterator) {
					String name = dir.getFileName().toString();
					if (Files.isDirectory(dir) && BUCKET_NAME.matcher(name).matches()) {
						BasicFileAttributes attrs = Files.readAttributes(dir, BasicFileAttributes.class);
						// Each bucket's owner is null, whereas S3's bucket listing names the owner
						// of each bucket.
						buckets.add(new Bucket(name, new Date(attrs.creationTime().toMillis()), null));
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return buckets;
	}

	@Override
	public ObjectListing listObjects(ListObjectsRequest request) {
		Path bucket = bucket(request.getBucketName());
		String prefix = request.getPrefix() == null ? "" : request.getPrefix();
		List<S3ObjectSummary> summaries = new ArrayList<>();
		try (Stream<Path> files = Files.walk(bucket)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				String key = bucket.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
				if (key.startsWith(prefix)) {
					summaries.add(new S3ObjectSummary(request.getBucketName(), key, Files.size(file),
							new Date(Files.getLastModifiedTime(file).toMillis()),
							meta(request.getBucketName(), key).getProperty(ObjectMetadata.ETAG)));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Keys are sorted by UTF-16 code units, whereas S3 lists them in UTF-8 byte order. The two
		// differ only for characters above U+FFFF against those from U+E000 to U+FFFF.
		summaries.sort(Comparator.comparing(S3ObjectSummary::getKey));
		if (request.getMarker() != null) {
			summaries.removeIf(summary -> summary.getKey().compareTo(request.getMarker()) <= 0);
		}
		int maxKeys = request.getMaxKeys() == null ? DEFAULT_MAX_KEYS : request.getMaxKeys();
		boolean truncated = summaries.size() > maxKeys;
		if (truncated) {
			summaries = new ArrayList<>(summaries.subList(0, maxKeys));
		}
		return new ObjectListing(summaries, request.getBucketName(), request.getPrefix(), maxKeys, truncated,
				truncated ? summaries.get(maxKeys - 1).getKey() : null);
	}

	@Override
	public ObjectListing listNextBatchOfObjects(ObjectListing previousObjectListing) {
		if (!previousObjectListing.isTruncated()) {
			return new ObjectListing(new ArrayList<>(), previousObjectListing.getBucketName(), previousObjectListing.getPrefix(),
					previousObjectListing.getMaxKeys(), false, null);
		}
		return listObjects(new ListObjectsRequest().withBucketName(previousObjectListing.getBucketName())
				.withPrefix(previousObjectListing.getPrefix()).withMarker(previousObjectListing.getNextMarker())
				.withMaxKeys(previousObjectListing.getMaxKeys()));
	}

	@Override
	public S3Object getObject(GetObjectRequest request) {
		Path file = object(request.getBucketName(), request.getKey());
		if (!Files.isRegularFile(file)) {
			throw new AmazonS3Exception("The specified key does not exist.", 404, "NoSuchKey");
		}
		try {
			Properties meta = meta(request.getBucketName(), request.getKey());
			String eTag = meta.getProperty(ObjectMetadata.ETAG);
			// HTTP dates have whole seconds
			Date lastModified = new Date(Files.getLastModifiedTime(file).toMillis() / 1000 * 1000);
			for (String nonmatching : request.getNonmatchingETagConstraints()) {
				if (unquote(nonmatching).equals(eTag)) {
					return null;
				}
			}
			if (request.getModifiedSinceConstraint() != null && !lastModified.after(request.getModifiedSinceConstraint())) {
				return null;
			}
			ObjectMetadata metadata = new ObjectMetadata();
			metadata.setContentType(meta.getProperty(ObjectMetadata.CONTENT_TYPE));
			metadata.setContentDisposition(meta.getProperty(ObjectMetadata.CONTENT_DISPOSITION));
			metadata.setHeader(ObjectMetadata.ETAG, eTag);
			metadata.setHeader(ObjectMetadata.LAST_MODIFIED, lastModified);
			long size = Files.size(file);
			InputStream in = Files.newInputStream(file);
			long[] range = request.getRange();
			if (range == null) {
				metadata.setContentLength(size);
			} else {
				if (range[0] >= size || range[0] > range[1]) {
					in.close();
					throw new AmazonS3Exception("The requested range is not satisfiable", 416, "InvalidRange");
				}
				long end = Math.min(range[1], size - 1);
				in.skipNBytes(range[0]);
				in = new BoundedInputStream(in, end - range[0] + 1);
				metadata.setContentLength(end - range[0] + 1);
				metadata.setHeader(ObjectMetadata.CONTENT_RANGE, "bytes " + range[0] + "-" + end + "/" + size);
			}
			return new S3Object(request.getBucketName(), request.getKey(), metadata, in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public PutObjectResult putObject(PutObjectRequest request) {
		Path target = object(request.getBucketName(), request.getKey());
		try (InputStream in = request.getFile() != null ? Files.newInputStream(request.getFile().toPath()) : request.getInputStream()) {
			MessageDigest md5 = md5();
			Path temp = write(new DigestInputStream(in, md5), Long.MAX_VALUE);
			String eTag = HexFormat.of().formatHex(md5.digest());
			store(temp, request.getBucketName(), request.getKey(), target, request.getMetadata(), eTag);
			return new PutObjectResult(eTag);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void deleteObject(String bucketName, String key) {
		Path file = object(bucketName, key);
		try {
			Files.deleteIfExists(file);
			Files.deleteIfExists(metaFile(bucketName, key));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public URL getUrl(String bucketName, String key) {
		try {
			String authority = pathStyleAccess ? endpoint.getRawAuthority() : bucketName + "." + endpoint.getRawAuthority();
			String path = pathStyleAccess ? "/" + bucketName + "/" + key : "/" + key;
			return new URI(endpoint.getScheme(), authority, path, null, null).toURL();
		} catch (URISyntaxException | MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request) {
		object(request.getBucketName(), request.getKey());
		String uploadId = UUID.randomUUID().toString().replace("-", "");
		Properties upload = new Properties();
		upload.setProperty("bucket", request.getBucketName());
		upload.setProperty("key", request.getKey());
		ObjectMetadata metadata = request.getObjectMetadata();
		if (metadata != null) {
			putIfSet(upload, ObjectMetadata.CONTENT_TYPE, metadata.getContentType());
			putIfSet(upload, ObjectMetadata.CONTENT_DISPOSITION, metadata.getContentDisposition());
		}
		try {
			Files.createDirectories(uploads().resolve(uploadId));
			try (OutputStream out = Files.newOutputStream(uploads().resolve(uploadId).resolve("upload.properties"))) {
				upload.store(out, null);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new InitiateMultipartUploadResult(uploadId);
	}

	@Override
	public UploadPartResult uploadPart(UploadPartRequest request) {
		Path dir = upload(request.getUploadId(), request.getBucketName(), request.getKey());
		try {
			MessageDigest md5 = md5();
			Path temp = write(new DigestInputStream(request.getInputStream(), md5), request.getPartSize());
			Files.move(temp, dir.resolve(Integer.toString(request.getPartNumber())), StandardCopyOption.REPLACE_EXISTING);
			return new UploadPartResult(new PartETag(request.getPartNumber(), HexFormat.of().formatHex(md5.digest())));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void completeMultipartUpload(CompleteMultipartUploadRequest request) {
		Path dir = upload(request.getUploadId(), request.getBucketName(), request.getKey());
		try {
			ByteArrayOutputStream partDigests = new ByteArrayOutputStream();
			Path temp = Files.createTempFile(uploads(), "object", null);
			try (OutputStream out = Files.newOutputStream(temp)) {
				// Parts are joined in the order given, checked only for presence and ETag. S3 also
				// rejects parts out of ascending order (InvalidPartOrder), parts other than the
				// last below 5 MiB (EntityTooSmall) and part numbers outside 1 to 10000; none of
				// these fails here.
				for (PartETag part : request.getPartETags()) {
					Path file = dir.resolve(Integer.toString(part.getPartNumber()));
					MessageDigest md5 = md5();
					if (Files.isRegularFile(file)) {
						try (InputStream in = new DigestInputStream(Files.newInputStream(file), md5)) {
							in.transferTo(out);
						}
					}
					byte[] digest = md5.digest();
					if (!Files.isRegularFile(file) || !HexFormat.of().formatHex(digest).equals(unquote(part.getETag()))) {
						throw new AmazonS3Exception("Part " + part.getPartNumber() + " could not be found or its ETag did not match.", 400, "InvalidPart");
					}
					partDigests.write(digest);
				}
			} catch (AmazonS3Exception e) {
				Files.delete(temp);
				throw e;
			}
			Properties upload = uploadProperties(dir);
			ObjectMetadata metadata = new ObjectMetadata();
			metadata.setContentType(upload.getProperty(ObjectMetadata.CONTENT_TYPE));
			metadata.setContentDisposition(upload.getProperty(ObjectMetadata.CONTENT_DISPOSITION));
			String eTag = HexFormat.of().formatHex(md5().digest(partDigests.toByteArray())) + "-" + request.getPartETags().size();
			store(temp, request.getBucketName(), request.getKey(), object(request.getBucketName(), request.getKey()), metadata, eTag);
			deleteTree(dir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void abortMultipartUpload(AbortMultipartUploadRequest request) {
		try {
			deleteTree(upload(request.getUploadId(), request.getBucketName(), request.getKey()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The folder of an existing bucket. */
	private Path bucket(String name) {
		if (name == null || !BUCKET_NAME.matcher(name).matches()) {
			throw new AmazonS3Exception("The specified bucket is not valid.", 400, "InvalidBucketName");
		}
		Path bucket = folder.resolve(name);
		if (!Files.isDirectory(bucket)) {
			throw new AmazonS3Exception("The specified bucket does not exist.", 404, "NoSuchBucket");
		}
		return bucket;
	}

	/** The file of an object of an existing bucket; the key must name a file inside the bucket's folder. */
	private Path object(String bucketName, String key) {
		Path bucket = bucket(bucketName);
		// The key is resolved as a file path and normalized, while in S3 a key is any string. So
		// "a/./b" and "a/b" name the same object, and a key ending in "/" names the same file as
		// the key without it. A key that leaves the bucket folder or equals it gives
		// InvalidArgument, and objects "a" and "a/b" cannot both exist.
		Path file = key == null ? bucket : bucket.resolve(key).normalize();
		if (!file.startsWith(bucket) || file.equals(bucket)) {
			throw new AmazonS3Exception("The key " + key + " is not valid.", 400, "InvalidArgument");
		}
		return file;
	}

	private Path metaFile(String bucketName, String key) {
		return folder.resolve(".meta").resolve(bucketName).resolve(key).normalize();
	}

	private Properties meta(String bucketName, String key) throws IOException {
		Properties meta = new Properties();
		Path file = metaFile(bucketName, key);
		if (Files.isRegularFile(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				meta.load(in);
			}
		}
		return meta;
	}

	private Path uploads() throws IOException {
		return Files.createDirectories(folder.resolve(".uploads"));
	}

	/** The folder of a multipart upload of the object. */
	private Path upload(String uploadId, String bucketName, String key) {
		object(bucketName, key);
		try {
			Path dir = uploadId == null || !uploadId.matches("[0-9a-f]{32}") ? null : uploads().resolve(uploadId);
			if (dir == null || !Files.isDirectory(dir) || !bucketName.equals(uploadProperties(dir).getProperty("bucket"))
					|| !key.equals(uploadProperties(dir).getProperty("key"))) {
				throw new AmazonS3Exception("The specified upload does not exist.", 404, "NoSuchUpload");
			}
			return dir;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static Properties uploadProperties(Path dir) throws IOException {
		Properties upload = new Properties();
		try (InputStream in = Files.newInputStream(dir.resolve("upload.properties"))) {
			upload.load(in);
		}
		return upload;
	}

	/** Writes at most limit bytes of the stream to a new temporary file of the endpoint's folder. */
	private Path write(InputStream in, long limit) throws IOException {
		Path temp = Files.createTempFile(uploads(), "part", null);
		try (OutputStream out = Files.newOutputStream(temp)) {
			new BoundedInputStream(in, limit).transferTo(out);
		}
		return temp;
	}

	/** Makes the written temporary file the object, with its metadata. */
	private void store(Path temp, String bucketName, String key, Path target, ObjectMetadata metadata, String eTag)
			throws IOException {
		Properties meta = new Properties();
		if (metadata != null) {
			putIfSet(meta, ObjectMetadata.CONTENT_TYPE, metadata.getContentType());
			putIfSet(meta, ObjectMetadata.CONTENT_DISPOSITION, metadata.getContentDisposition());
		}
		meta.setProperty(ObjectMetadata.ETAG, eTag);
		Path metaFile = metaFile(bucketName, key);
		Files.createDirectories(metaFile.getParent());
		try (OutputStream out = Files.newOutputStream(metaFile)) {
			meta.store(out, null);
		}
		Files.createDirectories(target.getParent());
		Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static void putIfSet(Properties properties, String name, String value) {
		if (value != null) {
			properties.setProperty(name, value);
		}
	}

	private static String unquote(String eTag) {
		return eTag == null ? null : eTag.replace("\"", "");
	}

	private static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void deleteTree(Path dir) throws IOException {
		try (Stream<Path> files = Files.walk(dir)) {
			for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(file);
			}
		}
	}

	/** The first limit bytes of a stream. */
	private static final class BoundedInputStream extends InputStream {

		private final InputStream in;
		private long left;

		BoundedInputStream(InputStream in, long limit) {
			this.in = in;
			this.left = limit;
		}

		@Override
		public int read() throws IOException {
			if (left <= 0) {
				return -1;
			}
			int b = in.read();
			if (b >= 0) {
				left--;
			}
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (left <= 0) {
				return -1;
			}
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n > 0) {
				left -= n;
			}
			return n;
		}

		@Override
		public void close() throws IOException {
			in.close();
		}
	}
}
