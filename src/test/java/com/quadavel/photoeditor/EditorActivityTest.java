/*
 * Robolectric tests that drive FunPhotoEditorActivity as a user would: opening pictures from the
 * menu and by intents, painting, erasing, panning, zooming, effect and brush dialogs, the menu,
 * and keeping the picture across back and recreate. The helpers write coloured test pictures,
 * drain the main looper, force a draw and send synthetic touches. onDraw sets m_bitmapDest, so a
 * draw must come before any touch or pixelUnder call. Each of those maps view points to picture
 * pixels through that rectangle. grey() tells an untouched picture, which the editor shows grey,
 * from painted colour.
 */
package com.quadavel.photoeditor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * NATIVE graphics gives real Bitmap pixels and Canvas drawing, which every pixel assertion needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest
{
	@Before
	public void newProcess() throws Exception
	{
		new MainMenuActivityTest().newProcess();
	}

	/** A colour picture file: red grows to the right, blue downwards. */
	static File writePicture(int w, int h) throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				bitmap.setPixel(x, y, Color.rgb(40 + 200 * x / w, 90, 240 - 200 * y / h));
		// The width is in the name, so pictures of different sizes do not overwrite each other,
		// and calling again with the same size rewrites identical pixels.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture" + w + ".png");
		FileOutputStream os = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		return file;
	}

	static void idle()
	{
		// Runs work posted to the main thread, such as dialogs being shown and started activities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ActivityController<FunPhotoEditorActivity> open(Intent intent)
	{
		// setup() takes the activity through create, start and resume; the draw after it sets
		// m_bitmapDest for the touch helpers.
		ActivityController<FunPhotoEditorActivity> controller = Robolectric.buildActivity(FunPhotoEditorActivity.class, intent).setup();
		idle();
		draw(controller.get());
		return controller;
	}

	/** The editor opened from the main menu's gallery button with a 400x300 picture. */
	static FunPhotoEditorActivity openFromGallery() throws Exception
	{
		MainMenuActivityTest.grantStorage();
		MainMenuActivity menu = MainMenuActivityTest.startApp();
		menu.findViewById(R.id.buttonPictureFromGallery).performClick();
		// The menu starts a picker for a result; answering it with a file Uri makes the menu start
		// the editor, whose intent is then used.
		Intent pick = shadowOf(menu).getNextStartedActivityForResult().intent;
		shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(writePicture(400, 300))));
		return open(shadowOf(menu).getNextStartedActivity()).get();
	}

	static void draw(FunPhotoEditorActivity editor)
	{
		FunSurfaceView view = editor.mySurfaceView;
		// Draws into an offscreen bitmap the size of the view, which runs FunSurfaceView.onDraw.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static void touch(FunPhotoEditorActivity editor, int action, float x, float y)
	{
		// Down time 0 and meta state 0; only the action and the position matter here.
		editor.mySurfaceView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** A finger drawn across the surface, view coordinates. */
	static void stroke(FunPhotoEditorActivity editor, float x0, float y0, float x1, float y1)
	{
		touch(editor, MotionEvent.ACTION_DOWN, x0, y0);
		// Ten evenly spaced moves, so the finger travels the path rather than jumping to its end.
		for (int i = 1; i <= 10; i++)
			touch(editor, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		touch(editor, MotionEvent.ACTION_UP, x1, y1);
	}

	static boolean grey(int pixel)
	{
		// Channels within 6 of each other count as grey; 215, 90, 227 does not.
		return Math.abs(Color.red(pixel) - Color.green(pixel)) < 6 && Math.abs(Color.green(pixel) - Color.blue(pixel)) < 6;
	}

	/** The merged picture's pixel under a point of the view. */
	static int pixelUnder(FunPhotoEditorActivity editor, float x, float y)
	{
		android.graphics.Rect dest = editor.mySurfaceView.m_bitmapDest;
		Bitmap merged = editor.m_photoEffect.GetMergedBitmap();
		// Scales by picture size over drawn size; e.g. a 320-wide rectangle at left 0 over a
		// 400-wide picture maps view x 160 to pixel 200. The cast truncates.
		return merged.getPixel((int) ((x - dest.left) * merged.getWidth() / dest.width()), (int) ((y - dest.top) * merged.getHeight() / dest.height()));
	}

	static void clickDialogButton(int which)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	static void waitDismissed(Dialog dialog) throws InterruptedException
	{
		// Polls for up to 200 × 20 ms, about 4 s, draining the looper each time.
		for (int i = 0; i < 200 && dialog.isShowing(); i++)
		{
			Thread.sleep(20);
			idle();
		}
		assertFalse(dialog.isShowing());
	}

	@Test
	public void opensGreyFromMenuViewAndSend() throws Exception
	{
		FunPhotoEditorActivity editor = openFromGallery();
		assertEquals(400, editor.m_photoEffect.m_width);
		assertTrue(grey(editor.m_photoEffect.GetMergedBitmap().getPixel(350, 20)));
		// The file itself is coloured at that point, so the grey comes from the editor.
		assertFalse(grey(BitmapFactory.decodeFile(writePicture(400, 300).getPath()).getPixel(350, 20)));

		// A 1700x850 picture opened by ACTION_VIEW and by ACTION_SEND must both come out at
		// 800x400, each side halved.
		Uri large = Uri.fromFile(writePicture(1700, 850));
		Intent view = new Intent(Intent.ACTION_VIEW, large, RuntimeEnvironment.getApplication(), FunPhotoEditorActivity.class);
		Intent send = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), FunPhotoEditorActivity.class).putExtra(Intent.EXTRA_STREAM, large);
		for (Intent intent : new Intent[] { view, send })
		{
			CPhotoEffect effect = open(intent).get().m_photoEffect;
			assertEquals(800, effect.m_width);
			assertEquals(400, effect.m_height);
			assertTrue(grey(effect.GetMergedBitmap().getPixel(700, 20)));
		}
	}

	@Test
	public void fingerPaintsColourBackAndErasesIt() throws Exception
	{
		FunPhotoEditorActivity editor = openFromGallery();
		float y = editor.mySurfaceView.m_bitmapDest.centerY();
		stroke(editor, 100, y, 220, y);
		// The stroke changed the pixel, while 60 pixels below it did not, so the brush is narrower
		// than that.
		assertFalse(grey(pixelUnder(editor, 160, y)));
		assertTrue(grey(pixelUnder(editor, 160, y + 60)));

		// One click switches to erase, and the same stroke brings the grey back.
		editor.findViewById(R.id.buttonPaint).performClick();
		stroke(editor, 100, y, 220, y);
		assertTrue(grey(pixelUnder(editor, 160, y)));
	}

	@Test
	public void paintButtonCyclesModes() throws Exception
	{
		FunPhotoEditorActivity editor = openFromGallery();
		Button paint = (Button) editor.findViewById(R.id.buttonPaint);
		// The cycle runs Paint, Erase, Move/Zoom, Paint; each entry is what the button shows after
		// that click.
		String[] texts = { "Erase", "Move/Zoom", "Paint" };
		FunPhotoEditorActivity.PaintType[] types = { FunPhotoEditorActivity.PaintType.PT_ERASE,
				FunPhotoEditorActivity.PaintType.PT_MOVEZOOM, FunPhotoEditorActivity.PaintType.PT_PAINT };
		int[] icons = { R.drawable.erase, R.drawable.zoom, R.drawable.paint };
		for (int i = 0; i < 3; i++)
		{
			paint.performClick();
			assertEquals(texts[i], paint.getText().toString());
			assertEquals(types[i], editor.m_paintType);
			// Compound drawable index 1 is the one drawn above the text.
			assertEquals(icons[i], shadowOf(paint.getCompoundDrawables()[1]).getCreatedFromResId());
		}
	}

	static MotionEvent pinch(int action, float spread)
	{
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++)
		{
			properties[i].id = i;
			// Two pointers on row 200, centred on x 160; a spread of 100 puts them at 110 and 210.
			coords[i].x = 160 + (i == 0 ? -spread : spread) / 2;
			coords[i].y = 200;
		}
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void moveZoomPansPinchesAndDoubleTaps() throws Exception
	{
		FunPhotoEditorActivity editor = openFromGallery();
		FunSurfaceView view = editor.mySurfaceView;
		// Two clicks: erase, then move/zoom.
		editor.findViewById(R.id.buttonPaint).performClick();
		editor.findViewById(R.id.buttonPaint).performClick();
		android.graphics.Rect full = new android.graphics.Rect(view.m_bitmapDest);

		touch(editor, MotionEvent.ACTION_DOWN, 100, 100);
		// A drag of +40, -30 sets m_x to -40 and m_y to 30, so the drawn rectangle moves right by
		// 40 and up by 30.
		touch(editor, MotionEvent.ACTION_MOVE, 140, 70);
		touch(editor, MotionEvent.ACTION_UP, 140, 70);
		assertEquals(-40, view.m_x, 0.01);
		assertEquals(30, view.m_y, 0.01);
		draw(editor);
		assertEquals(full.left + 40, view.m_bitmapDest.left);
		assertEquals(full.top - 30, view.m_bitmapDest.top);

		// Clears the last down time so the next down is not taken as the second tap of a double
		// tap.
		editor.m_lastTouchDown = 0;
		touch(editor, MotionEvent.ACTION_DOWN, 100, 100);
		// Pointer index 1 is packed into the action, marking the second finger as the one going
		// down.
		view.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
		view.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 150));
		// The spread going from 100 to 150 makes the zoom 1.5, the ratio of the distances; 2000
		// would give 20 but the zoom stops at 10.
		assertEquals(1.5f, view.m_zoom, 0.01);
		view.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 2000));
		assertEquals(10f, view.m_zoom, 0.01);
		view.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2000));
		touch(editor, MotionEvent.ACTION_UP, 100, 100);
		draw(editor);
		// A delta of 2 allows for rounding the rectangle's edges.
		assertEquals(full.width() * 10, view.m_bitmapDest.width(), 2);

		// double tap: back to the full view, then 5x
		editor.m_lastTouchDown = 0;
		// Down, up, down counts as a double tap: from 10x it returns to 1x with no pan, and the
		// next double tap goes to 5x.
		touch(editor, MotionEvent.ACTION_DOWN, 100, 100);
		touch(editor, MotionEvent.ACTION_UP, 100, 100);
		touch(editor, MotionEvent.ACTION_DOWN, 100, 100);
		assertEquals(1f, view.m_zoom, 0.01);
		assertEquals(0f, view.m_x, 0.01);
		touch(editor, MotionEvent.ACTION_UP, 100, 100);
		touch(editor, MotionEvent.ACTION_DOWN, 100, 100);
		assertEquals(5f, view.m_zoom, 0.01);
		draw(editor);
		assertEquals(full.width() * 5, view.m_bitmapDest.width(), 2);
	}

	@Test
	public void paintHitsThePixelUnderTheFingerAfterZoomAndPan() throws Exception
	{
		FunPhotoEditorActivity editor = openFromGallery();
		FunSurfaceView view = editor.mySurfaceView;
		// Zoom and pan are set directly; the draw rebuilds m_bitmapDest from them before the tap.
		view.m_zoom = 4;
		view.m_x = -150;
		draw(editor);
		float y = view.m_bitmapDest.centerY();
		touch(editor, MotionEvent.ACTION_DOWN, 60, y);
		touch(editor, MotionEvent.ACTION_UP, 60, y);
		// A tap without moving paints. Only the pixel under the finger changes, not one 100 pixels
		// away, so the paint follows the zoom and the pan.
		assertFalse(grey(pixelUnder(editor, 60, y)));
		assertTrue(grey(pixelUnder(editor, 160, y)));
	}

	@Test
	public void effectDialogListsScrollsAndPreviews() throws Exception
	{
		FunPhotoEditorActivity editor = openFromGallery();
		editor.findViewById(R.id.buttonEffect).performClick();
		idle();
		EffectSelectDialog dialog = editor.effectSelectDialog;
		assertTrue(dialog.isShowing());
		HorizontalListView list = dialog.m_listView;
		// 33 effects, "Original" first, each with a thumbnail.
		assertEquals(33, list.getAdapter().getCount());
		assertEquals("Original", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertNotNull(((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.image)).getDrawable());

		// A drag 160 pixels to the left scrolls the list; scrollTo(0) puts it back for the taps
		// below.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 20, 0);
		list.dispatchTouchEvent(down);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 20, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 20, 0));
		idle();
		assertNotEquals("Original", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
		list.scrollTo(0);
		idle();

		// Brightness: a tap selects it and previews it; its slider brightens the preview
		View item = list.getChildAt(1);
		// The preview starts coloured and turns grey once brightness is selected.
		assertFalse(grey(dialog.m_previewBitmap.getPixel(10, 10)));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, item.getLeft() + 5, 20, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, item.getLeft() + 5, 20, 0));
		assertEquals(CPhotoEffect.ET_BRIGHTNESSCONTRAST, dialog.selectedEffectID);
		int before = dialog.m_previewBitmap.getPixel(10, 10);
		assertTrue(grey(before));
		// Child 1 of the properties layout is the brightness slider.
		SeekBar brightness = (SeekBar) dialog.m_propertiesLayout.getChildAt(1);
		brightness.setProgress(90);
		// setProgress does not end a drag, so the listener's onStopTrackingTouch is called by
		// hand, as a finger lift would.
		shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
		assertTrue(Color.green(dialog.m_previewBitmap.getPixel(10, 10)) > Color.green(before) + 50);

		// Solid Color: the colour picker sets the preview's colour
		list.performItemClick(list.getChildAt(5), 5, 5);
		assertSame(dialog.m_colorPickerView, dialog.m_propertiesLayout.getChildAt(0));
		ColorPickerView picker = dialog.m_colorPickerView;
		// Laid out 200x200, the field is 160 high; lifting at (0, 80) picks pure red, which must
		// reach the preview.
		picker.layout(0, 0, 200, 200);
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 80, 0));
		assertEquals(Color.RED, dialog.m_previewBitmap.getPixel(10, 10));
	}

	@Test
	public void effectAppliesToWholePictureOrToTheBrush() throws Exception
	{
		FunPhotoEditorActivity editor = openFromGallery();
		int before = editor.m_photoEffect.GetMergedBitmap().getPixel(50, 50);
		editor.findViewById(R.id.buttonEffect).performClick();
		idle();
		EffectSelectDialog dialog = editor.effectSelectDialog;
		// Maps the effect id to its list position; performItemClick accepts a null view.
		int negative = CPhotoEffect.GetEffectPosInEffectDialog(CPhotoEffect.ET_NEGATIVE);
		dialog.m_listView.performItemClick(null, negative, negative);
		dialog.findViewById(R.id.buttonApplyFull).performClick();
		waitDismissed(dialog);
		// Negative turns the red channel into 255 minus its old value, within 1.
		assertEquals(255 - Color.red(before), Color.red(editor.m_photoEffect.GetMergedBitmap().getPixel(50, 50)), 1);

		// in paint mode the picture stays; the brush paints the effect
		editor.findViewById(R.id.buttonEffect).performClick();
		idle();
		int solid = CPhotoEffect.GetEffectPosInEffectDialog(CPhotoEffect.ET_SOLID_COLOR);
		dialog.m_listView.performItemClick(null, solid, solid);
		// Sets the dialog's colour directly instead of going through the picker.
		dialog.m_color = Color.GREEN;
		dialog.findViewById(R.id.buttonApplyPaintMode).performClick();
		waitDismissed(dialog);
		float y = editor.mySurfaceView.m_bitmapDest.centerY();
		// Applying in paint mode leaves the picture as it was; only the stroke below paints green.
		assertNotEquals(Color.GREEN, pixelUnder(editor, 160, y));
		stroke(editor, 100, y, 220, y);
		assertEquals(Color.GREEN, pixelUnder(editor, 160, y));
	}

	@Test
	public void brushDialogPicksBrushAndSettings() throws Exception
	{
		FunPhotoEditorActivity editor = openFromGallery();
		editor.findViewById(R.id.buttonBrush).performClick();
		idle();
		BrushSelectDialog dialog = editor.brushSelectDialog;
		assertTrue(dialog.isShowing());
		GridView grid = (GridView) dialog.findViewById(R.id.gridViewBrushes);
		assertEquals(ImageAdapter.mAssetFileNames.length, grid.getAdapter().getCount());

		grid.performItemClick(grid.getChildAt(2), 2, 2);
		// Brush 2: at a fifth of its width and height the preview is fully opaque.
		assertEquals(255, Color.alpha(dialog.mSurfaceView.m_bitmap.getPixel(dialog.mBrush.getWidth() / 5, dialog.mBrush.getHeight() / 5)));
		SeekBar[] bars = { (SeekBar) dialog.findViewById(R.id.seekBarSize), (SeekBar) dialog.findViewById(R.id.seekBarOpacity),
				(SeekBar) dialog.findViewById(R.id.seekBarRepeatSize) };
		// Progress 39, 128 and 9 become size 40, alpha 128 and repeat 10: size and repeat add 1,
		// opacity is taken as is.
		int[] values = { 39, 128, 9 };
		for (int i = 0; i < 3; i++)
		{
			bars[i].setProgress(values[i]);
			shadowOf(bars[i]).getOnSeekBarChangeListener().onStopTrackingTouch(bars[i]);
		}
		assertEquals(40, dialog.mSurfaceView.m_bitmap.getWidth());
		assertEquals(128, Color.alpha(dialog.mSurfaceView.m_bitmap.getPixel(20, 20)), 1);
		assertEquals(10, dialog.mSurfaceView.m_repeatSize);

		// OK copies the dialog's choices into the editor's CPhotoEffect.
		dialog.findViewById(R.id.buttonOK).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(2, editor.m_photoEffect.m_brushId);
		assertEquals(40, editor.m_photoEffect.m_brushSize);
		assertEquals(10, editor.m_photoEffect.m_repeatSize);
		assertEquals(128, editor.m_photoEffect.m_brushAlpha);
	}

	static MenuDialog openMenu(FunPhotoEditorActivity editor)
	{
		editor.findViewById(R.id.buttonMenu).performClick();
		idle();
		assertTrue(editor.menuSelectDialog.isShowing());
		return editor.menuSelectDialog;
	}

	/** The device's media provider as it answers an app targeting SDK 28, which names its file in _data. */
	public static class LegacyMediaProvider extends ContentProvider
	{
		/**
		 * Values from the last insert, so the test can read the _data path the editor wrote.
		 */
		ContentValues inserted;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			inserted = values;
			// The inserted row gets id 1 under the given Uri.
			return ContentUris.withAppendedId(uri, 1);
		}
	}

	@Test
	public void menuSavesAndShares() throws Exception
	{
		// Registered under MediaStore.AUTHORITY, so the editor's media inserts during save reach
		// this provider.
		LegacyMediaProvider media = Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
		FunPhotoEditorActivity editor = openFromGallery();
		openMenu(editor).findViewById(R.id.ButtonSave).performClick();
		idle();
		assertEquals("The picture was saved.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// Exactly one PhotoArt_*.jpg in the app folder, at the picture's own width of 400.
		File[] saved = MainMenuActivityTest.appFile("").listFiles((dir, name) -> name.startsWith("PhotoArt_") && name.endsWith(".jpg"));
		assertEquals(1, saved.length);
		assertEquals(400, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
		assertEquals(saved[0].getPath(), media.inserted.getAsString("_data"));

		openMenu(editor).findViewById(R.id.ButtonShare).performClick();
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("image/jpeg", share.getType());
		// The share goes through the app's FileProvider, and the stream must decode as a picture.
		assertEquals("com.quadavel.photoeditor.fileprovider", stream.getAuthority());
		assertNotNull(BitmapFactory.decodeStream(editor.getContentResolver().openInputStream(stream)));
	}

	@Test
	public void menuResetsAndClosesAfterAsking() throws Exception
	{
		FunPhotoEditorActivity editor = openFromGallery();
		Bitmap start = BitmapFactory.decodeFile(writePicture(400, 300).getPath());
		openMenu(editor).findViewById(R.id.ButtonResetImage).performClick();
		// Declining keeps the edited, grey picture; accepting brings back the original colours.
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(grey(editor.m_photoEffect.GetMergedBitmap().getPixel(350, 20)));
		openMenu(editor).findViewById(R.id.ButtonResetImage).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Compares the packed ARGB ints as numbers, allowing a difference of up to 0x010101.
		assertEquals(start.getPixel(350, 20), editor.m_photoEffect.GetMergedBitmap().getPixel(350, 20), 0x010101);

		// New only finishes the editor once the question is answered yes.
		openMenu(editor).findViewById(R.id.ButtonNew).performClick();
		assertFalse(editor.isFinishing());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
	}

	@Test
	public void menuPolicyConsentAndMenuKey() throws Exception
	{
		FunPhotoEditorActivity editor = openFromGallery();
		// Closes the dialog shown while opening, so the menu's dialogs are the latest ones.
		ShadowDialog.getLatestDialog().dismiss();
		MenuDialog menu = openMenu(editor);
		menu.findViewById(R.id.buttonPolicy).performClick();
		assertEquals(Uri.parse("https://policy.example/privacy"), shadowOf(editor).getNextStartedActivity().getData());
		// The consent button is visible; a click closes the menu and shows an AlertDialog.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.buttonConsent).getVisibility());
		menu.findViewById(R.id.buttonConsent).performClick();
		idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(menu.isShowing());

		// The menu key is consumed and opens the menu dialog again.
		assertTrue(editor.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertTrue(ShadowDialog.getLatestDialog() instanceof MenuDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backSavesAndContinueOrRecreateBringsPictureBack() throws Exception
	{
		FunPhotoEditorActivity editor = openFromGallery();
		float y = editor.mySurfaceView.m_bitmapDest.centerY();
		stroke(editor, 100, y, 220, y);
		editor.findViewById(R.id.buttonPaint).performClick();
		// One int per pixel of the 400x300 picture.
		int[] painted = new int[400 * 300];
		editor.m_photoEffect.GetMergedBitmap().getPixels(painted, 0, 400, 0, 0, 400, 300);

		// Back writes both save files to app-private storage, the second exactly 10 bytes per
		// pixel, and nothing into the app folder.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(editor.getFileStreamPath("lastimage.sav").length() > 0);
		assertEquals(400 * 300 * 10, editor.getFileStreamPath("lastimage2.sav").length());
		assertFalse(MainMenuActivityTest.appFile("lastimage.sav").exists());

		MainMenuActivity menu = MainMenuActivityTest.startApp();
		// Continue must reopen exactly the pixels saved on back.
		menu.findViewById(R.id.buttonContinueImage).performClick();
		FunPhotoEditorActivity continued = open(shadowOf(menu).getNextStartedActivity()).get();
		int[] pixels = new int[400 * 300];
		continued.m_photoEffect.GetMergedBitmap().getPixels(pixels, 0, 400, 0, 0, 400, 300);
		assertArrayEquals(painted, pixels);

		// A fresh editor from the same intent; after a stroke and a switch to erase, recreate must
		// keep the pixels, the mode and the button text.
		ActivityController<FunPhotoEditorActivity> controller = open(new Intent(editor.getIntent()));
		stroke(controller.get(), 100, y, 220, y);
		controller.get().findViewById(R.id.buttonPaint).performClick();
		controller.get().m_photoEffect.GetMergedBitmap().getPixels(painted, 0, 400, 0, 0, 400, 300);
		controller.recreate();
		FunPhotoEditorActivity recreated = controller.get();
		recreated.m_photoEffect.GetMergedBitmap().getPixels(pixels, 0, 400, 0, 0, 400, 300);
		assertArrayEquals(painted, pixels);
		assertEquals(FunPhotoEditorActivity.PaintType.PT_ERASE, recreated.m_paintType);
		assertEquals("Erase", ((Button) recreated.findViewById(R.id.buttonPaint)).getText().toString());
	}
}
