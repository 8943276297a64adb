package com.ibm.bi.predict.data;

import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.exceptions.PredictException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValueFactory;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Wraps an immutable Typesafe Config. Reads return empty or the default only when a path is
 * missing or explicitly null. Writes replace the wrapped config reference.
 */
public class Context {
	/**
	 * Loaded once per class from the "application" resource in any supported syntax, and used as
	 * the starting config by every instance. Because withValue returns a new object, one
	 * instance's writes are never seen by another.
	 */
	private static final com.typesafe.config.Config APPCONF = ConfigFactory.parseResourcesAnySyntax("application");
	private com.typesafe.config.Config config = APPCONF;

	/**
	 * Returns the boolean value from the config. If none is found the default is returned.
	 *
	 * @param key
	 *            config parameter name
	 * @param defaultValue
	 *            returned if config value is not found
	 * @return the config value or the default
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		// A present value of the wrong type throws a ConfigException instead of falling back to
		// the default. The same holds for the other typed getters.
		return getBooleanOpt(key).orElse(defaultValue);
	}

	/**
	 * Returns the boolean from the config. If none is found the empty Optional is returned.
	 *
	 * @param key
	 *            config parameter name
	 * @return boolean value as Optional
	 */
	public Optional<Boolean> getBooleanOpt(String key) {
		if(has(key))
			return Optional.of(config.getBoolean(key));
		return Optional.empty();
	}

	/**
	 * Returns the integer value from the config. If none is found the default is returned.
	 *
	 * @param key
	 *            config parameter name
	 * @param defaultValue
	 *            returned if config value is not found
	 * @return the config value or the default
	 */
	public int getInt(String key, int defaultValue) {
		return getIntOpt(key).orElse(defaultValue);
	}

	/**
	 * Returns the integer from the config. If none is found the empty Optional is returned.
	 *
	 * @param key
	 *            config parameter name
	 * @return integer value as Optional
	 */
	public Optional<Integer> getIntOpt(String key) {
		if(has(key))
			return Optional.of(config.getInt(key));
		return Optional.empty();
	}

	/**
	 * Returns the double value from the config. If none is found the default is returned.
	 *
	 * @param key
	 *            config parameter name
	 * @param defaultValue
	 *            returned if config value is not found
	 * @return the config value or the default
	 */
	public double getDouble(String key, double defaultValue) {
		return getDoubleOpt(key).orElse(defaultValue);
	}

	/**
	 * Returns the double from the config. If none is found the empty Optional is returned.
	 *
	 * @param key
	 *            config parameter name
	 * @return double value as Optional
	 */
	public Optional<Double> getDoubleOpt(String key) {
		if(has(key))
			return Optional.of(config.getDouble(key));
		return Optional.empty();
	}

	/**
	 * Returns the string value from the config. If none is found the default is returned.
	 *
	 * @param key
	 *            config parameter name
	 * @param defaultValue
	 *            returned if config value is not found
	 * @return the config value or the default
	 */
	public String getString(String key, String defaultValue) {
		return getStringOpt(key).orElse(defaultValue);
	}

	/**
	 * Returns the string from the config. If none is found the empty Optional is returned.
	 *
	 * @param key
	 *            config parameter name
	 * @return string value as Optional
	 */
	public Optional<String> getStringOpt(String key) {
		if(has(key))
			return Optional.of(config.getString(key));
		return Optional.empty();
	}

	/**
	 * Get locale from the config value.
	 * It supports a language code alone or a language and country code separated by '-' or '_'.
	 * If the key is not found the default locale is returned.
	 *
	 * @param key
	 *            config parameter name
	 * @return	parsed locale
	 */
	public Locale getLocale(String key){
		// When the key is missing, the JVM default locale is used, not English.
		Locale locale = Locale.getDefault();
		if(has(key)){
			String localeStr = config.getString(key);
			// Only the first two parts are used. For example, "pt-br" becomes language "pt" with
			// country "BR", and "en" becomes a language-only locale.
			String[] localeParts = localeStr.split("[-_]");
			if (localeParts.length > 1) {
			    locale = new Locale(localeParts[0], localeParts[1].toUpperCase());
			} else {
				locale = new Locale(localeStr);
			}
		}
		return locale;
	}

