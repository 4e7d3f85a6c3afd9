/*
 * photoeffects: the native image work of CPhotoEffect.
 *
 * Pictures are 3 bytes a pixel in B,G,R order; the mask is one byte a pixel (0 shows the original,
 * 255 the filtered picture); merged output is ARGB ints. Process works on whatever W x H buffer it
 * is given (the whole picture or the effect dialog's preview), so every size it uses follows that
 * buffer's size and the preview looks like the result.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define JNI_NAME(name) Java_com_quadavel_photoeditor_CPhotoEffect_##name

enum {
	ET_NORMAL, ET_BRIGHTNESSCONTRAST, ET_EXPOSURE, ET_TINT, ET_COLORIZE, ET_SOLID_COLOR,
	ET_GRAYSCALE, ET_SATURATE, ET_SEPIA, ET_NEGATIVE, ET_PIXELIZE, ET_SHARPEN, ET_BLUR, ET_DILATE,
	ET_ERODE, ET_POSTERIZE, ET_SOLARIZE, ET_EDGEDETECT, ET_EMBOSS, ET_LAPLACE, ET_SOBEL,
	ET_SMEARCROSS, ET_SMEARLINE, ET_SMEARCIRCLE, ET_SMEARSQUARE, ET_TRESHOLD, ET_RANDOMPIXELS,
	ET_NOISE, ET_MOSAIC, ET_FLIP, ET_THERMAL, ET_HEATMAP, ET_PENCILSKETCH
};

/* the whole picture's size, given by Init */
static int g_width, g_height;

/* the brush: strength 0..255 a pixel, from the brush image's alpha */
static unsigned char *g_brush;
static int g_brushWidth, g_brushHeight;

/* colour maps 0 (thermal) and 1 (heatmap), ARGB from dark to bright */
static int *g_colorMaps[2];
static int g_colorMapCounts[2];

static unsigned int g_random;

static int NextRandom(int range)
{
	g_random = g_random * 1103515245u + 12345u;
	return range > 0 ? (int) ((g_random >> 8) % (unsigned int) range) : 0;
}

static unsigned char Clamp(int v)
{
	return (unsigned char) (v < 0 ? 0 : v > 255 ? 255 : v);
}

static int Luminance(const unsigned char *p)
{
	return (114 * p[0] + 587 * p[1] + 299 * p[2]) / 1000;
}

/* a length that follows the buffer's size: fraction of its longer side, at least minimum */
static int Scaled(float fraction, int W, int H, int minimum)
{
	int v = (int) (fraction * (W > H ? W : H) + 0.5f);
	return v < minimum ? minimum : v;
}

/* one box blur pass of radius r, along rows (step 1) or columns (step W) */
static void BoxPass(unsigned char *p, int W, int H, int channels, int r, int alongRows)
{
	int lines = alongRows ? H : W, length = alongRows ? W : H;
	int step = (alongRows ? 1 : W) * channels, lineStep = (alongRows ? W : 1) * channels;
	unsigned char *line = malloc((size_t) length * channels);
	for (int l = 0; l < lines; l++) {
		unsigned char *base = p + (size_t) l * lineStep;
		for (int i = 0; i < length; i++)
			memcpy(line + i * channels, base + (size_t) i * step, channels);
		for (int c = 0; c < channels; c++) {
			int sum = 0;
			for (int i = -r; i <= r; i++)
				sum += line[(i < 0 ? 0 : i >= length ? length - 1 : i) * channels + c];
			for (int i = 0; i < length; i++) {
				base[(size_t) i * step + c] = (unsigned char) (sum / (2 * r + 1));
				int out = i - r, in = i + r + 1;
				sum += line[(in >= length ? length - 1 : in) * channels + c]
						- line[(out < 0 ? 0 : out) * channels + c];
			}
		}
	}
	free(line);
}

static void Blur(unsigned char *p, int W, int H, int channels, int r)
{
	if (r < 1)
		return;
	for (int pass = 0; pass < 2; pass++) {
		BoxPass(p, W, H, channels, r, 1);
		BoxPass(p, W, H, channels, r, 0);
	}
}

