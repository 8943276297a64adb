package com.ibm.bi.platform.commons.crypto.internal.keystore;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;
import com.ibm.bi.platform.commons.crypto.JCAMCryptoConfiguration;
import com.ibm.bi.platform.commons.crypto.internal.session.SystemKeyCryptoSession;
import com.ibm.bi.platform.commons.crypto.internal.utils.CAMConfiguration;
import com.ibm.bi.platform.commons.crypto.internal.utils.CAMLockFile;
import com.ibm.bi.platform.commons.crypto.internal.utils.JVMEnvironment;
import com.ibm.bi.platform.commons.crypto.internal.utils.JcaFactory;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for keystore loader
 */
public abstract class CAMCskKs {

	/** Logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(CAMCskKs.class);

	/**
	 * createInstance compares the configured keystore type against these two values. Any other
	 * value leaves instance null, so getInstance returns null.
	 */
	public static final String JCEKS_KEYSTORE_TYPE = "JCEKS_KEYSTORE_TYPE";

	public static final String PKCS12_KEYSTORE_TYPE = "PKCS12_KEYSTORE_TYPE";

	/**
	 * Alias of the current CSK in the store.
	 */
	final static String CURRENT_CSK_ALIAS = "csk";

	/**
	 * Singleton instance of this class
	 */
	private static CAMCskKs instance;

	/**
	 * Private method to initialize the singleton instance
	 *
	 * @exception CAMCryptoException
	 *                thrown if any error occurs during instance creation.
	 */
	private static void createInstance(String ksType)
			throws CAMCryptoException {
		if (JCEKS_KEYSTORE_TYPE.equals(ksType)) {
			instance = new CAMCskJceks();
		} else if (PKCS12_KEYSTORE_TYPE.equals(ksType)) {
			instance = new CAMCskPkcs12();
		}
	}

	/**
	 * Retrieves the singleton instance of this class and creates one if one
	 * should not exist.
	 * 
	 * @return singleton instance
	 */
	public static CAMCskKs getInstance() throws CAMCryptoException {
		if (instance == null) {
			synchronized (CAMCskKs.class) {
				if (instance == null) {
					String ksType = CAMConfiguration.getInstance()
							.getCSKKeystoreType();
					createInstance(ksType);
				}
			}
		}

		return instance;
	}

	// synchronize my entry and exit on this lock
	private static final Object testLock = new Object();

	/**
	 * Sets the singleton instance, waiting until any existing instance has
	 * been destroyed
	 */
	static void setInstance(CAMCskKs ks) throws InterruptedException {
		// Blocks while an instance exists, until destroyInstance clears it and calls notify on
		// testLock.
		synchronized (testLock) {
			while (instance != null)
				testLock.wait(); // Wait until the current instance is destroyed
			instance = ks;
		}
	}

	/**
	 * Removes the singleton instance and wakes up a waiting setInstance
	 * caller
	 */
	static void destroyInstance() {
		synchronized (testLock) {
			if (instance != null) {
				instance = null;
				testLock.notify();
			}
		}
	}

	// Keystore BKS filename
	private String bksFilename = null;
	private String ksLockFilename = null;

	// Keystore
	private KeyStore bks = null;
	private CAMLockFile ksLock;

	// locks for synchronizing access to the CSK store
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock readLock = rwl.readLock();
	private final Lock writeLock = rwl.writeLock();

	// Parameters for the ks
	String ksFilename = null;
	String ksPassword = null;

	// true if password in above is encrypted
	boolean ksPasswordEnc;

	// Factory to get REST clients
	private RESTClientFactory rcFactory;

	private byte[] currentCSKAlias = null;
	/**
	 * load sets this back to true, so the alias is recomputed from the reloaded "csk" entry.
	 */
	private boolean needToUpdateCurrentCSKAlias = true; // reset each time we
														// load

	/**
	 * checkIfCurrentCSKMatchesAlias checks whether an alias is the alias of
	 * the current live CSK
	 *
	 * @param alias
	 *            the alias to check against current alias
	 * @return true if the alias matches the current CSK alias
	 * @throws CAMCryptoException
	 *             thrown if current alias could not be retrieved
	 */
	private boolean checkIfCurrentCSKMatchesAlias(byte[] alias)
			throws CAMCryptoException {
		// While no current CSK exists, getCurrentCSKAlias returns null, so no non-null alias
		// matches.
		if (Arrays.equals(alias, getCurrentCSKAlias()))
			return true;
		else
			return false;
	}

