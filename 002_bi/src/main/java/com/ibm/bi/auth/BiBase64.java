package com.ibm.bi.auth;

import java.io.ByteArrayOutputStream;

/**
 * Standard Base64 alphabet with '=' padding. Encoding inserts no line breaks.
 */
public class BiBase64 {

	private static final String encTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private static final char padchar = '=';
	/**
	 * 'A' needs no entry because unset slots hold 0, which is its value. Other characters below
	 * 128 outside the alphabet also read as 0.
	 */
	private static final byte[] base64DecodeTable = new byte[128];
	static {
		base64DecodeTable[(byte)'+'] = 62;
		base64DecodeTable[(byte)'/'] = 63;
		base64DecodeTable[(byte)'0'] = 52;
		base64DecodeTable[(byte)'1'] = 53;
		base64DecodeTable[(byte)'2'] = 54;
		base64DecodeTable[(byte)'3'] = 55;
		base64DecodeTable[(byte)'4'] = 56;
		base64DecodeTable[(byte)'5'] = 57;
		base64DecodeTable[(byte)'6'] = 58;
		base64DecodeTable[(byte)'7'] = 59;
		base64DecodeTable[(byte)'8'] = 60;
		base64DecodeTable[(byte)'9'] = 61;
		base64DecodeTable[(byte)'B'] = 1;
		base64DecodeTable[(byte)'C'] = 2;
		base64DecodeTable[(byte)'D'] = 3;
		base64DecodeTable[(byte)'E'] = 4;
		base64DecodeTable[(byte)'F'] = 5;
		base64DecodeTable[(byte)'G'] = 6;
		base64DecodeTable[(byte)'H'] = 7;
		base64DecodeTable[(byte)'I'] = 8;
		base64DecodeTable[(byte)'J'] = 9;
		base64DecodeTable[(byte)'K'] = 10;
		base64DecodeTable[(byte)'L'] = 11;
		base64DecodeTable[(byte)'M'] = 12;
		base64DecodeTable[(byte)'N'] = 13;
		base64DecodeTable[(byte)'O'] = 14;
		base64DecodeTable[(byte)'P'] = 15;
		base64DecodeTable[(byte)'Q'] = 16;
		base64DecodeTable[(byte)'R'] = 17;
		base64DecodeTable[(byte)'S'] = 18;
		base64DecodeTable[(byte)'T'] = 19;
		base64DecodeTable[(byte)'U'] = 20;
		base64DecodeTable[(byte)'V'] = 21;
		base64DecodeTable[(byte)'W'] = 22;
		base64DecodeTable[(byte)'X'] = 23;
		base64DecodeTable[(byte)'Y'] = 24;
		base64DecodeTable[(byte)'Z'] = 25;
		base64DecodeTable[(byte)'a'] = 26;
		base64DecodeTable[(byte)'b'] = 27;
		base64DecodeTable[(byte)'c'] = 28;
		base64DecodeTable[(byte)'d'] = 29;
		base64DecodeTable[(byte)'e'] = 30;
		base64DecodeTable[(byte)'f'] = 31;
		base64DecodeTable[(byte)'g'] = 32;
		base64DecodeTable[(byte)'h'] = 33;
		base64DecodeTable[(byte)'i'] = 34;
		base64DecodeTable[(byte)'j'] = 35;
		base64DecodeTable[(byte)'k'] = 36;
		base64DecodeTable[(byte)'l'] = 37;
		base64DecodeTable[(byte)'m'] = 38;
		base64DecodeTable[(byte)'n'] = 39;
		base64DecodeTable[(byte)'o'] = 40;
		base64DecodeTable[(byte)'p'] = 41;
		base64DecodeTable[(byte)'q'] = 42;
		base64DecodeTable[(byte)'r'] = 43;
		base64DecodeTable[(byte)'s'] = 44;
		base64DecodeTable[(byte)'t'] = 45;
		base64DecodeTable[(byte)'u'] = 46;
		base64DecodeTable[(byte)'v'] = 47;
		base64DecodeTable[(byte)'w'] = 48;
		base64DecodeTable[(byte)'x'] = 49;
		base64DecodeTable[(byte)'y'] = 50;
		base64DecodeTable[(byte)'z'] = 51;
	}

