// Stand-in for Google's consent SDK (an ad service, not served): events of a consent form.
package com.google.ads.consent;

public abstract class ConsentFormListener
{
	public void onConsentFormLoaded()
	{
	}

	public void onConsentFormOpened()
	{
	}

	public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree)
	{
	}

	public void onConsentFormError(String errorDescription)
	{
	}
}
