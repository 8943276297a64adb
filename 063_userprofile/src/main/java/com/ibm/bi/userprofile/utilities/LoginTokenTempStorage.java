package com.ibm.bi.userprofile.utilities;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.netflix.config.DynamicIntProperty;

import java.util.concurrent.TimeUnit;

/**
 * Login token temporary storage to be used to store second factor used in logon token activation.
 */
public class LoginTokenTempStorage {
	private static final String CACHE_OBJECT_EXPIRY_MINUTES_CONFIG_KEY = "loginToken.cacheExpiryMinutes";
	private static final int CACHE_OBJECT_EXPIRY_MINUTES_CONFIG_DEFAULT_VALUE = 5;

	private static final DynamicIntProperty cacheObjectExpiryMinutes = ConfigurationPropertyFactory.getInstance()
			.getIntProperty(CACHE_OBJECT_EXPIRY_MINUTES_CONFIG_KEY,
					CACHE_OBJECT_EXPIRY_MINUTES_CONFIG_DEFAULT_VALUE);

	/**
	 * The expiry is read once at class load, so later config changes do not affect this shared
	 * static cache. Expiry is counted from the last write, so saving again restarts the default
	 * 5-minute window.
	 */
	private static final Cache<String, LoginTokenTempObject> tempCache = CacheBuilder.newBuilder()
			.expireAfterWrite(cacheObjectExpiryMinutes.get(), TimeUnit.MINUTES).build();

	/**
	 * Save second factor in temp storage.
	 * 
	 * @param token             the JWT token.
	 * @param loginTokenTempObject the temp object that stores second factor and CAMID.
	 */
	public static void save(String token, LoginTokenTempObject loginTokenTempObject) {
		tempCache.put(token, loginTokenTempObject);
	}

	/**
	 * Retrieve second factor from temp storage.
	 * 
	 * @return LoginTokenTempObject.
	 */
	public static LoginTokenTempObject get(String token) {
		// Returns null when the token was never saved or its entry has expired.
		return tempCache.getIfPresent(token);
	}

}
