/*
 * Stand-in for the camera driver and its cameras (libcameras.so, built on libappfw.so). The real
 * library drives camera hardware through the vendors' SDKs; this one simulates a fixed set of
 * cameras that film a synthetic gradient, so that the Java side (CameraFinder, Camera) runs
 * without a device. Frames come from a thread per running camera at the active mode's rate; the
 * image properties change the picture; buffering, skipping, counts and timestamps follow what the
 * caller asked for.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#include "appfw.h"

/* ImgProperty ordinals used here, and the ImgPropertyCmd ordinals. */
#define NPROP 14
enum { BRIGHTNESS = 0, EXPOSURE = 3, GAIN = 5, GAMMA = 6 };
enum { AVAILABLE, AUTO_AVAILABLE, SET, GET, RANGE, SET_AUTO, GET_DEFAULT };
/* Camera's saving states and skipping modes. */
enum { NOT_SAVING, BUFFERING_ONLY, SAVING };
enum { SKIPPING_DISABLED, SKIP_BY_TIMESTAMP, SKIP_N_FOR_EACH_ACCEPTED };
/* Keys of nat_set_int_value / nat_get_int_value. */
#define KEY_SLOTS 0
#define KEY_BYTES_LOW 3
#define KEY_BYTES_HIGH 4
#define KEY_TAP2GAIN 65536
/* Camera.smcFAILED and smcOVERFLOW. */
#define SMC_FAILED ((jint)0x80000000u)
#define SMC_OVERFLOW 0x08000000
#define MAX_CAMERAS 16
#define FPS_RING 512

typedef struct { int width, height; double fps; const char *name; } sim_mode;
typedef struct { int present, min, max, def; } prop_range;
typedef struct {
	const char *name, *info;
	int jai, nmodes;
	sim_mode modes[4];
	prop_range props[NPROP];
} sim_model;

/* Names are chosen so that CameraType.detectCameraType picks the listed model; exposure ranges
 * agree with that model's maxExposures. */
static const sim_model models[] = {
	{ "Basler acA640-120um (simulated)", "Basler ace GigE, mono", 0, 3,
	  { { 640, 480, 60, "640x480 Mono8" }, { 320, 240, 120, "320x240 Mono8 Bin2" },
	    { 160, 120, 200, "160x120 Mono8 Bin4" } },
	  { [BRIGHTNESS] = { 1, 0, 255, 0 }, [EXPOSURE] = { 1, 20, 10000, 2000 },
	    [GAIN] = { 1, 0, 100, 0 }, [GAMMA] = { 1, 0, 100, 25 } } },
	{ "ImagingSource DMK 72BUC02 (simulated)", "USB 2.0, mono", 0, 1,
	  { { 640, 480, 10, "640x480 Y800" } },
	  { [BRIGHTNESS] = { 1, 0, 255, 0 }, [EXPOSURE] = { 1, -13, 0, -8 },
	    [GAIN] = { 1, 0, 100, 0 } } },
	{ "JAI RM-6740GE (simulated)", "JAI GigE Vision, mono", 1, 4,
	  { { 640, 480, 30, "640x480 Mono8" }, { 640, 480, 100, "640x480 Mono8 fast" },
	    { 320, 240, 200, "320x240 Mono8 Bin2" }, { 160, 120, 250, "160x120 Mono8 Bin4" } },
	  { [BRIGHTNESS] = { 1, 0, 255, 0 }, [EXPOSURE] = { 1, 10, 800, 200 },
	    [GAIN] = { 1, 0, 100, 0 }, [GAMMA] = { 1, 0, 100, 50 } } },
};
#define NMODELS ((int)(sizeof models / sizeof models[0]))

typedef struct frame_buf { struct frame_buf *next; int size; unsigned char data[]; } frame_buf;
typedef struct { int mode, param, countdown; jlong last_ts; } skip_rule;

