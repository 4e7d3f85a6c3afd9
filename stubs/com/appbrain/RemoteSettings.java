// Stand-in for the AppBrain SDK's remote settings: an in-memory map, empty unless a test puts values.
package com.appbrain;

import java.util.HashMap;
import java.util.Map;

public class RemoteSettings
{
	private final Map<String, String> values = new HashMap<String, String>();

	public String get(String key, String defaultValue)
	{
		String value = values.get(key);
		return value != null ? value : defaultValue;
	}

	public void put(String key, String value)
	{
		values.put(key, value);
	}
}
