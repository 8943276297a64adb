/*
 * Builds the transaction header for one hop of a call chain. It parses an incoming value into
 * root, parent and current ids, keeps the incoming root, moves the incoming current id into the
 * parent slot and creates a fresh current id. The three ids live in the ids array. getElements
 * turns them into named header elements and getValue joins those back into the header string, so
 * callers that copy the elements into the MDC or forward the value pass the chain on.
 */
package com.ibm.bi.logging.glug.support;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HeaderElement;
import org.apache.http.ParseException;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHeaderElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * wraps up the X-CA-Transaction header
 *
 */
public class BITransactionHeader extends BasicHeader {
	private static final Logger LOGGER = LoggerFactory.getLogger(BITransactionHeader.class);
	private static final long serialVersionUID = -5359515380565769488L;

	/**
	 * Indexed by ROOT, PARENT and CURRENT; init fills it once and every getter reads it.
	 */
	private String ids[] = null;
	private final String currentID;

	private static final int ROOT = 0;
	private static final int PARENT = 1;
	private static final int CURRENT = 2;

	public BITransactionHeader(String currentValue) {
		super(LoggingConstants.TRANSACTIONHEADERNAME, currentValue);
		currentID = generateTransactionID();
		init();
	}
	
	private void init() {
		ids = new String[3];
		// Calls the parent parser on the raw value, because the overridden getElements would read
		// ids instead; a null value gives no elements.
		final HeaderElement[] currentElements = super.getElements();
		// Elements are taken by position, not by name, and only exactly three count. Example:
		// 'rootId=A, parentId=B, currentId=C' gives root A, parent C and a new current id.
		if (currentElements != null && currentElements.length == 3) {
			ids[BITransactionHeader.ROOT] = currentElements[BITransactionHeader.ROOT].getValue();
			ids[BITransactionHeader.PARENT] = currentElements[BITransactionHeader.CURRENT].getValue();
		} else { // new transaction
			ids[BITransactionHeader.ROOT] = currentID;
			ids[BITransactionHeader.PARENT] = "";
		}
		ids[BITransactionHeader.CURRENT] = currentID;
		LOGGER.debug("new transaction header: {}", getValue());
	}
	
	public boolean isRootTransaction() {
		// True for a chain that started at this hop, because init sets root equal to current and
		// leaves parent empty when there was no valid incoming value.
		return ids[BITransactionHeader.ROOT].equals(ids[BITransactionHeader.CURRENT]) || StringUtils.isEmpty(ids[BITransactionHeader.PARENT]);
	}
	
	public String getValue() {
		final HeaderElement[] elements = getElements();
		// Each element prints as name=value, so the result looks like 'rootId=A, parentId=C,
		// currentId=X', with 'parentId=' for a new transaction.
		return new StringBuilder(elements[ROOT].toString()).append(", ")
			 	.append(elements[PARENT].toString()).append(", ")
			 	.append(elements[CURRENT].toString()).toString();
	}
	
	@Override
	public HeaderElement[] getElements() throws ParseException {
		return new HeaderElement[] { 
					new BasicHeaderElement(LoggingConstants.ROOTID, ids[BITransactionHeader.ROOT]),
					new BasicHeaderElement(LoggingConstants.PARENTID, ids[BITransactionHeader.PARENT]),
					new BasicHeaderElement(LoggingConstants.CURRENTID, ids[BITransactionHeader.CURRENT])
		};
	}
	
    //utility method to generate a new transaction id
	public static String generateTransactionID(){
    	String currentId = "";
    	
    	final String random = java.util.UUID.randomUUID().toString();
        try {
            final TransactionIdDigester td = new TransactionIdDigester();
            currentId = td.getNextID(random);
            LOGGER.debug("currentId generated: {}", currentId);
        }
        catch (Exception e) {
        	LOGGER.error("Fail to initialize transactionIdDigester", e);
        }   
        // Empty if the digester cannot be built; getNextID itself yields null when writing or
        // hashing fails.
        return currentId;
	}

	/**
	 * @return the root id of the transaction chain
	 */
	public String getRootID() {
		return ids[BITransactionHeader.ROOT];
	}
}