	/**
	 * Common initialization routine called by subclasses.
	 *
	 * @exception CAMCryptoException
	 *                occurs if keystore could not be initialized
	 */
	void commonInit(String kstype) throws CAMCryptoException {

		// a bit of local variable init
		bksFilename = ksFilename + ".bks"; //$NON-NLS-1$
		// Both files are derived from ksFilename. For example, "x" gives "x.bks" for the keystore
		// data and "x.lock" for the cross-process lock.
		ksLockFilename = ksFilename + ".lock";

		// The store is always BKS whatever kstype says; kstype only feeds the error message.
		try {

			// Create a keystore instance of BKS-type.
			bks = JcaFactory.getInstance(KeyStore.class, "BKS"); //$NON-NLS-1$

		} catch (JcaFactory.CouldNotGetInstanceException e) {

			throw new CAMCryptoException(e, new Message(
					CamCryptoMessageKeys.could_not_get_keystore_instance,kstype));
		}

		// Load from file
		load();

		// Now we have loaded it lets start up the factory
		rcFactory = RESTClientFactory.getInstance();
		// The factory starts only after a successful load. getCSK(byte[]) needs it for the
		// dispatcher sync.
		rcFactory.startup();
	}

	/**
	 * Decrypts password if required
	 *
	 * @return clear text password
	 * @exception CAMCryptoException
	 *                occurs if keystore decryption fails
	 */
	private String decryptPasswordIfReq() throws CAMCryptoException {

		String decPassword = null;

		// Runs on every keystore access, so the decrypted password is only ever held in locals.
		// getBytes uses the platform default charset.
		if (ksPasswordEnc) {
			byte[] dec = SystemKeyCryptoSession.decryptData(
					ksPassword.getBytes(),
					JVMEnvironment.getInstance());
			try {
				decPassword = new String(dec, "UTF-8"); //$NON-NLS-1$
			} catch (UnsupportedEncodingException uee) {
				throw new CAMCryptoException(uee,
						new Message(
								CamCryptoMessageKeys.sys_prot_key_decrypt_failure));
			}
		}
		else
			decPassword = ksPassword;

		return decPassword;
	}

	/**
	 * getCSK retrieves the current CSK.
	 *
	 * @return SecretKey representing the current CSK or null if it does not
	 *         exist.
	 * @throws CAMCryptoException
	 *             thrown if key could not be retrieved.
	 */
	public SecretKey getCSK() throws CAMCryptoException {

		return getCSKNotSynchronized(CURRENT_CSK_ALIAS);
	}

	/**
	 * getCSK retrieves the CSK matching a particular alias. If one doesn't exist in
	 * memory will try to sync
	 * 
	 * @param keyAlias The alias that the CSK was associated with when it was stored 
	 * 
	 * @return SecretKey representing the matching CSK or null if it could not be found
	 * @throws CAMCryptoException
	 *             thrown if the key could not be retrieved.
	 */
	public SecretKey getCSK(byte [] keyAlias) throws CAMCryptoException
	{
		// Lookup order: first the "csk" entry if the alias is the current key's digest. Next comes
		// the entry stored under the lowercase Base64 alias. Last comes a dispatcher sync followed
		// by a reload and one more lookup. Returns null if all three fail.
		SecretKey key = null;

		if ( checkIfCurrentCSKMatchesAlias(keyAlias) )
		{
			key = getCSKNotSynchronized(CURRENT_CSK_ALIAS);
		}

		if ( key != null )
			return key;

		// The byte array alias can't be converted to a UTF-8 string and back. Create a base64 encoded string
		// which can be converted back to the byte array for the sync request and a *lowercase* version
		// of it for the local Key Store 

		//Base64 encode the alias
		String encodedKeyAlias = null;
		String encodedKeyAliasLowerCase = null;
		try
		{
			// storeCSK writes non-current keys under the lowercase form, so local lookups must
			// lowercase too. The sync request keeps the original case, since lowercased Base64 no
			// longer decodes to the same bytes.
			encodedKeyAlias = new String(Base64.encodeBase64(keyAlias), "UTF-8");
			if ( encodedKeyAlias != null )
				encodedKeyAliasLowerCase = encodedKeyAlias.toLowerCase();
		}
		catch ( UnsupportedEncodingException u )
		{
			LOGGER.trace("getCSK: could not convert base64 encoded alias to UTF-8 " + u.toString());
		}

		// First check the local store
		if ( encodedKeyAliasLowerCase != null )
			key = getCSKNotSynchronized(encodedKeyAliasLowerCase);

		// If it still doesn't exist then you need to sync with the dispatcher
		if (key == null ) 
		{
			if ( encodedKeyAliasLowerCase != null )
			{
				//call a service to sync the CSK store with the dispatcher
				callKeySyncService(encodedKeyAlias);

				// Now read from the file again to see if the key sync has worked
				load();
				// getCSKNotSynchronized also reloads on a miss, so a failed lookup here reads the
				// file twice.
				key = getCSKNotSynchronized(encodedKeyAliasLowerCase);
			}
		}

		return (key);
	}

