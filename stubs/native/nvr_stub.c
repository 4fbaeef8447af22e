/*
 * Stand-in for the native core library (loaded by BrisatoVRServiceGL as "nvr_stub") and the
 * native tracker library (loaded by tracker.TrackerNative as "nvr_tracker"), which cannot be had.
 * It is not the real thing: no distortion, no composition, no EGL work and no DTR. It keeps an
 * int parameter table, reports a plain platform, turns the rotation vector (or gyroscope) samples
 * it is fed into a head view, and calls back into the service where the Java side waits for it.
 * Its signature and token checks always answer no. It also stands in for the game's native code
 * behind com.seldator.sdk.DpPay's two callbacks, which print what they receive.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#define NVR_STUB_VERSION 206
#define PARAM_COUNT 64

/* parameter ids, as in BrisatoVRServiceGL */
#define NVR_PROJECTION_NEARFAR 1
#define NVR_RENDER_MODE 6
#define NVR_STATE_CHANGED 13
#define NVR_STATE_SURFACE_CHANGED 15
#define NVR_GET_SDK_VERSION 17
#define NVR_LOCK_SENSOR 21
#define NVR_STATE_RESUME 0
#define NVR_STATE_PAUSE 1
#define NVR_STATE_DETACH 2

/* Android sensor types */
#define TYPE_GYROSCOPE 4
#define TYPE_ROTATION_VECTOR 11
#define TYPE_GAME_ROTATION_VECTOR 15
#define TYPE_GYROSCOPE_UNCALIBRATED 16

/* sensor mode handed to the service's startSensor: rotation vector (SensorTracker's 101) */
#define SENSOR_MODE_ROTATION 101
#define EYE_IPD 0.061f

typedef struct {
	pthread_mutex_t lock;
	int param[PARAM_COUNT];
	float fparam[PARAM_COUNT][4];
	/* device orientation (x, y, z, w) and the reference set by a reset */
	float q[4], ref[4];
	long long gyroTime;
	float headView[16];
	int locked, inVR, algMode, platform, sensorOn, lastEvent;
	long long vsyncTime, frames;
	jobject view, activity;
} NvrHandle;

static int gLog = 0;

static NvrHandle *H(jlong handle) { return (NvrHandle *) (intptr_t) handle; }

static void identity(float *m) {
	memset(m, 0, 16 * sizeof(float));
	m[0] = m[5] = m[10] = m[15] = 1.0f;
}

static void quatMul(const float *a, const float *b, float *out) {
	float r[4];
	r[0] = a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1];
	r[1] = a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0];
	r[2] = a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3];
	r[3] = a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2];
	memcpy(out, r, sizeof(r));
}

/* orientation relative to the last reset: conj(ref) * q */
static void relQuat(NvrHandle *h, float *out) {
	float c[4] = { -h->ref[0], -h->ref[1], -h->ref[2], h->ref[3] };
	quatMul(c, h->q, out);
}

/* as SensorManager.getRotationMatrixFromVector fills a 16 float matrix */
static void rotationMatrix(const float *q, float *R) {
	float sq1 = 2 * q[0] * q[0], sq2 = 2 * q[1] * q[1], sq3 = 2 * q[2] * q[2];
	float q1q2 = 2 * q[0] * q[1], q3q0 = 2 * q[2] * q[3], q1q3 = 2 * q[0] * q[2];
	float q2q0 = 2 * q[1] * q[3], q2q3 = 2 * q[1] * q[2], q1q0 = 2 * q[0] * q[3];
	identity(R);
	R[0] = 1 - sq2 - sq3; R[1] = q1q2 - q3q0; R[2] = q1q3 + q2q0;
	R[4] = q1q2 + q3q0; R[5] = 1 - sq1 - sq3; R[6] = q2q3 - q1q0;
	R[8] = q1q3 - q2q0; R[9] = q2q3 + q1q0; R[10] = 1 - sq1 - sq2;
}