/* each channel takes the largest (dilate) or smallest (erode) value of a square around it */
static void MinMax(unsigned char *p, int W, int H, int r, int takeMax)
{
	unsigned char *src = malloc((size_t) W * H * 3);
	for (int pass = 0; pass < 2; pass++) {
		memcpy(src, p, (size_t) W * H * 3);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				for (int c = 0; c < 3; c++) {
					int best = src[((size_t) y * W + x) * 3 + c];
					for (int i = -r; i <= r; i++) {
						int xx = pass ? x : x + i, yy = pass ? y + i : y;
						if (xx < 0 || yy < 0 || xx >= W || yy >= H)
							continue;
						int v = src[((size_t) yy * W + xx) * 3 + c];
						if (takeMax ? v > best : v < best)
							best = v;
					}
					p[((size_t) y * W + x) * 3 + c] = (unsigned char) best;
				}
	}
	free(src);
}

/* 3x3 kernel on each channel, edges repeated; result = sum / divisor + offset */
static void Convolve(unsigned char *p, int W, int H, const int *k, int divisor, int offset)
{
	unsigned char *src = malloc((size_t) W * H * 3);
	memcpy(src, p, (size_t) W * H * 3);
	for (int y = 0; y < H; y++)
		for (int x = 0; x < W; x++)
			for (int c = 0; c < 3; c++) {
				int sum = 0;
				for (int j = -1; j <= 1; j++)
					for (int i = -1; i <= 1; i++) {
						int xx = x + i < 0 ? 0 : x + i >= W ? W - 1 : x + i;
						int yy = y + j < 0 ? 0 : y + j >= H ? H - 1 : y + j;
						sum += k[(j + 1) * 3 + i + 1] * src[((size_t) yy * W + xx) * 3 + c];
					}
				p[((size_t) y * W + x) * 3 + c] = Clamp(sum / divisor + offset);
			}
	free(src);
}

static void Sharpen(unsigned char *p, int W, int H, float amount)
{
	size_t n = (size_t) W * H * 3;
	unsigned char *blurred = malloc(n);
	memcpy(blurred, p, n);
	BoxPass(blurred, W, H, 3, Scaled(0.0025f, W, H, 1), 1);
	BoxPass(blurred, W, H, 3, Scaled(0.0025f, W, H, 1), 0);
	for (size_t i = 0; i < n; i++)
		p[i] = Clamp(p[i] + (int) (amount * (p[i] - blurred[i])));
	free(blurred);
}

static void Gray(unsigned char *p, int W, int H)
{
	for (size_t i = 0; i < (size_t) W * H * 3; i += 3)
		p[i] = p[i + 1] = p[i + 2] = (unsigned char) Luminance(p + i);
}

/* Sobel (magnitude, white edges on black) or Laplace (dark edges on white) of the brightness */
static void EdgesOfBrightness(unsigned char *p, int W, int H, int sobel)
{
	unsigned char *g = malloc((size_t) W * H);
	for (size_t i = 0; i < (size_t) W * H; i++)
		g[i] = (unsigned char) Luminance(p + i * 3);
#define G(xx, yy) g[(size_t) ((yy) < 0 ? 0 : (yy) >= H ? H - 1 : (yy)) * W + ((xx) < 0 ? 0 : (xx) >= W ? W - 1 : (xx))]
	for (int y = 0; y < H; y++)
		for (int x = 0; x < W; x++) {
			int v;
			if (sobel) {
				int gx = G(x + 1, y - 1) + 2 * G(x + 1, y) + G(x + 1, y + 1) - G(x - 1, y - 1) - 2 * G(x - 1, y) - G(x - 1, y + 1);
				int gy = G(x - 1, y + 1) + 2 * G(x, y + 1) + G(x + 1, y + 1) - G(x - 1, y - 1) - 2 * G(x, y - 1) - G(x + 1, y - 1);
				v = (int) sqrt((double) (gx * gx + gy * gy));
			} else {
				v = 255 - 2 * abs(G(x - 1, y) + G(x + 1, y) + G(x, y - 1) + G(x, y + 1) - 4 * G(x, y));
			}
			unsigned char *q = p + ((size_t) y * W + x) * 3;
			q[0] = q[1] = q[2] = Clamp(v);
		}
#undef G
	free(g);
}

