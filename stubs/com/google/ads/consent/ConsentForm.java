// Stand-in for Google's consent SDK (an ad service, not served): the form is a plain dialog with
// the choices the builder asks for; the choice is stored and reported to onConsentFormClosed.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm
{
	private final Builder builder;

	private ConsentForm(Builder builder)
	{
		this.builder = builder;
	}

	/** Loading finishes on the main thread's next turn, as the real form loads asynchronously. */
	public void load()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				builder.listener.onConsentFormLoaded();
			}
		});
	}

	public void show()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(builder.context)
				.setMessage("Can we use your data to tailor ads for you? Privacy policy: " + builder.privacyUrl)
				.setCancelable(false);
		if (builder.personalized)
			dialog.setPositiveButton("Yes, personalized ads", choice(ConsentStatus.PERSONALIZED));
		if (builder.nonPersonalized)
			dialog.setNegativeButton("No, non-personalized ads", choice(ConsentStatus.NON_PERSONALIZED));
		dialog.show();
		builder.listener.onConsentFormOpened();
	}

	private DialogInterface.OnClickListener choice(final ConsentStatus status)
	{
		return new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				ConsentInformation.getInstance(builder.context).setConsentStatus(status);
				builder.listener.onConsentFormClosed(status, false);
			}
		};
	}

	public static class Builder
	{
		private final Context context;
		private final URL privacyUrl;
		private ConsentFormListener listener = new ConsentFormListener() {};
		private boolean personalized;
		private boolean nonPersonalized;

		public Builder(Context context, URL privacyUrl)
		{
			this.context = context;
			this.privacyUrl = privacyUrl;
		}

		public Builder withListener(ConsentFormListener listener)
		{
			this.listener = listener;
			return this;
		}

		public Builder withPersonalizedAdsOption()
		{
			personalized = true;
			return this;
		}

		public Builder withNonPersonalizedAdsOption()
		{
			nonPersonalized = true;
			return this;
		}

		public ConsentForm build()
		{
			return new ConsentForm(this);
		}
	}
}