	/*
		Encode the passed byte array.
		@param  buf   The byte array to encode.
		@return   The Base64 encoded version of buf.
	*/

	public static String encode(byte[] buf) {
		// Each pass consumes up to three bytes and emits exactly four characters, so the output
		// length is ceil(size/3)*4. Example: the single byte 0x4D gives "TQ==".
		int c = 0;			// Actual characters
		int size = buf.length;
		// This is a capacity hint only. It is one group larger than needed when size is a multiple
		// of 3.
		int rsize = (size/3 + 1) * 4;
		StringBuffer ret = new StringBuffer(rsize);

		for (int i = 0; i < size; i++) {
			// first 6 bits of first character
			c = (buf[i]>>2) & 0x3f;			// top 6 bits of first byte
			ret.append(encTable.charAt(c));		// and encode!

			// final bits of first, plus four bits of next one
			c = (buf[i]<<4) & 0x30;		// Lower two bits
			if (++i < size) c |= (buf[i]>>4) & 0xf;	// top 4 bits of second

			ret.append(encTable.charAt(c));		// encode!

			if (i < size) {
				c = (buf[i]<<2) & 0x3c;		// 4 lowest bits to encode
				if (++i < size) {
					c |= (buf[i]>>6) & 3;	// top 2 bits of third
				}
				ret.append(encTable.charAt(c));	// Encode!
			} else {
				i++;
				ret.append(padchar);
			}

			if (i < size) {
				c = buf[i] & 0x3f;		// lower 6 bits of third
				ret.append(encTable.charAt(c));
			} else {
				ret.append(padchar);
			}
		}
		return ret.toString();
	}

	/*
		Decode the passed string; returns the string's raw bytes if it is not valid Base64.
	*/
	public static byte[] decode(String str)
	{
		// Input whose length is not a multiple of 4 comes back as its raw bytes in the platform
		// default charset. Empty input decodes to an empty array.
		int len = str.length();
		if (len % 4 != 0) {
			return str.getBytes();
		}

		byte decodetable[] = base64DecodeTable;
		int rsize = (len/4 + 1) * 3;
		ByteArrayOutputStream ret = new ByteArrayOutputStream(rsize);
		try{			
			// Each pass reads four characters, and i advances inside the body as well as in the
			// for header. A '=' in the third or fourth place ends decoding after one or two bytes
			// of that group. Example: "TQ==" gives 19 and 16, so (19<<2)|(16>>4) = 0x4D.
			for (int i = 0; i < len; i++) {
				// A char above 127 casts to a negative index. The resulting exception falls into
				// the catch below, which returns the raw bytes.
				int c = decodetable[(byte)str.charAt(i++)];		//first 6 bits in a

				int c1 = decodetable[(byte)str.charAt(i++)];
				c = ((c << 2) & 0xfc) | ((c1 >> 4) & 0x3);		//first 6 bits, 2 from the next 6 bits
				ret.write((byte)c);					//write it out
				if (str.charAt(i) == padchar) break;			//if we had 1 more char, OK, else we keep going

				c = decodetable[(byte)str.charAt(i++)];
				c1 = ((c1 << 4) & 0xf0) | ((c >> 2) & 0xf);		//2 bits from the second + next 4 bits
				ret.write((byte)c1);					//write it out
				if (str.charAt(i) == padchar) break;			//if we had 1 more char, ok, else we keep going

				c1 = decodetable[(byte)str.charAt(i)];
				c = ((c << 6) & 0xc0) | (c1 & 0x3f);			//last 2 bits from the 3rd char + next 6 bits
				ret.write((byte)c);
			}

			return ret.toByteArray();
		}
		catch(Exception ex){			
		}
		return str.getBytes();
	}
}
