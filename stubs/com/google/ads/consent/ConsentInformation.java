// Stand-in for Google's consent SDK (an ad service, not served). The consent server cannot be
// reached, so the location is unknown (treated as in the EEA) and the status is the choice a
// ConsentForm stored on this device, UNKNOWN until then.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation
{
	private final SharedPreferences preferences;

	private ConsentInformation(Context context)
	{
		preferences = context.getApplicationContext().getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE);
	}

	public static ConsentInformation getInstance(Context context)
	{
		return new ConsentInformation(context);
	}

	public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener)
	{
		listener.onConsentInfoUpdated(getConsentStatus());
	}

	public boolean isRequestLocationInEeaOrUnknown()
	{
		return true;
	}

	public ConsentStatus getConsentStatus()
	{
		return ConsentStatus.valueOf(preferences.getString("status", ConsentStatus.UNKNOWN.name()));
	}

	void setConsentStatus(ConsentStatus status)
	{
		preferences.edit().putString("status", status.name()).commit();
	}
}
