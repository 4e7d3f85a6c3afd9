/*
 * Options dialog shown over the editor activity, with save, share, reset, new image, privacy
 * policy and consent actions. The button handlers reach into the activity's fields: its photo
 * effect supplies the merged bitmap, its surface view is redrawn, and its interstitial controller
 * runs ads after a save or reset. The constructor wires the buttons and decides which optional
 * ones are visible, and onStart reapplies that visibility each time the dialog is shown. A consent
 * change made here updates the shared static status and sets MainMenuActivity.consentIsChanged so
 * the main menu refreshes its banner on resume.
 */
package com.quadavel.photoeditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class MenuDialog extends Dialog 
{
	FunPhotoEditorActivity mactivity = null;
	
	/**
	 * Decided once in the constructor and applied by onStart on each showing.
	 */
	boolean showButtonBrowser;

    ConsentForm form = null;

	Button moreAppsButton;
	Button buttonBrowser;
	
	@Override
    protected void onStart()
	{
	    super.onStart();

	    // The more-apps button is hidden on every showing, and the browser button follows
	    // showButtonBrowser.
	    moreAppsButton.setVisibility(View.GONE);
    	if ( showButtonBrowser == true )
    	{
	    	buttonBrowser.setVisibility(View.VISIBLE);
    	}
    	else
    	{
			buttonBrowser.setVisibility(View.GONE);
    	}
	}

	public MenuDialog(FunPhotoEditorActivity activity, Context context)
	{
		super(context);
		
		mactivity = activity;
		
		showButtonBrowser = false;
		
		// Removing the title must happen before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.menulayout);
	    
		Button buttonSave = (Button)findViewById(R.id.ButtonSave);
		buttonSave.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Saves the merged bitmap; a null URI means the save failed and selects the
				// failure message. Pressing OK runs the interstitial only after a successful save
				// with showInterstitialOnSave set.
				final Uri fileNameURI = mactivity.SaveFile(mactivity.m_photoEffect.GetMergedBitmap());

				AlertDialog alertDialog = new AlertDialog.Builder(mactivity).create();
				alertDialog.setTitle( mactivity.getString(R.string.FileSavedDialogTitle) );
				if (fileNameURI != null)
					alertDialog.setMessage(mactivity.getString(R.string.FileSavedDialogMessage));
				else
					alertDialog.setMessage(mactivity.getString(R.string.FileNotSavedDialogMessage));
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mactivity.getString(R.string.OK), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						if (fileNameURI != null && mactivity.interstitialController.showInterstitialOnSave == true)
						{
							mactivity.interstitialController.Show();
						}
							
						MenuDialog.this.dismiss();
					} 
				}); 
				alertDialog.show();
			}
		});
		
		Button buttonShare = (Button)findViewById(R.id.ButtonShare);
		buttonShare.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Writes a temporary copy to attach. If that fails, the tap does nothing.
				final Uri fileNameURI = mactivity.SaveTempFile(mactivity.m_photoEffect.GetMergedBitmap());

				if (fileNameURI != null)
				{
					// Share the merged image as a JPEG attachment
					final Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("image/jpeg");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, mactivity.getString(R.string.EmailSubject));
					emailIntent.putExtra(Intent.EXTRA_STREAM, fileNameURI);
					emailIntent.putExtra(Intent.EXTRA_TEXT, mactivity.getString(R.string.EmailBody));
					mactivity.startActivity( Intent.createChooser(emailIntent, "Share image using") );

				}
			}
		});

		Button buttonResetImage = (Button)findViewById(R.id.ButtonResetImage);
		buttonResetImage.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				AlertDialog alertDialog = new AlertDialog.Builder(mactivity).create();
				alertDialog.setTitle( mactivity.getString(R.string.ResetImageDialogTitle) );
				alertDialog.setMessage(mactivity.getString(R.string.ResetImageDialogMessage));
				
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mactivity.getString(R.string.Yes), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// After confirmation, resets the image and invalidates the surface view so
						// the reset image is redrawn. The interstitial follows when
						// showInterstitialOnReset is set.
						mactivity.m_photoEffect.ResetImage();
				        mactivity.mySurfaceView.invalidate();

						if (mactivity.interstitialController.showInterstitialOnReset == true)
						{
							mactivity.interstitialController.Show();
						}
				        
				        MenuDialog.this.dismiss();
					} 
				}); 
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mactivity.getString(R.string.No), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
					} 
				}); 
				alertDialog.show();
			}
		});
		
		Button buttonNew = (Button)findViewById(R.id.ButtonNew);
		buttonNew.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				AlertDialog alertDialog = new AlertDialog.Builder(mactivity).create();
				alertDialog.setTitle(mactivity.getString(R.string.NewImageDialogTitle));
				alertDialog.setMessage(mactivity.getString(R.string.NewImageDialogMessage));
				
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mactivity.getString(R.string.Yes), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// Closes the dialog first, then finishes the editor activity.
						MenuDialog.this.dismiss();
						
						mactivity.finish();
					} 
				}); 
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mactivity.getString(R.string.No), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
					} 
				}); 
				alertDialog.show();
			}
		});
		
	    buttonBrowser = (Button)findViewById(R.id.buttonBrowser);
	    if (buttonBrowser != null)
	    {
	    	buttonBrowser.setVisibility(View.GONE);
	    	FunPhotoEditorApp app = (FunPhotoEditorApp)mactivity.getApplicationContext();

			showButtonBrowser = false;	    	

			// The browser button is offered only when the configured more-apps setting matches,
			// that network is enabled in the controller and there is an internet connection. Its
			// click only closes the dialog.
			if ( app.buttonMoreApps == "chartboost" && mactivity.interstitialController.chartboostEnabled == true && HelperFunctions.checkInternetConnection(mactivity) == true )
			{
				buttonBrowser.setText("More Apps...");
				buttonBrowser.setVisibility(View.VISIBLE);

				showButtonBrowser = true;	    	
				
				buttonBrowser.setOnClickListener( new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						MenuDialog.this.dismiss();
					}
				});
			}
	    }

		moreAppsButton = (Button)findViewById( R.id.buttonMoreApps );
	    if( moreAppsButton != null )
	    {
	    	moreAppsButton.setOnClickListener( new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					try 
					{
						MenuDialog.this.dismiss();
					} 
			        catch (Exception e) 
			        {
			            e.printStackTrace();
			        }
				}
			});
	    	
	    	// Its click only closes the dialog, and onStart hides it again on every showing.
	    	moreAppsButton.setVisibility(View.GONE);
	    }
		
		Button buttonPolicy = (Button)findViewById(R.id.buttonPolicy);
	    if (buttonPolicy != null)
	    {
	    	buttonPolicy.setOnClickListener( new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					try 
					{
			            Intent browserAction = new Intent( Intent.ACTION_VIEW );

			    		// Opens the privacy policy page in a browser; a failure to start the
			    		// activity is printed.
			    		browserAction.setData( Uri.parse( "https://policy.example/privacy" ) );
			    		mactivity.startActivity( browserAction );
					} 
			        catch (Exception e) 
			        {
			            e.printStackTrace();
			        }
				}
			});
	    }	    
	    
	    Button buttonConsent = (Button)findViewById(R.id.buttonConsent);
	    if (buttonConsent != null)
	    {
	    	buttonConsent.setOnClickListener( new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					try 
					{
			            // The form loads asynchronously, so the dialog closes now and the form
			            // appears over the activity when it is ready.
			            ShowConsent();

			            MenuDialog.this.dismiss();
					} 
			        catch (Exception e) 
			        {
			            e.printStackTrace();
			        }
				}
			});

			// isEUUser is set by MainMenuActivity's consent callback; while it is false, the
			// consent button is hidden.
			if( FunPhotoEditorApp.isEUUser == false )
			{
				buttonConsent.setVisibility( View.GONE );
			}
	    }
	}

	/**
	 * A form that was already built is only reloaded, and its listener shows it once loaded.
	 */
	public void ShowConsent()
	{
		if( form != null )
		{
			form.load();

			return;
		}

		URL privacyUrl = null;

		try {
			privacyUrl = new URL("https://policy.example/privacy");
		} 
		catch( MalformedURLException e ) 
		{
			e.printStackTrace();
		}

		form = new ConsentForm.Builder( mactivity, privacyUrl ).
				withListener(new ConsentFormListener() {
					@Override
					public void onConsentFormLoaded() {
						form.show();
					}

					@Override
					public void onConsentFormOpened() {

					}

					@Override
					public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
						// Acts only on a real change: it stores the new status, reloads the
						// interstitial ad under it and flags the main menu to refresh its banner.
						if( FunPhotoEditorApp.consentStatus != consentStatus )
						{

							FunPhotoEditorApp.consentStatus = consentStatus;

							mactivity.interstitialController.LoadAd();

							MainMenuActivity.consentIsChanged = true;
						}

					}

					@Override
					public void onConsentFormError(String errorDescription) {

						// No form was loaded to show, so the user is told why.
						Toast.makeText(mactivity, errorDescription, Toast.LENGTH_LONG).show();

					}
				}).
				withPersonalizedAdsOption().
				withNonPersonalizedAdsOption().
				build();

		form.load();
	}

}
