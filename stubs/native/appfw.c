/*
 * Stand-in for the camera driver's application framework library (libappfw.so, subsystem
 * "AppFW"). The real library switches the processor's idle states and reads a hardware clock;
 * this one records the idle-state request and serves the system clock, so that the Java callers
 * (ProcessorIdleStateManager, CentralClock) run without the device.
 */
#include <jni.h>
#include <stdint.h>
#include <time.h>

#include "appfw.h"

static volatile int idle_states_suppressed;

long long appfw_micro_time(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_REALTIME, &ts);
	return (long long)ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
}

/* code 1 suppresses the idle states, 0 allows them again. */
JNIEXPORT jlong JNICALL
Java_com_dalvelio_util_ProcessorIdleStateManager_manageIdleStates(JNIEnv *env, jclass cls, jint code)
{
	idle_states_suppressed = (code == 1);
	return 0;
}

JNIEXPORT jboolean JNICALL
Java_com_dalvelio_util_CentralClock_calibrateNativeClock(JNIEnv *env, jclass cls, jboolean verify)
{
	return JNI_TRUE;
}

JNIEXPORT jlong JNICALL
Java_com_dalvelio_util_CentralClock_getNativeClockFcnPtr(JNIEnv *env, jclass cls)
{
	return (jlong)(intptr_t)&appfw_micro_time;
}

JNIEXPORT jlong JNICALL
Java_com_dalvelio_util_CentralClock_getNativeMicroTime(JNIEnv *env, jclass cls)
{
	return appfw_micro_time();
}
