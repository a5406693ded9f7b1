/*
 * Configuration source: registers delegates and types, then looks values up by key as strings or
 * maps.
 */
package com.privotec.publishingsdk.services;

import java.util.Map;

public interface ConfigurationFetcher 
{
	void addConfigurationFetcherDelegate(ConfigurationFetcherDelegate delegate);
	void addConfigurationType(String type);
	String getString(String key);
	Map<String, Object> getDictionary(String key);

}
