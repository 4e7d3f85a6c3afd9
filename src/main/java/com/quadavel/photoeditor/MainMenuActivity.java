/*
 * Main menu screen that opens the photo editor from a gallery pick, a camera shot or the last
 * saved session, and also handles ad consent, a banner view and an exit interstitial. Each of the
 * three start buttons goes through checkPermission, which either runs the action at once or asks
 * for storage permissions. The request code then returns through onRequestPermissionsResult to
 * ProceedClickButton, and picker or camera results arrive in onActivityResult, which starts the
 * editor activity. GetConsent runs at creation and, once a status is known, stores it in static
 * app state and calls LoadAd. An exit counter is restored from shared preferences in onCreate and
 * written back on every back press.
 */
package com.quadavel.photoeditor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.appbrain.AdId;
import com.appbrain.AdOptions;
import com.appbrain.AppBrain;
import com.appbrain.InterstitialBuilder;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class MainMenuActivity extends Activity 
{
	/**
	 * Static flag that the editor's menu dialog raises after the user changes consent there.
	 * onResume clears it and calls LoadAd, but only while a banner view exists.
	 */
	public static boolean consentIsChanged = false;

	private InterstitialBuilder interstitialBuilder;

	/**
	 * Result codes for the camera and gallery intents, matched in onActivityResult. The three
	 * permission codes below also name the action that ProceedClickButton resumes after the
	 * permission is granted.
	 */
	public static final int REQUEST_CAMERA_PIC = 1337;
	public static final int PICTURESELECT_GALLERY = 1340;
    private static final int MY_PERMISSIONS_REQUEST_GALLERY = 2090;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 2091;
    private static final int MY_PERMISSIONS_REQUEST_CONTINUE = 2092;

	MainMenuActivity m_context;

    ConsentForm form = null;

	/**
	 * Sizes the buffer from available(). Whenever the newly reported available count will not fit,
	 * it grows the buffer to offset plus that count and copies the bytes read so far. The loop
	 * stops once read returns zero or -1. Example: available 4 gives a 4-byte buffer; after 4
	 * bytes are read, available 3 grows it to 7; 3 more are read, and the next read asks for zero
	 * bytes and ends the loop.
	 */
	static byte[] readFully(FileInputStream stream) throws IOException 
	{
		byte[] buffer = new byte[stream.available()];
	    int offset = 0;
	    while (true) 
	    {
	       int readCount = stream.read(buffer, offset, buffer.length - offset);
	       if (readCount <= 0) break;
	       offset += readCount;
	       final int sz = stream.available();
	       if (sz > buffer.length - offset) 
	       {
	    	   byte[] buffer2 = new byte[offset + sz];
	    	   System.arraycopy(buffer, 0, buffer2, 0, offset);
	    	   buffer=buffer2;
	       }
	    }

	    return buffer;
    }
	
	public AdView adView;
	/**
	 * Read by LoadAd, which detaches the banner from the layout only while this is false and then
	 * sets it back to true.
	 */
	boolean admobShowIsFirst = true;

	/**
	 * Back presses that left without an interstitial being shown. The count is kept across
	 * launches in the "Photo Art Props" preferences.
	 */
	int adsOnQuitCounter = 0;
    /**
     * The action runs straight away only if both storage permissions are already granted.
     * Otherwise the permissions are requested under the caller's code, so the answer comes back to
     * onRequestPermissionsResult and resumes the same action there.
     */
    private void checkPermission( int code )
    {
        if( ContextCompat.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED  )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.READ_EXTERNAL_STORAGE ) ||
                ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                ActivityCompat.requestPermissions( this,
                        new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, code );
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, code );
            }
        }
        else
        {
            ProceedClickButton( code );
        }
    }

    /**
     * Runs the pending action only when the result array is non-empty and every entry is granted.
     * A single denial, for example read granted and write denied, drops the tap silently, and
     * unknown request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        switch ( requestCode )
        {
            case MY_PERMISSIONS_REQUEST_GALLERY:
            case MY_PERMISSIONS_REQUEST_CAMERA:
            case MY_PERMISSIONS_REQUEST_CONTINUE:
            {
                // If request is cancelled, the result arrays are empty.
                if( grantResults.length > 0 )
                {
                    boolean permissionGranted = true;
                    for( int i = 0; i < grantResults.length; ++i )
                    {
                        if( grantResults[ i ] != PackageManager.PERMISSION_GRANTED )
                        {
                            permissionGranted = false;
                        }
                    }

                    if( permissionGranted )
                    {
                        ProceedClickButton( requestCode );
                    }
                }
                return;
            }
        }
    }

    /**
     * Carries out the action behind a permission code. Gallery opens the system image picker and
     * camera launches a capture intent, both answered in onActivityResult. Continue opens the
     * editor directly with the fileName extra set to "continueLastImage".
     */
    private void ProceedClickButton( int requestCode )
    {
        if( requestCode == MY_PERMISSIONS_REQUEST_GALLERY )
        {
            Intent photoPickIntent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );

            MainMenuActivity.this.startActivityForResult( photoPickIntent, MainMenuActivity.PICTURESELECT_GALLERY );
        }
        else if( requestCode == MY_PERMISSIONS_REQUEST_CAMERA )
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // When a camera file can be created, its path is exposed as a content URI through the
            // app's FileProvider authority. Otherwise the capture goes to a temp file addressed by
            // a plain file URI.
            File photo = HelperFunctions.GetCameraImageFile( m_context );

            if( photo != null )
            {
                intent.putExtra( MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile( m_context, "com.quadavel.photoeditor.fileprovider", photo ) );
            }
            else
            {
                intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( HelperFunctions.getTempFile( m_context ) ) );
            }

            startActivityForResult(intent, MainMenuActivity.REQUEST_CAMERA_PIC);

        }
        else if ( requestCode == MY_PERMISSIONS_REQUEST_CONTINUE )
        {
            try
            {
                Intent changePage = new Intent( m_context, FunPhotoEditorActivity.class );
                changePage.putExtra( "fileName", "continueLastImage" );
                m_context.startActivity( changePage );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }

    }

	/** Called when the activity is first created. */
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		
		// The consent lookup is asynchronous; its callback later decides whether to show the
		// consent form or call LoadAd.
		GetConsent();
        
        m_context = this;
        final FunPhotoEditorApp app = (FunPhotoEditorApp)getApplicationContext();

		AppBrain.init(this);
		// The exit interstitial appears as a dialog and finishes this activity when the user exits
		// through it. After each display, the done callback preloads a fresh ad so the next back
		// press has one ready.
		interstitialBuilder = InterstitialBuilder.create()
				.setAdId(AdId.EXIT)
				.setScreenType(AdOptions.ScreenType.DIALOG)
				.setFinishOnExit(this) // Finishes activity on exit
				.setOnDoneCallback(new Runnable() {
					@Override
					public void run() {
						// Called when the interstitial is done
						interstitialBuilder.preload(m_context);
					}
				})
				.preload(this);

		app.AppBrainGetSettings();

        SharedPreferences shPrefs = getSharedPreferences( "Photo Art Props", MODE_PRIVATE );

        // Restores the counter that onBackPressed stores under the same file and key; it is 0 on
        // first run.
        adsOnQuitCounter = shPrefs.getInt( "adsOnQuitCounter", 0 );

	    // The no-title feature has to be requested before setContentView, or the framework rejects
	    // the request.
	    requestWindowFeature( Window.FEATURE_NO_TITLE );

	    setContentView( R.layout.mainmenu );
	    
        // Creates the app folder on external storage when it is absent; mkdir creates only the
        // final directory level.
        File appDir = new File( Environment.getExternalStorageDirectory(), HelperFunctions.GetAppDir() );
		if( appDir.exists() == false )
		{
			appDir.mkdir();
		}

	    final Button buttonPictureFromGallery = (Button)findViewById( R.id.buttonPictureFromGallery );
	    buttonPictureFromGallery.setOnClickListener( new OnClickListener() 
		{
			public void onClick(View v) 
			{
                checkPermission( MY_PERMISSIONS_REQUEST_GALLERY );
			}
		});
	    
	    final Button buttonPictureFromCam = (Button)findViewById( R.id.buttonPictureFromCam );
	    buttonPictureFromCam.setOnClickListener( new OnClickListener() 
		{
			public void onClick(View v) 
			{
                checkPermission( MY_PERMISSIONS_REQUEST_CAMERA );
			}
		});
	    
	    final Button buttonContinueImage = (Button)findViewById( R.id.buttonContinueImage );
	    buttonContinueImage.setOnClickListener( new OnClickListener() 
		{
			public void onClick(View v) 
			{
				checkPermission( MY_PERMISSIONS_REQUEST_CONTINUE );
			}
		});
	    
	    Button buttonBrowser = (Button)findViewById( R.id.buttonBrowser );
	    if (buttonBrowser != null)
	    {
	    	buttonBrowser.setVisibility(View.INVISIBLE);
	    	
		    // The browser button starts hidden. It appears only when the app settings give a text
		    // and an action that are both non-empty and not "none" in any letter case.
		    if( app.buttonText.equals("") == false && app.buttonAction.equals("") == false && app.buttonText.equalsIgnoreCase("none") == false && app.buttonAction.equalsIgnoreCase("none") == false )
			{
		    	buttonBrowser.setText(app.buttonText);
		    	buttonBrowser.setVisibility(View.VISIBLE);
				buttonBrowser.setOnClickListener( new OnClickListener() 
				{
					public void onClick(View v) 
					{
						try 
						{
							// Marks on the app object that the browser button was used, then opens
							// the configured action as a URI. An unhandled intent or a bad URI is
							// printed instead of crashing the menu.
							app.clickBrowserButton = true;
				            Intent browserAction = new Intent( Intent.ACTION_VIEW );

				    		browserAction.setData( Uri.parse(app.buttonAction) );
				    		m_context.startActivity( browserAction );
						} 
				        catch (Exception e) 
				        {
				            e.printStackTrace();
				        }
					}
				});
			}
        }
	    
	}

	/**
	 * Returns early while consent is still UNKNOWN. Otherwise any existing banner view is removed
	 * from the main layout when admobShowIsFirst is false, then destroyed and dropped, leaving
	 * adView null and the flag reset to true.
	 */
	void LoadAd()
	{
		if( FunPhotoEditorApp.consentStatus == ConsentStatus.UNKNOWN )
		{
			return;
		}

		if ( adView != null ) 
	    {  
	    	 RelativeLayout parent = (RelativeLayout)findViewById(R.id.relativeLayoutMainMenu);  
	    	 
	    	 if (admobShowIsFirst == false)
	    		 parent.removeView(adView);
	    	 
	    	 adView.destroy();
	    	 admobShowIsFirst = true;
	    	 adView = null;
	    }  
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();

		if( adView != null )
		{
			adView.resume();

			// A pending consent change from the editor's menu is consumed here once, before LoadAd
			// runs.
			if( consentIsChanged )
			{
				consentIsChanged = false;

				LoadAd();
			}
		}

        Button buttonContinueImage = (Button)findViewById( R.id.buttonContinueImage );
        File file = m_context.getFileStreamPath( "lastimage.sav" );

        // Continue is enabled by a non-empty lastimage.sav in app-private storage, where the editor
        // saves its state. A missing or empty file disables it.
        buttonContinueImage.setEnabled( file.length() > 0 );

        
	}

	/**
	 * On focus gain, checks whether a banner would overlap the browser button and hides the button
	 * if so.
	 */
	@Override
    public void onWindowFocusChanged( boolean hasFocus )
	{
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
        	Button buttonBrowser = (Button)findViewById( R.id.buttonBrowser );
    	    if (adView != null && buttonBrowser != null)
    	    {
    	    	
        	    RelativeLayout layout = (RelativeLayout)findViewById( R.id.relativeLayoutMainMenu );

        	    int topMenuBar = layout.getTop();
        	    int myViewBottom = buttonBrowser.getBottom();
        	    int bottom = layout.getBottom();

                boolean hideMoreAppsButton = false;

        	    // The button is hidden when the banner height plus a 10 px margin would reach it.
        	    // Example: a 50 dp banner at density 3 is 150 px, giving 160. With layout bottom
        	    // 1200, button bottom 1000 and layout top 50, 1200 - 160 = 1040 is below 1050, so
        	    // the button is hidden.
        	    int advertisementHeight = AdSize.BANNER.getHeightInPixels(this)+10;
        	    if ((bottom - advertisementHeight) < (myViewBottom+topMenuBar))
        	    {
        	    	hideMoreAppsButton = true;
        	    }

                if( hideMoreAppsButton )
                {
                	buttonBrowser.setVisibility(View.INVISIBLE);
                }
        	}
        }
	}
    
	/**
	 * Resolves a content URI to a filesystem path using the MediaStore DATA column of the first
	 * row. It returns null when the query yields no cursor, and onActivityResult then falls back
	 * to the URI's own path.
	 */
	public String getPath(Uri uri) 
	{
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if( cursor != null )
        {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        else
        {
            return null;
        }
    }

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent intent) 
	{
		// A successful capture opens the editor with the camera file name recorded by
		// HelperFunctions, or with no file extra when none was recorded. A cancelled capture does
		// nothing.
		if (requestCode == REQUEST_CAMERA_PIC)
		{
			if (resultCode == RESULT_OK)
			{
				if (HelperFunctions.cameraImageFileName != null)
				{
					Intent newPage = new Intent(this,FunPhotoEditorActivity.class);
			    	newPage.putExtra("fromMainMenuFileName", HelperFunctions.cameraImageFileName);
	 	        	startActivity(newPage);
				}
				else
				{
					Intent newPage = new Intent(this,FunPhotoEditorActivity.class);
		        	startActivity(newPage);
				}
			}
		}
		else if (requestCode == PICTURESELECT_GALLERY)
        {
            // Gallery results need both returned data and RESULT_OK. The picked path is passed as
            // fromMainMenuFileName, as in the camera case.
            if (intent != null)
            {
				if (resultCode == RESULT_OK)
				{
                    Uri uri = intent.getData();


            	    String fileName = getPath(uri);
            	    
            	    if (fileName == null)
            	    {
            	    	fileName = uri.getPath();
            	    	
            	    }
            	    
            	        try
            	    	{
            	            Intent newPage = new Intent(this,FunPhotoEditorActivity.class);
            		    	newPage.putExtra("fromMainMenuFileName", fileName);
            	        	startActivity(newPage);
            	        } 
            	        catch (Exception e) 
            	        {
                            e.printStackTrace();
                        }
				}
            }
        }	
	}
	
	@Override
	protected void onPause() 
	{
		// The banner is paused before the activity's own pause handling runs.
		if (adView != null)
			adView.pause();
		
		super.onPause();
	}
	
    /**
     * Destroys the banner before leaving. With the interstitial enabled, app.maybeAppbrain chooses
     * between show and maybeShow. When no ad is displayed, the counter goes up and default back
     * handling runs; a displayed ad finishes the activity itself on exit.
     */
    @Override
    public void onBackPressed() 
    {
    	FunPhotoEditorApp app = (FunPhotoEditorApp)getApplicationContext();

    	if ( adView != null )
	    {  
	    	adView.destroy();
	    }
    	
    	adView = null;
    	
    	if ( app.appbrainInterstitialEnabled == true )
		{
			if ( app.maybeAppbrain == false )
			{
				if( interstitialBuilder.show(this) == false )
				{
                    adsOnQuitCounter++;

					super.onBackPressed();
				}
			}
			else
			{
				if ( interstitialBuilder.maybeShow(this) == false )
				{
                    adsOnQuitCounter++;

					super.onBackPressed();
				}
			}				
		}

        // The counter is written synchronously with commit on every back press, whether or not an
        // ad was shown.
        SharedPreferences shPrefs = getSharedPreferences( "Photo Art Props", MODE_PRIVATE );
        SharedPreferences.Editor shPrefsEditor = shPrefs.edit();
        shPrefsEditor.putInt( "adsOnQuitCounter", adsOnQuitCounter );
        shPrefsEditor.commit();

        // Without the interstitial neither back path above runs, so the activity finishes here.
        if ( app.appbrainInterstitialEnabled == false )
		{
            finish();
		}

    }
    
    @Override
  	public void onDestroy() 
  	{
  		if (adView != null)
  			adView.destroy();
  		adView = null;
  		super.onDestroy();
  	}

	/**
	 * Asks the consent SDK for the current status. An UNKNOWN status with a location in the EEA or
	 * unknown opens the form. Any other result is stored, with users outside the EEA forced to
	 * PERSONALIZED, and then LoadAd runs. A failed update leaves the stored status unchanged.
	 */
	public void GetConsent()
	{
		final MainMenuActivity context = this;

		ConsentInformation consentInformation = ConsentInformation.getInstance(this);
		String[] publisherIds = {"pub-0000000000000000"};
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() 
		{
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus) 
			{
				// Recorded for MenuDialog, which hides its consent button for users outside the
				// EEA.
				FunPhotoEditorApp.isEUUser = ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();

				if( consentStatus == ConsentStatus.UNKNOWN && ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown() )
				{
					ShowConsent();
				}
				else 
				{
			        FunPhotoEditorApp.consentStatus = consentStatus;

			    	if ( ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown() == false )
					{
						FunPhotoEditorApp.consentStatus = ConsentStatus.PERSONALIZED;
					}

					LoadAd();
				}
			}

			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription) 
			{

			}
		});
	}

	/**
	 * Builds the consent form on first use and only reloads it afterwards. The listener shows the
	 * form once loading finishes and, when it closes, stores the chosen status and calls LoadAd.
	 */
	public void ShowConsent()
	{
		if( form != null ) 
		{
			form.load();

			return;
		}

		URL privacyUrl = null;

		try 
		{
			// A malformed URL is only printed, which leaves privacyUrl null for the builder.
			privacyUrl = new URL("https://policy.example/privacy");
		} 
		catch( MalformedURLException e ) 
		{
			e.printStackTrace();
		}

		form = new ConsentForm.Builder(this, privacyUrl).
				withListener(new ConsentFormListener() 
				{
					@Override
					public void onConsentFormLoaded() 
					{
						form.show();
					}

					@Override
					public void onConsentFormOpened() {

					}

					@Override
					public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) 
					{
						FunPhotoEditorApp.consentStatus = consentStatus;

						LoadAd();
					}

					@Override
					public void onConsentFormError(String errorDescription) {

					}
				}).
				withPersonalizedAdsOption().
				withNonPersonalizedAdsOption().
				build();

		form.load();
	}
}
