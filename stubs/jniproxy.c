/*
 * STAND-IN for the Spanverse engine (native library "Jniproxy", called through SpanverseLib).
 * It renders nothing and runs no game content. It keeps the SRPA parameter table, echoes what
 * AbcPark hands it, and answers the content's requests from a reserved row of that table, so
 * that a test or the launcher can play the content's part. Every call that carries data from
 * AbcPark prints one line to stderr ("engine: ..."); the calls that repeat themselves (Update,
 * ArUpdate and ArUpdate2D every frame, the Srpa setters in loops) print only when their data
 * differs from that of their own call before.
 *
 * SRPA: S32, F32 and Str values by (footprint, key); an unset value reads 0, 0.0 or "".
 * Initialize resets everything but what the content set in the reserved row. The first Update after Create plays the logo: SRPA 0,0
 * becomes 1 where it is 0. Update answers false once FinishRequest was called. A touch call
 * marks the theater used (DidUseTheater) and answers true; key calls answer false.
 *
 * Reserved footprint 99 (RESERVED below):
 *   S32  0 web request (1 show, 2 hide; answered once, then 0)
 *        1 billing info request (answered once)   2 billing item request (answered once)
 *        3 billing item id                         4 AR switch (GetARSw)
 *        5 frame size changed (answered once)      6 ReqSendContents answer
 *        7 GetErrorCode                            8 send busy (CheckBusySendContents)
 *     written by the stand-in:
 *        10 last AR flag of Update   11 web ready (EnableWebReady)
 *        12 billing result (1 true, 2 false)   13 detected flag of ArUpdate2D
 *        14-21 the last ArUpdate2D values after the flag, in call order
 *        22-26 CreateSub's width, height, data version, memory size, server PV
 *        27-28 the last Resize width, height
 *        29-30 SetLauncherParam's flags (bgm 1, se 2, notice 4, billing 8) and time limit
 *        31 ReqSendContents' download version   32 how many times Terminate was called
 *   F32  0-3 web margin left, top, width, height   4-5 frame size width, height
 *     written by the stand-in: 8-14 the last ArUpdate values, in call order
 *   Str  0 web URL   1 analytics category   2 billing public key   3 file list name
 *        (FileList.xml when unset)
 *     written by the stand-in: 4 PlayFromFile's file   5 ReqSendContents' app path
 *        6-7 StartGameContents' srpa and file list   8 SetLauncherParam's mail address
 *        9 the touch and key calls received, "Name(x,y)" or "Name(key)" each, oldest first
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FOOTPRINTS 128
#define KEYS 64
#define RESERVED 99

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER, say_lock = PTHREAD_MUTEX_INITIALIZER;
static int s32[FOOTPRINTS][KEYS];
static float f32[FOOTPRINTS][KEYS];
static char *str[FOOTPRINTS][KEYS];
static int created, logo_played, finish_requested, used_theater, sd_dir;
static char *server_url;
static char last_update[256], last_ar[256], last_ar2d[256], last_s32[256], last_f32[256], last_str[256];

static int valid(int fp, int key) { return fp >= 0 && fp < FOOTPRINTS && key >= 0 && key < KEYS; }

static char *dup_jstring(JNIEnv *env, jstring s) {
	if (s == NULL) return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *d = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return d;
}

static jstring new_jstring(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

static void set_str(int fp, int key, char *value) {
	free(str[fp][key]);
	str[fp][key] = value;
}

/* Prints "engine: <line>" unless it repeats *last (when last is given). */
static void say(char *last, const char *fmt, ...) {
	char line[256];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);
	pthread_mutex_lock(&say_lock);
	if (last == NULL || strcmp(last, line) != 0) {
		if (last != NULL) strcpy(last, line);
		fprintf(stderr, "engine: %s\n", line);
		fflush(stderr);
	}
	pthread_mutex_unlock(&say_lock);
}

