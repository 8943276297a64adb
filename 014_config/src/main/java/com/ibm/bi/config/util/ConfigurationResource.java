package com.ibm.bi.config.util;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.platform.commons.messages.MessageUtil;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Provides utility functions to retrieve resource bundles.
 * </p>
 */
public class ConfigurationResource
{
    /** logging */
    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationResource.class);

    /**
     * Message database bundle name.
     */
    static final String MESSAGE_BASS = "category_definition";

    /**
     * Retrieves the message for the resource locale.
     *
     * @param szResource is the message attribute
     * @param locale is the user language
     * @return the message
     */
    public static String getMessage(String szResource, String locale)
    {
        // The single-string Locale constructor takes the whole string as the language, so "en_US"
        // is not split into a language and a country.
        Locale loc = new Locale(locale);
        // Only the resource name travels in the key. The bundle is always MESSAGE_BASS.
        IMessageKey.Param0 msgKey = new MessageKey0Param(szResource);
        return MessageUtil.getMessage(loc, msgKey);
    }

    /**
     * Implements the Message key.
     *
     */
    private static class MessageKey implements IMessageKey
    {
        private String name;

        public MessageKey(String nam)
        {
            name = nam;
        }

        @Override
        public String toString()
        {
            return name;
        }

        public String getName()
        {
            return name;
        }

        public String getBundleFileName()
        {
            // Every key created here resolves against the same bundle.
            return ConfigurationResource.MESSAGE_BASS;
        }

        public String getErrorCode()
        {
            return null;
        }
    }

    /**
     * Implements 0parameters message key.
     *
     */
    private static class MessageKey0Param extends MessageKey
                      implements IMessageKey.Param0
    {
        public MessageKey0Param(String name)
        {
            super(name);
        }

        /**
         * Param0 key: the message is built without any substitution parameters.
         */
        public Message buildMessage()
        {
            return new Message( this );
        }
    }

}
