/*
 * Stand-in for the game library that the profile builds (libgame.so): the engine that the app
 * hosts can't be had here. It carries what the app checks and calls: the ABI note that ElfNote
 * reads, GameActivity's and VirtualPad's natives, and an SDL_main. SDL_main writes what it was
 * given (its arguments and the environment it sees) to userdata/dao.log under the install root
 * (its first argument), then presents frames until SDL reports a quit. Pad states and keyboard
 * answers go to the same log.
 */
#include <jni.h>
#include <stdarg.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdbool.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#include "sdl_events.h"

#define DAO_ABI 2

extern char **environ;

/* The ABI note: a PT_NOTE named "XDroid360", type 1, whose value is the ABI. */
__attribute__((section(".note.xdroid360"), aligned(4), used))
static const struct {
    uint32_t namesz, descsz, type;
    char name[12];
    uint32_t abi;
} abi_note = {10, 4, 1, "XDroid360", DAO_ABI};

static atomic_long presented;
static FILE *log_file;
static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;

static void log_line(const char *format, ...) __attribute__((format(printf, 1, 2)));


static void log_line(const char *format, ...)
{
    pthread_mutex_lock(&log_lock);
    if (log_file) {
        va_list args;
        va_start(args, format);
        vfprintf(log_file, format, args);
        va_end(args);
        fputc('\n', log_file);
        fflush(log_file);
    }
    pthread_mutex_unlock(&log_lock);
}

int SDL_main(int argc, char *argv[])
{
    if (argc < 2)
        return 1;
    char path[4096];
    snprintf(path, sizeof path, "%s/userdata/dao.log", argv[1]);
    pthread_mutex_lock(&log_lock);
    log_file = fopen(path, "a");
    pthread_mutex_unlock(&log_lock);
    if (!log_file)
        return 1;
    for (int i = 1; i < argc; i++)
        log_line("arg: %s", argv[i]);
    static const char *prefixes[] = {"DAO_", "TU_", "MESA_", "VK_"};
    for (char **e = environ; *e; e++)
        for (size_t p = 0; p < sizeof prefixes / sizeof *prefixes; p++)
            if (strncmp(*e, prefixes[p], strlen(prefixes[p])) == 0)
                log_line("env: %s", *e);

    SDL_Event event;
    bool running = true;
    while (running) {
        while (SDL_PollEvent(&event))
            if (event.type == SDL_EVENT_QUIT)
                running = false;
        atomic_fetch_add(&presented, 1);
        usleep(16667);
    }
    log_line("quit after %ld frames", atomic_load(&presented));
    pthread_mutex_lock(&log_lock);
    fclose(log_file);
    log_file = NULL;
    pthread_mutex_unlock(&log_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zalvatia_xdroid360_GameActivity_nativeAbiVersion(JNIEnv *env, jclass cls)
{
    return DAO_ABI;
}

JNIEXPORT jlong JNICALL Java_com_zalvatia_xdroid360_GameActivity_nativeGetPresentedFrames(JNIEnv *env, jclass cls)
{
    return atomic_load(&presented);
}

JNIEXPORT void JNICALL Java_com_zalvatia_xdroid360_GameActivity_nativeKeyboardDone(JNIEnv *env, jclass cls, jstring text)
{
    if (!text) {
        log_line("keyboard: cancelled");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    log_line("keyboard: %s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL Java_com_zalvatia_xdroid360_VirtualPad_nativeSetState(JNIEnv *env, jclass cls, jint mask,
        jfloat lx, jfloat ly, jfloat rx, jfloat ry, jfloat lt, jfloat rt)
{
    log_line("pad: buttons 0x%04x left %.2f %.2f right %.2f %.2f triggers %.2f %.2f",
             (unsigned)mask, lx, ly, rx, ry, lt, rt);
}
