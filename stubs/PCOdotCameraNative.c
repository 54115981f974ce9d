/*
 * Camera stand-in: a plain replacement for a PCO camera and its Windows driver library
 * PCOdotCameraNative.dll, so that the plug-in PCOdotCamera_ runs without the device.
 * It holds the 12 native methods of PCOdotCamera_ and answers each from what the plug-in set:
 * a small 12 bit sensor that images a synthetic scene (a gradient and a moving bright disc),
 * brightness following exposure, gain and binning, a colour cast on a colour sensor, and a
 * camera memory (CamRam) of four segments that keeps the frames taken.
 * Settings: PCO_CAMERA_TYPE (camera type code, default 0x220, a pco.1600; 0 = no camera found),
 * PCO_CAMERA_COLOR=1 for a colour sensor.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define WIDTH 640
#define HEIGHT 480
#define BITS 12
#define MAXVALUE ((1 << BITS) - 1)
#define RAMFRAMES 32            /* frames the camera memory holds in all */

#define ERR_NOCAMERA 0xA0001    /* no camera found */
#define ERR_NOTRUNNING 0xA0002  /* image requested while the camera is stopped */
#define ERR_ROI 0xA0003         /* empty region of interest */
#define ERR_NOIMAGE 0xA0004     /* no such image in the camera memory */

static int camtype, color, running;
static int par[30];             /* settings of SetUpCamera, as setupCOC() fills them */
static int red = 255, green = 255, blue = 255, minlut = 0, maxlut = MAXVALUE;
static long framecount;
static unsigned short raw[WIDTH * HEIGHT];  /* last frame, raw 12 bit */
static int rawwidth, rawheight;
static const double cast[3] = {1.0, 0.8, 0.6};  /* colour sensor: red, green, blue response */

/* segment capacities for each memory partition "4:0:0:0", "3:1:0:0", "2:2:0:0", "2:1:1:0", "1:1:1:1" */
static const int partition[5][4] = {{4, 0, 0, 0}, {3, 1, 0, 0}, {2, 2, 0, 0}, {2, 1, 1, 0}, {1, 1, 1, 1}};
static unsigned short *ram[RAMFRAMES];
static int ramparts = -1, segfirst[4], segcount[4], segwidth[4], segheight[4];

static int segcap(int s) { return partition[ramparts][s] * RAMFRAMES / 4; }
static int segbase(int s) { int b = 0; for (int i = 0; i < s; i++) b += segcap(i); return b; }
static int clip(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }

/* the ROI in binned pixels, 1-based as in par[9]..par[12] */
static int roiwidth(void) { return par[10] - par[9] + 1; }
static int roiheight(void) { return par[12] - par[11] + 1; }

static double microseconds(int value) {
	switch (par[8]) {
	case 0: return value / 1000.0;
	case 1: return value;
	default: return value * 1000.0;
	}
}

/* takes one frame of the ROI into raw[]: exposure time, then the scene */
static void takeframe(void) {
	double us = microseconds(par[7]) + microseconds(par[6]);
	if (us < 5000) us = 5000;
	struct timespec ts = {(time_t) (us / 1e6), (long) (fmod(us, 1e6) * 1000)};
	nanosleep(&ts, NULL);
	framecount++;
	int hbin = par[2] > 0 ? par[2] : 1, vbin = par[3] > 0 ? par[3] : 1;
	double signal = microseconds(par[7]) * 0.3 * (par[4] ? 2 : 1) * hbin * vbin;
	double cx = WIDTH / 2 + WIDTH / 4 * cos(framecount * 0.1), cy = HEIGHT / 2 + HEIGHT / 4 * sin(framecount * 0.1);
	rawwidth = roiwidth();
	rawheight = roiheight();
	for (int y = 0; y < rawheight; y++)
		for (int x = 0; x < rawwidth; x++) {
			double sx = (par[9] - 1 + x + 0.5) * hbin, sy = (par[11] - 1 + y + 0.5) * vbin;
			double p = 0.15 + 0.35 * sx / WIDTH + 0.15 * sy / HEIGHT;
			if ((sx - cx) * (sx - cx) + (sy - cy) * (sy - cy) < (HEIGHT / 8) * (HEIGHT / 8)) p += 0.35;
			raw[y * rawwidth + x] = clip((int) (40 + p * signal), 0, MAXVALUE);
		}
}

static unsigned short to16(int v) { return (unsigned short) (v * 65535 / MAXVALUE); }

/* 0..255 through the lookup table and the gamma correction */
static int to8(double v) {
	double n = (v - minlut) / (double) (maxlut > minlut ? maxlut - minlut : 1);
	n = n < 0 ? 0 : (n > 1 ? 1 : n);
	if (par[25] > 0) n = pow(n, 100.0 / par[25]);
	return (int) (n * 255 + 0.5);
}

