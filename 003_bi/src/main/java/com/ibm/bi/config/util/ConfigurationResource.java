/*
 * Resolves localized text from the category_definition message bundle: getMessage wraps a resource
 * key in a parameterless key whose bundle is fixed to MESSAGE_BASS, and MessageUtil looks that key
 * up for the requested locale.
 */
package com.ibm.bi.config.util;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.platform.commons.messages.MessageUtil;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationResource {

	
	/**
     *   logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationResource.class);
    
    /**
	 * message bundle name
	 */
	static final String MESSAGE_BASS = "category_definition";

	/**
	 * to get message from resource file
	 * 
	 * @param szResource
	 * @param locale
	 * @return LocalizedMessage
	 */
	public static String getMessage(String szResource, String locale) {
		// The whole string becomes the language part of the Locale, so a bare language code such
		// as "en" is the form this expects.
		Locale loc = new Locale(locale);
		IMessageKey.Param0 msgKey = new MessageKey0Param (szResource);
		return MessageUtil.getMessage(loc, msgKey);
	}

	/**
	 * Base key that reports the given name as both its key and its string form, always points at
	 * MESSAGE_BASS and carries no error code.
	 */
	private static class MessageKey implements IMessageKey 
	{
	    /** message key */
	    private String name;
	    
	    public MessageKey(String nam)
	    {
	        this.name = nam;
	    }
	    
	    @Override
	    public String toString()
	    {
	        return name;
	    }

	    @Override
	    public String getName()
	    {
	        return this.name;
	    }

	    @Override
	    public String getBundleFileName()
	    {
	        return MESSAGE_BASS;
	    }

	    @Override
	    public String getErrorCode() {
	        return null;
	    }
	}
	
	/**
	 * Adds the Param0 contract, so MessageUtil can build a Message straight from the key with no
	 * substitution values.
	 */
	private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0 {
        public MessageKey0Param(String name) 
        {
            super(name);
        }


        @Override
        public Message buildMessage()
        {
            return new Message(this);
        }
    }


}
