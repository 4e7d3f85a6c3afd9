/*
 * Drives the app's launcher activity under Robolectric: each test starts it as the system would,
 * presses its buttons, and feeds back activity results or permission answers. It then checks the
 * intents the activity starts, the files it reads and the static app state it leaves. newProcess
 * resets static state before every test, because static fields outlive a single test in the same
 * JVM. grantStorage has to run before startApp when a test is to skip the permission request, and
 * appFile names files in the app's folder on external storage.
 */
package com.quadavel.photoeditor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.appbrain.AppBrain;
import com.google.ads.consent.ConsentStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuActivityTest
{
	/** Each test is a new process: the static state of the app and its libraries starts anew. */
	@Before
	public void newProcess() throws Exception
	{
		// Null values make each setting read as absent, so the browser button stays hidden unless
		// a test puts both.
		AppBrain.getSettings().put("buttonText", null);
		AppBrain.getSettings().put("buttonAction", null);
		// The consent status lives in a static field, so a choice stored by one test would
		// otherwise be seen by the next.
		FunPhotoEditorApp.consentStatus = ConsentStatus.UNKNOWN;
		// sCache is a private static field, so it is reached by reflection and emptied; otherwise
		// entries made in an earlier test would remain for this one.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	/** The launcher activity of the manifest, started as Android starts it. */
	static MainMenuActivity startApp() throws Exception
	{
		// The package manager's launch intent is used, so the test follows whichever activity the
		// manifest marks as launcher; the cast on return fails if that is not MainMenuActivity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume and makes it visible.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs work the activity posted to the main looper during start, such as showing the
		// consent dialog, before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
		return (MainMenuActivity) activity;
	}

	static void grantStorage()
	{
		// Grants both storage permissions to the application, so an activity started afterwards
		// finds them already held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	static File appFile(String name)
	{
		// appFile("") names the app's folder itself.
		return new File(Environment.getExternalStorageDirectory(), HelperFunctions.GetAppDir() + "/" + name);
	}

	private static void click(Activity activity, int id)
	{
		// performClick answers false when the view has no click listener, so the assertion also
		// proves a handler is set.
		assertTrue(activity.findViewById(id).performClick());
	}

	@Test
	public void startCreatesAppFolderAndButtons() throws Exception
	{
		MainMenuActivity activity = startApp();
		assertTrue(appFile("").isDirectory());
		assertTrue(activity.getApplication() instanceof FunPhotoEditorApp);
		assertNotNull(activity.findViewById(R.id.buttonPictureFromGallery));
		assertNotNull(activity.findViewById(R.id.buttonPictureFromCam));
		// With both remote settings null, the browser button stays invisible.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonBrowser).getVisibility());
	}

	@Test
	public void galleryPicksPictureAndOpensEditorWithIt() throws Exception
	{
		grantStorage();
		MainMenuActivity activity = startApp();
		click(activity, R.id.buttonPictureFromGallery);
		// The pick intent is kept, because receiveResult delivers a result for the request that
		// was started with that same intent.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

		File picture = new File(activity.getCacheDir(), "picked.jpg");
		// The picked file's path, not its URI, reaches the editor as the extra.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(FunPhotoEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(picture.getPath(), editor.getStringExtra("fromMainMenuFileName"));

		shadowOf(activity).clearNextStartedActivities();
		// A cancelled pick starts nothing, even when the data carries a file.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, new Intent().setData(Uri.fromFile(picture)));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void buttonsWaitForStoragePermission() throws Exception
	{
		MainMenuActivity activity = startApp();
		click(activity, R.id.buttonPictureFromGallery);
		// Without storage permission the gallery click asks for it instead of picking.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		int code = shadowOf(activity).getLastRequestedPermission().requestCode;

		String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		// One grant and one denial starts nothing.
		activity.onRequestPermissionsResult(code, permissions, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// An empty result, as when the request is interrupted, starts nothing either.
		activity.onRequestPermissionsResult(code, permissions, new int[0]);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// Only when every requested permission is granted does the deferred pick start.
		activity.onRequestPermissionsResult(code, permissions, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void cameraWritesThroughFileProviderAndOpensEditorWithCameraFile() throws Exception
	{
		grantStorage();
		MainMenuActivity activity = startApp();
		click(activity, R.id.buttonPictureFromCam);
		ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The camera writes to a content URI from the app's file provider, whose path ends with
		// the camera file's name.
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", output.getScheme());
		assertEquals("com.quadavel.photoeditor.fileprovider", output.getAuthority());
		assertTrue(output.getPath().endsWith(new File(HelperFunctions.cameraImageFileName).getName()));

		// Null data: the editor gets the fixed camera file path, not anything taken from the
		// result.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(FunPhotoEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(HelperFunctions.cameraImageFileName, editor.getStringExtra("fromMainMenuFileName"));
	}

	@Test
	public void continueFollowsLastImageFile() throws Exception
	{
		grantStorage();
		MainMenuActivity activity = startApp();
		Button buttonContinue = (Button) activity.findViewById(R.id.buttonContinueImage);
		assertFalse(buttonContinue.isEnabled());

		// a state file in the shared folder is no editor's: another app may have put it there
		FileOutputStream os = new FileOutputStream(appFile("lastimage.sav"));
		os.write(1);
		os.close();
		// onResume checks the state file again; a non-empty copy in the shared folder does not
		// enable the button.
		activity.onResume();
		assertFalse(buttonContinue.isEnabled());

		// An empty private state file still leaves the button disabled; it takes one written byte
		// to enable it.
		os = activity.openFileOutput("lastimage.sav", Activity.MODE_PRIVATE);
		os.close();
		activity.onResume();
		assertFalse(buttonContinue.isEnabled());

		os = activity.openFileOutput("lastimage.sav", Activity.MODE_PRIVATE);
		os.write(1);
		os.close();
		activity.onResume();
		assertTrue(buttonContinue.isEnabled());
		click(activity, R.id.buttonContinueImage);
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(FunPhotoEditorActivity.class.getName(), editor.getComponent().getClassName());
		// Continuing passes the marker under "fileName" instead of a path under
		// "fromMainMenuFileName".
		assertEquals("continueLastImage", editor.getStringExtra("fileName"));
	}

	@Test
	public void browserButtonShowsRemoteLinkOnlyWhenSet() throws Exception
	{
		// The text "none" hides the button even when an action is set.
		AppBrain.getSettings().put("buttonText", "none");
		AppBrain.getSettings().put("buttonAction", "https://link.example/");
		assertEquals(View.INVISIBLE, startApp().findViewById(R.id.buttonBrowser).getVisibility());

		AppBrain.getSettings().put("buttonText", "Visit");
		MainMenuActivity activity = startApp();
		Button browser = (Button) activity.findViewById(R.id.buttonBrowser);
		assertEquals(View.VISIBLE, browser.getVisibility());
		assertEquals("Visit", browser.getText().toString());
		browser.performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://link.example/"), view.getData());
		// The click is also recorded on the application object.
		assertTrue(((FunPhotoEditorApp) activity.getApplication()).clickBrowserButton);
	}

	@Test
	public void backFinishesAndKeepsQuitCounter() throws Exception
	{
		MainMenuActivity activity = startApp();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// A second launch's back press makes the counter 2, so it is kept in shared preferences
		// across activity instances.
		startApp().onBackPressed();
		assertEquals(2, activity.getSharedPreferences("Photo Art Props", Activity.MODE_PRIVATE).getInt("adsOnQuitCounter", 0));
	}

	@Test
	public void consentFormAsksAndStoresChoice() throws Exception
	{
		startApp();
		// With the status UNKNOWN, the first start shows the consent form as an AlertDialog.
		AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(form.isShowing());
		// The negative button chooses non-personalised ads and marks the user as in the EU.
		form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ConsentStatus.NON_PERSONALIZED, FunPhotoEditorApp.consentStatus);
		assertTrue(FunPhotoEditorApp.isEUUser);

		// Only the static field is reset here; the next start shows no form and brings the status
		// back, so the choice is kept beyond that field.
		FunPhotoEditorApp.consentStatus = ConsentStatus.UNKNOWN;
		ShadowDialog.reset();
		startApp();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(ConsentStatus.NON_PERSONALIZED, FunPhotoEditorApp.consentStatus);
	}
}