/* keeps the frame in the active segment; the oldest goes when the segment is full */
static void keepframe(void) {
	int s = par[16];
	if (s < 0 || s > 3 || segcap(s) == 0) return;
	if (segwidth[s] != rawwidth || segheight[s] != rawheight) {
		segcount[s] = 0;
		segfirst[s] = 0;
		segwidth[s] = rawwidth;
		segheight[s] = rawheight;
	}
	int slot;
	if (segcount[s] < segcap(s)) {
		slot = (segfirst[s] + segcount[s]++) % segcap(s);
	} else {
		slot = segfirst[s];
		segfirst[s] = (segfirst[s] + 1) % segcap(s);
	}
	unsigned short *frame = ram[segbase(s) + slot];
	for (int i = 0; i < rawwidth * rawheight; i++) frame[i] = to16(raw[i]);
}

/* the frame into the plug-in's array, row by row (a double image fills the rows twice) */
static int acquire(JNIEnv *env, jarray array, int kind) {
	if (!running) return ERR_NOTRUNNING;
	takeframe();
	keepframe();
	int n = (*env)->GetArrayLength(env, array);
	void *pixels = (*env)->GetPrimitiveArrayCritical(env, array, NULL);
	for (int i = 0; i < n && i / rawwidth < 2 * rawheight; i++) {
		int v = raw[(i / rawwidth % rawheight) * rawwidth + i % rawwidth];
		if (kind == 16) {
			((jshort *) pixels)[i] = (jshort) to16(v);
		} else if (kind == 8) {
			((jbyte *) pixels)[i] = (jbyte) to8(v);
		} else {
			const double *c = color ? cast : (const double[]) {1, 1, 1};
			double r = to8(v * c[0] * red / 255.0), g = to8(v * c[1] * green / 255.0), b = to8(v * c[2] * blue / 255.0);
			double grey = (r + g + b) / 3, sat = par[26] / 100.0;
			r = clip((int) (grey + (r - grey) * sat + 0.5), 0, 255);
			g = clip((int) (grey + (g - grey) * sat + 0.5), 0, 255);
			b = clip((int) (grey + (b - grey) * sat + 0.5), 0, 255);
			((jint *) pixels)[i] = ((int) r << 16) | ((int) g << 8) | (int) b;
		}
	}
	(*env)->ReleasePrimitiveArrayCritical(env, array, pixels, 0);
	return 0;
}

static jintArray intarray(JNIEnv *env, const jint *values, int n) {
	jintArray a = (*env)->NewIntArray(env, n);
	(*env)->SetIntArrayRegion(env, a, 0, n, values);
	return a;
}

/* the ROI that WhiteBalance and AutoMinMax get (x, y, width, height), cut to the last frame */
static void getroi(JNIEnv *env, jintArray inroi, int r[4]) {
	(*env)->GetIntArrayRegion(env, inroi, 0, 4, r);
	r[0] = clip(r[0], 0, rawwidth);
	r[1] = clip(r[1], 0, rawheight);
	r[2] = clip(r[2], 0, rawwidth - r[0]);
	r[3] = clip(r[3], 0, rawheight - r[1]);
}

JNIEXPORT jintArray JNICALL Java_PCOdotCamera_1_InitCamera(JNIEnv *env, jobject self) {
	jint f[32] = {0};
	const char *type = getenv("PCO_CAMERA_TYPE"), *col = getenv("PCO_CAMERA_COLOR");
	camtype = type ? (int) strtol(type, NULL, 0) : 0x220;
	color = col && strcmp(col, "1") == 0;
	if (ramparts < 0) {
		for (int i = 0; i < RAMFRAMES; i++) ram[i] = malloc(WIDTH * HEIGHT * sizeof(unsigned short));
		ramparts = 0;
	}
	running = 0;
	f[0] = camtype == 0 ? ERR_NOCAMERA : 0;
	f[1] = WIDTH;
	f[2] = HEIGHT;
	f[3] = 1;     /* double image */
	f[4] = 2;     /* ADCs */
	f[5] = 2;     /* gain levels */
	f[6] = 2;     /* highest horizontal binning */
	f[7] = 8;     /* highest vertical binning */
	f[8] = 1;     /* ROI steps */
	f[9] = 1;
	f[12] = -40;  /* lowest cooling temperature */
	f[13] = camtype;
	f[14] = 100000 + camtype * 2 + color;  /* serial number */
	f[15] = color;
	f[16] = BITS;
	return intarray(env, f, 32);
}

JNIEXPORT jint JNICALL Java_PCOdotCamera_1_SetUpCamera(JNIEnv *env, jobject self, jintArray coc) {
	(*env)->GetIntArrayRegion(env, coc, 0, 30, par);
	if (par[0] < 0 || par[0] > 4) par[0] = 0;
	if (par[0] != ramparts) {
		ramparts = par[0];
		memset(segcount, 0, sizeof segcount);
	}
	int hbin = par[2] > 0 ? par[2] : 1, vbin = par[3] > 0 ? par[3] : 1;
	par[9] = clip(par[9], 1, WIDTH / hbin);
	par[10] = clip(par[10], 1, WIDTH / hbin);
	par[11] = clip(par[11], 1, HEIGHT / vbin);
	par[12] = clip(par[12], 1, HEIGHT / vbin);
	(*env)->SetIntArrayRegion(env, coc, 9, 4, par + 9);
	red = par[20];
	green = par[21];
	blue = par[22];
	minlut = par[23];
	maxlut = par[24];
	return roiwidth() < 1 || roiheight() < 1 ? ERR_ROI : 0;
}

