/*
 * Stand-in for the native game library gambit_game, whose engine is not part of this project.
 * Each native method that the Java code calls only reports its name and arguments through
 * android.util.Log under the tag "gambit_game"; adShown returns true.
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *line)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "gambit_game"), (*env)->NewStringUTF(env, line));
}

/* Copies a Java string into buf, "null" for a null reference. */
static const char *text(JNIEnv *env, jstring s, char *buf, size_t size)
{
	if (s == NULL)
		return "null";
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buf;
}

JNIEXPORT void JNICALL Java_gambit_GameHooks_pause(JNIEnv *env, jclass c) { report(env, "pause()"); }
JNIEXPORT void JNICALL Java_gambit_GameHooks_resume(JNIEnv *env, jclass c) { report(env, "resume()"); }
JNIEXPORT void JNICALL Java_gambit_GameHooks_render(JNIEnv *env, jclass c) { report(env, "render()"); }
JNIEXPORT void JNICALL Java_gambit_GameHooks_back(JNIEnv *env, jclass c) { report(env, "back()"); }

static void surface(JNIEnv *env, const char *name, jint w, jint h)
{
	char line[64];
	snprintf(line, sizeof line, "%s(%d, %d)", name, (int) w, (int) h);
	report(env, line);
}

JNIEXPORT void JNICALL Java_gambit_GameHooks_createSurface(JNIEnv *env, jclass c, jint w, jint h) { surface(env, "createSurface", w, h); }
JNIEXPORT void JNICALL Java_gambit_GameHooks_changeSurface(JNIEnv *env, jclass c, jint w, jint h) { surface(env, "changeSurface", w, h); }

/* input(type, [ids], [xs], [ys], timestamp) */
JNIEXPORT void JNICALL Java_gambit_GameHooks_input(JNIEnv *env, jclass c, jint type, jintArray ids, jfloatArray xs, jfloatArray ys, jlong timestamp)
{
	char line[1024];
	jsize n = (*env)->GetArrayLength(env, ids);
	jint *id = (*env)->GetIntArrayElements(env, ids, NULL);
	jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
	jfloat *y = (*env)->GetFloatArrayElements(env, ys, NULL);
	size_t len = snprintf(line, sizeof line, "input(%d, [", (int) type);
	for (jsize i = 0; i < n && len < sizeof line; i++)
		len += snprintf(line + len, sizeof line - len, i ? ",%d" : "%d", (int) id[i]);
	for (int part = 0; part < 2 && len < sizeof line; part++) {
		jfloat *v = part ? y : x;
		len += snprintf(line + len, sizeof line - len, "], [");
		for (jsize i = 0; i < n && len < sizeof line; i++)
			len += snprintf(line + len, sizeof line - len, i ? ",%g" : "%g", v[i]);
	}
	if (len < sizeof line)
		snprintf(line + len, sizeof line - len, "], %lld)", (long long) timestamp);
	(*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, ys, y, JNI_ABORT);
	report(env, line);
}

JNIEXPORT void JNICALL Java_gambit_OsUtils_alertDialogResponse(JNIEnv *env, jclass c) { report(env, "alertDialogResponse()"); }

static void number(JNIEnv *env, const char *name, jint value)
{
	char line[96];
	snprintf(line, sizeof line, "%s(%d)", name, (int) value);
	report(env, line);
}

JNIEXPORT void JNICALL Java_gambit_OsUtils_alertDialogQuestionResponse(JNIEnv *env, jclass c, jint id) { number(env, "alertDialogQuestionResponse", id); }
JNIEXPORT void JNICALL Java_gambit_FacebookIntegration_facebookDidInvite(JNIEnv *env, jclass c, jint error) { number(env, "facebookDidInvite", error); }
JNIEXPORT void JNICALL Java_gambit_FacebookIntegration_facebookDidPost(JNIEnv *env, jclass c, jint error) { number(env, "facebookDidPost", error); }

JNIEXPORT void JNICALL Java_gambit_FacebookIntegration_facebookRequestLoggedInUserFriendsResponse(JNIEnv *env, jclass c, jint error, jstring response)
{
	char line[4096], buf[4000];
	snprintf(line, sizeof line, "facebookRequestLoggedInUserFriendsResponse(%d, %s)", (int) error, text(env, response, buf, sizeof buf));
	report(env, line);
}

JNIEXPORT void JNICALL Java_gambit_FacebookIntegration_facebookDidLogin(JNIEnv *env, jclass c, jstring token, jint error, jstring user_id, jstring user_name)
{
	char line[2048], t[512], id[256], name[256];
	snprintf(line, sizeof line, "facebookDidLogin(%s, %d, %s, %s)", text(env, token, t, sizeof t), (int) error,
		text(env, user_id, id, sizeof id), text(env, user_name, name, sizeof name));
	report(env, line);
}

JNIEXPORT jboolean JNICALL Java_gambit_TapjoyHelper_adShown(JNIEnv *env, jclass c, jint state)
{
	number(env, "adShown", state);
	return JNI_TRUE;
}
