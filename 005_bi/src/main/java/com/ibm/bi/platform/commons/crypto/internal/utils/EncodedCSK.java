/*
 * Holds a secret key with its creation date and converts it to and from a byte blob. Decoding
 * accepts three layouts: a bare 8-byte key; a version-0 layout of a size byte, a date string and
 * an 8-byte key; and a version-1 layout of a version byte followed by a DER sequence of algorithm
 * OID, UTC time and key octets. Encoding always writes the version-1 layout. Two static maps
 * translate between OID strings and algorithm names, and wasInOldFormat records whether decoding
 * took one of the two older paths.
 */
package com.ibm.bi.platform.commons.crypto.internal.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.SimpleTimeZone;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTCTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal utility class to handling new type secret encode/decode, 
 * but capable of recognizing old type encoding.
 * 
 */
public class EncodedCSK {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(EncodedCSK.class);
	
	/**
	 * Used when decoding to turn the stored OID into a JCE algorithm name; both AES OIDs give
	 * plain "AES", so key length is not carried in the name.
	 */
	private static HashMap< String, String > _oid2algMap;
	
	static {
		_oid2algMap = new HashMap< String, String >();
		_oid2algMap.put( "1.2.840.113549.3.7", "DESede" );
		_oid2algMap.put( "1.2.840.113549.3.2", "RC2" );
		_oid2algMap.put( "1.2.840.113549.3.4", "RC4" );
		_oid2algMap.put( "1.3.14.3.2.7", "DES" );
		_oid2algMap.put( "2.16.840.1.101.3.4.1.2", "AES" );
		_oid2algMap.put( "2.16.840.1.101.3.4.1.42", "AES" );
	}

	/**
	 * Used when encoding; "AES" and "AES-128" share one OID, so an AES key of any length other
	 * than 128 or 256 bits gets the same OID as a 128-bit key.
	 */
	private static HashMap< String,String > _alg2oidMap;

	static {
		_alg2oidMap = new HashMap< String, String >();
		_alg2oidMap.put( "3DES", "1.2.840.113549.3.7" );
		_alg2oidMap.put( "DESede", "1.2.840.113549.3.7" );
		_alg2oidMap.put( "RC2", "1.2.840.113549.3.2" );
		_alg2oidMap.put( "RC4", "1.2.840.113549.3.4" );
		_alg2oidMap.put( "ARCFOUR", "1.2.840.113549.3.4" );
		_alg2oidMap.put( "DES", "1.3.14.3.2.7" );
		_alg2oidMap.put( "AES", "2.16.840.1.101.3.4.1.2" );
		_alg2oidMap.put( "AES-128", "2.16.840.1.101.3.4.1.2" );
		_alg2oidMap.put( "AES-256", "2.16.840.1.101.3.4.1.42" );
	}
	private SecretKey _key;
	private Date _date;
	private boolean wasInOldFormat;
	
	/**
	 * creationTime must be non-null, since the trace call invokes toString on it.
	 */
	EncodedCSK(Date creationTime, SecretKey key)
	{
		LOGGER.trace( "EncodedCSK creationTime = " + creationTime.toString() );
		this.wasInOldFormat = false;
		_date = creationTime;
		_key = key;
		LOGGER.trace( "EncodedCSK exiting" );
	}
	
	EncodedCSK(byte[] blob)
					throws IOException {
		LOGGER.trace( "EncodedCSK blob length = " + blob.length );
		// Header bytes are read before the format is chosen; cskLength is what would remain after
		// the two header bytes and the date, e.g. a 22-byte blob with dateSize 12 gives 8.
		byte version = blob[ 0 ];
		byte dateSize = blob[ 1 ];
		int cskLength = blob.length - dateSize - 2;
		
		/*
		Old formats: either a bare 8 byte DES key with no version or date,
		or a version byte of 0, a date string size byte, the date string
		and an 8 byte DES key. Anything else must be the version 1 ASN.1 format.
		*/
		if ( blob.length == 8 )
		{
			// Tested before the version byte, so any 8-byte blob is read as a bare DES key even if
			// it starts with 0 or 1; no date is stored, so the current time is used.
			this.wasInOldFormat = true;
			this._key = new SecretKeySpec( blob, "DES" );
			_date = new Date();
		}
		else
		{
			// Version 0 is recognised only when exactly 8 key bytes remain after the header and
			// the date string.
			if ( version == 0 && cskLength == 8 )
			{
				this.wasInOldFormat = true;
				LOGGER.trace( "Version 0 of the old format" );
				byte  [] rawDate = new byte [ dateSize ];
				byte  [] rawCsk = new byte [ blob.length - dateSize - 2];
				// The date starts at offset 2 and the key begins immediately after it, at dateSize
				// + 2.
				System.arraycopy( blob, 2, rawDate, 0, rawDate.length );
				System.arraycopy( blob, dateSize + 2, rawCsk, 0, rawCsk.length );
				
				//This is old, we know enough about it to know it should use 
				//DES keys.
				_key = new SecretKeySpec( rawCsk, "DES" );
				// Decoded with the platform default charset.
				String dateAsString = new String(rawDate);
				try {
					// A date that does not parse as a US short date-time falls back to the current
					// time instead of rejecting the blob.
					_date = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, Locale.US ).parse( dateAsString );
				} catch (ParseException e) {
					_date = new Date();
				}
			}
			else
			{
				// Any blob matching neither old layout must start with version 1.
				if(version != 1){
					IOException ioe = new IOException("wrong version number");
					LOGGER.trace( "EncodeCSK throwing IOException");
					throw(ioe);
				}
				this.wasInOldFormat = false;
				LOGGER.trace( "New format" );
				// The stream starts at offset 1 so the ASN.1 parser never sees the version byte.
				ASN1InputStream dis = new ASN1InputStream(new ByteArrayInputStream(blob, 1, blob.length-1));
				ASN1Sequence seq = ASN1Sequence.getInstance(dis.readObject());
				// Items are read by position: 0 is the OID, 1 the UTC time (cast directly, so
				// another type throws ClassCastException), 2 the key octets; this order matches
				// getEncoded.
				ASN1ObjectIdentifier algOID = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0));
				ASN1Primitive derObj = seq.getObjectAt(1).toASN1Primitive();
				DERUTCTime creationDate = (DERUTCTime)derObj;
				ASN1OctetString keyBlob = ASN1OctetString.getInstance(seq.getObjectAt(2));
				String algName = _oid2algMap.get(algOID.getId());
		
