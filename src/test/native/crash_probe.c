/*
 * Test helper for NativeCoreTest: a process of its own that installs libnetwork-core's crash
 * handler through its JNI entry (given a JNIEnv with the two calls it makes) and then faults, so
 * the handler writes the crash file at argv[1]. Built by build/native.sh.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

JNIEXPORT void JNICALL Java_com_talreria_network_NativeCrashGuard_installHandler(JNIEnv *, jclass, jstring);

static const char *utf_chars(JNIEnv *env, jstring s, jboolean *copy) {
    (void) env;
    (void) copy;
    return (const char *) s;
}

static void release_utf_chars(JNIEnv *env, jstring s, const char *chars) {
    (void) env;
    (void) s;
    (void) chars;
}

__attribute__((noinline)) static void fault(volatile int *p) {
    *p = 1;
}

int main(int argc, char **argv) {
    struct JNINativeInterface_ fns;
    memset(&fns, 0, sizeof fns);
    fns.GetStringUTFChars = utf_chars;
    fns.ReleaseStringUTFChars = release_utf_chars;
    JNIEnv env = &fns;
    if (argc != 2) return 2;
    Java_com_talreria_network_NativeCrashGuard_installHandler(&env, NULL, (jstring) argv[1]);
    fault((volatile int *) (uintptr_t) (argc - 2));   /* address 0 */
    return 0;
}
