// Stand-in for the AppBrain SDK (an ad service, not served): no ads and no remote settings can be
// had here. The settings hold no values unless a test puts some.
package com.appbrain;

import android.content.Context;

public class AppBrain
{
	private static final RemoteSettings settings = new RemoteSettings();

	public static void init(Context context)
	{
	}

	public static RemoteSettings getSettings()
	{
		return settings;
	}
}
