// Stand-in for the AppBrain SDK's interstitial (an ad service, not served): no ad can be had here,
// so show and maybeShow answer false and nothing is displayed.
package com.appbrain;

import android.app.Activity;
import android.content.Context;

public class InterstitialBuilder
{
	public static InterstitialBuilder create()
	{
		return new InterstitialBuilder();
	}

	public InterstitialBuilder setAdId(AdId adId)
	{
		return this;
	}

	public InterstitialBuilder setScreenType(AdOptions.ScreenType screenType)
	{
		return this;
	}

	public InterstitialBuilder setFinishOnExit(Activity activity)
	{
		return this;
	}

	public InterstitialBuilder setOnDoneCallback(Runnable callback)
	{
		return this;
	}

	public InterstitialBuilder preload(Context context)
	{
		return this;
	}

	public boolean show(Context context)
	{
		return false;
	}

	public boolean maybeShow(Context context)
	{
		return false;
	}
}