				//TODO what to do if algName is not present?
		
				_key = new SecretKeySpec(keyBlob.getOctets(), algName);
				try {
					// getAdjustedTime yields 14 digits from year to second followed by "GMT" and
					// an offset; taking 17 characters keeps the digits plus "GMT", which the zzz
					// pattern letters parse.
					SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMddHHmmsszzz");
					simpledateformat.setTimeZone( new SimpleTimeZone( 0, "GMT" ) );
					_date = simpledateformat.parse(creationDate.getAdjustedTime().substring(0, 17));
				} catch ( ParseException e) {
					_date = new Date();
				}		
			}
		}
		LOGGER.trace( "EncodeCSK exiting" );
	}

	/**
	 * True only after the bare 8-byte or version-0 decoding path.
	 */
	boolean getWasInOldFormat()
	{
		return( wasInOldFormat );
	}
	
	/**
	 * @return the creation date
	 */
	Date getCreationDate() {
		return _date;
	}

	/**
	 * @return the key
	 */
	SecretKey getKey() {
		return _key;
	}

	/**
	 * @param date the creation date to set
	 */
	void setCreationDate(Date date) {
		this._date = date;
	}

	/**
	 * @param key the key to set
	 */
	void setKey(SecretKey key) {
		this._key = key;
	}

	/**
	 * Writes the version-1 layout regardless of how the key was read, so re-encoding an old blob
	 * produces the new format.
	 */
	byte[] getEncoded()
			throws IOException
			{
			LOGGER.trace( "getEncoded" );
			String alg = _key.getAlgorithm();
			String oid = null;
			// The AES OID is chosen by key length: 16 bytes is 128 bits and gets the AES-128
			// entry, 32 bytes is 256 bits and gets AES-256, and any other length gets the plain
			// AES entry.
			if (alg.compareTo("AES")==0) {
				if(_key.getEncoded().length*8 == 128) {
					oid = _alg2oidMap.get("AES-128");
				} else if(_key.getEncoded().length*8 == 256) {
					oid = _alg2oidMap.get("AES-256");
				} else {
					oid = _alg2oidMap.get("AES");
				}
			}
			else 
				oid = _alg2oidMap.get(_key.getAlgorithm());
			
			// Other algorithms are looked up directly by name, so aliases such as "3DES" and
			// "DESede" produce the same OID.
			ASN1ObjectIdentifier algOID = new ASN1ObjectIdentifier(oid);
			// DER UTC time holds whole seconds only, so any milliseconds in _date are lost on a
			// round trip.
			DERUTCTime creationDate = new DERUTCTime(_date);
			ASN1OctetString keyBlob = new DEROctetString(_key.getEncoded());
			DEREncodableVector derVector = new DEREncodableVector();
			derVector.add(algOID);
			derVector.add(creationDate);
			derVector.add((ASN1Encodable) keyBlob);
			DERSequence seq = new DERSequence(derVector);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The leading 1 is the version byte that the blob constructor checks at index 0.
			baos.write(1);
			baos.flush();
			DEROutputStream dos = new DEROutputStream(baos);
			dos.writeObject(seq);
			 if ( baos == null || baos.size() == 0 ) {
				LOGGER.trace( "Byte array null or empty" );
			 } else {
				LOGGER.trace( "Returning byte array" );
			 }
			return(baos.toByteArray());
			}
	
	/**
	 * Passes the name through both maps to normalise aliases, e.g. "3DES" gives "DESede" and
	 * "ARCFOUR" gives "RC4"; a name absent from either map gives null.
	 */
	public static String lookupAlg(SecretKey s) {
		String oid = _alg2oidMap.get(s.getAlgorithm());
		String alg = _oid2algMap.get(oid);
		if ( alg == null || alg.length() == 0 )
		{
			LOGGER.trace( "Algorithm is null or empty");
		} else {
			LOGGER.trace( "Returning algorithm " + alg );
		}
		return(alg);
		}
}
