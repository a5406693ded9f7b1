/*
 * Set up with a base URL and level id, then reads data by name.
 */
package com.privotec.publishingsdk.services;

import java.util.Map;

public interface GameLevelData
{
	public void init(String baseUrl, String levelId);
	public Map<String,Object> getData(String fileName);
	public String getDataFileContent(String itemId);
}