typedef struct {
	int handle; /* 0: free slot */
	const sim_model *m;
	int mode, flip;
	JavaVM *vm;
	jobject jcamera; /* the Camera, for update_image() */
	jmethodID update_image;
	jbyteArray surface;
	pthread_mutex_t lock;
	pthread_t thread;
	volatile int running;
	unsigned char *frame;
	int frame_w, frame_h;
	jlong frame_ts; /* -1: no frame yet */
	int value[NPROP], automatic[NPROP];
	int tap2gain, slots;
	unsigned int bytes_low, bytes_high;
	int saving, count;
	long long held_bytes;
	frame_buf *head, *tail;
	unsigned int lost, missed;
	skip_rule master, in_saving, for_display;
	jlong fps_ring[FPS_RING];
	int fps_pos;
	double cal_factor;
} sim_camera;

static sim_camera cameras[MAX_CAMERAS];
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static int last_handle;

static sim_camera *find(jint handle)
{
	for (int i = 0; handle > 0 && i < MAX_CAMERAS; i++)
		if (cameras[i].handle == handle)
			return &cameras[i];
	return NULL;
}

static double rel(const sim_camera *c, int p)
{
	const prop_range *r = &c->m->props[p];
	return r->present ? (double)(c->value[p] - r->min) / (r->max - r->min) : 0.5;
}

/* The scene is a gradient of levels 51..255 (left to right, then top to bottom). Exposure and
 * Gain scale it, Brightness lifts it, Gamma bends the mid-tones; it clips at 255. */
static void render(const sim_camera *c, unsigned char *out, int w, int h)
{
	unsigned char lut[256];
	double scale = 255.0 * (0.15 + 2.5 * rel(c, EXPOSURE)) * (1.0 + 3.0 * rel(c, GAIN));
	double offset = 48.0 * rel(c, BRIGHTNESS);
	double exponent = c->m->props[GAMMA].present ? 0.5 + rel(c, GAMMA) : 1.0;
	for (int k = 0; k < 256; k++) {
		double v = scale * pow(k / 255.0, exponent) + offset;
		lut[k] = v >= 255 ? 255 : v <= 0 ? 0 : (unsigned char)(v + 0.5);
	}
	for (int y = 0; y < h; y++) {
		unsigned char *row = out + (size_t)(c->flip ? h - 1 - y : y) * w;
		int base = 51 + 51 * y / (h > 1 ? h - 1 : 1);
		for (int x = 0; x < w; x++)
			row[x] = lut[base + 153 * x / (w > 1 ? w - 1 : 1)];
	}
}

static void set_rule(skip_rule *r, int mode, int param)
{
	r->mode = mode;
	r->param = param;
	r->countdown = 0;
	r->last_ts = 0;
}

static int accepts(skip_rule *r, jlong ts)
{
	switch (r->mode) {
	case SKIP_BY_TIMESTAMP:
		if (r->last_ts != 0 && ts - r->last_ts < r->param)
			return 0;
		r->last_ts = ts;
		return 1;
	case SKIP_N_FOR_EACH_ACCEPTED:
		if (r->countdown > 0) {
			r->countdown--;
			return 0;
		}
		r->countdown = r->param;
		return 1;
	default:
		return 1;
	}
}

static void empty_buffer(sim_camera *c)
{
	while (c->head) {
		frame_buf *f = c->head;
		c->head = f->next;
		free(f);
	}
	c->tail = NULL;
	c->count = 0;
	c->held_bytes = 0;
}

static void store_frame(sim_camera *c, int size)
{
	long long limit = ((long long)c->bytes_high << 32) | c->bytes_low;
	frame_buf *f = NULL;
	if (c->count < c->slots && c->held_bytes + size <= limit)
		f = malloc(sizeof *f + size);
	if (!f) {
		c->missed++;
		return;
	}
	f->next = NULL;
	f->size = size;
	memcpy(f->data, c->frame, size);
	if (c->tail)
		c->tail->next = f;
	else
		c->head = f;
	c->tail = f;
	c->count++;
	c->held_bytes += size;
}

