package com.ibm.bi.search.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Identity of a user: CAM IDs, readable tenant IDs and locales.
 */
public class Identity
{
	/**
	 * The default locale.
	 */
	private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

	/**
	 * The default locale name.
	 */
	private static final String DEFAULT_LOCALE_NAME = DEFAULT_LOCALE.toLanguageTag();

	private static final String SYSTEM_ADMIN = "CAMID(\"::System Administrators\")";
	private static final String TENANT_ADMIN = "CAMID(\"::Tenant Administrators\")";
	private static final String  PUBLIC_TENANT_ID = "";

	private boolean isSystemAdmin;
	private boolean isTenantAdmin;
	private boolean isViewLimited;
	private String storeID;
	private List<String> camIDs;
	private List<String> tenantIDs;
	
	/**
	 * User's product locale
	 */
	private String productLocale;

	/**
	 * User's content locale
	 */
	private String contentLocale;

	/**
	 * C'tor
	 * 
	 * @param camIDs CAM IDs
	 * @param tenantID tenant ID
	 * @param readTenantIDs read tenant IDs
	 */
	public Identity(final List<String> camIDs, final String tenantID, final List<String> readTenantIDs)
	{
		// A null list becomes an immutable empty list, so getCAMIds never returns null and the
		// admin scan below runs zero times. Elements must not be null.
		this.camIDs = camIDs == null ? Collections.emptyList() : camIDs;
		lookForSystemAndTenantAdmins();
		// Must run before buildTenantIDs, which reads this field to pick between the read list and
		// the single tenant ID.
		isViewLimited = isViewLimited(readTenantIDs);
		this.tenantIDs = buildTenantIDs(tenantID, readTenantIDs);
	}

	private void lookForSystemAndTenantAdmins()
	{
		for (final String camID : camIDs)
		{
			// A substring match, so a CAM ID that merely contains the admin CAMID text also sets
			// the flag. One identity can be both system and tenant admin.
			if (camID.contains(SYSTEM_ADMIN))
			{
				this.isSystemAdmin = true;
			}

			if (camID.contains(TENANT_ADMIN))
			{
				this.isTenantAdmin = true;
			}
		}
	}

	private static boolean isViewLimited(final List<String> readTenantIDs)
	{
		// Null and empty lists both mean an unlimited view.
		return CollectionUtils.isNotEmpty(readTenantIDs);
	}

	private List<String> buildTenantIDs(final String tenantID, final List<String> readTenantIDs)
	{
		final List<String> ids = new ArrayList<>();

		// limited view will have one or more read tenant Ids
		if (this.isViewLimited)
		{
			// Read IDs are copied in the given order, and any duplicates are kept.
			ids.addAll(readTenantIDs);
		}
		else
		{
			// unlimited view will have one tenant Id
			ids.add(tenantID);
		}

		// add public tenant if not already present
		if (!ids.contains(PUBLIC_TENANT_ID))
		{
			// The public tenant ID is always appended last unless it is already present, so the
			// list is never empty. For example, tenant "t1" with no read IDs gives ["t1",
			// PUBLIC_TENANT_ID]. A null tenantID stays in the list as a null entry.
			ids.add(PUBLIC_TENANT_ID);
		}

		return ids;
	}

	/**
	 * Obtain a list of CAM IDs for the current identity (user).
	 * 
	 * @return list of CAM IDs
	 */
	public List<String> getCAMIds()
	{
		return this.camIDs;
	}

	/**
	 * Sets the User Store ID, made lowercase; null stays null.
	 * 
	 * @param aUserStoreID
	 */
	public void setUserStoreID(final String aUserStoreID)
	{
		storeID = StringUtils.lowerCase(aUserStoreID);
	}

	/**
	 * Returns User Store ID
	 * 
	 * @return userSTORE ID String
	 */
	public String getUserStoreID()
	{
		return storeID;
	}

	/**
	 * Get whether system administrator for this tenant Id.
	 * 
	 * @return boolean
	 */
	public boolean isSystemAdmin()
	{
		return isSystemAdmin;
	}

	/**
	 * Get whether tenant administrator for this tenant Id.
	 * 
	 * @return boolean
	 */
	public boolean isTenantAdmin()
	{
		return isTenantAdmin;
	}

	/**
	 * Get whether Identity has a filtered view of the tenant ids
	 * 
	 * @return boolean
	 */
	public boolean isViewLimited()
	{
		return isViewLimited;
	}

	/**
	 * Get whether unauthenticated for this tenant.
	 * 
	 * @return boolean
	 */
	public boolean isUnauthenticated()
	{
		return false;
	}

	/**
	 * Get the tenant IDs that can be read by this identity
	 * 
	 * @return tenant IDs
	 */
	public List<String> getTenantIDs()
	{
		return this.tenantIDs;
	}
	/**
	 * Set the product locale for this identity
	 * 
	 * @param productLocale
	 */
	public void setProductLocale(String productLocale)
	{
		this.productLocale = productLocale;
	}
	
	/**
	 * Gets the product locale for this identity
	 * @return productLocale
	 */
	public String getProductLocale()
	{
		return productLocale;
	}
	
	/**
	 * Set content locale for this identity
	 * 
	 * @param contentLocale
	 */
	public void setContentLocale(String contentLocale)
	{
		this.contentLocale = contentLocale;
	}
	
	/**
	 * Gets the content locale for this identity
	 * @return contentLocale
	 */
	public String getContentLocale()
	{
		return contentLocale;
	}
	/**
	 * Checks if the locale information for this user identity have been set, if not sets them to the given values
	 * 
	 * @param prodLocale
	 * @param contLocale
	 */
	public void setUpLocales(String prodLocale, String contLocale)
	{
		// Only fills values that are still unset, so locales set earlier through the setters win.
		// A null argument falls back to the tag "en".
		if (getProductLocale() == null)
		{
			setProductLocale(prodLocale != null ? prodLocale : DEFAULT_LOCALE_NAME);
		}
		
		if (getContentLocale() == null)
		{
			setContentLocale(contLocale != null ? contLocale : DEFAULT_LOCALE_NAME);
		}		
	}
	
	/**
	 * Returns the locale object based on the product locale string specified
	 * 
	 * @param identity identity object
	 * @return productLocale locale
	 */
	public static Locale getProductLocale(Identity identity)
	{
		return Locale.forLanguageTag(getProductLocaleAsString(identity));
	}
	
	/**
	 * Returns the locale string specified
	 * 
	 * @param identity identity object
	 * @return productLocale string
	 */
	public static String getProductLocaleAsString(Identity identity)
	{
		// A null identity or an unset locale both yield "en", so forLanguageTag never receives
		// null.
		String loc = (identity != null) ? identity.getProductLocale() : null;
		return (loc != null) ? loc : DEFAULT_LOCALE_NAME;
	}

	/**
	 * Returns the locale object based on the content locale string specified
	 * 
	 * @param identity identity object
	 * @return contentLocale locale
	 */
	public static Locale getContentLocale(Identity identity)
	{
		return Locale.forLanguageTag(getContentLocaleAsString(identity));
	}
	
	/**
	 * Returns the locale string specified
	 * 
	 * @param identity identity object
	 * @return contentLocale string
	 */
	public static String getContentLocaleAsString(Identity identity)
	{
		String loc = (identity != null) ? identity.getContentLocale() : null;
		return (loc != null) ? loc : DEFAULT_LOCALE_NAME;
	}

}// EOF