/* blends the colour into a pixel of the stroke with the given weight 0..1 */
static void Dab(unsigned char *p, int W, int H, int x, int y, const unsigned char *color, float mix)
{
	if (x < 0 || y < 0 || x >= W || y >= H)
		return;
	unsigned char *q = p + ((size_t) y * W + x) * 3;
	for (int c = 0; c < 3; c++)
		q[c] = (unsigned char) (q[c] + (color[c] - q[c]) * mix);
}

static void Line(unsigned char *p, int W, int H, float x0, float y0, float x1, float y1, const unsigned char *color, float mix)
{
	int steps = (int) fmaxf(fabsf(x1 - x0), fabsf(y1 - y0)) + 1;
	for (int i = 0; i <= steps; i++)
		Dab(p, W, H, (int) (x0 + (x1 - x0) * i / steps + 0.5f), (int) (y0 + (y1 - y0) * i / steps + 0.5f), color, mix);
}

/* strokes in the colour found at random points: size, density (strokes), angle (lines), mix */
static void Smear(unsigned char *p, int W, int H, int effect, float size, float density, float angle, float mix)
{
	size_t n = (size_t) W * H * 3;
	unsigned char *src = malloc(n);
	memcpy(src, p, n);
	int length = Scaled(size * 0.05f, W, H, 2);
	long count = (long) (density * (float) W * H / length);
	float dx = cosf(angle * 2.0f * (float) M_PI) * length / 2, dy = sinf(angle * 2.0f * (float) M_PI) * length / 2;
	for (long s = 0; s < count; s++) {
		int x = NextRandom(W), y = NextRandom(H), half = length / 2;
		const unsigned char *color = src + ((size_t) y * W + x) * 3;
		if (effect == ET_SMEARCROSS) {
			Line(p, W, H, x - half, y, x + half, y, color, mix);
			Line(p, W, H, x, y - half, x, y + half, color, mix);
		} else if (effect == ET_SMEARLINE) {
			Line(p, W, H, x - dx, y - dy, x + dx, y + dy, color, mix);
		} else if (effect == ET_SMEARCIRCLE) {
			for (int a = 0; a < 4 * length; a++) {
				float t = a * (float) M_PI / (2 * length);
				Dab(p, W, H, x + (int) (half * cosf(t)), y + (int) (half * sinf(t)), color, mix);
			}
		} else {
			Line(p, W, H, x - half, y - half, x + half, y - half, color, mix);
			Line(p, W, H, x - half, y + half, x + half, y + half, color, mix);
			Line(p, W, H, x - half, y - half, x - half, y + half, color, mix);
			Line(p, W, H, x + half, y - half, x + half, y + half, color, mix);
		}
	}
	free(src);
}

/* brightness looked up in a colour map, after a blur */
static void ColorMap(unsigned char *p, int W, int H, int map, float blur)
{
	Blur(p, W, H, 3, Scaled(blur * 0.025f, W, H, 0));
	if (!g_colorMaps[map])
		return;
	for (size_t i = 0; i < (size_t) W * H * 3; i += 3) {
		int color = g_colorMaps[map][Luminance(p + i) * (g_colorMapCounts[map] - 1) / 255];
		p[i] = (unsigned char) color;
		p[i + 1] = (unsigned char) (color >> 8);
		p[i + 2] = (unsigned char) (color >> 16);
	}
}

static void Mosaic(unsigned char *p, int W, int H, float size, float errors)
{
	int tile = Scaled(size * 0.1f, W, H, 2);
	size_t n = (size_t) W * H * 3;
	unsigned char *src = malloc(n);
	memcpy(src, p, n);
	for (int ty = 0; ty < H; ty += tile)
		for (int tx = 0; tx < W; tx += tile) {
			/* a random error moves the place the tile takes its colour from */
			int jitter = (int) (errors * tile);
			int ox = jitter ? NextRandom(2 * jitter + 1) - jitter : 0, oy = jitter ? NextRandom(2 * jitter + 1) - jitter : 0;
			long sum[3] = { 0, 0, 0 }, pixels = 0;
			for (int y = ty; y < ty + tile && y < H; y++)
				for (int x = tx; x < tx + tile && x < W; x++) {
					int sx = x + ox < 0 ? 0 : x + ox >= W ? W - 1 : x + ox, sy = y + oy < 0 ? 0 : y + oy >= H ? H - 1 : y + oy;
					for (int c = 0; c < 3; c++)
						sum[c] += src[((size_t) sy * W + sx) * 3 + c];
					pixels++;
				}
			for (int y = ty; y < ty + tile && y < H; y++)
				for (int x = tx; x < tx + tile && x < W; x++) {
					/* the grout: the tile's last row and column are darker */
					int grout = (x == tx + tile - 1 || y == ty + tile - 1) ? 2 : 1;
					for (int c = 0; c < 3; c++)
						p[((size_t) y * W + x) * 3 + c] = (unsigned char) (sum[c] / pixels / grout);
				}
		}
	free(src);
}