static void produce_frame(sim_camera *c, JNIEnv *env)
{
	pthread_mutex_lock(&c->lock);
	const sim_mode *md = &c->m->modes[c->mode];
	int size = md->width * md->height;
	render(c, c->frame, md->width, md->height);
	c->frame_w = md->width;
	c->frame_h = md->height;
	jlong ts = c->frame_ts = appfw_micro_time();
	c->fps_ring[c->fps_pos++ % FPS_RING] = ts;
	int accepted = accepts(&c->master, ts);
	if (accepted && c->saving != NOT_SAVING && accepts(&c->in_saving, ts))
		store_frame(c, size);
	int display = accepted && c->surface && accepts(&c->for_display, ts);
	if (display) {
		jsize len = (*env)->GetArrayLength(env, c->surface);
		(*env)->SetByteArrayRegion(env, c->surface, 0, len < size ? len : size, (jbyte *)c->frame);
	}
	pthread_mutex_unlock(&c->lock);
	if (display) {
		(*env)->CallVoidMethod(env, c->jcamera, c->update_image);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
	}
}

static void *frame_loop(void *arg)
{
	sim_camera *c = arg;
	JNIEnv *env = NULL;
	struct timespec next, now;
	(*c->vm)->AttachCurrentThreadAsDaemon(c->vm, (void **)&env, NULL);
	clock_gettime(CLOCK_MONOTONIC, &next);
	while (c->running) {
		long long period = (long long)(1e9 / c->m->modes[c->mode].fps);
		long long at = next.tv_sec * 1000000000LL + next.tv_nsec + period;
		clock_gettime(CLOCK_MONOTONIC, &now);
		long long late = now.tv_sec * 1000000000LL + now.tv_nsec - at;
		if (late > period) {
			/* The frames that fell in the gap are lost in acquisition. */
			c->lost += (unsigned int)(late / period);
			at += late / period * period;
		}
		next.tv_sec = at / 1000000000LL;
		next.tv_nsec = at % 1000000000LL;
		clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
		if (c->running)
			produce_frame(c, env);
	}
	(*c->vm)->DetachCurrentThread(c->vm);
	return NULL;
}

static void stop_thread(sim_camera *c)
{
	if (c->running) {
		c->running = 0;
		pthread_join(c->thread, NULL);
	}
}

/* ---- CameraFinder ---- */

static jobjectArray make_camera_data(JNIEnv *env, jclass data_cls, jclass fmt_cls, int jai)
{
	jmethodID data_ctor = (*env)->GetMethodID(env, data_cls, "<init>",
		"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
	jmethodID add_rate = (*env)->GetMethodID(env, data_cls, "addFrameRate",
		"(IDLcom/dalvelio/camera_access/TImgFormat;)V");
	jmethodID fmt_ctor = (*env)->GetMethodID(env, fmt_cls, "<init>", "(IIIIIILjava/lang/String;)V");
	if (!data_ctor || !add_rate || !fmt_ctor)
		return NULL;
	int n = 0;
	for (int i = 0; i < NMODELS; i++)
		n += models[i].jai == jai;
	jobjectArray result = (*env)->NewObjectArray(env, n, data_cls, NULL);
	for (int i = 0, j = 0; result && i < NMODELS; i++) {
		const sim_model *m = &models[i];
		if (m->jai != jai)
			continue;
		jobject data = (*env)->NewObject(env, data_cls, data_ctor, (*env)->NewStringUTF(env, m->name),
			(*env)->NewStringUTF(env, jai ? "JAI" : "simcam"), (*env)->NewStringUTF(env, m->info), m->nmodes);
		for (int k = 0; data && k < m->nmodes; k++) {
			const sim_mode *md = &m->modes[k];
			jobject fmt = (*env)->NewObject(env, fmt_cls, fmt_ctor, md->width, md->height, 8, 8,
				md->width, md->width * md->height, (*env)->NewStringUTF(env, md->name));
			(*env)->CallVoidMethod(env, data, add_rate, k, md->fps, fmt);
			(*env)->DeleteLocalRef(env, fmt);
		}
		(*env)->SetObjectArrayElement(env, result, j++, data);
		(*env)->DeleteLocalRef(env, data);
	}
	return result;
}

JNIEXPORT jobjectArray JNICALL
Java_com_dalvelio_camera_1access_CameraFinder_findDllCameras(JNIEnv *env, jclass cls, jclass data_cls, jclass fmt_cls)
{
	return make_camera_data(env, data_cls, fmt_cls, 0);
}

JNIEXPORT jobjectArray JNICALL
Java_com_dalvelio_camera_1access_CameraFinder_findJaiCameras(JNIEnv *env, jclass cls, jclass data_cls, jclass fmt_cls)
{
	return make_camera_data(env, data_cls, fmt_cls, 1);
}

/* ---- Camera ---- */

#define CAMERA(ret, name) JNIEXPORT ret JNICALL Java_com_dalvelio_camera_1access_Camera_##name
#define FIND_OR(failure) sim_camera *c = find(handle); if (!c) return failure

CAMERA(jint, nat_1surveyMemoryCapacity)(JNIEnv *env, jclass cls, jint unit)
{
	if (unit <= 0)
		return SMC_FAILED;
	long long units = (long long)sysconf(_SC_AVPHYS_PAGES) * sysconf(_SC_PAGESIZE) / unit;
	return units > 0xFFFFFF ? SMC_OVERFLOW | 0xFFFFFF : (jint)units;
}

CAMERA(jint, nat_1initialize)(JNIEnv *env, jobject self, jstring name, jstring dir, jboolean multi)
{
	const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
	const sim_model *m = NULL;
	for (int i = 0; i < NMODELS; i++)
		if (!strcmp(cname, models[i].name))
			m = &models[i];
	(*env)->ReleaseStringUTFChars(env, name, cname);
	if (!m)
		return 0;
	pthread_mutex_lock(&table_lock);
	sim_camera *c = NULL;
	for (int i = 0; i < MAX_CAMERAS && !c; i++)
		if (!cameras[i].handle)
			c = &cameras[i];
	if (c) {
		memset(c, 0, sizeof *c);
		c->handle = ++last_handle;
	}
	pthread_mutex_unlock(&table_lock);
	if (!c)
		return 0;
	int max_size = 0;
	for (int k = 0; k < m->nmodes; k++)
		if (m->modes[k].width * m->modes[k].height > max_size)
			max_size = m->modes[k].width * m->modes[k].height;
	c->m = m;
	c->frame = calloc(max_size, 1);
	c->frame_ts = -1;
	for (int p = 0; p < NPROP; p++)
		c->value[p] = m->props[p].def;
	c->tap2gain = 10;
	c->slots = 100;
	c->bytes_low = 500u << 20;
	pthread_mutex_init(&c->lock, NULL);
	(*env)->GetJavaVM(env, &c->vm);
	c->jcamera = (*env)->NewGlobalRef(env, self);
	c->update_image = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "update_image", "()V");
	return c->handle;
}

