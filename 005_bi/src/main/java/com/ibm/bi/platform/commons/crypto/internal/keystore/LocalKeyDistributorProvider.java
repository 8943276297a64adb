/*
 * Supplies an asymmetric key pair for a requested algorithm from a PKCS#12 keystore kept in the
 * same folder as the configured CAM keystore file, under one fixed alias. engineGetKeyPair opens
 * the store and reuses the stored pair when its algorithm matches. Otherwise it generates a new
 * pair, stores it with a self-signed certificate, saves the store and reads the entry back. A
 * store that fails to load is deleted and opened once more. Each returned pair is identified by
 * the Base64 SHA-256 digest of its public key encoding.
 */
package com.ibm.bi.platform.commons.crypto.internal.keystore;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;
import com.ibm.bi.platform.commons.crypto.JCAMCryptoConfiguration;
import com.ibm.bi.platform.commons.crypto.api.CAMKeyPair;
import com.ibm.bi.platform.commons.crypto.api.Parameters;
import com.ibm.bi.platform.commons.crypto.internal.utils.CryptoParams;
import com.ibm.bi.platform.commons.crypto.internal.utils.JcaFactory;
import com.ibm.bi.platform.commons.crypto.internal.utils.KeysAndCertsGenerator;

import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Optional;
import java.util.stream.Stream;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalKeyDistributorProvider extends KeyDistributor.KeyDistributorSpi {
	public static class Config {
		/**
		 * Set once by the static block below; for example, a keystore file at /data/conf/cam.ks
		 * gives /data/conf/distributorKeyStore.p12.
		 */
		public static String localDistributorKeyStorePath;
		/**
		 * Read from configuration once, when the class initialises, so later configuration changes
		 * are not reflected in this field.
		 */
		public static char[] localDistributorKeyStorePassword = (
				JCAMCryptoConfiguration.getProvider().getCSKPathPassword()
				).toCharArray();

		static {
			String jksKeyStoreLocation = JCAMCryptoConfiguration.getProvider().getCamKeystoreFile();
			String keyStoresFolder = new File(jksKeyStoreLocation).getParent();
			localDistributorKeyStorePath = keyStoresFolder + File.separator + "distributorKeyStore.p12";
		}

	}
	/**
	 * The store keeps only this one entry; a pair for another algorithm is written under this same
	 * alias.
	 */
	private static final String keyPairEntryAlias = "default";

	private static final Logger LOGGER = LoggerFactory.getLogger(KeyDistributor.class);
	/**
	 * Algorithms compare case-insensitively, so a stored RSA pair serves a request for rsa. Any
	 * other algorithm triggers generation with the key length CryptoParams gives for it.
	 */
	@Override
	public CAMKeyPair engineGetKeyPair(String algorithm) throws CAMCryptoException {
		CAMKeyStore localKeyStore = localKeyStore();
		Optional<CAMKeyPair> mayBeKeyPair = keyPairFromLocalKeyStore(localKeyStore);
		if (isKeyPairWithRequestedAlgorithmPresent(algorithm, mayBeKeyPair)) {
			return mayBeKeyPair.get();
		} else {
			KeyPair keyPair = KeysAndCertsGenerator.newKeyPair(algorithm, CryptoParams.getInstance().keyLength(algorithm));
			persistKeyPairToLocalKeyStore(keyPair, localKeyStore);
			// The result is read back from the store instead of wrapping keyPair directly, so it
			// is built from the persisted key and certificate, just as later calls will see it. An
			// empty read ends in a CAMCryptoException.
			return keyPairFromLocalKeyStore(localKeyStore).orElseThrow(
					() -> new CAMCryptoException(CamCryptoMessageKeys.could_not_retrieve_key_from_distributor.buildMessage()));
		}
	}

	@Override
	public CAMKeyPair engineGetKeyPair(String algorithm, Parameters params) {
		// Requests with parameters are not supported; every call throws.
		throw new UnsupportedOperationException();
	}

	private CAMKeyStore localKeyStore() throws CAMCryptoException {
		CAMKeyStore localKeyStore = null;
		try {
			localKeyStore = CAMKeyStore.newInstance(
					"pkcs12", Config.localDistributorKeyStorePath, Config.localDistributorKeyStorePassword
					);
		} catch (CAMCryptoException e) {
			// Recovery path: the file is removed so the second newInstance call starts without it.
			// A failure to delete or to load again is reported as could_not_load_keystore, with
			// the cause attached.
			LOGGER.error("couldn't load the existing key store due to file corruption or wrong password", e);
			// delete the keystore
			try {
				LOGGER.info("trying to delete the current local distributor keystore {}", Config.localDistributorKeyStorePath);
				FileUtils.forceDelete(new File(Config.localDistributorKeyStorePath));
			} catch (IOException ioException) {
				LOGGER.error("couldn't delete the local distributor keystore", ioException);
				throw new CAMCryptoException(ioException,
						CamCryptoMessageKeys.could_not_load_keystore.buildMessage(Config.localDistributorKeyStorePath));
			}
			// retry the operation
			try {
				LOGGER.info("trying to load the local distributor keystore {} again", Config.localDistributorKeyStorePath);
				localKeyStore = CAMKeyStore
						.newInstance("pkcs12", Config.localDistributorKeyStorePath, Config.localDistributorKeyStorePassword);
			} catch (CAMCryptoException e2) {
				throw new CAMCryptoException(e2,
						CamCryptoMessageKeys.could_not_load_keystore.buildMessage(Config.localDistributorKeyStorePath));
			}
		}
		// Covers newInstance returning null without throwing.
		if (localKeyStore == null) {
			throw new CAMCryptoException(
					CamCryptoMessageKeys.could_not_load_keystore.buildMessage(Config.localDistributorKeyStorePath));
		}
		return localKeyStore;
	}

	private Optional<CAMKeyPair> keyPairFromLocalKeyStore(CAMKeyStore localKeyStore) throws CAMCryptoException {
		PrivateKey privateKey = localKeyStore.getPrivateKey(keyPairEntryAlias);
		Certificate certificate = localKeyStore.getTargetCertificate(keyPairEntryAlias);
		// Both the private key and its certificate must be present; the public key is taken from
		// the certificate.
		if (privateKey != null && certificate != null) {
			return Optional.of(
					new CAMKeyPair(uniqueId(certificate.getPublicKey()), privateKey.getAlgorithm(), privateKey, certificate.getPublicKey())
					);
		} else {
			return Optional.empty();
		}
	}

	private boolean isKeyPairWithRequestedAlgorithmPresent(String algorithm, Optional<CAMKeyPair> persistedKeyPair) {
		return persistedKeyPair.isPresent() &&
				persistedKeyPair.get().algorithm.toLowerCase().equals(algorithm.toLowerCase());
	}

	private void persistKeyPairToLocalKeyStore(KeyPair keyPair, CAMKeyStore localKeyStore) throws CAMCryptoException {
		X509Certificate publicKeySelfSignedCert = KeysAndCertsGenerator.selfSignedCertificate(
				new X500Principal("CN=distribution.norbevia.ibm, OU=Norbevia, O=IBM, C=CA"),
				keyPair.getPrivate(),
				keyPair.getPublic(),
				CryptoParams.getInstance().signatureAlgorithm(keyPair.getPrivate().getAlgorithm()),
				933
				);
		localKeyStore.addPrivateKeyWithCertChain(keyPairEntryAlias,
				keyPair.getPrivate(),
				Stream.of(publicKeySelfSignedCert).toArray(X509Certificate[]::new));
		localKeyStore.persist();
	}

	/**
	 * The encoded public key is hashed with SHA-256 to 32 bytes, which Base64 turns into a
	 * 44-character identifier.
	 */
	private String uniqueId(PublicKey publicKey) throws CAMCryptoException {
		try {
			MessageDigest messageDigest =
					JcaFactory.getInstance(MessageDigest.class, "SHA-256");
			byte[] publicKeyHash = messageDigest.digest(publicKey.getEncoded());
			return Base64.getEncoder().encodeToString(publicKeyHash);
		} catch (JcaFactory.CouldNotGetInstanceException e) {
			throw new CAMCryptoException(e, CamCryptoMessageKeys.crypto_algorithm_not_supported
					.buildMessage("SHA-256", "message digest"));
		}
	}
}
