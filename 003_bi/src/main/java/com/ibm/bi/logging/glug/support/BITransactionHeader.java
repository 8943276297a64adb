/*
 * Builds the X-CA-Transaction HTTP header, which links a request to a chain of transactions
 * through root, parent and current IDs. The constructor parses the incoming header value. When
 * that yields exactly three elements, the incoming first and third elements become root and
 * parent; otherwise a new chain starts with this instance as root. Each instance makes a fresh
 * current ID, and getValue and getElements rebuild their output from the ids array rather than
 * from the original text.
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

public class BITransactionHeader extends BasicHeader 
{

	private static final Logger LOGGER = LoggerFactory.getLogger(BITransactionHeader.class);
	private static final long serialVersionUID = -5359515380565769488L;

	private String[] ids = null;
	/**
	 * Set before init() runs, because field initialisers execute after super(...) returns. It
	 * holds an empty string if ID generation failed.
	 */
	private final String currentID = generateTransactionID(); //current transaction ID

	private static final int root = 0;
	private static final int parent = 1;
	private static final int current = 2;

	/** BI TransactionHeader constructor
	 * @param currentValue : currentID
	 */
	public BITransactionHeader(String currentValue)
	{
		super("X-CA-Transaction", currentValue);
		// Must come after super(...) so the raw value is stored for parsing and currentID is
		// already assigned.
		init();
	}

	/**
	 * Init transactionHeader
	 */
	private void init()
	{

		ids = new String[3];
		HeaderElement[] currentElements = super.getElements();

		if( (currentElements != null) && (currentElements.length == 3) )
		{
			// Example: an incoming "rootId=R, parentId=P, currentId=C" gives root R and parent C.
			// The incoming parent P is dropped, and this instance's new ID becomes current.
			ids[root] = currentElements[0].getValue(); 
			ids[parent] = currentElements[2].getValue();
		}
		else
		{
			ids[root] = currentID;
			ids[parent] = ""; //no parent, it's the root
		}

		ids[current] = currentID;

		LOGGER.debug("new transaction header: {}", getValue());
	}

	/**
	 * @return true if this transaction is the root transaction
	 */
	public boolean isRootTransaction()
	{
		// True when this header started the chain or no parent was recorded.
		return ids[root].equals(ids[current]) || StringUtils.isEmpty(ids[parent]);
	}

	/**
	 * @see org.apache.http.message.BasicHeader#getValue()
	 */
	@Override
	public String getValue()
	{
		HeaderElement[] elements = getElements();
		// Produces for example "rootId=R, parentId=, currentId=N" for a root transaction,
		// following the element order that getElements builds.
		return new StringBuilder(elements[root].toString()).append(", ")
				.append(elements[parent].toString()).append(", ")
				.append(elements[current].toString()).toString();
	}

	/**
	 * @see org.apache.http.message.BasicHeader#getElements()
	 */
	@Override
	public HeaderElement[] getElements() throws ParseException
	{
		return new HeaderElement[]{new BasicHeaderElement("rootId", ids[root]), 
				new BasicHeaderElement("parentId", ids[parent]), 
				new BasicHeaderElement("currentId", ids[current])};
	}

	/**
	 * @return a new transaction ID
	 */
	public static String generateTransactionID()
	{

		String currentId="";
		String random=UUID.randomUUID().toString();

		try 
		{
			TransactionIdDigester td = new TransactionIdDigester();
			currentId = td.getNextID(random);
			LOGGER.debug("currentId generated: {}", currentId);
		} 
		catch (Exception e) 
		{
			// The failure is only logged, so the caller receives an empty ID.
			LOGGER.error("Fail to initialize transactionIdDigester",e);
		}

		return currentId;
	}

	/**
	 * @return current Root ID
	 */
	public String getRootID()
	{
		return ids[root];
	}

}