CAMERA(void, nat_1cleanup)(JNIEnv *env, jobject self, jint handle)
{
	FIND_OR();
	stop_thread(c);
	empty_buffer(c);
	free(c->frame);
	if (c->surface)
		(*env)->DeleteGlobalRef(env, c->surface);
	(*env)->DeleteGlobalRef(env, c->jcamera);
	pthread_mutex_destroy(&c->lock);
	pthread_mutex_lock(&table_lock);
	c->handle = 0;
	pthread_mutex_unlock(&table_lock);
}

CAMERA(jboolean, nat_1set_1drawing_1surface)(JNIEnv *env, jobject self, jint handle, jbyteArray bytes)
{
	FIND_OR(JNI_FALSE);
	pthread_mutex_lock(&c->lock);
	if (c->surface)
		(*env)->DeleteGlobalRef(env, c->surface);
	c->surface = bytes ? (*env)->NewGlobalRef(env, bytes) : NULL;
	pthread_mutex_unlock(&c->lock);
	return JNI_TRUE;
}

CAMERA(jint, nat_1chgFrameRate)(JNIEnv *env, jobject self, jint handle, jint index)
{
	FIND_OR(-1);
	if (index < 0 || index >= c->m->nmodes)
		return -1;
	pthread_mutex_lock(&c->lock);
	c->mode = index;
	c->frame_ts = -1;
	pthread_mutex_unlock(&c->lock);
	return 1;
}

CAMERA(jboolean, nat_1start)(JNIEnv *env, jobject self, jint handle)
{
	FIND_OR(JNI_FALSE);
	if (c->running)
		return JNI_FALSE;
	c->lost = c->missed = 0;
	set_rule(&c->master, c->master.mode, c->master.param);
	set_rule(&c->in_saving, c->in_saving.mode, c->in_saving.param);
	set_rule(&c->for_display, c->for_display.mode, c->for_display.param);
	c->running = 1;
	if (pthread_create(&c->thread, NULL, frame_loop, c)) {
		c->running = 0;
		return JNI_FALSE;
	}
	return JNI_TRUE;
}