	/**
	 * callKeySyncService: use REST to call the key sync service on the local dispatcher
	 *
	 * URL: POST: /jcamservice
	 * 		DATA: { "keyid" : <encoded alias> }
	 *  
	 */
	private void callKeySyncService(String encodedKeyAlias) {

		String dispUrl = JCAMCryptoConfiguration.getProvider().getInternalDispatcher();
		String jcamServiceUrl = dispUrl + "/jcamservice";
		
		// Now make the REST call
		try (RESTClient rc = rcFactory.getClient(new RESTClientConfig())) {

			JsonObject jIn = new JsonObject();
			jIn.put("keyid", encodedKeyAlias);

			// Make the POST call
			int status = rc.createResource(jcamServiceUrl, "application/json", jIn);
			// Only 202 counts as success. Failures are logged, not thrown, and the caller still
			// reloads and retries the lookup.
			if (status != 202) {
				LOGGER.error("Cannot contact local dispatcher " + jcamServiceUrl);
			}
		}
		catch (IOException e)
		{
			LOGGER.error("Exception when calling key sync service "+ e.toString());
		}
	}


	/**
	 * getCurrentCSKAlias returns the alias of the current live CKS
	 *
	 * @return the current CSK alias
	 * @throws CAMCryptoException
	 *             thrown if current alias could not be retrieved
	 */
	public byte[] getCurrentCSKAlias() throws CAMCryptoException
	{
		// The alias is cached until the next load. While no current CSK exists the flag stays set,
		// so every call retries getCSK.
		if ( needToUpdateCurrentCSKAlias )
		{
			SecretKey theKey = getCSK();
			if ( theKey != null )
			{
				currentCSKAlias = getCSKAlias(theKey);
				needToUpdateCurrentCSKAlias = false;
			}
		}
		return currentCSKAlias;
	}

	/**
	 * getCSKAlias returns the alias of a given CKS
	 */
	public byte[] getCSKAlias(SecretKey theKey)
	{
		MessageDigest md = null;
		byte[] digest;

		try
		{
			// The alias is the digest of the encoded key under the configured algorithm. Its
			// length equals getCSKAliasLength: for SHA-256, 32 bytes, or 44 Base64 characters.
			md = JcaFactory.getInstance(MessageDigest.class, CAMConfiguration
					.getInstance().getCSKDigestAlgorithm());
			md.reset();
			md.update(theKey.getEncoded());

			digest = md.digest(); // digest from CSK
		} catch (JcaFactory.CouldNotGetInstanceException cngie)
		{
			throw new RuntimeException(
					"CSK digest algorithm does not exist: " //$NON-NLS-1$
							+ CAMConfiguration.getInstance()
									.getCSKDigestAlgorithm(), cngie);
		}
		return digest;

	}