/* the slider's four steps: left half onto the right, right onto left, top onto bottom, bottom onto top */
static void Flip(unsigned char *p, int W, int H, float direction)
{
	int d = (int) (direction * 3 + 0.5f);
	for (int y = 0; y < H; y++)
		for (int x = 0; x < W; x++) {
			int from = -1;
			if (d == 0 && x >= W / 2)
				from = y * W + (W - 1 - x);
			else if (d == 1 && x < W / 2)
				from = y * W + (W - 1 - x);
			else if (d == 2 && y >= H / 2)
				from = (H - 1 - y) * W + x;
			else if (d == 3 && y < H / 2)
				from = (H - 1 - y) * W + x;
			if (from >= 0)
				memcpy(p + ((size_t) y * W + x) * 3, p + (size_t) from * 3, 3);
		}
}

static void PencilSketch(unsigned char *p, int W, int H, float detail, float strength, float saturation)
{
	size_t count = (size_t) W * H;
	unsigned char *inverted = malloc(count);
	for (size_t i = 0; i < count; i++)
		inverted[i] = (unsigned char) (255 - Luminance(p + i * 3));
	Blur(inverted, W, H, 1, Scaled((1.0f - 0.8f * detail) * 0.01f, W, H, 1));
	for (size_t i = 0; i < count; i++) {
		unsigned char *q = p + i * 3;
		int gray = Luminance(q);
		/* colour dodge of the brightness by its blurred negative, darkened by the pencil strength */
		int sketch = inverted[i] >= 255 ? 255 : gray * 255 / (255 - inverted[i]);
		sketch = 255 - (int) ((255 - Clamp(sketch)) * (0.5f + 1.5f * strength));
		for (int c = 0; c < 3; c++) {
			int colored = gray > 0 ? sketch * q[c] / gray : sketch;
			q[c] = Clamp((int) (sketch + (colored - sketch) * saturation));
		}
	}
	free(inverted);
}