CAMERA(jlong, nat_1stop)(JNIEnv *env, jobject self, jint handle)
{
	FIND_OR(0);
	stop_thread(c);
	return ((jlong)c->missed << 32) | c->lost;
}

CAMERA(jint, nat_1get_1fps)(JNIEnv *env, jobject self, jint handle)
{
	FIND_OR(-1);
	jlong since = appfw_micro_time() - 1000000;
	int n = 0;
	pthread_mutex_lock(&c->lock);
	for (int i = 0; i < FPS_RING; i++)
		n += c->fps_ring[i] > since;
	pthread_mutex_unlock(&c->lock);
	return n;
}

CAMERA(jboolean, nat_1setFlip)(JNIEnv *env, jobject self, jint handle, jboolean flip)
{
	FIND_OR(JNI_FALSE);
	c->flip = flip;
	return JNI_TRUE;
}

CAMERA(jboolean, nat_1setCalFactor)(JNIEnv *env, jobject self, jint handle, jdouble factor)
{
	FIND_OR(JNI_FALSE);
	if (!(factor > 0) || !isfinite(factor))
		return JNI_FALSE;
	c->cal_factor = factor;
	return JNI_TRUE;
}

CAMERA(jint, nat_1set_1int_1value)(JNIEnv *env, jobject self, jint handle, jint key, jint value)
{
	FIND_OR(-1);
	switch (key) {
	case KEY_SLOTS:
		if (value < 0)
			return -1;
		c->slots = value;
		return 1;
	case KEY_BYTES_LOW:
		c->bytes_low = (unsigned int)value;
		return 1;
	case KEY_BYTES_HIGH:
		c->bytes_high = (unsigned int)value;
		return 1;
	case KEY_TAP2GAIN:
		if (!c->m->jai)
			return -1;
		c->tap2gain = value;
		return 1;
	}
	return -1;
}

CAMERA(jlong, nat_1get_1int_1value)(JNIEnv *env, jobject self, jint handle, jint key)
{
	FIND_OR((jlong)1 << 63);
	switch (key) {
	case KEY_SLOTS:
		return c->slots;
	case KEY_BYTES_LOW:
		return c->bytes_low;
	case KEY_BYTES_HIGH:
		return c->bytes_high;
	case KEY_TAP2GAIN:
		if (c->m->jai)
			return c->tap2gain;
	}
	return (jlong)1 << 63;
}

CAMERA(jboolean, nat_1TImgPropertyOperation)(JNIEnv *env, jobject self, jint handle, jint property, jint command, jintArray arg)
{
	FIND_OR(JNI_FALSE);
	if (property < 0 || property >= NPROP || !c->m->props[property].present || !arg
			|| (*env)->GetArrayLength(env, arg) < 2)
		return JNI_FALSE;
	const prop_range *r = &c->m->props[property];
	int auto_available = property == EXPOSURE || property == GAIN;
	jint a[2];
	(*env)->GetIntArrayRegion(env, arg, 0, 2, a);
	switch (command) {
	case AVAILABLE:
		return JNI_TRUE;
	case AUTO_AVAILABLE:
		return auto_available ? JNI_TRUE : JNI_FALSE;
	case SET:
		if (a[0] < r->min || a[0] > r->max)
			return JNI_FALSE;
		pthread_mutex_lock(&c->lock);
		c->value[property] = a[0];
		c->automatic[property] = 0;
		pthread_mutex_unlock(&c->lock);
		return JNI_TRUE;
	case GET:
		a[0] = c->value[property];
		a[1] = c->automatic[property];
		break;
	case RANGE:
		a[0] = r->min;
		a[1] = r->max;
		break;
	case SET_AUTO:
		if (!auto_available)
			return JNI_FALSE;
		c->automatic[property] = a[0] != 0;
		return JNI_TRUE;
	case GET_DEFAULT:
		a[0] = r->def;
		break;
	default:
		return JNI_FALSE;
	}
	(*env)->SetIntArrayRegion(env, arg, 0, 2, a);
	return JNI_TRUE;
}

