/*
 * STAND-IN for the marker detector (native library "WmDetectLibrary29", called through
 * WmDetectNDK): a small working replacement, not the real detector. It looks for a dark marker
 * in the Y plane of the NV21 frame handed to setImageData: pixels darker than DARK are the
 * marker. Fewer than MIN_PIXELS of them answers NG (0x10001); otherwise it answers found
 * (0x10000), with the marker's bounding corners (0 top left, 1 top right, 2 bottom left,
 * 3 bottom right) and its centre (GX, GY). getTraAndRot gives the marker's x, y, z from a
 * pinhole camera with the view angles of setCameraAngle and the marker width of setFrameSize,
 * and rotation 0, 0, 0.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define DARK 64
#define MIN_PIXELS 16
#define RESULT_FOUND 0x10000
#define RESULT_NG 0x10001

static const unsigned char *frame;
static int width, height;
static float angle_h = 60.0f, angle_v = 45.0f, frame_w = 1.0f, frame_h = 1.0f;
static int found, gx, gy, corner_x[4], corner_y[4];

#define FN(ret, name) JNIEXPORT ret JNICALL Java_jp_co_garrebex_mvwm_wmdetect_WmDetectNDK_##name

static void clear_result(void) {
	found = 0;
	gx = gy = 0;
	memset(corner_x, 0, sizeof corner_x);
	memset(corner_y, 0, sizeof corner_y);
}

FN(void, init)(JNIEnv *env, jobject o) { clear_result(); }
FN(void, reset)(JNIEnv *env, jobject o) { clear_result(); }
FN(void, setEdgeFlag)(JNIEnv *env, jobject o, jint flag) { }
FN(void, setDetectCornerFlag)(JNIEnv *env, jobject o, jboolean flag) { }
FN(void, setStartPoint)(JNIEnv *env, jobject o, jint x, jint y) { }

FN(void, setImageSize)(JNIEnv *env, jobject o, jint w, jint h) {
	width = w;
	height = h;
}

FN(void, setImageData)(JNIEnv *env, jobject o, jobject buffer, jint w, jint h) {
	frame = (const unsigned char *) (*env)->GetDirectBufferAddress(env, buffer);
	width = w;
	height = h;
}

FN(void, setCameraAngle)(JNIEnv *env, jobject o, jfloat h, jfloat v) {
	angle_h = h;
	angle_v = v;
}

FN(void, setFrameSize)(JNIEnv *env, jobject o, jfloat w, jfloat h) {
	frame_w = w;
	frame_h = h;
}

FN(jint, detect)(JNIEnv *env, jobject o, jlong time) {
	clear_result();
	if (frame == NULL || width <= 0 || height <= 0) return RESULT_NG;
	int count = 0, min_x = width, min_y = height, max_x = -1, max_y = -1;
	for (int y = 0; y < height; y++) {
		const unsigned char *row = frame + (long) y * width;
		for (int x = 0; x < width; x++) {
			if (row[x] < DARK) {
				count++;
				if (x < min_x) min_x = x;
				if (x > max_x) max_x = x;
				if (y < min_y) min_y = y;
				if (y > max_y) max_y = y;
			}
		}
	}
	if (count < MIN_PIXELS) return RESULT_NG;
	found = 1;
	corner_x[0] = corner_x[2] = min_x;
	corner_x[1] = corner_x[3] = max_x;
	corner_y[0] = corner_y[1] = min_y;
	corner_y[2] = corner_y[3] = max_y;
	gx = (min_x + max_x) / 2;
	gy = (min_y + max_y) / 2;
	return RESULT_FOUND;
}

FN(jint, getGX)(JNIEnv *env, jobject o) { return gx; }
FN(jint, getGY)(JNIEnv *env, jobject o) { return gy; }

static jintArray int_array(JNIEnv *env, const int *values) {
	jintArray a = (*env)->NewIntArray(env, 4);
	(*env)->SetIntArrayRegion(env, a, 0, 4, (const jint *) values);
	return a;
}

FN(jintArray, getCornerX)(JNIEnv *env, jobject o) { return int_array(env, corner_x); }
FN(jintArray, getCornerY)(JNIEnv *env, jobject o) { return int_array(env, corner_y); }

/* Position (x, y, z) in the marker's units, then rotation (0, 0, 0). */
FN(jdoubleArray, getTraAndRot)(JNIEnv *env, jobject o) {
	double r[6] = { 0, 0, 0, 0, 0, 0 };
	if (found && width > 0 && height > 0) {
		double fx = (width / 2.0) / tan(angle_h * M_PI / 360.0);
		double fy = (height / 2.0) / tan(angle_v * M_PI / 360.0);
		double marker_px = corner_x[1] - corner_x[0] + 1;
		r[2] = fx * frame_w / marker_px;
		r[0] = (gx - width / 2.0) * r[2] / fx;
		r[1] = (gy - height / 2.0) * r[2] / fy;
	}
	jdoubleArray a = (*env)->NewDoubleArray(env, 6);
	(*env)->SetDoubleArrayRegion(env, a, 0, 6, r);
	return a;
}
