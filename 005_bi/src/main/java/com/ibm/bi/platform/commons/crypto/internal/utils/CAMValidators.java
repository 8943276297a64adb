/*
 * Provides validators for private key length, key pair matching, certificate validity and PKIX
 * certificate chains, each returning a ValidatorResult that pairs a validity flag with failure
 * messages. Minimum key lengths and signature algorithms come from CryptoParams. The chain
 * validator is built per trust-anchor key store by a factory method. Checked CAMCryptoException
 * failures become invalid results with a message, not exceptions.
 */
package com.ibm.bi.platform.commons.crypto.internal.utils;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.CAMCryptoRuntimeException;
import com.ibm.bi.platform.commons.crypto.CamCryptoMessageKeys;
import com.ibm.bi.platform.commons.crypto.internal.keystore.CAMKeyStore;
import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAKey;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class CAMValidators {
	
	/**
	 * Compares the key size with the per-algorithm minimum from CryptoParams; for example, with a
	 * minimum of 2048 and a 1024-bit RSA modulus, the result is invalid with a message carrying
	 * RSA, 2048 and 1024.
	 */
	public final static Validator<PrivateKey> PRIVATE_KEY_MIN_LENGTH_VALIDATOR = (privateKey) -> {
		String keyCryptoAlgorithm = privateKey.getAlgorithm().toLowerCase();
		
		switch (keyCryptoAlgorithm) {
		case "rsa":
			int RSA_PRIVATE_KEY_MIN_LENGTH = CryptoParams.getInstance().minKeyLength("rsa");
			
			// RSA size is the bit length of the modulus, read through the RSAKey interface.
			int actualKeyLength = ((RSAKey)privateKey).getModulus().bitLength();

			boolean isValid = (actualKeyLength >= RSA_PRIVATE_KEY_MIN_LENGTH);
			
			List<Message> messages = isValid? null : Arrays.asList(
					CamCryptoMessageKeys.key_length_not_valid.buildMessage(
							"RSA", RSA_PRIVATE_KEY_MIN_LENGTH, actualKeyLength));
			
			return new Validator.ValidatorResult(isValid, messages);
			
		case "ec":
			int EC_PRIVATE_KEY_MIN_LENGTH = CryptoParams.getInstance().minKeyLength("ec");
			
			// EC size is the bit length of the curve order n, which does not depend on the
			// value of the private scalar S.
			actualKeyLength = ((ECPrivateKey)privateKey).getParams().getOrder().bitLength();
			isValid = (actualKeyLength >= EC_PRIVATE_KEY_MIN_LENGTH);
			messages = isValid ? null : Arrays.asList(
					CamCryptoMessageKeys.key_length_not_valid.buildMessage(
							"EC", EC_PRIVATE_KEY_MIN_LENGTH, actualKeyLength));
			return new Validator.ValidatorResult(isValid, messages);
		
		// Any algorithm other than RSA or EC is reported invalid with an unsupported-algorithm
		// message naming the lowercased algorithm.
		default:
			return new Validator.ValidatorResult(false, 
					Arrays.asList(CamCryptoMessageKeys.crypto_algorithm_not_supported.buildMessage(
							keyCryptoAlgorithm, 
							"length verification")));
		}
	};
	
	/**
	 * Checks that the keys belong together by signing a fixed message with the private key and
	 * verifying it with the public key.
	 */
	public final static Validator<KeyPair> KEY_PAIR_MATCH_VALIDATOR = (KeyPair keyPair) -> {
		boolean isValid = false;
		Message message = null;
		
		PrivateKey privateKey = keyPair.getPrivate();
		PublicKey publicKey = keyPair.getPublic();

		// Lowercasing both names makes the comparison case-insensitive; differing algorithms fail
		// with the key pair problem message without any signing.
		if (privateKey.getAlgorithm().toLowerCase().equals(
				publicKey.getAlgorithm().toLowerCase())) {
			try {
				switch (privateKey.getAlgorithm().toLowerCase()) {
				case "rsa":
					isValid = signatureBasedKeyPairVerification(
							privateKey, publicKey,
							CryptoParams.getInstance().signatureAlgorithm("RSA"));
					break;
				case "ec":
					isValid = signatureBasedKeyPairVerification(
							privateKey, publicKey, 
							CryptoParams.getInstance().signatureAlgorithm("EC"));
					break;
				default:
					message = new Message(CamCryptoMessageKeys.crypto_algorithm_not_supported, 
							privateKey.getAlgorithm().toLowerCase(), "KeyPair matching validation");
				}
			} catch (CAMCryptoException e) {
				// A signing failure wrapped by the helper becomes an invalid result here instead
				// of propagating.
				message = new Message(CamCryptoMessageKeys.keypair_validation_problem);
			}
		} else {
			message = new Message(CamCryptoMessageKeys.keypair_validation_problem);
		}
		
		// If verification just returns false, no message was set, so the result is invalid without
		// an explanation.
		return new Validator.ValidatorResult(isValid, GenericUtils.buildListSafely(message));
	};

	public final static Validator<java.security.cert.Certificate> CERTIFICATE_VALIDATOR = (certificate) -> {
		boolean certValid = CertificatesUtils.isCertValid(certificate);
		Message message = null;
		 
		if (!certValid) {
			// Each certificate detail that cannot be read as an X509Certificate field falls back
			// to an underscore in the expiry message.
			message = CamCryptoMessageKeys.certificate_has_expired.buildMessage(
				GenericUtils
					.supplierToOptional(() -> ((X509Certificate)certificate).getSubjectX500Principal().getName())
					.orElse("_"),
				GenericUtils
					.supplierToOptional(() -> ((X509Certificate)certificate).getNotBefore().toString())
					.orElse("_"),
				GenericUtils
					.supplierToOptional(() -> ((X509Certificate)certificate).getNotAfter().toString())
					.orElse("_"),
				Constants.CERTS_VALIDATION_REFERENCE_DATE.toString());
		}
			
		return new Validator.ValidatorResult(certValid, GenericUtils.buildListSafely(message));
		};

	// helpers
	private static boolean signatureBasedKeyPairVerification(
			PrivateKey privateKey, PublicKey publicKey,
			String signatureAlgorithm) throws CAMCryptoException {
		
		// One Signature object signs and then is re-initialised to verify the same bytes, so the
		// outcome depends only on whether the keys correspond.
		try {
			byte[] msg = "ENIGMA".getBytes("UTF-8");
	
			// sign with private key and verify with public key
			Signature signature = JcaFactory.getInstance(
					Signature.class, signatureAlgorithm);
	
			signature.initSign(privateKey);
			signature.update(msg);
	
			byte[] signedEnigma = signature.sign();
	
			signature.initVerify(publicKey);
			signature.update(msg);
	
			return signature.verify(signedEnigma);
		} catch (JcaFactory.CouldNotGetInstanceException | InvalidKeyException 
				| SignatureException | UnsupportedEncodingException e) {
			throw new CAMCryptoException(e, null);
		}
	}
	
	/**
	 * The trust-anchor key store is required non-null when the validator is built, not when it
	 * runs.
	 */
	public static final Validator<java.security.cert.Certificate[]> certificateChainPkixValidator(
			CAMKeyStore trustAnchorsKeyStore) {
		Objects.requireNonNull(trustAnchorsKeyStore);
		
		return (certificates) -> {
			if (certificates!=null && certificates.length > 0) {
			
				X509Certificate[] x509Certificates = Arrays.stream(certificates)
						.map(certificate -> (X509Certificate)certificate)
						.toArray(X509Certificate[]::new);
				
				boolean isPkixValid = false;
				Message message = null;
				try {
					// The first certificate is the one validated and the rest are passed in order
					// as intermediates; trusted certificates are read from the key store on every
					// call.
					isPkixValid = CertificatesUtils.isCertChainPkixValid(
							x509Certificates[0],
							Arrays.stream(x509Certificates).skip(1).collect(Collectors.toList()),
							trustAnchorsKeyStore.getTrustedCertificates());
				} catch (CAMCryptoException e) {
					// Uses the exception's own message key when one can be read, otherwise the
					// generic chain-not-valid key.
					IMessageKey.Param0 messageKey = (IMessageKey.Param0) messageKey(e)
						.orElse(CamCryptoMessageKeys.cert_chain_not_valid);
					message = new Message(messageKey);
				}
				return new Validator.ValidatorResult(isPkixValid, GenericUtils.buildListSafely(message));
			} else {
				// A null or empty chain is thrown as a runtime exception instead of being returned
				// as an invalid result.
				throw new CAMCryptoRuntimeException(new CAMCryptoException(
						CamCryptoMessageKeys.certificate_chain_should_not_be_empty.buildMessage()));
			}
		};
	}
	
	/**
	 * Any Throwable from reading the key is ignored, so an absent or unreadable key yields an
	 * empty Optional.
	 */
	private static Optional<IMessageKey> messageKey(CAMCryptoException e) {
		IMessageKey messageKey = null;
		try {
			messageKey = e.getMessageKey();
		} catch (Throwable e1) {
			// swallow
		}
		return Optional.ofNullable(messageKey);
	}
}