static void ProcessPixels(unsigned char *p, int effect, int W, int H, int color, float v1, float v2, float v3, float v4)
{
	static const int edgeKernel[9] = { -1, -1, -1, -1, 8, -1, -1, -1, -1 };
	static const int embossKernel[9] = { -2, -1, 0, -1, 1, 1, 0, 1, 2 };
	static const int sepia[9] = { 131, 534, 272, 168, 686, 349, 189, 769, 393 }; /* B,G,R rows from B,G,R, /1000 */
	unsigned char rgb[3] = { (unsigned char) color, (unsigned char) (color >> 8), (unsigned char) (color >> 16) };
	size_t n = (size_t) W * H * 3;
	g_random = 12345u;

	switch (effect) {
	case ET_BRIGHTNESSCONTRAST: {
		float contrast = v2 < 0.5f ? v2 * 2.0f : 1.0f + (v2 - 0.5f) * 6.0f;
		for (size_t i = 0; i < n; i++)
			p[i] = Clamp((int) lroundf((p[i] - 128) * contrast + 128 + (v1 - 0.5f) * 255));
		break;
	}
	case ET_EXPOSURE: {
		float gain = powf(2.0f, (v1 - 0.5f) * 4.0f);
		for (size_t i = 0; i < n; i++)
			p[i] = Clamp((int) lroundf(p[i] * gain));
		break;
	}
	case ET_TINT:
		for (size_t i = 0; i < n; i++)
			p[i] = (unsigned char) ((p[i] + rgb[i % 3]) / 2);
		break;
	case ET_COLORIZE:
		for (size_t i = 0; i < n; i += 3) {
			int gray = Luminance(p + i);
			for (int c = 0; c < 3; c++)
				p[i + c] = (unsigned char) (gray * rgb[c] / 255);
		}
		break;
	case ET_SOLID_COLOR:
		for (size_t i = 0; i < n; i++)
			p[i] = rgb[i % 3];
		break;
	case ET_GRAYSCALE:
		Gray(p, W, H);
		break;
	case ET_SATURATE:
		for (size_t i = 0; i < n; i += 3) {
			int gray = Luminance(p + i);
			for (int c = 0; c < 3; c++)
				p[i + c] = Clamp((int) lroundf(gray + (p[i + c] - gray) * v1 * 2.0f));
		}
		break;
	case ET_SEPIA:
		for (size_t i = 0; i < n; i += 3) {
			int b = p[i], g = p[i + 1], r = p[i + 2];
			for (int c = 0; c < 3; c++)
				p[i + c] = Clamp((sepia[c * 3] * b + sepia[c * 3 + 1] * g + sepia[c * 3 + 2] * r) / 1000);
		}
		break;
	case ET_NEGATIVE:
		for (size_t i = 0; i < n; i++)
			p[i] = (unsigned char) (255 - p[i]);
		break;
	case ET_PIXELIZE: {
		int block = Scaled(v1 * 0.05f, W, H, 1);
		for (int by = 0; by < H; by += block)
			for (int bx = 0; bx < W; bx += block) {
				long sum[3] = { 0, 0, 0 }, pixels = 0;
				for (int y = by; y < by + block && y < H; y++)
					for (int x = bx; x < bx + block && x < W; x++, pixels++)
						for (int c = 0; c < 3; c++)
							sum[c] += p[((size_t) y * W + x) * 3 + c];
				for (int y = by; y < by + block && y < H; y++)
					for (int x = bx; x < bx + block && x < W; x++)
						for (int c = 0; c < 3; c++)
							p[((size_t) y * W + x) * 3 + c] = (unsigned char) (sum[c] / pixels);
			}
		if (v2 > 0)
			Sharpen(p, W, H, v2 * 2.0f);
		break;
	}
	case ET_SHARPEN:
		Sharpen(p, W, H, v1 * 2.0f);
		break;
	case ET_BLUR:
		Blur(p, W, H, 3, Scaled(v1 * 0.025f, W, H, 1));
		break;
	case ET_DILATE:
	case ET_ERODE:
		MinMax(p, W, H, Scaled(v1 * 0.0125f, W, H, 1), effect == ET_DILATE);
		break;
	case ET_POSTERIZE: {
		int levels = (int) (v1 * 20 + 0.5f);
		levels = levels < 2 ? 2 : levels;
		for (size_t i = 0; i < n; i++)
			p[i] = (unsigned char) ((p[i] * (levels - 1) + 127) / 255 * 255 / (levels - 1));
		break;
	}
	case ET_SOLARIZE:
		for (size_t i = 0; i < n; i++)
			p[i] = p[i] > 127 ? (unsigned char) (255 - p[i]) : p[i];
		break;
	case ET_EDGEDETECT:
		Convolve(p, W, H, edgeKernel, 1, 0);
		break;
	case ET_EMBOSS:
		Gray(p, W, H);
		Convolve(p, W, H, embossKernel, 1, 128);
		break;
	case ET_LAPLACE:
	case ET_SOBEL:
		EdgesOfBrightness(p, W, H, effect == ET_SOBEL);
		break;
	case ET_SMEARCROSS:
	case ET_SMEARCIRCLE:
	case ET_SMEARSQUARE:
		Smear(p, W, H, effect, v1, v2, 0, v3);
		break;
	case ET_SMEARLINE:
		Smear(p, W, H, effect, v1, v2, v3, v4);
		break;
	case ET_TRESHOLD:
		Gray(p, W, H);
		Blur(p, W, H, 3, Scaled(v2 * 0.025f, W, H, 0));
		for (size_t i = 0; i < n; i++)
			p[i] = p[i] >= v1 * 255 ? 255 : 0;
		break;
	case ET_RANDOMPIXELS: {
		unsigned char *src = malloc(n);
		memcpy(src, p, n);
		int rx = Scaled(v1 * 0.04f, W, H, 0), ry = Scaled(v2 * 0.04f, W, H, 0);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				int sx = x + NextRandom(2 * rx + 1) - rx, sy = y + NextRandom(2 * ry + 1) - ry;
				sx = sx < 0 ? 0 : sx >= W ? W - 1 : sx;
				sy = sy < 0 ? 0 : sy >= H ? H - 1 : sy;
				memcpy(p + ((size_t) y * W + x) * 3, src + ((size_t) sy * W + sx) * 3, 3);
			}
		free(src);
		Blur(p, W, H, 3, Scaled(v3 * 0.025f, W, H, 0));
		break;
	}
	case ET_NOISE: {
		int amount = (int) (v1 * 255);
		for (size_t i = 0; i < n; i++)
			p[i] = Clamp(p[i] + NextRandom(2 * amount + 1) - amount);
		Blur(p, W, H, 3, Scaled(v2 * 0.025f, W, H, 0));
		break;
	}
	case ET_MOSAIC:
		Mosaic(p, W, H, v1, v2);
		break;
	case ET_FLIP:
		Flip(p, W, H, v1);
		break;
	case ET_THERMAL:
	case ET_HEATMAP:
		ColorMap(p, W, H, effect == ET_THERMAL ? 0 : 1, v1);
		break;
	case ET_PENCILSKETCH:
		PencilSketch(p, W, H, v1, v2, v3);
		break;
	default:
		break;
	}
}

