/*
 * Stand-in for the dispatcher: the deployment runs of the monitor service and the archives they write, in the
 * deployment folder (${install.dir}/deployment). Running an export (class exportDeployment) writes the archive
 * <option archive>.zip holding its record: the export's options but the password (SOAP type optionArray) in
 * exportRecord.xml, or, with an archive password (option archiveEncryptPassword,
 * <credential><password>..</password></credential>), in exportRecordEncrypt.xml encrypted as the security client's
 * deployment cipher reads it (a 16-byte salt, a 16-byte IV, AES/CBC/PKCS5Padding under
 * PBKDF2WithHmacSHA256(password, salt, 65536, 256)). Running an import (class
 * importDeployment) reads the record of its archive back with its password. Each run adds a history (status
 * succeeded or failed) with a deploymentDetail (message) below the deployment.
 */
package biservices.dispatcher;

import biservices.dispatcher.cm.Caller;
import biservices.dispatcher.cm.SearchPath;
import biservices.dispatcher.cm.Store;

import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.schema.SOAPWriter;
import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.TypeLibrary;
import com.ibm.bi.soap.services.BiBus;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Deployments holds the store's lock while it walks the objects that the search path selects, so
 * each deployment's history, its detail and the save happen as one step for every run. A failure
 * in export or restore is caught, including runtime errors, and is recorded as a failed history
 * instead of being thrown. The archive name is refused when its file would not sit directly in the
 * folder: "../x" gives a parent other than the folder, and that raises an IOException. The
 * password option's XML entities are unescaped with &amp; last, so "&amp;lt;" ends as "&lt;". The
 * encrypted bytes are the salt, then the IV, then the ciphertext, and decrypt reads them back in
 * that order.
 */
final class Deployments {

	private static final Pattern PASSWORD = Pattern.compile("<password>(.*)</password>", Pattern.DOTALL);

	private final Store store;
	private final File folder;

	Deployments(Store store, File folder) {
		this.store = store;
		this.folder = folder;
	}

	/** The names of the archives in the deployment folder, without .zip. */
	JsonArray listArchives() {
		TreeSet<String> names = new TreeSet<>();
		String[] files = folder == null ? null : folder.list();
		for (String f : files == null ? new String[0] : files) {
			if (f.endsWith(".zip")) {
				names.add(f.substring(0, f.length() - 4));
			}
		}
		return new JsonArray(names);
	}

	/** Runs the export or import the object path selects; other objects are left alone. */
	void run(Caller caller, Object objectPath) throws IOException {
		if (!(objectPath instanceof String) || folder == null) {
			return;
		}
		synchronized (store) {
			for (JsonObject d : SearchPath.parse((String) objectPath).select(caller)) {
				String type = d.getString("type");
				if ("exportDeployment".equals(type) || "importDeployment".equals(type)) {
					String message;
					boolean ok = true;
					try {
						message = "exportDeployment".equals(type) ? export(d) : restore(d);
					} catch (IOException | GeneralSecurityException | RuntimeException e) {
						ok = false;
						message = "The deployment failed: " + e;
					}
					JsonObject history = store.add(d, new JsonObject().set("type", "history").set("defaultName", "history")
							.set("status", ok ? "succeeded" : "failed"), caller.account().getString("id"));
					store.add(history, new JsonObject().set("type", "deploymentDetail").set("defaultName", "deploymentDetail")
							.set("message", message), null);
					store.save();
				}
			}
		}
	}

	private String export(JsonObject d) throws IOException, GeneralSecurityException {
		List<?> options = d.get("options") instanceof List ? (List<?>) d.get("options") : new JsonArray();
		File archive = archive(options);
		// the record holds the options but the password; serializing takes the types out of the objects: a copy
		JsonArray record = new JsonArray();
		for (Object o : JsonArray.parseString(new JsonArray(options).toString(), false)) {
			if (!"archiveEncryptPassword".equals(((Map<?, ?>) o).get("name"))) {
				record.add(o);
			}
		}
		StringBuilder xml = new StringBuilder("<exportRecord>");
		SOAPWriter w = new SOAPWriter(xml);
		w.setTrackNamespaces(false);
		TypeLibrary lib = BiBus.getTypeLibrary();
		lib.getSchemaByName("bus").getType("optionArray").serialize(new SerializationContext(lib, DefaultJsonFactory.instance, w), "options", record);
		w.flush();
		byte[] bytes = xml.append("</exportRecord>").toString().getBytes(StandardCharsets.UTF_8);
		String password = password(options);
		folder.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive.toPath()))) {
			zip.putNextEntry(new ZipEntry(password == null ? "exportRecord.xml" : "exportRecordEncrypt.xml"));
			zip.write(password == null ? bytes : encrypt(bytes, password));
			zip.closeEntry();
		}
		return "The archive " + archive.getName() + " is written.";
	}

	private String restore(JsonObject d) throws IOException, GeneralSecurityException {
		List<?> options = d.get("options") instanceof List ? (List<?>) d.get("options") : new JsonArray();
		File archive = archive(options);
		try (ZipFile zip = new ZipFile(archive)) {
			ZipEntry encrypted = zip.getEntry("exportRecordEncrypt.xml");
			ZipEntry entry = encrypted != null ? encrypted : zip.getEntry("exportRecord.xml");
			if (entry == null) {
				throw new IOException("The archive " + archive.getName() + " holds no export record");
			}
			try (InputStream in = zip.getInputStream(entry)) {
				byte[] record = in.readAllBytes();
				if (encrypted != null) {
					String password = password(options);
					decrypt(record, password == null ? "" : password);
				}
			}
		}
		return "The archive " + archive.getName() + " is read.";
	}

	private File archive(List<?> options) throws IOException {
		String name = option(options, "archive");
		if (name == null || name.isEmpty() || !new File(folder, name + ".zip").getParentFile().equals(folder)) {
			throw new IOException("The deployment names no archive in the deployment folder");
		}
		return new File(folder, name + ".zip");
	}

	private static String password(List<?> options) {
		String value = option(options, "archiveEncryptPassword");
		Matcher m = value == null ? null : PASSWORD.matcher(value);
		return m != null && m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&") : null;
	}

	private static String option(List<?> options, String name) {
		for (Object o : options) {
			if (o instanceof Map && name.equals(((Map<?, ?>) o).get("name"))) {
				Object value = ((Map<?, ?>) o).get("value");
				return value == null ? null : String.valueOf(value);
			}
		}
		return null;
	}

	private static byte[] encrypt(byte[] data, String password) throws GeneralSecurityException, IOException {
		byte[] salt = new byte[16];
		byte[] iv = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(salt);
		random.nextBytes(iv);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(salt);
		out.write(iv);
		out.write(cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(data));
		return out.toByteArray();
	}

	private static byte[] decrypt(byte[] data, String password) throws GeneralSecurityException, IOException {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
		byte[] salt = new byte[16];
		byte[] iv = new byte[16];
		in.readFully(salt);
		in.readFully(iv);
		return cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(in.readAllBytes());
	}

	private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 256))
				.getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
