/*
 * Stand-in for the app's STFS package reader (libstfsextract.so), which can't be had here: a small
 * reader of Xbox 360 STFS packages (CON, LIVE, PIRS) for StfsExtractor's natives.
 *
 * nativeProbe(fd) answers {"title_id", "content_type", "size"} from the header, or null for a file
 * that isn't a package. nativeExtract(fd, outDir, progress) writes the package's folders and files
 * where the instance's readers look: a title update's (content type 0x000B0000) under
 * outDir/title_update, a game's or DLC's under outDir/game, reporting bytes through Progress.onProgress and stopping when it answers false; it
 * returns an index into StfsExtractor.ERRORS (0 when done).
 *
 * Layout read here: big-endian header; the STFS volume descriptor at 0x379; data blocks of 0x1000
 * bytes after the header, every 0xAA data blocks preceded by a level-0 hash table (and every 0x70E4
 * by a level-1 table), one copy of each table in read-only packages and two in the others; a file
 * table of 0x40-byte entries; a file's blocks are consecutive, or chained through the "next block"
 * of their level-0 hash entries (read from the first copy of the table).
 */
#include <errno.h>
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

enum { DONE = 0, SOURCE_UNREADABLE = 1, SOURCE_NOT_SEEKABLE = 2, EXTRACT_FAILED = 3, NOT_ENOUGH_SPACE = 4, CANCELLED = 5 };

#define BLOCK 0x1000
#define HEADER_END 0x3AD
#define MAX_ENTRIES 0x10000

typedef struct {
    int fd;
    uint32_t header_size, content_type, title_id;
    uint32_t table_blocks, table_start;
    int sex;              /* 0: one copy of each hash table (read-only), 1: two */
    int descriptor_type;  /* 0: STFS */
    uint64_t first_table; /* where the first hash table starts */
} Package;

typedef struct {
    char name[0x29];
    int dir, consecutive;
    uint32_t blocks, start, size;
    int parent;
} Entry;