	/**
	 * getCSKAliasLength returns the length in bytes of a CSK alias
	 * 
	 * @throws CAMCryptoException
	 */
	public int getCSKAliasLength() throws CAMCryptoException
	{
		MessageDigest md = null;
		try
		{
			md = JcaFactory.getInstance(MessageDigest.class, CAMConfiguration
					.getInstance().getCSKDigestAlgorithm());
			return md.getDigestLength();
		} catch (JcaFactory.CouldNotGetInstanceException cngie)
		{
			throw new RuntimeException(
					"CSK digest algorithm does not exist: " //$NON-NLS-1$
							+ CAMConfiguration.getInstance()
									.getCSKDigestAlgorithm(), cngie);
		}
	}
	
	/**
	 * getCSKNotSynchronized retrieves a key from the CSK store matching a particular alias
	 *
	 * @param keyAlias The alias that the CSK was associated with when it was stored
	 *
	 * @return SecretKey representing the current CSK, null if a key matching the alias does not exist
	 * @throws CAMCryptoException
	 *             thrown if the key could not be retrieved.
	 */
	private SecretKey getCSKNotSynchronized(String keyAlias)
			throws CAMCryptoException
	{

		// Decrypt password for the ks
		String decPassword = decryptPasswordIfReq();

		SecretKey key = null;

		try
		{
			KeyStore.SecretKeyEntry ske = null;

			// Only the in-memory read holds the read lock. It is released before load because load
			// takes the write lock, and a ReentrantReadWriteLock cannot upgrade a held read lock
			// to a write lock.
			try
			{
				readLock.lock();

				ske = (KeyStore.SecretKeyEntry) bks.getEntry(keyAlias,
						new KeyStore.PasswordProtection(decPassword.toCharArray()) );
			} finally
			{
				readLock.unlock();
			}

			if (ske == null)
			{
				// It is possible that we have just synchronized the CSK store so do a reload
				load();

				try
				{
					readLock.lock();

					ske = (KeyStore.SecretKeyEntry) bks.getEntry(keyAlias,
							new KeyStore.PasswordProtection(decPassword.toCharArray()) );
				} finally
				{
					readLock.unlock();
				}
			}

			if (ske != null)
				key = ske.getSecretKey();
		}
		catch ( KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e)
		{
			throw new CAMCryptoException(e, new Message(
					CamCryptoMessageKeys.could_not_load_key_with_alias, keyAlias, ksFilename));
		}

		return key;
	}