JNIEXPORT jint JNICALL Java_PCOdotCamera_1_RunCOCAsVIDEO(JNIEnv *env, jobject self) {
	running = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_PCOdotCamera_1_StopCOC(JNIEnv *env, jobject self) {
	running = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_PCOdotCamera_1_ReleaseCamera(JNIEnv *env, jobject self) {
	running = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_PCOdotCamera_1_Acquire(JNIEnv *env, jobject self, jshortArray a, jboolean first) {
	return acquire(env, a, 16);
}

JNIEXPORT jint JNICALL Java_PCOdotCamera_1_Acquire8(JNIEnv *env, jobject self, jbyteArray a, jboolean first) {
	return acquire(env, a, 8);
}

JNIEXPORT jint JNICALL Java_PCOdotCamera_1_AcquireRGB(JNIEnv *env, jobject self, jintArray a, jboolean first) {
	return acquire(env, a, 24);
}

/* gains that even out the mean colours over the ROI: 255 for the weakest colour */
JNIEXPORT jintArray JNICALL Java_PCOdotCamera_1_WhiteBalance(JNIEnv *env, jobject self, jintArray inroi) {
	int r[4];
	jint out[4] = {red, green, blue, 1};
	getroi(env, inroi, r);
	if (r[2] >= 4 && r[3] >= 4) {
		double sum = 0, mean[3];
		for (int y = r[1]; y < r[1] + r[3]; y++)
			for (int x = r[0]; x < r[0] + r[2]; x++) sum += raw[y * rawwidth + x];
		for (int c = 0; c < 3; c++) mean[c] = sum / (r[2] * r[3]) * (color ? cast[c] : 1);
		double weakest = fmin(mean[0], fmin(mean[1], mean[2]));
		if (weakest >= 32) {
			for (int c = 0; c < 3; c++) out[c] = (int) (255 * weakest / mean[c] + 0.5);
			out[3] = 0;
			red = out[0];
			green = out[1];
			blue = out[2];
		}
	}
	return intarray(env, out, 4);
}

/* min and max of the raw image over the ROI (mode 0) or its central part (mode 1) */
JNIEXPORT jintArray JNICALL Java_PCOdotCamera_1_AutoMinMax(JNIEnv *env, jobject self, jint mode, jintArray inroi) {
	int r[4];
	getroi(env, inroi, r);
	if (mode == 1) {
		r[0] += r[2] / 4;
		r[1] += r[3] / 4;
		r[2] /= 2;
		r[3] /= 2;
	}
	jint out[2] = {MAXVALUE, 0};
	for (int y = r[1]; y < r[1] + r[3]; y++)
		for (int x = r[0]; x < r[0] + r[2]; x++) {
			int v = raw[y * rawwidth + x];
			if (v < out[0]) out[0] = v;
			if (v > out[1]) out[1] = v;
		}
	if (out[1] <= out[0]) out[1] = out[0] + 1;
	minlut = out[0];
	maxlut = out[1];
	return intarray(env, out, 2);
}

JNIEXPORT jintArray JNICALL Java_PCOdotCamera_1_QryCamRam(JNIEnv *env, jobject self) {
	jint q[32] = {0};
	for (int s = 0; s < 4 && ramparts >= 0; s++) {
		q[1 + 3 * s] = segcount[s];
		q[2 + 3 * s] = segcount[s] ? segwidth[s] : 0;
		q[3 + 3 * s] = segcount[s] ? segheight[s] : 0;
	}
	q[13] = par[18];                 /* CCD: the cooling set point */
	q[14] = 30 + (running ? 8 : 0);  /* electronics */
	q[15] = 35 + (running ? 5 : 0);  /* power unit */
	return intarray(env, q, 32);
}

JNIEXPORT jint JNICALL Java_PCOdotCamera_1_LoadCamRam(JNIEnv *env, jobject self, jint segment, jint image, jshortArray a) {
	int s = segment - 1;
	if (ramparts < 0 || s < 0 || s > 3 || image < 1 || image > segcount[s]) return ERR_NOIMAGE;
	unsigned short *frame = ram[segbase(s) + (segfirst[s] + image - 1) % segcap(s)];
	int n = (*env)->GetArrayLength(env, a), size = segwidth[s] * segheight[s];
	(*env)->SetShortArrayRegion(env, a, 0, n < size ? n : size, (const jshort *) frame);
	return 0;
}