CAMERA(void, nat_1setImageSavingState)(JNIEnv *env, jobject self, jint handle, jint state, jint history)
{
	FIND_OR();
	pthread_mutex_lock(&c->lock);
	c->saving = state;
	if (state == NOT_SAVING)
		empty_buffer(c);
	pthread_mutex_unlock(&c->lock);
}

CAMERA(jint, nat_1get_1frame_1count)(JNIEnv *env, jobject self, jint handle)
{
	FIND_OR(-1);
	return c->count > 0 ? c->count : -1;
}

CAMERA(void, nat_1setMasterSkipping)(JNIEnv *env, jobject self, jint handle, jint frames_skipped)
{
	FIND_OR();
	pthread_mutex_lock(&c->lock);
	set_rule(&c->master, frames_skipped > 0 ? SKIP_N_FOR_EACH_ACCEPTED : SKIPPING_DISABLED, frames_skipped);
	pthread_mutex_unlock(&c->lock);
}

CAMERA(void, nat_1setSkippingInSaving)(JNIEnv *env, jobject self, jint handle, jint mode, jint param)
{
	FIND_OR();
	pthread_mutex_lock(&c->lock);
	set_rule(&c->in_saving, mode, param);
	pthread_mutex_unlock(&c->lock);
}

CAMERA(void, nat_1setSkippingForDisplay)(JNIEnv *env, jobject self, jint handle, jint mode, jint param)
{
	FIND_OR();
	pthread_mutex_lock(&c->lock);
	set_rule(&c->for_display, mode, param);
	pthread_mutex_unlock(&c->lock);
}

/* Overloaded in Java, hence the long name. Microseconds between displayed frames. */
CAMERA(jfloat, nat_1getTotalDisplaySkipPeriod__ID)(JNIEnv *env, jobject self, jint handle, jdouble fps)
{
	FIND_OR(0);
	if (!(fps > 0))
		return 0;
	double period = 1e6 / fps;
	if (c->master.mode == SKIP_N_FOR_EACH_ACCEPTED)
		period *= c->master.param + 1;
	if (c->for_display.mode == SKIP_N_FOR_EACH_ACCEPTED)
		period *= c->for_display.param + 1;
	else if (c->for_display.mode == SKIP_BY_TIMESTAMP && c->for_display.param > period)
		period *= ceil(c->for_display.param / period);
	return (jfloat)period;
}

/* Copies rows y0..y1 (y1 -1: to the last row), columns x0..x1 of the current frame row after row
 * into the array. */
static jlong copy_region(JNIEnv *env, jint handle, jbyteArray out, int x0, int y0, int x1, int y1, int whole_rows)
{
	FIND_OR(-1);
	jlong ts = -1;
	pthread_mutex_lock(&c->lock);
	if (whole_rows) {
		x0 = 0;
		x1 = c->frame_w - 1;
	}
	if (y1 == -1)
		y1 = c->frame_h - 1;
	int rw = x1 - x0 + 1;
	if (c->frame_ts >= 0 && x0 >= 0 && y0 >= 0 && x1 < c->frame_w && y1 < c->frame_h
			&& (*env)->GetArrayLength(env, out) >= (jsize)rw * (y1 - y0 + 1)) {
		for (int y = y0; y <= y1; y++)
			(*env)->SetByteArrayRegion(env, out, (y - y0) * rw, rw, (jbyte *)c->frame + y * c->frame_w + x0);
		ts = c->frame_ts;
	}
	pthread_mutex_unlock(&c->lock);
	return ts;
}

CAMERA(jlong, nat_1getCurrentImage)(JNIEnv *env, jobject self, jint handle, jbyteArray image)
{
	return copy_region(env, handle, image, 0, 0, 0, -1, 1);
}

CAMERA(jlong, nat_1copyLinesFromCurrentImage)(JNIEnv *env, jobject self, jint handle, jbyteArray out, jint y0, jint y1)
{
	return copy_region(env, handle, out, 0, y0, 0, y1, 1);
}

CAMERA(jlong, nat_1copyRectangleFromCurrentImage)(JNIEnv *env, jobject self, jint handle, jbyteArray out,
	jint x0, jint y0, jint x1, jint y1)
{
	return copy_region(env, handle, out, x0, y0, x1, y1, 0);
}
