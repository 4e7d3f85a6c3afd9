package com.quadavel.photoeditor;

import android.app.Activity;

import com.appbrain.AppBrain;
import com.appbrain.InterstitialBuilder;

/**
 * The editor's interstitials, through AppBrain. The show... flags come from the remote settings
 * and say on which events an ad is offered.
 */
public class InterstitialController
{
	private final Activity m_activity;
	private InterstitialBuilder m_interstitialBuilder;

	public boolean showInterstitialOnOpenNewPicture;
	public boolean showInterstitialOnNewEffect;
	public boolean showInterstitialOnSave;
	public boolean showInterstitialOnReset;
	public boolean chartboostEnabled;

	public InterstitialController(Activity activity)
	{
		m_activity = activity;
		showInterstitialOnOpenNewPicture = Setting("showInterstitialOnOpenNewPicture");
		showInterstitialOnNewEffect = Setting("showInterstitialOnNewEffect");
		showInterstitialOnSave = Setting("showInterstitialOnSave");
		showInterstitialOnReset = Setting("showInterstitialOnReset");
		chartboostEnabled = Setting("chartboostEnabled");
		LoadAd();
	}

	private static boolean Setting(String name)
	{
		return Boolean.parseBoolean(AppBrain.getSettings().get(name, "false"));
	}

	/** Preloads an interstitial again, for example after the consent changed. */
	public void LoadAd()
	{
		m_interstitialBuilder = InterstitialBuilder.create().preload(m_activity);
	}

	public void Show()
	{
		m_interstitialBuilder.show(m_activity);
	}

	/** True only when an ad took the back press. */
	public boolean onBackPressed()
	{
		return m_interstitialBuilder.maybeShow(m_activity);
	}

	public void onStart()
	{
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void onStop()
	{
	}

	public void onDestroy()
	{
	}
}