JNIEXPORT void JNICALL JNI_NAME(Init)(JNIEnv *env, jobject self, jbyteArray imageOriginal, jint W, jint H)
{
	g_width = W;
	g_height = H;
}

JNIEXPORT void JNICALL JNI_NAME(Process)(JNIEnv *env, jobject self, jbyteArray buffer, jint effect, jint x, jint y,
		jint W, jint H, jint color, jfloat v1, jfloat v2, jfloat v3, jfloat v4)
{
	if (buffer == NULL || W <= 0 || H <= 0 || (*env)->GetArrayLength(env, buffer) < W * H * 3)
		return;
	jbyte *pixels = (*env)->GetByteArrayElements(env, buffer, NULL);
	ProcessPixels((unsigned char *) pixels, effect, W, H, color, v1, v2, v3, v4);
	(*env)->ReleaseByteArrayElements(env, buffer, pixels, 0);
}

/* One brush stamp over the rectangle PaintAlpha computed around its centre. Where the picture's
 * edge cut the rectangle, the brush keeps its place: the part of it outside is left out. */
static void Stamp(JNIEnv *env, jbyteArray maskArray, int x0, int y0, int w, int h, int paint)
{
	if (maskArray == NULL || g_brush == NULL || w <= 0 || h <= 0 || x0 < 0 || y0 < 0
			|| x0 + w > g_width || y0 + h > g_height || (*env)->GetArrayLength(env, maskArray) < g_width * g_height)
		return;
	int fullW = g_brushWidth / 2 * 2, fullH = g_brushHeight / 2 * 2;
	int offsetX = w >= fullW ? 0 : x0 == 0 && x0 + w < g_width ? fullW - w : x0 == 0 ? (fullW - w) / 2 : 0;
	int offsetY = h >= fullH ? 0 : y0 == 0 && y0 + h < g_height ? fullH - h : y0 == 0 ? (fullH - h) / 2 : 0;
	unsigned char *mask = (unsigned char *) (*env)->GetByteArrayElements(env, maskArray, NULL);
	for (int j = 0; j < h; j++) {
		int by = (j + offsetY) * g_brushHeight / (fullH > h ? fullH : h);
		for (int i = 0; i < w; i++) {
			int bx = (i + offsetX) * g_brushWidth / (fullW > w ? fullW : w);
			int strength = g_brush[by * g_brushWidth + bx];
			unsigned char *m = mask + (size_t) (y0 + j) * g_width + x0 + i;
			*m = (unsigned char) (paint ? *m + ((255 - *m) * strength + 127) / 255 : *m - (*m * strength + 127) / 255);
		}
	}
	(*env)->ReleaseByteArrayElements(env, maskArray, (jbyte *) mask, 0);
}

