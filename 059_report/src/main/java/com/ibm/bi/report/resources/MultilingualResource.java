package com.ibm.bi.report.resources;

import com.ibm.bi.platform.commons.messages.ResourceBundleControl;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of one message bundle in the caller's locale, with a second locale to fall back on for a text the
 * first one does not have.
 */
public class MultilingualResource
{
    private final String bundleName;
    private final Locale locale;
    private final Locale fallbackLocale;

    public MultilingualResource(String bundleName, Locale locale, Locale fallbackLocale)
    {
        this.bundleName = bundleName;
        this.locale = locale;
        this.fallbackLocale = fallbackLocale;
    }

    /**
     * @throws MissingResourceException if neither locale has the text
     */
    public String getString(String id)
    {
        try
        {
            return ResourceBundle.getBundle(bundleName, locale, new ResourceBundleControl()).getString(id);
        }
        catch (MissingResourceException e)
        {
            return ResourceBundle.getBundle(bundleName, fallbackLocale, new ResourceBundleControl()).getString(id);
        }
    }
}
