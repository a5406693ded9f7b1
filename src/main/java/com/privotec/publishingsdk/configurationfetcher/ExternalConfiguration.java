/*
 * Answers external-configuration queries from a ConfigurationFetcherHelper built with the name
 * externalConfiguration, supplying defaults for absent keys, and reports the experiment group from
 * global data.
 */
package com.privotec.publishingsdk.configurationfetcher;

import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.ExternalConfigurationService;

import java.util.Map;

public class ExternalConfiguration implements ExternalConfigurationService
{
	private ConfigurationFetcherHelper mConfigurationFetcherHelper;
	
	public ExternalConfiguration(Map<String, Object> configurationFetcherConfig) 
	{
		mConfigurationFetcherHelper = new ConfigurationFetcherHelper(configurationFetcherConfig, "externalConfiguration", null);
	}

	@Override
	public boolean isRateMePopupEnabled() 
	{
		// Both popup flags default to enabled when the key is absent.
		return mConfigurationFetcherHelper.getBool("rateMePopupEnabled" ,true);
	}
	
	@Override
	public boolean isBuyMePopupEnabled() 
	{
		return mConfigurationFetcherHelper.getBool("buyMePopupEnabled" ,true);
	}

	@Override
	public String getGooglePlayLicenceKey() 
	{
		// Null when the key is absent.
		return mConfigurationFetcherHelper.getString("googlePlayLicenceKey", null);
	}

	@Override
	public String getExperimentGroup() 
	{
		String group = ((GlobalData) ServiceManager.instance().getGlobalData()).getExperiment().getGroup();
		if(group != null)
		{
			return  group;
		}
		else
		{
			// "NA" when no experiment group has been set.
			return  "NA";
		}
	}
}