	// *** LISTS ***

	/**
	 * Returns the boolean list from the config. If none is found the default is returned.
	 *
	 * @param key
	 *            config parameter name
	 * @param defaultValue
	 *            returned if config value is not found
	 * @return the config value or the default
	 */
	public List<Boolean> getBooleanList(String key, List<Boolean> defaultValue) {
		return getBooleanListOpt(key).orElse(defaultValue);
	}

	/**
	 * Returns the boolean list from the config. If none is found the empty Optional is returned.
	 *
	 * @param key
	 *            config parameter name
	 * @return boolean value as Optional
	 */
	public Optional<List<Boolean>> getBooleanListOpt(String key) {
		if(has(key))
			return Optional.of(config.getBooleanList(key));
		return Optional.empty();
	}

	/**
	 * Returns the integer list from the config. If none is found the default is returned.
	 *
	 * @param key
	 *            config parameter name
	 * @param defaultValue
	 *            returned if config value is not found
	 * @return the config value or the default
	 */
	public List<Integer> getIntList(String key, List<Integer> defaultValue) {
		return getIntListOpt(key).orElse(defaultValue);
	}

	/**
	 * Returns the integer list from the config. If none is found the empty Optional is returned.
	 *
	 * @param key
	 *            config parameter name
	 * @return integer value as Optional
	 */
	public Optional<List<Integer>> getIntListOpt(String key) {
		if(has(key))
			return Optional.of(config.getIntList(key));
		return Optional.empty();
	}

	/**
	 * Returns the double list from the config. If none is found the default is returned.
	 *
	 * @param key
	 *            config parameter name
	 * @param defaultValue
	 *            returned if config value is not found
	 * @return the config value or the default
	 */
	public List<Double> getDoubleList(String key, List<Double> defaultValue) {
		return getDoubleListOpt(key).orElse(defaultValue);
	}

	/**
	 * Returns the double list from the config. If none is found the empty Optional is returned.
	 *
	 * @param key
	 *            config parameter name
	 * @return double value as Optional
	 */
	public Optional<List<Double>> getDoubleListOpt(String key) {
		if(has(key))
			return Optional.of(config.getDoubleList(key));
		return Optional.empty();
	}

	/**
	 * Returns the string list from the config. If none is found the default is returned.
	 *
	 * @param key
	 *            config parameter name
	 * @param defaultValue
	 *            returned if config value is not found
	 * @return the config value or the default
	 */
	public List<String> getStringList(String key, List<String> defaultValue) {
		return getStringListOpt(key).orElse(defaultValue);
	}

	/**
	 * Returns the string list from the config. If none is found the empty Optional is returned.
	 *
	 * @param key
	 *            config parameter name
	 * @return string value as Optional
	 */
	public Optional<List<String>> getStringListOpt(String key) {
		if(has(key))
			return Optional.of(config.getStringList(key));
		return Optional.empty();
	}


	// *** OBJECTS ***

	/**
	 * Sets given value to the key. If some key already exists, it's value is overwritten.
	 *
	 * @param key
	 *            is the key
	 * @param value
	 *            is the value
	 * @return Context that has been updated
	 */
	public Context setValue(String key, Object value) {
		// withValue returns a new config and leaves the old one unchanged, so the result must be
		// reassigned or the value is lost. The key is a path expression, so "a.b" sets b inside
		// object a.
		config = config.withValue(key, ConfigValueFactory.fromAnyRef(value));
		return this;
	}

	public JSONObject getJsonObject(String key, JSONObject defaultValue){
		return getJsonObjectOpt(key).orElse(defaultValue);
	}