/* Keeps what AbcPark handed over in the reserved row. */
static void keep_s32(int key, int value) {
	pthread_mutex_lock(&lock);
	s32[RESERVED][key] = value;
	pthread_mutex_unlock(&lock);
}

static void keep_str(int key, const char *value) {
	pthread_mutex_lock(&lock);
	set_str(RESERVED, key, value ? strdup(value) : NULL);
	pthread_mutex_unlock(&lock);
}

/* Answers a reserved S32 request once, then clears it. */
static int take_request(int key) {
	pthread_mutex_lock(&lock);
	int v = s32[RESERVED][key];
	s32[RESERVED][key] = 0;
	pthread_mutex_unlock(&lock);
	return v;
}

static int reserved_s32(int key) {
	pthread_mutex_lock(&lock);
	int v = s32[RESERVED][key];
	pthread_mutex_unlock(&lock);
	return v;
}

static float reserved_f32(int key) {
	pthread_mutex_lock(&lock);
	float v = f32[RESERVED][key];
	pthread_mutex_unlock(&lock);
	return v;
}

static jstring reserved_str(JNIEnv *env, int key, const char *unset) {
	pthread_mutex_lock(&lock);
	const char *v = str[RESERVED][key];
	jstring r = new_jstring(env, (v && *v) ? v : unset);
	pthread_mutex_unlock(&lock);
	return r;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_jp_co_calvotor_flicklive_abcpark_SpanverseLib_##name

/* Is this a value the content sets in the reserved row (kept by Initialize)? */
static int content_key(int fp, int key, int first_written) { return fp == RESERVED && key < first_written; }

FN(jboolean, Initialize)(JNIEnv *env, jclass c) {
	pthread_mutex_lock(&lock);
	for (int fp = 0; fp < FOOTPRINTS; fp++) {
		for (int key = 0; key < KEYS; key++) {
			if (!content_key(fp, key, 10)) s32[fp][key] = 0;
			if (!content_key(fp, key, 8)) f32[fp][key] = 0.0f;
			if (!content_key(fp, key, 4)) set_str(fp, key, NULL);
		}
	}
	created = logo_played = finish_requested = used_theater = sd_dir = 0;
	free(server_url);
	server_url = NULL;
	last_update[0] = last_ar[0] = last_ar2d[0] = last_s32[0] = last_f32[0] = last_str[0] = '\0';
	pthread_mutex_unlock(&lock);
	say(NULL, "Initialize");
	return JNI_TRUE;
}

FN(jboolean, SetEnableSDDir)(JNIEnv *env, jclass c, jboolean enable) {
	sd_dir = enable;
	say(NULL, "SetEnableSDDir(%d)", enable);
	return JNI_TRUE;
}

FN(jboolean, CheckEnableSDDir)(JNIEnv *env, jclass c) { return sd_dir ? JNI_TRUE : JNI_FALSE; }

FN(jboolean, SetServerURLFromLauncher)(JNIEnv *env, jclass c, jstring url) {
	pthread_mutex_lock(&lock);
	free(server_url);
	server_url = dup_jstring(env, url);
	pthread_mutex_unlock(&lock);
	say(NULL, "SetServerURLFromLauncher(%s)", server_url ? server_url : "null");
	return JNI_TRUE;
}

/* Echoes the launcher's URL; with none (or an empty one) there is no server URL: null. */
FN(jstring, GetServerURL)(JNIEnv *env, jclass c) {
	pthread_mutex_lock(&lock);
	jstring r = (server_url && *server_url) ? (*env)->NewStringUTF(env, server_url) : NULL;
	pthread_mutex_unlock(&lock);
	return r;
}

FN(jboolean, CreateSub)(JNIEnv *env, jclass c, jint contextType, jstring filedir, jstring assetdir, jint w, jint h,
		jstring locale, jobject assetman, jint dataVersion, jint memorySize, jint serverPV) {
	char *fd = dup_jstring(env, filedir), *ad = dup_jstring(env, assetdir), *lc = dup_jstring(env, locale);
	say(NULL, "CreateSub(context=%d, filedir=%s, assetdir=%s, size=%dx%d, locale=%s, dataVersion=%d, memorySize=%d, serverPV=%d)",
		contextType, fd ? fd : "null", ad ? ad : "null", w, h, lc ? lc : "null", dataVersion, memorySize, serverPV);
	free(fd); free(ad); free(lc);
	int kept[5] = { w, h, dataVersion, memorySize, serverPV };
	for (int i = 0; i < 5; i++) keep_s32(22 + i, kept[i]);
	pthread_mutex_lock(&lock);
	created = 1;
	logo_played = 0;
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

FN(jboolean, IsCreated)(JNIEnv *env, jclass c) { return created ? JNI_TRUE : JNI_FALSE; }

FN(jboolean, Terminate)(JNIEnv *env, jclass c) {
	created = 0;
	keep_s32(32, reserved_s32(32) + 1);
	say(NULL, "Terminate");
	return JNI_TRUE;
}

FN(void, Finalize)(JNIEnv *env, jclass c) {
	created = 0;
	say(NULL, "Finalize");
}

FN(jboolean, SetLauncherParam)(JNIEnv *env, jclass c, jboolean bgm, jboolean se, jboolean notice, jint timelimit,
		jboolean billing, jstring mail) {
	char *m = dup_jstring(env, mail);
	say(NULL, "SetLauncherParam(bgm=%d, se=%d, notice=%d, timelimit=%d, billing=%d, mail=%s)", bgm, se, notice,
		timelimit, billing, m ? m : "null");
	keep_s32(29, (bgm ? 1 : 0) | (se ? 2 : 0) | (notice ? 4 : 0) | (billing ? 8 : 0));
	keep_s32(30, timelimit);
	keep_str(8, m);
	free(m);
	return JNI_TRUE;
}

FN(jboolean, PlayFromFile)(JNIEnv *env, jclass c, jstring file, jboolean loop) {
	char *f = dup_jstring(env, file);
	say(NULL, "PlayFromFile(%s, loop=%d)", f ? f : "null", loop);
	keep_str(4, f);
	free(f);
	return JNI_TRUE;
}

FN(jboolean, Resize)(JNIEnv *env, jclass c, jint w, jint h) {
	say(NULL, "Resize(%d, %d)", w, h);
	keep_s32(27, w);
	keep_s32(28, h);
	return JNI_TRUE;
}

FN(jboolean, StartGameContents)(JNIEnv *env, jclass c, jstring srpa, jstring list) {
	char *s = dup_jstring(env, srpa), *l = dup_jstring(env, list);
	say(NULL, "StartGameContents(%s, %s)", s ? s : "null", l ? l : "null");
	keep_str(6, s);
	keep_str(7, l);
	free(s); free(l);
	return JNI_TRUE;
}

FN(jint, ReqSendContents)(JNIEnv *env, jclass c, jstring path, jint version) {
	char *p = dup_jstring(env, path);
	int answer = reserved_s32(6);
	say(NULL, "ReqSendContents(%s, downloadVersion=%d) -> %d", p ? p : "null", version, answer);
	keep_str(5, p);
	keep_s32(31, version);
	free(p);
	return answer;
}

FN(jboolean, CheckBusySendContents)(JNIEnv *env, jclass c) { return reserved_s32(8) ? JNI_TRUE : JNI_FALSE; }

FN(jint, GetErrorCode)(JNIEnv *env, jclass c) { return reserved_s32(7); }

FN(jboolean, Update)(JNIEnv *env, jclass c, jboolean ar) {
	pthread_mutex_lock(&lock);
	s32[RESERVED][10] = ar;
	if (created && !logo_played) {
		logo_played = 1;
		if (s32[0][0] == 0) s32[0][0] = 1;
	}
	int run = !finish_requested;
	pthread_mutex_unlock(&lock);
	say(last_update, "Update(ar=%d) -> %d", ar, run);
	return run ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, FinishRequest)(JNIEnv *env, jclass c) {
	finish_requested = 1;
	say(NULL, "FinishRequest");
	return JNI_TRUE;
}

/* Appends a touch or key call to reserved Str 9, keeping its last 4000 characters. */
static void log_input(const char *call) {
	pthread_mutex_lock(&lock);
	const char *old = str[RESERVED][9] ? str[RESERVED][9] : "";
	size_t n = strlen(old);
	if (n > 4000) old += n - 4000;
	char *log = malloc(strlen(old) + strlen(call) + 2);
	sprintf(log, "%s%s ", old, call);
	set_str(RESERVED, 9, log);
	pthread_mutex_unlock(&lock);
	say(NULL, "%s", call);
}

static jboolean touch(const char *name, int x, int y) {
	char call[64];
	snprintf(call, sizeof call, "%s(%d,%d)", name, x, y);
	used_theater = 1;
	log_input(call);
	return JNI_TRUE;
}

#define TOUCH(name) FN(jboolean, name)(JNIEnv *env, jclass c, jint x, jint y) { return touch(#name, x, y); }
TOUCH(ActionDown) TOUCH(ActionMove) TOUCH(ActionUp) TOUCH(OnSingleTap) TOUCH(OnDoubleTap) TOUCH(OnDown)
TOUCH(OnLongPress) TOUCH(OnShowPress) TOUCH(OnScroll) TOUCH(OnFling)

FN(jboolean, DidUseTheater)(JNIEnv *env, jclass c) { return used_theater ? JNI_TRUE : JNI_FALSE; }

static jboolean key_call(const char *name, int key) {
	char call[64];
	snprintf(call, sizeof call, "%s(%d)", name, key);
	log_input(call);
	return JNI_FALSE;
}

#define KEY(name) FN(jboolean, name)(JNIEnv *env, jclass c, jint key) { return key_call(#name, key); }
KEY(OnKeyDown) KEY(OnKeyUp)

/* The S32 and F32 accessors differ only in their type, table, last line and print format. */
#define SRPA_NUMBER(Type, jtype, table, last, format) \
FN(jboolean, SrpaSetParam##Type)(JNIEnv *env, jclass c, jint fp, jint key, jtype value) { \
	if (!valid(fp, key)) return JNI_FALSE; \
	pthread_mutex_lock(&lock); \
	table[fp][key] = value; \
	pthread_mutex_unlock(&lock); \
	say(last, "SrpaSetParam" #Type "(%d, %d, " format ")", fp, key, value); \
	return JNI_TRUE; \
} \
FN(jtype, SrpaGetParam##Type)(JNIEnv *env, jclass c, jint fp, jint key) { \
	if (!valid(fp, key)) return 0; \
	pthread_mutex_lock(&lock); \
	jtype v = table[fp][key]; \
	pthread_mutex_unlock(&lock); \
	return v; \
}
SRPA_NUMBER(S32, jint, s32, last_s32, "%d")
SRPA_NUMBER(F32, jfloat, f32, last_f32, "%g")

FN(jboolean, SrpaSetParamStr)(JNIEnv *env, jclass c, jint fp, jint key, jstring value) {
	if (!valid(fp, key)) return JNI_FALSE;
	char *v = dup_jstring(env, value);
	say(last_str, "SrpaSetParamStr(%d, %d, %s)", fp, key, v ? v : "null");
	pthread_mutex_lock(&lock);
	set_str(fp, key, v);
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

FN(jstring, SrpaGetParamStr)(JNIEnv *env, jclass c, jint fp, jint key) {
	if (!valid(fp, key)) return new_jstring(env, "");
	pthread_mutex_lock(&lock);
	jstring r = new_jstring(env, str[fp][key]);
	pthread_mutex_unlock(&lock);
	return r;
}

FN(jint, GetWebRequest)(JNIEnv *env, jclass c) { return take_request(0); }
FN(jstring, GetWebURL)(JNIEnv *env, jclass c) { return reserved_str(env, 0, ""); }
FN(jfloat, GetWebRateMarginLeft)(JNIEnv *env, jclass c) { return reserved_f32(0); }
FN(jfloat, GetWebRateMarginTop)(JNIEnv *env, jclass c) { return reserved_f32(1); }
FN(jfloat, GetWebRateWidth)(JNIEnv *env, jclass c) { return reserved_f32(2); }
FN(jfloat, GetWebRateHeight)(JNIEnv *env, jclass c) { return reserved_f32(3); }

FN(jboolean, EnableWebReady)(JNIEnv *env, jclass c) {
	pthread_mutex_lock(&lock);
	s32[RESERVED][11] = 1;
	pthread_mutex_unlock(&lock);
	say(NULL, "EnableWebReady");
	return JNI_TRUE;
}

FN(jboolean, CheckBillingRequestInfo)(JNIEnv *env, jclass c) { return take_request(1) ? JNI_TRUE : JNI_FALSE; }
FN(jboolean, CheckBillingRequestItem)(JNIEnv *env, jclass c) { return take_request(2) ? JNI_TRUE : JNI_FALSE; }
FN(jint, GetBillingRequestItemId)(JNIEnv *env, jclass c) { return reserved_s32(3); }
FN(jstring, GetPublicKey)(JNIEnv *env, jclass c) { return reserved_str(env, 2, ""); }
FN(jstring, GetCategoryGA)(JNIEnv *env, jclass c) { return reserved_str(env, 1, ""); }
FN(jstring, GetFileListFileName)(JNIEnv *env, jclass c) { return reserved_str(env, 3, "FileList.xml"); }

FN(jboolean, SetBillingResult)(JNIEnv *env, jclass c, jboolean result) {
	pthread_mutex_lock(&lock);
	s32[RESERVED][12] = result ? 1 : 2;
	pthread_mutex_unlock(&lock);
	say(NULL, "SetBillingResult(%d)", result);
	return JNI_TRUE;
}

FN(jboolean, GetARSw)(JNIEnv *env, jclass c) { return reserved_s32(4) ? JNI_TRUE : JNI_FALSE; }
FN(jboolean, IsChangeFrameSize)(JNIEnv *env, jclass c) { return take_request(5) ? JNI_TRUE : JNI_FALSE; }
FN(jfloat, GetFrameSizeW)(JNIEnv *env, jclass c) { return reserved_f32(4); }
FN(jfloat, GetFrameSizeH)(JNIEnv *env, jclass c) { return reserved_f32(5); }

FN(jboolean, ArUpdate)(JNIEnv *env, jclass c, jfloat positionX, jfloat positionY, jfloat positionZ, jfloat rotation0,
		jfloat rotation1, jfloat rotation2, jfloat angleV) {
	float v[7] = { positionX, positionY, positionZ, rotation0, rotation1, rotation2, angleV };
	pthread_mutex_lock(&lock);
	for (int i = 0; i < 7; i++) f32[RESERVED][8 + i] = v[i];
	pthread_mutex_unlock(&lock);
	say(last_ar, "ArUpdate(%g, %g, %g, %g, %g, %g, %g)", v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
	return JNI_TRUE;
}

FN(jboolean, ArUpdate2D)(JNIEnv *env, jclass c, jboolean detected, jint x0, jint x1, jint x2, jint x3, jint y0, jint y1,
		jint y2, jint y3) {
	int v[8] = { x0, x1, x2, x3, y0, y1, y2, y3 };
	pthread_mutex_lock(&lock);
	s32[RESERVED][13] = detected;
	for (int i = 0; i < 8; i++) s32[RESERVED][14 + i] = v[i];
	pthread_mutex_unlock(&lock);
	say(last_ar2d, "ArUpdate2D(%d, %d, %d, %d, %d, %d, %d, %d, %d)", detected, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]);
	return JNI_TRUE;
}
