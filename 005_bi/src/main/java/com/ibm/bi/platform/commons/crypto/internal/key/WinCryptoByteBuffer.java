package com.ibm.bi.platform.commons.crypto.internal.key;

import com.ibm.bi.platform.commons.crypto.internal.utils.JcaFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

/**
 * Derives key bytes from the machine's Windows SID, read through wmic, so a machine gets the same
 * bytes for as long as its SID stays the same.
 */
public final class WinCryptoByteBuffer extends CryptoByteBuffer {

	/**
	 * Returns 16 bytes from the MD5 digest of the machine SID
	 * 
	 * @return 16 bytes
	 */
	@Override
	public byte[] getByteBuffer2(int index) {

		byte[] buffer = null;

		String buf = getSID();

		// Now we have the sid running on the machine
		byte[] sidValue = convertSidToBytes(buf);
		try {

			MessageDigest md5 = JcaFactory
					.getInstance(MessageDigest.class, "MD5"); //$NON-NLS-1$
			// MD5 yields exactly 16 bytes from the 20-byte SID layout, so no truncation is needed
			// here.
			buffer = md5.digest(sidValue);

		} catch (JcaFactory.CouldNotGetInstanceException e) {
			throw new RuntimeException(
					"getByteBuffer2: Cannot find MD5 message digest", e); //$NON-NLS-1$
		}

		return buffer;
	}

	/**
	 * Returns the first 16 bytes of the SHA-256 digest of the machine SID
	 * 
	 * @return 16 bytes
	 */
	@Override
	public byte[] getByteBuffer3(int index) {

		byte[] bbuff = null;

		String buf = getSID();

		// Now we have the sid running on the machine
		byte[] sidValue = convertSidToBytes(buf);

		try {

			MessageDigest dig = JcaFactory.getInstance(MessageDigest.class,
					"SHA256"); //$NON-NLS-1$
			bbuff = dig.digest(sidValue);

		} catch (JcaFactory.CouldNotGetInstanceException e) {
			throw new RuntimeException(
					"getByteBuffer3: Cannot find SHA-256 message digest", e); //$NON-NLS-1$
		}

		// SHA-256 yields 32 bytes; only the first 16 are kept, matching the length of
		// getByteBuffer2.
		return Arrays.copyOfRange(bbuff, 0, 16);
	}

	/**
	 * Prefers the local administrator SID. Without one, a domain controller (DomainRole 4 or 5)
	 * falls back to the first local group SID, and any other role throws. Returns null if no
	 * DomainRole line is read.
	 */
	private static String getSID() {

		String buf = getAdminUserSID();
		if (buf == null) {

			List<String> command = Arrays.asList(new String[] { "wmic", //$NON-NLS-1$
					"computersystem", "get", "domainRole", "/value" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			try (BufferedReader br = CryptoByteBuffer
					.executeSystemCommand(command)) {

				String s;

				while ((s = br.readLine()) != null) {
					// All whitespace is stripped, including padding and carriage returns in wmic
					// output, so the prefix and suffix tests can match.
					String s2 = s.replaceAll("\\s", ""); //$NON-NLS-1$ //$NON-NLS-2$
					if (s2.startsWith("DomainRole=")) { //$NON-NLS-1$
						int index = -1;
						if ((index = s2.indexOf("=")) != -1) { //$NON-NLS-1$
							// A non-numeric role value throws NumberFormatException.
							int val = Integer.parseInt(s2.substring(index + 1));

							// Domain roles 4 and 5 are domain controllers
							if (val == 4 || val == 5)
								buf = getLocalGroupSID();
							else {
								throw new RuntimeException(
										"getSID: System is not a DC but could not find local admin account"); //$NON-NLS-1$
							}
						}
					}
				}
			} catch (IOException e) {
				throw new RuntimeException(
						"getSID: IO exception when parsing command output", e); //$NON-NLS-1$
			}
		}

		return buf;
	}

	private static String getLocalGroupSID() {

		String buf = null;

		List<String> command = Arrays
				.asList(new String[] { "wmic", //$NON-NLS-1$
						"group", "where", "(LocalAccount='TRUE')", "get", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						"sid" }); //$NON-NLS-1$
		try (BufferedReader br = CryptoByteBuffer.executeSystemCommand(command)) {

			String s;

			while ((s = br.readLine()) != null) {

				String s2 = s.replaceAll("\\s", ""); //$NON-NLS-1$ //$NON-NLS-2$
				if (s2.startsWith("S-1-5-21")) { //$NON-NLS-1$

					// Take the first local group SID of the form
					// S-1-5-21-<sub authorities>-<group id>

					buf = s2;
					break;
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(
					"getLocalGroupSID: IO exception when parsing command output", e); //$NON-NLS-1$
		}

		return buf;
	}

	private static String getAdminUserSID() {

		String buf = null;

		List<String> command = Arrays
				.asList(new String[] { "wmic", //$NON-NLS-1$
						"useraccount", "where", "(LocalAccount='TRUE')", "get", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						"sid" }); //$NON-NLS-1$
		try (BufferedReader br = CryptoByteBuffer.executeSystemCommand(command)) {

			String s;

			while ((s = br.readLine()) != null) {

				String s2 = s.replaceAll("\\s", ""); //$NON-NLS-1$ //$NON-NLS-2$
				if (s2.startsWith("S-1-5-21-") && s2.endsWith("-500")) { //$NON-NLS-1$ //$NON-NLS-2$

					// The local administrator account has a SID of the form
					// S-1-5-21-<sub authorities>-500

					buf = s2;
					break;
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(
					"getAdminUserSID: IO exception when parsing command output", e); //$NON-NLS-1$
		}

		return buf;
	}

	/**
	 * Expects exactly eight dash-separated parts. Writes five little-endian 4-byte values: 21,
	 * parts 4 to 6, then 500. The last part is ignored, so a group SID gives the same layout as an
	 * administrator SID. Example: "S-1-5-21-11-22-33-1001" gives 15 00 00 00 0B 00 00 00 16 00 00
	 * 00 21 00 00 00 F4 01 00 00.
	 */
	private static byte[] convertSidToBytes(String buf) {

		byte[] sidValue = new byte[20];

		String[] result = buf.split("-"); //$NON-NLS-1$
		if (result.length == 8) {

			// Five 4-byte values: 21, the three machine sub authorities
			// and the administrator relative id

			convertLongToBytes(sidValue, 0, 21);

			// Slot i takes part i+3, so slots 1 to 3 hold parts 4 to 6.
			for (int i = 1; i < 4; i++) {
				long value = Long.parseLong(result[i + 3].replaceAll("\\s", "")); //$NON-NLS-1$ //$NON-NLS-2$
				convertLongToBytes(sidValue, i, value);
			}

			// Make it the administrator account by adding the 'relative id'
			convertLongToBytes(sidValue, 4, 500); // 500 is the RID for the administrator account
		}
		else {
			throw new RuntimeException("convertSidToBytes: Incorrect components in SID"); //$NON-NLS-1$
		}

		return sidValue;
	}

	/**
	 * Writes bytes index*4 to index*4+3. Only the low 32 bits of value survive.
	 */
	private static void convertLongToBytes(byte[] sidValue, int index, long value) {

		// Little-endian 4-byte value
		sidValue[index * 4 + 3] = (byte) (value >> 24);
		sidValue[index * 4 + 2] = (byte) (value >> 16);
		sidValue[index * 4 + 1] = (byte) (value >> 8);
		sidValue[index * 4] = (byte) value;
	}
}