	/**
	 * load loads the keystore from disk.
	 *
	 * @exception CAMCryptoException
	 *                thrown if the keystore could not be loaded
	 */
	private void load() throws CAMCryptoException
	{
		LOGGER.trace("Start loading CSK store");

		// Decrypt password for the ks
		String decPassword = decryptPasswordIfReq();

		// The lock file excludes other processes using the .bks file. The write lock below only
		// guards this process's in-memory keystore.
		lock();

		try
		{
			File f = new File(bksFilename);
			if (f.exists())
			{
				LOGGER.trace("Start loading existing CSK file: "+bksFilename);
				try (FileInputStream fis = new FileInputStream(bksFilename))
				{

					// Load the keystore from the file

					Enumeration<String> aliases = null;
					ArrayList<String> keyAliases = new ArrayList<String>();

					try
					{
						// bks.load replaces the whole in-memory contents, so readers must be shut
						// out while it runs.
						writeLock.lock();

						bks.load(fis, decPassword.toCharArray());
						aliases = bks.aliases();
					}
					finally
					{
						writeLock.unlock();
					}

					// Collect the aliases for logging
					while (aliases.hasMoreElements())
					{
						String alias = aliases.nextElement();
						keyAliases.add(alias);
					}

					LOGGER.trace("Completed loading CSK file: "+bksFilename+", CSK aliases are: "+keyAliases.toString());
				}
			}
			else
			{
				LOGGER.trace("Start initializing CSK store");
				// Initialize a new one
				try
				{
					writeLock.lock();

					// A missing file gives an empty store that exists only in memory until save
					// writes it.
					bks.load(null, null);
				}
				finally
				{
					writeLock.unlock();
				}
				LOGGER.trace("Completed initializing CSK store");
			}

			// we'll need to run a new query later to get the current CSK alias
			needToUpdateCurrentCSKAlias = true;

		}
		catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e)
		{
			throw new CAMCryptoException(e, new Message(
					CamCryptoMessageKeys.could_not_load_keystore, bksFilename));
		} finally
		{
			unlock();
		}
		LOGGER.trace("Completed loading CSK store");
	}

	/**
	 * lock locks the keystore lock file for updating.
	 *
	 * @exception CAMCryptoException
	 *                thrown if could not acquire lock
	 */
	private void lock() throws CAMCryptoException
	{

		try
		{
			// A fresh CAMLockFile is created on every call. unlock clears the field after a
			// successful release.
			ksLock = new CAMLockFile(ksLockFilename);
			ksLock.lock();
		} catch (IOException ioe)
		{

			// Cleanup in case locker is not retained.
			if (ksLock != null)
				unlock();

			throw new CAMCryptoException(ioe, new Message(
					CamCryptoMessageKeys.could_not_acquire_keystore_lock, ksLockFilename));
		}
	}

	/**
	 * save saves the keystore to disk.
	 *
	 * @exception CAMCryptoException
	 *                thrown if the keystore could not be saved.
	 */
	private void save() throws CAMCryptoException
	{
		// Decrypt password for the ks
		String decPassword = decryptPasswordIfReq();

		lock();

		try
		{
			// store only reads the in-memory keystore, so a read lock is enough, while the file
			// lock excludes other processes. FileOutputStream truncates the file before the new
			// contents are written.
			readLock.lock();

			try (FileOutputStream fos = new FileOutputStream(bksFilename)) {
				bks.store(fos, decPassword
						.toCharArray());
			}
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			throw new CAMCryptoException(e, new Message(
					CamCryptoMessageKeys.could_not_store_keystore, bksFilename));
		} finally {
			readLock.unlock();
			unlock();
		}
	}

	/**
	 * storeCSK stores a new CSK into the keystore.
	 *
	 * @param key
	 *            The new CSK to store.
	 * @param isCurrentCSK If true this is the new CSK, if false just add CSK into the bks
	 *
	 * @throws CAMCryptoException
	 *             thrown if the new CSK could not be stored.
	 */
	public void storeCSK(SecretKey key, boolean isCurrentCSK)
			throws CAMCryptoException {

		// Decrypt password for the ks
		String decPassword = decryptPasswordIfReq();

		String cskAlias = null;
		// The current key always goes under "csk" and replaces the previous current key. Any other
		// key goes under the lowercase Base64 of its digest, the form getCSK(byte[]) looks up.
		if (isCurrentCSK) {
			cskAlias = CURRENT_CSK_ALIAS;
		} else {
			try {
				cskAlias = new String(Base64.encodeBase64(getCSKAlias(key)),
						"UTF-8").toLowerCase(); //$NON-NLS-1$
			} catch (UnsupportedEncodingException e) {
				throw new CAMCryptoException(e, new Message(
						CamCryptoMessageKeys.could_not_store_key_with_alias, "<null>", //$NON-NLS-1$
						bksFilename));
			}
		}

		try {
			// The entry is set under the write lock, which is released before save takes the read
			// lock and the file lock itself.
			writeLock.lock();

			// Now save the CSK in the keystore under the chosen alias
			bks.setEntry(cskAlias, new KeyStore.SecretKeyEntry(key),
					new KeyStore.PasswordProtection(decPassword.toCharArray()));
		} catch (KeyStoreException e) {
			throw new CAMCryptoException(e, new Message(
					CamCryptoMessageKeys.could_not_store_key_with_alias,
					cskAlias, bksFilename));
		} finally {
			writeLock.unlock();
		}

		save(); // Saves the keystore file
	}

	/**
	 * unlock unlocks the keystore lock file for updating.
	 *
	 * @exception CAMCryptoException
	 *                thrown if keystore could not be unlocked
	 */
	private void unlock() throws CAMCryptoException
	{

		try
		{
			// ksLock is cleared only after a successful release; a failure leaves it set.
			ksLock.unlock();
		} catch (IOException ioe)
		{
			throw new CAMCryptoException(ioe, new Message(
					CamCryptoMessageKeys.could_not_unlock_keystore_lock,
					ksLockFilename));
		}

		ksLock = null;
	}
}
