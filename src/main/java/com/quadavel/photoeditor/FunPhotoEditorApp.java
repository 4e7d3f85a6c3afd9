package com.quadavel.photoeditor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.appbrain.AppBrain;
import com.google.ads.consent.ConsentStatus;

/**
 * The application: holds the remote settings that the screens read and the consent state that
 * MainMenuActivity finds and MenuDialog changes.
 */
public class FunPhotoEditorApp extends Application
{
	private static final String TAG = "FunPhotoEditor";

	public static ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
	public static boolean isEUUser = false;

	// Label and link of the main menu's browser button; empty hides it.
	public String buttonText = "";
	public String buttonAction = "";
	public String buttonMoreApps = "";
	public boolean appbrainInterstitialEnabled = false;
	public boolean maybeAppbrain = false;
	public boolean clickBrowserButton = false;

	/** Reads the remote settings; a missing value reads as an empty string, never null. */
	public void AppBrainGetSettings()
	{
		buttonText = AppBrain.getSettings().get("buttonText", "");
		buttonAction = AppBrain.getSettings().get("buttonAction", "");
		buttonMoreApps = AppBrain.getSettings().get("buttonMoreApps", "");
		appbrainInterstitialEnabled = Boolean.parseBoolean(AppBrain.getSettings().get("appbrainInterstitialEnabled", "true"));
		maybeAppbrain = Boolean.parseBoolean(AppBrain.getSettings().get("maybeAppbrain", "false"));
	}

	public static void AnalyticsStartActivity(Activity activity, String name)
	{
		Log.i(TAG, "Screen: " + name);
	}

	public static void AnalyticsSendEvent(Context context, String category, String action, String label, long value)
	{
		Log.i(TAG, "Event: " + category + " / " + action + " / " + label + " / " + value);
	}
}
