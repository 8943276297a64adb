package com.ibm.bi.platform.commons.crypto.internal.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.bi.platform.commons.crypto.internal.utils.IJVMEnvironment;
import com.ibm.bi.platform.commons.crypto.internal.utils.JVMEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Function;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;

/**
 * Stored passwords (keystore and trust store passwords in the configuration) are Base64 tokens
 * naming the system-key cipher that made them; decryption picks that cipher from the token.
 */
class SystemKeyCryptoSessionTest
{
	@Test
	void decryptsTokensOfEachCipherType() throws Exception
	{
		IJVMEnvironment env = new JVMEnvironment(null, "Norbevia");
		for (Function<IJVMEnvironment, SPSCipher> cipher : Arrays.<Function<IJVMEnvironment, SPSCipher>>asList(
				SPSCipherDESwParity::new, SPSCipherAES::new, SPSCipherAESjava::new))
		{
			byte[] token = SystemKeyCryptoSession.encryptData("NoPassWordSet".getBytes(StandardCharsets.UTF_8), cipher.apply(env));
			byte[] clear = SystemKeyCryptoSession.decryptData(Base64.encodeBase64(token), env);
			assertEquals("NoPassWordSet", new String(clear, StandardCharsets.UTF_8));
		}
	}
}
