/*
 * Stand-in for SDL3's native library (libSDL3.so), which no package registry serves for Android:
 * only what the SDLActivity stand-in and the stand-in game call. nativeSetenv sets the process
 * environment; nativeRunMain runs the main shared object's SDL_main with the activity's arguments
 * on the calling (SDL) thread; nativeSendQuit makes SDL_PollEvent report SDL_EVENT_QUIT once, as SDL does
 * when the activity is destroyed.
 */
#include <dlfcn.h>
#include <jni.h>
#include <stdatomic.h>
#include <stdbool.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SDL_EVENT_QUIT 0x100

typedef union SDL_Event {
    uint32_t type;
    uint8_t padding[128];
} SDL_Event;

static atomic_bool quit_requested;

/* The quit is reported once, as SDL takes each event off its queue. */
bool SDL_PollEvent(SDL_Event *event)
{
    if (!atomic_exchange(&quit_requested, false))
        return false;
    if (event) {
        memset(event, 0, sizeof *event);
        event->type = SDL_EVENT_QUIT;
    }
    return true;
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeSetenv(JNIEnv *env, jclass cls, jstring name, jstring value)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    setenv(n, v, 1);
    (*env)->ReleaseStringUTFChars(env, value, v);
    (*env)->ReleaseStringUTFChars(env, name, n);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeSendQuit(JNIEnv *env, jclass cls)
{
    atomic_store(&quit_requested, true);
}

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *env, jclass cls, jstring library, jstring function, jobjectArray arguments)
{
    const char *lib = (*env)->GetStringUTFChars(env, library, NULL);
    const char *fn = (*env)->GetStringUTFChars(env, function, NULL);
    int status = -1;
    void *handle = dlopen(lib, RTLD_NOW);
    int (*main_fn)(int, char **) = handle ? (int (*)(int, char **))dlsym(handle, fn) : NULL;
    if (!main_fn) {
        fprintf(stderr, "SDL: can't run %s in %s: %s\n", fn, lib, dlerror());
    } else {
        atomic_store(&quit_requested, false);
        int argc = 1 + (arguments ? (*env)->GetArrayLength(env, arguments) : 0);
        char **argv = calloc(argc + 1, sizeof *argv);
        argv[0] = strdup(lib);
        for (int i = 1; i < argc; i++) {
            jstring arg = (*env)->GetObjectArrayElement(env, arguments, i - 1);
            const char *text = (*env)->GetStringUTFChars(env, arg, NULL);
            argv[i] = strdup(text);
            (*env)->ReleaseStringUTFChars(env, arg, text);
        }
        status = main_fn(argc, argv);
        for (int i = 0; i < argc; i++)
            free(argv[i]);
        free(argv);
    }
    (*env)->ReleaseStringUTFChars(env, function, fn);
    (*env)->ReleaseStringUTFChars(env, library, lib);
    return status;
}
