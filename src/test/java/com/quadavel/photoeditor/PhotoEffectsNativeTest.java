/*
 * Checks the native image effects through CPhotoEffect: each effect runs with Process on a copy of
 * a B,G,R byte buffer, and the result is compared with values worked out from the input. Other
 * tests drive the paint mask, MergeEffect and SetSelectedEffect, which together build the shown
 * bitmap. open makes a fresh CPhotoEffect on an 80x60 colour ramp before every test, so
 * startImage, imageFiltered and imageMask start from that picture. Painting tests change imageMask
 * in place and clear it where a fresh stamp is needed. spot and colourPicture make inputs, at
 * reads one channel, and run copies the input before processing it.
 */
package com.quadavel.photoeditor;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The native library through CPhotoEffect's own calls; buffers are B,G,R bytes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEffectsNativeTest
{
	/**
	 * Size of the picture fx opens; the mask is W*H bytes, one per pixel.
	 */
	static final int W = 80, H = 60;
	CPhotoEffect fx;

	static Bitmap colourPicture(int w, int h)
	{
		// Red rises from 40 to 237 across the columns, green is 60 everywhere, and blue falls from
		// 240 to 44 down the rows; at (40, 30) red and blue are both 140.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				bitmap.setPixel(x, y, Color.rgb(40 + 200 * x / w, 60, 240 - 200 * y / h));
		return bitmap;
	}

	@Before
	public void open()
	{
		// The activity serves only as the Context the effect object needs.
		fx = new CPhotoEffect(Robolectric.buildActivity(Activity.class).create().get(), colourPicture(W, H));
	}

	static int at(byte[] p, int w, int x, int y, int c)
	{
		// Channel c is 0 for blue, 1 for green and 2 for red; & 0xFF reads the signed byte as
		// 0..255. For w 4, pixel (2, 1) starts at byte 18.
		return p[(y * w + x) * 3 + c] & 0xFF;
	}

	/** A w x h picture: every pixel v, with a bright square of side s at (sx, sy). */
	static byte[] spot(int w, int h, int v, int sx, int sy, int s)
	{
		// All three channels of a pixel get the same value, so every output is grey.
		byte[] p = new byte[w * h * 3];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				Arrays.fill(p, (y * w + x) * 3, (y * w + x) * 3 + 3, (byte) (x >= sx && x < sx + s && y >= sy && y < sy + s ? 255 : v));
		return p;
	}

	byte[] run(int effect, byte[] src, int w, int h, int color, float v1, float v2, float v3, float v4)
	{
		// Process changes the buffer in place, so the copy keeps the caller's input intact for
		// later comparisons.
		byte[] p = src.clone();
		fx.Process(p, effect, 0, 0, w, h, color, v1, v2, v3, v4);
		return p;
	}

	byte[] run(int effect, float v1, float v2, float v3, float v4)
	{
		// Defaults to the whole opened picture, with red as the effect colour.
		return run(effect, fx.startImage, W, H, Color.RED, v1, v2, v3, v4);
	}

	@Test
	public void openShowsGreyAndKeepsColourToPaintBack()
	{
		// The merged bitmap at open is grey, with per-mille weights 114 for blue, 587 for green
		// and 299 for red. At (0, 10), blue 207 and red 40 give (23598 + 35220 + 11960) / 1000 =
		// 70.
		Bitmap merged = fx.GetMergedBitmap();
		for (int x = 0; x < W; x += 7)
		{
			int p = merged.getPixel(x, 10);
			assertTrue(Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p));
			assertEquals((114 * at(fx.startImage, W, x, 10, 0) + 587 * 60 + 299 * at(fx.startImage, W, x, 10, 2)) / 1000, Color.red(p));
		}
		// Until an effect is chosen, the filtered buffer equals the start image.
		assertArrayEquals(fx.startImage, fx.imageFiltered);
	}

	private byte[] stampMask(int x, int y, FunPhotoEditorActivity.PaintType type)
	{
		// One stamp with no movement; the mask is copied because later stamps and fills change it.
		fx.PaintAlpha(new Vector2D(x, y), new Vector2D(0, 0), type, false);
		return fx.imageMask.clone();
	}

	@Test
	public void paintShowsColourUnderBrushAndEraseTakesItBack()
	{
		int half = fx.m_brushSize / 2;
		byte[] mask = stampMask(40, 30, FunPhotoEditorActivity.PaintType.PT_PAINT);
		// The brush centre is painted above 200, while the byte just past half the brush size is
		// untouched.
		assertTrue((mask[30 * W + 40] & 0xFF) > 200);
		assertEquals(0, mask[30 * W + 40 + half + 1]);
		fx.MergeEffect();
		int painted = fx.GetMergedBitmap().getPixel(40, 30);
		// Paint reveals the colour kept in startImage, within 2: red is channel 2 and blue is
		// channel 0.
		assertEquals(at(fx.startImage, W, 40, 30, 2), Color.red(painted), 2);
		assertEquals(at(fx.startImage, W, 40, 30, 0), Color.blue(painted), 2);

		mask = stampMask(40, 30, FunPhotoEditorActivity.PaintType.PT_ERASE);
		// Erasing at the same point drops the mask below 60.
		assertTrue((mask[30 * W + 40] & 0xFF) < 60);

		// at the picture's corner the brush keeps its place: its lower right quarter lands there
		Arrays.fill(fx.imageMask, (byte) 0);
		byte[] centre = stampMask(40, 30, FunPhotoEditorActivity.PaintType.PT_PAINT);
		Arrays.fill(fx.imageMask, (byte) 0);
		byte[] corner = stampMask(0, 0, FunPhotoEditorActivity.PaintType.PT_PAINT);
		// The compared block is the brush's lower-right quarter, measured from its centre.
		for (int y = 0; y < half; y++)
			for (int x = 0; x < half; x++)
				assertEquals(centre[(30 + y) * W + 40 + x], corner[y * W + x]);
	}

	@Test
	public void applyToWholePictureAndInPaintMode()
	{
		int before = fx.GetMergedBitmap().getPixel(5, 5);
		// With true the effect covers the whole picture, so red is inverted straight away.
		fx.SetSelectedEffect(CPhotoEffect.ET_NEGATIVE, 0, 0, 0, 0, 0, true, 0);
		assertEquals(255 - Color.red(before), Color.red(fx.GetMergedBitmap().getPixel(5, 5)));

		// With false the effect goes into paint mode; with no stroke the merged picture still
		// shows the earlier whole-picture negative.
		fx.SetSelectedEffect(CPhotoEffect.ET_NEGATIVE, 0, 0, 0, 0, 0, false, 0);
		assertTrue(fx.m_paintMode);
		fx.MergeEffect();
		assertEquals(255 - Color.red(before), Color.red(fx.GetMergedBitmap().getPixel(5, 5)));
		stampMask(5, 5, FunPhotoEditorActivity.PaintType.PT_PAINT);
		fx.MergeEffect();
		// Painting the spot turns (5, 5) back to its starting red, within 3.
		assertEquals(Color.red(before), Color.red(fx.GetMergedBitmap().getPixel(5, 5)), 3);

		// another multiply type mixes original + filtered, clamped, instead of the filtered picture
		fx.SetSelectedEffect(CPhotoEffect.ET_SOLID_COLOR, Color.rgb(0, 0, 100), 0, 0, 0, 0, false, 1);
		int original = fx.GetMergedBitmap().getPixel(5, 5);
		stampMask(5, 5, FunPhotoEditorActivity.PaintType.PT_PAINT);
		fx.MergeEffect();
		int mixed = fx.GetMergedBitmap().getPixel(5, 5);
		// Blue gains the colour's 100, capped at 255, so 200 would become 255; red, at 0 in the
		// colour, stays as it was.
		assertEquals(Math.min(255, Color.blue(original) + 100), Color.blue(mixed), 3);
		assertEquals(Color.red(original), Color.red(mixed), 1);
	}

	@Test
	public void colourEffects()
	{
		byte[] s = fx.startImage;
		// At the neutral parameters (0.5 for brightness, contrast, exposure and saturation) the
		// picture comes back unchanged.
		assertArrayEquals(s, run(CPhotoEffect.ET_NORMAL, 0, 0, 0, 0));
		assertArrayEquals(s, run(CPhotoEffect.ET_BRIGHTNESSCONTRAST, 0.5f, 0.5f, 0, 0));
		// Brightness above 0.5 lifts the green 60; full contrast lowers it.
		assertTrue(at(run(CPhotoEffect.ET_BRIGHTNESSCONTRAST, 0.8f, 0.5f, 0, 0), W, 3, 3, 1) > 60);
		assertTrue(at(run(CPhotoEffect.ET_BRIGHTNESSCONTRAST, 0.5f, 1.0f, 0, 0), W, 3, 3, 1) < 60);
		assertArrayEquals(s, run(CPhotoEffect.ET_EXPOSURE, 0.5f, 0, 0, 0));
		// Exposure 0.75 doubles green from 60 to 120.
		assertEquals(120, at(run(CPhotoEffect.ET_EXPOSURE, 0.75f, 0, 0, 0), W, 3, 3, 1));
		assertArrayEquals(s, run(CPhotoEffect.ET_SATURATE, 0.5f, 0, 0, 0));
		// Saturation 0 gives exactly the grayscale result.
		assertArrayEquals(run(CPhotoEffect.ET_GRAYSCALE, 0, 0, 0, 0), run(CPhotoEffect.ET_SATURATE, 0, 0, 0, 0));
		byte[] negative = run(CPhotoEffect.ET_NEGATIVE, 0, 0, 0, 0);
		byte[] tint = run(CPhotoEffect.ET_TINT, 0, 0, 0, 0);
		byte[] colorize = run(CPhotoEffect.ET_COLORIZE, 0, 0, 0, 0);
		byte[] gray = run(CPhotoEffect.ET_GRAYSCALE, 0, 0, 0, 0);
		byte[] solid = run(CPhotoEffect.ET_SOLID_COLOR, 0, 0, 0, 0);
		byte[] sepia = run(CPhotoEffect.ET_SEPIA, 0, 0, 0, 0);
		byte[] solarize = run(CPhotoEffect.ET_SOLARIZE, 0, 0, 0, 0);
		for (int i = 0; i < s.length; i++)
		{
			// Byte i is red when i % 3 is 2, so Color.RED is 255 there and 0 in the other
			// channels.
			int v = s[i] & 0xFF, red = i % 3 == 2 ? 255 : 0;
			assertEquals(255 - v, negative[i] & 0xFF);
			// Tint averages with the colour: a red byte of 100 becomes 177, a blue one 50.
			assertEquals((v + red) / 2, tint[i] & 0xFF);
			assertEquals(red, solid[i] & 0xFF);
			// Solarize inverts only bytes above 127: 200 becomes 55, and 100 stays 100.
			assertEquals(v > 127 ? 255 - v : v, solarize[i] & 0xFF);
			if (i % 3 == 0)
			{
				// Colorize with red clears blue and puts the grey level into red; sepia keeps red
				// at least green, and green at least blue.
				assertEquals(0, colorize[i] & 0xFF);
				assertEquals(gray[i], colorize[i + 2]);
				assertTrue((sepia[i + 2] & 0xFF) >= (sepia[i + 1] & 0xFF) && (sepia[i + 1] & 0xFF) >= (sepia[i] & 0xFF));
			}
		}
		Set<Byte> levels = new HashSet<Byte>();
		for (byte b : run(CPhotoEffect.ET_POSTERIZE, 0.2f, 0, 0, 0))
			levels.add(b);
		// Posterize 0.2 leaves at most 4 distinct byte values in the whole buffer.
		assertTrue(levels.size() <= 4);
	}

	@Test
	public void neighbourhoodEffects()
	{
		// A 9x9 black picture with a single white pixel at (4, 4).
		byte[] dot = spot(9, 9, 0, 4, 4, 1);
		byte[] blur = run(CPhotoEffect.ET_BLUR, dot, 9, 9, 0, 0.5f, 0, 0, 0);
		assertTrue(at(blur, 9, 4, 4, 0) < 255 && at(blur, 9, 3, 4, 0) > 0);
		byte[] dilate = run(CPhotoEffect.ET_DILATE, dot, 9, 9, 0, 0.2f, 0, 0, 0);
		// Dilate 0.2 reaches the diagonal neighbour (5, 5) but not (6, 4), two columns away, and
		// erode removes the lone pixel.
		assertEquals(255, at(dilate, 9, 5, 5, 1));
		assertEquals(0, at(dilate, 9, 6, 4, 1));
		assertEquals(0, at(run(CPhotoEffect.ET_ERODE, dot, 9, 9, 0, 0.2f, 0, 0, 0), 9, 4, 4, 1));

		// a bright square on grey: edges answer at its border and not on flat ground
		byte[] square = spot(12, 12, 100, 4, 4, 4);
		// A 12x12 picture of grey 100 with a 4x4 white square covering x and y from 4 to 7.
		byte[] sharpen = run(CPhotoEffect.ET_SHARPEN, square, 12, 12, 0, 0.5f, 0, 0, 0);
		// Sharpen darkens the grey just outside the square's left side.
		assertTrue(at(sharpen, 12, 3, 5, 0) < 100);
		// Edge detection gives 0 on flat ground and 255 at the square's corner.
		assertEquals(0, at(run(CPhotoEffect.ET_EDGEDETECT, square, 12, 12, 0, 0, 0, 0, 0), 12, 0, 0, 0));
		assertEquals(255, at(run(CPhotoEffect.ET_EDGEDETECT, square, 12, 12, 0, 0, 0, 0, 0), 12, 4, 4, 0));
		byte[] sobel = run(CPhotoEffect.ET_SOBEL, square, 12, 12, 0, 0, 0, 0, 0);
		// Sobel is 0 on flat ground and above 200 on the square's left side.
		assertEquals(0, at(sobel, 12, 0, 0, 2));
		assertTrue(at(sobel, 12, 4, 6, 2) > 200);
		byte[] laplace = run(CPhotoEffect.ET_LAPLACE, square, 12, 12, 0, 0, 0, 0, 0);
		// Laplace turns flat ground white and darkens just outside the edge.
		assertEquals(255, at(laplace, 12, 0, 0, 1));
		assertTrue(at(laplace, 12, 3, 6, 1) < 100);
		byte[] emboss = run(CPhotoEffect.ET_EMBOSS, square, 12, 12, 0, 0, 0, 0, 0);
		// Flat grey 100 comes out at 228; the square's opposite corners differ because emboss has
		// a direction.
		assertEquals(128 + 100, at(emboss, 12, 0, 0, 0));
		assertNotEquals(at(emboss, 12, 3, 3, 0), at(emboss, 12, 8, 8, 0));
	}

	/** Width of the first block of equal pixels in a row. */
	private static int firstRun(byte[] p)
	{
		int n = 1;
		// Only the blue byte of each pixel is compared.
		while (p[n * 3] == p[0])
			n++;
		return n;
	}

	@Test
	public void blocksAndSizesFollowThePictureSize()
	{
		// 200x2 pixels whose grey level is the pixel's x; the first 300 bytes form the 100x1
		// version.
		byte[] ramp = new byte[200 * 2 * 3];
		for (int i = 0; i < ramp.length; i++)
			ramp[i] = (byte) (i / 3 % 200);
		int small = firstRun(run(CPhotoEffect.ET_PIXELIZE, Arrays.copyOf(ramp, 300), 100, 1, 0, 0.2f, 0, 0, 0));
		int large = firstRun(run(CPhotoEffect.ET_PIXELIZE, ramp, 200, 2, 0, 0.2f, 0, 0, 0));
		// At the same 0.2, blocks are 1 pixel wide at width 100 and 2 at width 200.
		assertEquals(1, small);
		assertEquals(2 * small, large);

		byte[] mosaic = run(CPhotoEffect.ET_MOSAIC, ramp, 200, 2, 0, 0.2f, 0, 0, 0);
		// The first mosaic cell covers x 0 to 2, and pixel 3 starts a darker one.
		assertEquals(at(mosaic, 200, 0, 0, 0), at(mosaic, 200, 2, 0, 0));
		assertTrue(at(mosaic, 200, 3, 0, 0) < at(mosaic, 200, 2, 0, 0));
	}

	@Test
	public void flipMirrorsInFourDirections()
	{
		byte[] s = fx.startImage;
		byte[][] flips = new byte[4][];
		for (int d = 0; d < 4; d++)
			flips[d] = run(CPhotoEffect.ET_FLIP, d / 3.0f, 0, 0, 0);
		for (int c = 0; c < 3; c++)
		{
			assertEquals(at(s, W, 2, 4, c), at(flips[0], W, W - 3, 4, c));
			assertEquals(at(s, W, 2, 4, c), at(flips[0], W, 2, 4, c));
			assertEquals(at(s, W, W - 3, 4, c), at(flips[1], W, 2, 4, c));
			assertEquals(at(s, W, 4, 2, c), at(flips[2], W, 4, H - 3, c));
			assertEquals(at(s, W, 4, H - 3, c), at(flips[3], W, 4, 2, c));
		}
	}

	@Test
	public void randomEffectsAreBoundedAndRepeatable()
	{
		byte[] s = fx.startImage;
		// Noise 0 leaves the picture unchanged, while 0.1 changes it, repeats exactly and keeps
		// each byte within 26.
		assertArrayEquals(s, run(CPhotoEffect.ET_NOISE, 0, 0, 0, 0));
		byte[] noise = run(CPhotoEffect.ET_NOISE, 0.1f, 0, 0, 0);
		assertFalse(Arrays.equals(s, noise));
		assertArrayEquals(noise, run(CPhotoEffect.ET_NOISE, 0.1f, 0, 0, 0));
		for (int i = 0; i < s.length; i++)
			assertEquals(s[i] & 0xFF, noise[i] & 0xFF, 26);

		// spread: horizontal only, so each pixel comes from its own row (green 60, blue by row)
		byte[] spread = run(CPhotoEffect.ET_RANDOMPIXELS, 0.5f, 0, 0, 0);
		assertFalse(Arrays.equals(s, spread));
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				assertEquals(at(s, W, 0, y, 0), at(spread, W, x, y, 0));

		byte[] bw = run(CPhotoEffect.ET_TRESHOLD, 0.5f, 0, 0, 0);
		for (byte b : bw)
			assertTrue(b == 0 || b == (byte) 255);
		// Pixel (0, 0) has grey 74 by the weights above and comes out black.
		assertEquals(0, at(bw, W, 0, 0, 0));

		// smears: each shape draws its own strokes in the picture's colours; mix 0 draws nothing
		int[] smears = { CPhotoEffect.ET_SMEARCROSS, CPhotoEffect.ET_SMEARLINE, CPhotoEffect.ET_SMEARCIRCLE, CPhotoEffect.ET_SMEARSQUARE };
		Set<String> results = new HashSet<String>();
		for (int effect : smears)
		{
			// A 200x100 picture: black left half, white right half.
			byte[] half = spot(200, 100, 0, 100, 0, 200);
			byte[] smear = run(effect, half, 200, 100, 0, 0.5f, 0.1f, 1.0f, 1.0f);
			assertFalse(Arrays.equals(half, smear));
			for (byte b : smear)
				assertTrue(b == 0 || b == (byte) 255);
			results.add(Arrays.toString(smear));
			// For the line shape, v3 is 0.5 and only v4 is 0, yet the picture still comes back
			// unchanged.
			assertArrayEquals(half, run(effect, half, 200, 100, 0, 0.5f, 0.1f, effect == CPhotoEffect.ET_SMEARLINE ? 0.5f : 0, 0));
		}
		assertEquals(4, results.size());
	}

	@Test
	public void thermalAndHeatMapLookUpBrightness()
	{
		// Side 0 leaves no square: flat 4x4 pictures at 0 and at 255.
		byte[] dark = spot(4, 4, 0, 0, 0, 0), bright = spot(4, 4, 255, 0, 0, 0);
		// thermal runs from black to white, the heat map from blue to red
		assertTrue(at(run(CPhotoEffect.ET_THERMAL, dark, 4, 4, 0, 0, 0, 0, 0), 4, 1, 1, 2) < 20);
		// Thermal turns the bright picture's blue above 230.
		assertTrue(at(run(CPhotoEffect.ET_THERMAL, bright, 4, 4, 0, 0, 0, 0, 0), 4, 1, 1, 0) > 230);
		byte[] coldHeat = run(CPhotoEffect.ET_HEATMAP, dark, 4, 4, 0, 0, 0, 0, 0);
		byte[] hotHeat = run(CPhotoEffect.ET_HEATMAP, bright, 4, 4, 0, 0, 0, 0, 0);
		// The heat map gives blue for dark and red for bright.
		assertTrue(at(coldHeat, 4, 1, 1, 0) > 230 && at(coldHeat, 4, 1, 1, 2) < 20);
		assertTrue(at(hotHeat, 4, 1, 1, 2) > 230 && at(hotHeat, 4, 1, 1, 0) < 20);
	}

	@Test
	public void pencilSketchDrawsEdgesOnWhite()
	{
		byte[] square = spot(12, 12, 100, 4, 4, 4);
		byte[] sketch = run(CPhotoEffect.ET_PENCILSKETCH, square, 12, 12, 0, 0, 0.5f, 0, 0);
		// Flat ground turns white, while the square's left side is drawn below 200.
		assertEquals(255, at(sketch, 12, 0, 0, 0));
		assertTrue(at(sketch, 12, 3, 6, 0) < 200);
		// saturation 1 keeps the picture's colour in the lines, 0 draws them grey
		byte[] halves = new byte[12 * 12 * 3];
		// Columns 0 to 5 have blue 40 and red 200, columns 6 to 11 the reverse, and green is 60
		// everywhere.
		for (int i = 0; i < halves.length; i += 3)
		{
			boolean left = i / 3 % 12 < 6;
			halves[i] = (byte) (left ? 40 : 200);
			halves[i + 1] = 60;
			halves[i + 2] = (byte) (left ? 200 : 40);
		}
		byte[] coloured = run(CPhotoEffect.ET_PENCILSKETCH, halves, 12, 12, 0, 0, 0.5f, 1.0f, 0);
		byte[] grey = run(CPhotoEffect.ET_PENCILSKETCH, halves, 12, 12, 0, 0, 0.5f, 0, 0);
		// At (6, 6), the first column of the right half, the grey line has equal blue and red,
		// while saturation 1 gives red above blue.
		assertTrue(at(grey, 12, 6, 6, 0) < 250);
		assertEquals(at(grey, 12, 6, 6, 0), at(grey, 12, 6, 6, 2));
		assertTrue(at(coloured, 12, 6, 6, 0) > at(coloured, 12, 6, 6, 2));
	}
}