	public Optional<JSONObject> getJsonObjectOpt(String key){
		if(has(key)){
			try{
				// getObject throws a ConfigException if the value is not an object, and only
				// JSONException is turned into an empty result here. The concise render produces
				// JSON text, which is then reparsed.
				String jsonString = config.getObject(key).render(ConfigRenderOptions.concise());
				return Optional.of(new JSONObject(jsonString));
			}catch(JSONException e){
				return Optional.empty();
			}
		}
		return Optional.empty();
	}

	public JSONArray getJsonArray(String key, JSONArray defaultValue){
		return getJsonArrayOpt(key).orElse(defaultValue);
	}

	public Optional<JSONArray> getJsonArrayOpt(String key){
		if(has(key)){
			try{
				// getList throws a ConfigException if the value is not a list.
				String jsonString = config.getList(key).render(ConfigRenderOptions.concise());
			return Optional.of(new JSONArray(jsonString));
			}catch(JSONException e){
				return Optional.empty();
			}
		}
		return Optional.empty();
	}

	/**
	 * Sets value from parameters to given key in config. The value is looked up in params by the key without
	 * configPrefix(). If params doesn't contain the key, it does nothing.
	 *
	 * @param key
	 *            key to set
	 * @param params
	 *            Context parameters map
	 */
	protected void setIfPresent(String key, Map<String, Object> params) {
		// The lookup in params uses the key without configPrefix(), but the value is stored under
		// the full key.
		String strippedKey = strippedKey(key);
		if (params.containsKey(strippedKey)) {
			// A key present with a null value stores a null config value, which has() treats as
			// absent.
			setValue(key, params.get(strippedKey));
		} // if
	}

	/**
	 * Sets value from parameters to given key. If params doesn't contain the key, a BadParametersException is thrown.
	 *
	 * @param key
	 *            key to overwrite, if exists
	 * @param params
	 *            context parameters map
	 */
	protected void set(String key, JSONObject params) {
		String strippedKey = strippedKey(key);
		// A missing parameter throws BadParametersException. A failure while reading it is wrapped
		// in PredictException.
		if (!params.has(strippedKey))
			throw new BadParametersException("Missing required parameters: " + strippedKey);
		try {
			setValue(key, params.get(strippedKey));
		} catch (JSONException e) {
			throw new PredictException("Error while parsing parameters. Reason: " + e.getMessage(), e);
		}
	}

	/**
	 * Sets value from parameters to given key after applying the processor. Nothing is set if the processor
	 * returns null.
	 *
	 * @param key
	 *            key to overwrite, if exists
	 * @param params
	 *            context parameters map
	 * @param processor
	 *            converts the parameter value
	 */
	protected void set(String key, JSONObject params, Function<Object, Object> processor) {
		String strippedKey = strippedKey(key);
		// opt yields null for a missing key, so the processor must accept null. A null result
		// leaves any existing value untouched.
		Object result = processor.apply(params.opt(strippedKey));
		if (result != null) {
			setValue(key, result);
		} // if
	}


	/**
	 * Returns a key prefix, may be overriden in subclasses.
	 *
	 * @return key prefix
	 */
	protected String configPrefix() {
		// Subclasses override this to namespace their keys. strippedKey removes it when reading
		// parameters.
		return "";
	}


	/**
	 * Checks if config has given key and if it's not null.
	 *
	 * @param key
	 *            is config key
	 *
	 * @return true if config contains the key and it's not null
	 */
	private boolean has(String key) {
		// getIsNull throws ConfigException.Missing for an absent path, so hasPath must be checked
		// first.
		return config.hasPath(key) && !config.getIsNull(key);
	}


	/**
	 * Returns the key without configPrefix(), if it starts with it.
	 *
	 * @param key
	 *            config key
	 * @return key without the prefix
	 */
	private String strippedKey(String key) {
		String prefix = configPrefix();
		// Keys that do not start with the prefix are used unchanged.
		if (key.startsWith(prefix)) {
			return key.substring(prefix.length(), key.length());
		}
		return key;
	}
	@Override
    public boolean equals(Object obj) {
        // Reflection compares only instance fields, so the static APPCONF is ignored and equality
        // depends on the wrapped config. hashCode uses the same fields.
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