static NvrHandle *newHandle(void) {
	NvrHandle *h = calloc(1, sizeof(NvrHandle));
	pthread_mutex_init(&h->lock, NULL);
	h->q[3] = h->ref[3] = 1.0f;
	identity(h->headView);
	h->param[NVR_GET_SDK_VERSION] = NVR_STUB_VERSION;
	h->param[NVR_RENDER_MODE] = 1;
	h->fparam[NVR_PROJECTION_NEARFAR][0] = 0.1f;
	h->fparam[NVR_PROJECTION_NEARFAR][1] = 100.0f;
	h->fparam[NVR_STATE_SURFACE_CHANGED][0] = 1920.0f;
	h->fparam[NVR_STATE_SURFACE_CHANGED][1] = 1080.0f;
	return h;
}

static void freeHandle(JNIEnv *env, NvrHandle *h) {
	if (!h) return;
	if (h->view) (*env)->DeleteGlobalRef(env, h->view);
	if (h->activity) (*env)->DeleteGlobalRef(env, h->activity);
	pthread_mutex_destroy(&h->lock);
	free(h);
}

static void setRef(JNIEnv *env, jobject *slot, jobject obj) {
	if (*slot) (*env)->DeleteGlobalRef(env, *slot);
	*slot = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

/* A rotation vector sets the orientation; a gyroscope sample turns it by rate * time. */
static void feedSample(JNIEnv *env, NvrHandle *h, jint type, jlong time, jfloatArray values) {
	if (!h || !values) return;
	jsize n = (*env)->GetArrayLength(env, values);
	float v[5] = { 0 };
	(*env)->GetFloatArrayRegion(env, values, 0, n < 5 ? n : 5, v);
	pthread_mutex_lock(&h->lock);
	if ((type == TYPE_ROTATION_VECTOR || type == TYPE_GAME_ROTATION_VECTOR) && n >= 3) {
		float w = 1 - v[0] * v[0] - v[1] * v[1] - v[2] * v[2];
		h->q[0] = v[0]; h->q[1] = v[1]; h->q[2] = v[2];
		h->q[3] = n >= 4 ? v[3] : (w > 0 ? sqrtf(w) : 0);
	} else if ((type == TYPE_GYROSCOPE || type == TYPE_GYROSCOPE_UNCALIBRATED) && n >= 3) {
		if (h->gyroTime != 0 && time > h->gyroTime) {
			float dt = (float) ((time - h->gyroTime) * 1e-9);
			float rate = sqrtf(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
			if (rate > 0) {
				float a = rate * dt / 2, s = sinf(a) / rate;
				float d[4] = { v[0] * s, v[1] * s, v[2] * s, cosf(a) };
				quatMul(h->q, d, h->q);
			}
		}
		h->gyroTime = time;
	}
	pthread_mutex_unlock(&h->lock);
}

/* head view from the latest orientation, unless the tracker is locked */
static void updateHeadView(NvrHandle *h) {
	float r[4];
	pthread_mutex_lock(&h->lock);
	if (!h->locked) {
		relQuat(h, r);
		rotationMatrix(r, h->headView);
	}
	pthread_mutex_unlock(&h->lock);
}

static void resetPose(NvrHandle *h) {
	pthread_mutex_lock(&h->lock);
	memcpy(h->ref, h->q, sizeof(h->ref));
	pthread_mutex_unlock(&h->lock);
}

static jfloatArray toArray(JNIEnv *env, const float *v, int n) {
	jfloatArray a = (*env)->NewFloatArray(env, n);
	if (a) (*env)->SetFloatArrayRegion(env, a, 0, n, v);
	return a;
}

/* eye 0 (left) sits half the IPD to the left of the head, eye 1 to the right */
static void eyeView(NvrHandle *h, int eye, float *m) {
	memcpy(m, h->headView, sizeof(h->headView));
	m[12] = eye == 0 ? EYE_IPD / 2 : -EYE_IPD / 2;
}

/* symmetric frustum: 90 degrees vertical, horizontal by the aspect of one eye's half screen */
static void projection(NvrHandle *h, float *m) {
	float n = h->fparam[NVR_PROJECTION_NEARFAR][0], f = h->fparam[NVR_PROJECTION_NEARFAR][1];
	float w = h->fparam[NVR_STATE_SURFACE_CHANGED][0] / 2, hh = h->fparam[NVR_STATE_SURFACE_CHANGED][1];
	memset(m, 0, 16 * sizeof(float));
	m[0] = hh / w;
	m[5] = 1;
	m[10] = (f + n) / (n - f);
	m[11] = -1;
	m[14] = 2 * f * n / (n - f);
}

/* calls a Java method; false when it threw, the exception then stays for the caller */
static int callVoid(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	if (!id) {
		(*env)->ExceptionClear(env);
		return 1;
	}
	va_list args;
	va_start(args, sig);
	(*env)->CallVoidMethodV(env, obj, id, args);
	va_end(args);
	return !(*env)->ExceptionCheck(env);
}

/* ---- BrisatoVRServiceGL ---- */
#define GL(name) Java_com_brisato_lib_vr_BrisatoVRServiceGL_##name

JNIEXPORT jint JNICALL GL(getNVRTest)(JNIEnv *env, jobject thiz) { return 0; }

JNIEXPORT jlong JNICALL GL(initNativeApi)(JNIEnv *env, jobject thiz, jobject view, jobject activity, jint engineType) {
	NvrHandle *h = newHandle();
	setRef(env, &h->view, view);
	setRef(env, &h->activity, activity);
	return (jlong) (intptr_t) h;
}

JNIEXPORT jlong JNICALL GL(initNativeApi2)(JNIEnv *env, jobject thiz, jobject view, jint engineType) {
	return GL(initNativeApi)(env, thiz, view, NULL, engineType);
}

/* No EGL work: the stand-in reports no DTR, so the service uses its own default factories. */
JNIEXPORT void JNICALL GL(createNVRSurface)(JNIEnv *env, jobject thiz, jlong handle, jlong display, jobject surface) {}
JNIEXPORT void JNICALL GL(destoryNVRSurface)(JNIEnv *env, jobject thiz, jlong handle) {}
JNIEXPORT void JNICALL GL(createNVRContext)(JNIEnv *env, jobject thiz, jlong handle, jlong display, jobject surface) {}
JNIEXPORT void JNICALL GL(destoryNVRContext)(JNIEnv *env, jobject thiz, jlong handle) {}
JNIEXPORT void JNICALL GL(createDTRContextSurface)(JNIEnv *env, jobject thiz, jlong handle, jobject surface) {}
JNIEXPORT void JNICALL GL(destoryDTRContextSurface)(JNIEnv *env, jobject thiz, jlong handle) {}
JNIEXPORT void JNICALL GL(onDTRReady)(JNIEnv *env, jobject thiz, jlong handle) {}
JNIEXPORT void JNICALL GL(onDTREnd)(JNIEnv *env, jobject thiz, jlong handle) {}

JNIEXPORT void JNICALL GL(notifyVSync)(JNIEnv *env, jobject thiz, jlong handle, jlong time) {
	if (H(handle)) H(handle)->vsyncTime = time;
}

/* layout as Platform(long[]) reads it: id 0, no DTR, left to right refresh, not ACT */
JNIEXPORT jlongArray JNICALL GL(getPlatformInfo)(JNIEnv *env, jobject thiz, jlong handle) {
	jlong info[4] = { 0, 0, 0, 0 };
	jlongArray a = (*env)->NewLongArray(env, 4);
	if (a) (*env)->SetLongArrayRegion(env, a, 0, 4, info);
	return a;
}

/* starts a frame: new head view, then each eye's view and projection handed to the service */
JNIEXPORT jfloatArray JNICALL GL(preDraw)(JNIEnv *env, jobject thiz, jlong handle) {
	NvrHandle *h = H(handle);
	float m[16];
	int eye, ok;
	if (!h) return NULL;
	updateHeadView(h);
	for (eye = 0; eye < 2; eye++) {
		jfloatArray a;
		eyeView(h, eye, m);
		a = toArray(env, m, 16);
		ok = callVoid(env, thiz, "updateEyeView", "(I[F)V", eye, a);
		(*env)->DeleteLocalRef(env, a);
		if (!ok) return NULL;
		projection(h, m);
		a = toArray(env, m, 16);
		ok = callVoid(env, thiz, "updateEyeProjection", "(I[F)V", eye, a);
		(*env)->DeleteLocalRef(env, a);
		if (!ok) return NULL;
	}
	return toArray(env, h->headView, 16);
}

/* No eye buffers: both eyes draw to the window's framebuffer (0); an unknown eye gets -1. */
JNIEXPORT jint JNICALL GL(preDrawEye)(JNIEnv *env, jobject thiz, jlong handle, jint eye) {
	return (H(handle) && (eye == 0 || eye == 1)) ? 0 : -1;
}

JNIEXPORT jfloatArray JNICALL GL(getEyeView)(JNIEnv *env, jobject thiz, jlong handle, jint eye) {
	float m[16];
	if (!H(handle)) return NULL;
	eyeView(H(handle), eye, m);
	return toArray(env, m, 16);
}

JNIEXPORT jfloatArray JNICALL GL(getProjection)(JNIEnv *env, jobject thiz, jlong handle, jint eye) {
	float m[16];
	if (!H(handle)) return NULL;
	projection(H(handle), m);
	return toArray(env, m, 16);
}

JNIEXPORT void JNICALL GL(postDrawEye)(JNIEnv *env, jobject thiz, jlong handle, jint eye) {}

JNIEXPORT void JNICALL GL(postDraw)(JNIEnv *env, jobject thiz, jlong handle) {
	if (H(handle)) H(handle)->frames++;
}

JNIEXPORT jint JNICALL GL(getNVRParamI)(JNIEnv *env, jobject thiz, jlong handle, jint id) {
	return (H(handle) && id >= 0 && id < PARAM_COUNT) ? H(handle)->param[id] : 0;
}

/* Resume starts the service's sensors and vsync, pause and detach stop them; locking to front recenters. */
JNIEXPORT void JNICALL GL(setNVRParamI)(JNIEnv *env, jobject thiz, jlong handle, jint id, jint value) {
	NvrHandle *h = H(handle);
	if (!h || id < 0 || id >= PARAM_COUNT || id == NVR_GET_SDK_VERSION) return;
	h->param[id] = value;
	if (id == NVR_LOCK_SENSOR && value == 1) resetPose(h);
	if (id != NVR_STATE_CHANGED) return;
	if (value == NVR_STATE_RESUME) {
		callVoid(env, thiz, "startSensor", "(I)V", SENSOR_MODE_ROTATION);
		callVoid(env, thiz, "startVSync", "()V");
	} else if (value == NVR_STATE_PAUSE || value == NVR_STATE_DETACH) {
		callVoid(env, thiz, "stopSensor", "()V");
		callVoid(env, thiz, "stopVSync", "()V");
		h->gyroTime = 0;
	}
}

JNIEXPORT void JNICALL GL(setNVRParamFloatArray)(JNIEnv *env, jobject thiz, jlong handle, jint id, jfloatArray values) {
	jsize n;
	if (!H(handle) || !values || id < 0 || id >= PARAM_COUNT) return;
	n = (*env)->GetArrayLength(env, values);
	(*env)->GetFloatArrayRegion(env, values, 0, n < 4 ? n : 4, H(handle)->fparam[id]);
}

/*
 * asks the view's GL thread for a frame, as render-on-demand needs: GLSurfaceView's own
 * requestRender, since BrisatoVRView's override hands the request back to the service
 */
JNIEXPORT void JNICALL GL(requestRender)(JNIEnv *env, jobject thiz, jlong handle) {
	jclass cls;
	jmethodID id;
	if (!H(handle) || !H(handle)->view) return;
	cls = (*env)->FindClass(env, "android/opengl/GLSurfaceView");
	id = cls ? (*env)->GetMethodID(env, cls, "requestRender", "()V") : NULL;
	if (id) (*env)->CallNonvirtualVoidMethod(env, H(handle)->view, cls, id);
	/* no GL thread before the view has a renderer: nothing to ask */
	(*env)->ExceptionClear(env);
	if (cls) (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL GL(lockTracker)(JNIEnv *env, jobject thiz, jlong handle) {
	if (H(handle)) H(handle)->locked = 1;
}

JNIEXPORT void JNICALL GL(unlockTracker)(JNIEnv *env, jobject thiz, jlong handle) {
	if (H(handle)) H(handle)->locked = 0;
}

JNIEXPORT void JNICALL GL(resetTracker)(JNIEnv *env, jobject thiz, jlong handle) {
	if (H(handle)) resetPose(H(handle));
}

JNIEXPORT jint JNICALL GL(enterNVRMode)(JNIEnv *env, jobject thiz, jlong handle) {
	if (!H(handle)) return -1;
	H(handle)->inVR = 1;
	return 0;
}

JNIEXPORT void JNICALL GL(leaveNVRMode)(JNIEnv *env, jobject thiz, jlong handle) {
	if (H(handle)) H(handle)->inVR = 0;
}

JNIEXPORT void JNICALL GL(destoryNativeApi)(JNIEnv *env, jobject thiz, jlong handle) {
	freeHandle(env, H(handle));
}

/* signature and token checks: always no */
JNIEXPORT jboolean JNICALL GL(isBrisatoApp)(JNIEnv *env, jobject thiz, jlong handle) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL GL(isLauncherApp)(JNIEnv *env, jobject thiz, jstring pkgName) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL GL(verifyTokenData)(JNIEnv *env, jobject thiz, jlong handle, jstring pkg) { return JNI_FALSE; }
/* makes no token */
JNIEXPORT void JNICALL GL(createTokenData)(JNIEnv *env, jobject thiz, jlong handle) {}

JNIEXPORT void JNICALL GL(onRevSensorData)(JNIEnv *env, jobject thiz, jlong handle, jint type, jlong time, jint accuracy, jfloatArray values) {
	feedSample(env, H(handle), type, time, values);
}

JNIEXPORT jfloatArray JNICALL GL(getHeadInfo)(JNIEnv *env, jobject thiz, jlong handle) {
	if (!H(handle)) return NULL;
	updateHeadView(H(handle));
	return toArray(env, H(handle)->headView, 16);
}

JNIEXPORT jint JNICALL GL(isDTRSupport)(JNIEnv *env, jobject thiz, jlong handle) { return 0; }

JNIEXPORT void JNICALL GL(setActivity)(JNIEnv *env, jobject thiz, jlong handle, jobject activity) {
	if (H(handle)) setRef(env, &H(handle)->activity, activity);
}

JNIEXPORT void JNICALL GL(setView)(JNIEnv *env, jobject thiz, jlong handle, jobject view) {
	if (H(handle)) setRef(env, &H(handle)->view, view);
}

/* no key remapping: the key comes back as given */
JNIEXPORT jint JNICALL GL(getInputKey)(JNIEnv *env, jobject thiz, jlong handle, jint key) { return key; }

JNIEXPORT void JNICALL GL(handleNVREventNative)(JNIEnv *env, jobject thiz, jlong handle, jint eventId) {
	if (H(handle)) H(handle)->lastEvent = eventId;
}

/* ---- tracker.TrackerNative ---- */
#define TR(name) Java_com_brisato_lib_vr_tracker_TrackerNative_##name

/* args: sensor mode, 0, platform id */
JNIEXPORT jlong JNICALL TR(getNativeService)(JNIEnv *env, jobject thiz, jintArray args) {
	NvrHandle *h = newHandle();
	jint a[3] = { 0, 0, 0 };
	jsize n = args ? (*env)->GetArrayLength(env, args) : 0;
	if (n > 0) (*env)->GetIntArrayRegion(env, args, 0, n < 3 ? n : 3, a);
	h->platform = a[2];
	if (gLog) {
		printf("nvr_tracker: service %p, mode %d, platform %d\n", (void *) h, a[0], a[2]);
		fflush(stdout);
	}
	return (jlong) (intptr_t) h;
}

JNIEXPORT jint JNICALL TR(getVersion)(JNIEnv *env, jobject thiz, jlong handle) { return NVR_STUB_VERSION; }

JNIEXPORT void JNICALL TR(onRevEvent)(JNIEnv *env, jobject thiz, jlong handle, jint type, jlong time, jint accuracy, jfloatArray values) {
	feedSample(env, H(handle), type, time, values);
}

JNIEXPORT void JNICALL TR(destoryService)(JNIEnv *env, jobject thiz, jlong handle) {
	freeHandle(env, H(handle));
}

/* quaternion (x, y, z, w) of the head view, as HeadInfo.getQuaternion reads it; no prediction */
JNIEXPORT jfloatArray JNICALL TR(getQuat)(JNIEnv *env, jobject thiz, jlong handle, jlong predict) {
	float r[4] = { 0, 0, 0, 1 };
	if (H(handle)) {
		pthread_mutex_lock(&H(handle)->lock);
		relQuat(H(handle), r);
		pthread_mutex_unlock(&H(handle)->lock);
	}
	return toArray(env, r, 4);
}

JNIEXPORT void JNICALL TR(resetNative)(JNIEnv *env, jobject thiz, jlong handle) {
	if (H(handle)) resetPose(H(handle));
}

JNIEXPORT void JNICALL TR(setAlgMode)(JNIEnv *env, jobject thiz, jlong handle, jint mode) {
	if (H(handle)) H(handle)->algMode = mode;
}

JNIEXPORT jfloatArray JNICALL TR(getHeadInfoNative)(JNIEnv *env, jobject thiz, jlong handle, jlong time) {
	return GL(getHeadInfo)(env, thiz, handle);
}

/* The Java side owns the sensors; a stop drops the gyro time so the gap is not integrated. */
JNIEXPORT void JNICALL TR(startSensorNative)(JNIEnv *env, jobject thiz, jlong handle) {
	if (H(handle)) H(handle)->sensorOn = 1;
}

JNIEXPORT void JNICALL TR(stopSensorNative)(JNIEnv *env, jobject thiz, jlong handle) {
	if (!H(handle)) return;
	H(handle)->sensorOn = 0;
	H(handle)->gyroTime = 0;
}

JNIEXPORT void JNICALL TR(setLog)(JNIEnv *env, jobject thiz, jint enable) { gLog = enable; }

JNIEXPORT void JNICALL TR(onResume)(JNIEnv *env, jobject thiz, jlong handle) {
	TR(startSensorNative)(env, thiz, handle);
}

JNIEXPORT void JNICALL TR(onPause)(JNIEnv *env, jobject thiz, jlong handle) {
	TR(stopSensorNative)(env, thiz, handle);
}

/* ---- com.seldator.sdk.DpPay: the game's native code ---- */
static void printStr(JNIEnv *env, const char *label, jstring s) {
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	printf(" %s=%s", label, c ? c : "null");
	if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_seldator_sdk_DpPay_nativeLoginCallback(JNIEnv *env, jclass cls, jint status,
		jstring userName, jstring nickName, jstring userId, jboolean isOneKeyRegister) {
	printf("nativeLoginCallback: status=%d", status);
	printStr(env, "userName", userName);
	printStr(env, "nickName", nickName);
	printStr(env, "userId", userId);
	printf(" isOneKeyRegister=%s\n", isOneKeyRegister ? "true" : "false");
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_seldator_sdk_DpPay_nativeChangeOneKeyRegisterCallback(JNIEnv *env, jclass cls,
		jint status, jstring userName, jstring nickName, jstring userId) {
	printf("nativeChangeOneKeyRegisterCallback: status=%d", status);
	printStr(env, "userName", userName);
	printStr(env, "nickName", nickName);
	printStr(env, "userId", userId);
	printf("\n");
	fflush(stdout);
}