static uint32_t be32(const uint8_t *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static uint32_t le24(const uint8_t *p) { return p[0] | p[1] << 8 | (uint32_t)p[2] << 16; }
static uint32_t be24(const uint8_t *p) { return (uint32_t)p[0] << 16 | p[1] << 8 | p[2]; }

static int read_at(int fd, void *buffer, size_t length, uint64_t offset)
{
    size_t done = 0;
    while (done < length) {
        ssize_t n = pread(fd, (uint8_t *)buffer + done, length - done, (off_t)(offset + done));
        if (n <= 0)
            return -1;
        done += (size_t)n;
    }
    return 0;
}

/* 0, or the error: the header of a CON, LIVE or PIRS package. */
static int open_package(int fd, Package *p)
{
    uint8_t h[HEADER_END];
    if (lseek(fd, 0, SEEK_SET) < 0)
        return SOURCE_NOT_SEEKABLE;
    if (read_at(fd, h, 4, 0) < 0 || (memcmp(h, "CON ", 4) && memcmp(h, "LIVE", 4) && memcmp(h, "PIRS", 4)))
        return EXTRACT_FAILED;
    if (read_at(fd, h, sizeof h, 0) < 0)
        return SOURCE_UNREADABLE;
    memset(p, 0, sizeof *p);
    p->fd = fd;
    p->header_size = be32(h + 0x340);
    p->content_type = be32(h + 0x344);
    p->title_id = be32(h + 0x360);
    const uint8_t *volume = h + 0x379;
    p->sex = (~volume[2]) & 1;
    p->table_blocks = volume[3] | volume[4] << 8;
    p->table_start = le24(volume + 5);
    p->descriptor_type = (int)be32(h + 0x3A9);
    p->first_table = ((uint64_t)p->header_size + 0xFFF) & ~(uint64_t)0xFFF;
    return DONE;
}

/* Where data block b lies: past the hash tables that come before it. */
static uint64_t block_offset(const Package *p, uint32_t b)
{
    uint64_t backing = (((uint64_t)b + 0xAA) / 0xAA << p->sex) + b;
    if (b >= 0xAA) {
        backing += ((uint64_t)b + 0x70E4) / 0x70E4 << p->sex;
        if (b >= 0x70E4)
            backing += 1u << p->sex;
    }
    return p->first_table + backing * BLOCK;
}

/* The block after b in its chain, from b's level-0 hash entry. */
static int next_block(const Package *p, uint32_t b, uint32_t *next)
{
    uint64_t table = 0;
    if (b >= 0xAA) {
        table = (uint64_t)(b / 0xAA) * (p->sex ? 0xAC : 0xAB) + ((uint64_t)(b / 0x70E4 + 1) << p->sex);
        if (b >= 0x70E4)
            table += 1u << p->sex;
    }
    uint8_t entry[0x18];
    if (read_at(p->fd, entry, sizeof entry, p->first_table + table * BLOCK + (b % 0xAA) * 0x18) < 0)
        return SOURCE_UNREADABLE;
    *next = be24(entry + 0x15);
    return DONE;
}

static int read_entries(const Package *p, Entry **out, int *count)
{
    if (p->descriptor_type != 0 || p->table_blocks == 0)
        return EXTRACT_FAILED;
    Entry *entries = calloc((size_t)p->table_blocks * 64, sizeof *entries);
    if (!entries)
        return EXTRACT_FAILED;
    int n = 0, status = DONE;
    uint32_t block = p->table_start;
    uint8_t data[BLOCK];
    for (uint32_t i = 0; i < p->table_blocks && status == DONE; i++) {
        if (read_at(p->fd, data, BLOCK, block_offset(p, block)) < 0) {
            status = SOURCE_UNREADABLE;
            break;
        }
        for (int e = 0; e < 64; e++) {
            const uint8_t *raw = data + e * 0x40;
            if (raw[0] == 0)
                break;
            Entry *entry = &entries[n++];
            int length = raw[0x28] & 0x3F;
            memcpy(entry->name, raw, length > 0x28 ? 0x28 : length);
            entry->consecutive = (raw[0x28] & 0x40) != 0;
            entry->dir = (raw[0x28] & 0x80) != 0;
            entry->blocks = le24(raw + 0x29);
            entry->start = le24(raw + 0x2F);
            entry->parent = (int16_t)(raw[0x32] << 8 | raw[0x33]);
            entry->size = be32(raw + 0x34);
        }
        if (i + 1 < p->table_blocks)
            status = next_block(p, block, &block);
    }
    if (status != DONE) {
        free(entries);
        return status;
    }
    *out = entries;
    *count = n;
    return DONE;
}

/* outDir/<parent folders>/<name>, refusing names that would lead out of outDir. */
static int entry_path(const Entry *entries, int count, int index, const char *root, char *path, size_t size)
{
    int chain[64], depth = 0;
    for (int i = index; i >= 0; i = entries[i].parent) {
        if (i >= count || depth == 64)
            return EXTRACT_FAILED;
        const char *name = entries[i].name;
        if (!*name || !strcmp(name, ".") || !strcmp(name, "..") || strchr(name, '/') || strchr(name, '\\'))
            return EXTRACT_FAILED;
        chain[depth++] = i;
    }
    size_t used = (size_t)snprintf(path, size, "%s", root);
    while (depth-- > 0 && used < size)
        used += (size_t)snprintf(path + used, size - used, "/%s", entries[chain[depth]].name);
    return used < size ? DONE : EXTRACT_FAILED;
}

/* Makes the folder and any missing folders above it. */
static int make_dirs(char *path)
{
    for (char *slash = path + 1; (slash = strchr(slash, '/')); *slash++ = '/') {
        *slash = 0;
        mkdir(path, 0755);
    }
    return mkdir(path, 0755) == 0 || errno == EEXIST ? DONE : EXTRACT_FAILED;
}

static int write_error(void)
{
    return errno == ENOSPC || errno == EDQUOT ? NOT_ENOUGH_SPACE : EXTRACT_FAILED;
}

static int report(JNIEnv *env, jobject progress, jmethodID method, uint64_t done, uint64_t total)
{
    if (!progress)
        return DONE;
    jboolean go = (*env)->CallBooleanMethod(env, progress, method, (jlong)done, (jlong)total);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    return go ? DONE : CANCELLED;
}

static int extract_file(JNIEnv *env, const Package *p, const Entry *entry, const char *path,
                        jobject progress, jmethodID method, uint64_t *done, uint64_t total)
{
    FILE *out = fopen(path, "wb");
    if (!out)
        return write_error();
    int status = DONE;
    uint8_t data[BLOCK];
    uint32_t block = entry->start;
    for (uint32_t left = entry->size; left > 0 && status == DONE;) {
        uint32_t length = left < BLOCK ? left : BLOCK;
        if (read_at(p->fd, data, length, block_offset(p, block)) < 0) {
            status = SOURCE_UNREADABLE;
        } else if (fwrite(data, 1, length, out) != length) {
            status = write_error();
        } else {
            left -= length;
            *done += length;
            status = report(env, progress, method, *done, total);
            if (status == DONE && left > 0) {
                if (entry->consecutive)
                    block++;
                else
                    status = next_block(p, block, &block);
            }
        }
    }
    if (fclose(out) != 0 && status == DONE)
        status = write_error();
    return status;
}

JNIEXPORT jstring JNICALL Java_com_zalvatia_xdroid360_StfsExtractor_nativeProbe(JNIEnv *env, jclass cls, jint fd)
{
    Package p;
    struct stat st;
    if (open_package(fd, &p) != DONE || fstat(fd, &st) < 0)
        return NULL;
    char json[128];
    snprintf(json, sizeof json, "{\"title_id\":\"%08X\",\"content_type\":\"0x%08X\",\"size\":%lld}",
             p.title_id, p.content_type, (long long)st.st_size);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jint JNICALL Java_com_zalvatia_xdroid360_StfsExtractor_nativeExtract(JNIEnv *env, jclass cls, jint fd,
        jstring outDir, jobject progress)
{
    Package p;
    int status = open_package(fd, &p);
    if (status != DONE)
        return status;
    Entry *entries;
    int count;
    status = read_entries(&p, &entries, &count);
    if (status != DONE)
        return status;
    jmethodID method = progress
            ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, progress), "onProgress", "(JJ)Z") : NULL;
    uint64_t total = 0, done = 0;
    for (int i = 0; i < count; i++)
        if (!entries[i].dir)
            total += entries[i].size;
    const char *dir = (*env)->GetStringUTFChars(env, outDir, NULL);
    char root[4096], path[4096];
    snprintf(root, sizeof root, "%s/%s", dir, p.content_type == 0x000B0000 ? "title_update" : "game");
    (*env)->ReleaseStringUTFChars(env, outDir, dir);
    snprintf(path, sizeof path, "%s", root);
    status = make_dirs(path);
    /* Folders first: a folder's entry may come after the files it holds. */
    for (int pass = 0; pass < 2 && status == DONE; pass++) {
        for (int i = 0; i < count && status == DONE; i++) {
            if (entries[i].dir != (pass == 0))
                continue;
            status = entry_path(entries, count, i, root, path, sizeof path);
            if (status == DONE && entries[i].dir) {
                status = make_dirs(path);
            } else if (status == DONE) {
                status = extract_file(env, &p, &entries[i], path, progress, method, &done, total);
            }
        }
    }
    free(entries);
    return status;
}
