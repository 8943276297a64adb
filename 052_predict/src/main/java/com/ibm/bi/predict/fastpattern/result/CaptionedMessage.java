package com.ibm.bi.predict.fastpattern.result;

import java.util.ArrayList;
import java.util.List;

/**
 * User facing messages (short and long) that have a caption
 * This is used when there are multiple message entries for a single
 * caption. An example would be information on possible causes for why
 * there is no predictive factor found. Each possible cause might have
 * it's own short and long message, with each of these MessageEntries
 * all associated with a Caption, such as "Why?".
 * 
 *
 */
public class CaptionedMessage {
	
    private String id;
    private String caption;
    /**
     * Initialised inline so the constructor can add to it. getEntries returns this same list, so
     * callers can append further entries under one caption.
     */
    private List<MessageEntry> entries = new ArrayList<>();
    
    /**
     * @return the code that identifies the message
     */
	public String getId() {
		return id;
	}
	
    /**
     * @return the caption that defines the message
     */
	public String getCaption() {
		return caption;
	}
	
    /**
     * @return the list of short/long message entries
     */
	public List<MessageEntry> getEntries() {
		return entries;
	}	
	
    /**
     * Constructor with a list of one entry 
     * @param id The unique code for the message
     * @param caption The caption for the entry in the list (e.g. "why")
     * @param shortMsg The entry (short) message (e.g. in this case, a particular reason)
     * @param longMsg More information to elaborate on the short message
     */
	public CaptionedMessage(String id, String caption, String shortMsg, String longMsg) {
		this.id = id;
		this.caption = caption;
    	// A new message starts with exactly one entry.
    	this.entries.add(new MessageEntry(shortMsg, longMsg));
    }
}