JNIEXPORT void JNICALL JNI_NAME(ProcessPaint)(JNIEnv *env, jobject self, jbyteArray mask, jint x0, jint y0, jint w, jint h)
{
	Stamp(env, mask, x0, y0, w, h, 1);
}

JNIEXPORT void JNICALL JNI_NAME(ProcessErase)(JNIEnv *env, jobject self, jbyteArray mask, jint x0, jint y0, jint w, jint h)
{
	Stamp(env, mask, x0, y0, w, h, 0);
}

JNIEXPORT void JNICALL JNI_NAME(MergeBitmaps)(JNIEnv *env, jobject self, jintArray dstArray, jbyteArray origArray,
		jbyteArray filteredArray, jbyteArray maskArray, jint px, jint py, jint W, jint H, jint blend)
{
	int x0 = px < 0 ? 0 : px, y0 = py < 0 ? 0 : py;
	int x1 = px + W > g_width ? g_width : px + W, y1 = py + H > g_height ? g_height : py + H;
	if (dstArray == NULL || origArray == NULL || filteredArray == NULL || maskArray == NULL || x0 >= x1 || y0 >= y1)
		return;
	jint *dst = (*env)->GetIntArrayElements(env, dstArray, NULL);
	unsigned char *orig = (unsigned char *) (*env)->GetByteArrayElements(env, origArray, NULL);
	unsigned char *filtered = (unsigned char *) (*env)->GetByteArrayElements(env, filteredArray, NULL);
	unsigned char *mask = (unsigned char *) (*env)->GetByteArrayElements(env, maskArray, NULL);
	for (int y = y0; y < y1; y++)
		for (int x = x0; x < x1; x++) {
			size_t i = (size_t) y * g_width + x;
			int out[3];
			for (int c = 0; c < 3; c++) {
				int o = orig[i * 3 + c], f = filtered[i * 3 + c];
				if (blend)
					f = o + f > 255 ? 255 : o + f;
				out[c] = o + ((f - o) * mask[i] + (f > o ? 127 : -127)) / 255;
			}
			dst[i] = (jint) (0xFF000000u | (unsigned int) out[2] << 16 | (unsigned int) out[1] << 8 | (unsigned int) out[0]);
		}
	(*env)->ReleaseByteArrayElements(env, maskArray, (jbyte *) mask, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, filteredArray, (jbyte *) filtered, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, origArray, (jbyte *) orig, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, dstArray, dst, 0);
}

JNIEXPORT void JNICALL JNI_NAME(SetBrush)(JNIEnv *env, jobject self, jintArray brushArray, jint W, jint H, jint alpha)
{
	if (brushArray == NULL || W <= 0 || H <= 0 || (*env)->GetArrayLength(env, brushArray) < W * H)
		return;
	jint *pixels = (*env)->GetIntArrayElements(env, brushArray, NULL);
	free(g_brush);
	g_brush = malloc((size_t) W * H);
	for (int i = 0; i < W * H; i++)
		g_brush[i] = (unsigned char) (((unsigned int) pixels[i] >> 24) * alpha / 255);
	g_brushWidth = W;
	g_brushHeight = H;
	(*env)->ReleaseIntArrayElements(env, brushArray, pixels, JNI_ABORT);
}

JNIEXPORT void JNICALL JNI_NAME(AddColorMap)(JNIEnv *env, jobject self, jint pos, jint count, jintArray mapArray)
{
	if (pos < 0 || pos > 1 || mapArray == NULL || count <= 0 || (*env)->GetArrayLength(env, mapArray) < count)
		return;
	free(g_colorMaps[pos]);
	g_colorMaps[pos] = malloc((size_t) count * sizeof(int));
	(*env)->GetIntArrayRegion(env, mapArray, 0, count, (jint *) g_colorMaps[pos]);
	g_colorMapCounts[pos] = count;
}

JNIEXPORT void JNICALL JNI_NAME(Terminate)(JNIEnv *env, jobject self)
{
	free(g_brush);
	g_brush = NULL;
	for (int i = 0; i < 2; i++) {
		free(g_colorMaps[i]);
		g_colorMaps[i] = NULL;
		g_colorMapCounts[i] = 0;
	}
}
