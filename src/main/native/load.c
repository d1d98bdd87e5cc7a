/* Loading of data files into native loaders and partitions (DatasetReader). */
#include "snap.h"

#include <endian.h>
#include <errno.h>
#include <omp.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

void *snap_ptr(JNIEnv *env, jobject obj)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    return (void *)(intptr_t)(*env)->GetLongField(env, obj, (*env)->GetFieldID(env, c, "ptr", "J"));
}

void snap_set_ptr(JNIEnv *env, jobject obj, void *p)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, c, "ptr", "J"), (jlong)(intptr_t)p);
}

void snap_throw(JNIEnv *env, const char *cls, const char *fmt, ...)
{
    char msg[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

int snap_threads(int n)
{
    return n > 0 ? n : omp_get_max_threads();
}

/* Turns n doubles from Java's byte order (big-endian) into the machine's, or back: the same swap. */
static void java_order(double *x, int n)
{
    uint64_t u;
    for (int i = 0; i < n; i++) {
        memcpy(&u, x + i, 8);
        u = be64toh(u);
        memcpy(x + i, &u, 8);
    }
}

double *snap_get(JNIEnv *env, jbyteArray a, int n)
{
    double *x = malloc((n + 1) * sizeof(double));
    (*env)->GetByteArrayRegion(env, a, 0, 8 * n, (jbyte *)x);
    java_order(x, n);
    return x;
}

void snap_put(JNIEnv *env, jbyteArray a, const double *x, int n)
{
    double *y = malloc((n + 1) * sizeof(double));
    memcpy(y, x, n * sizeof(double));
    java_order(y, n);
    (*env)->SetByteArrayRegion(env, a, 0, 8 * n, (const jbyte *)y);
    free(y);
}

double snap_dot(const Data *p, int i, const double *w, int d)
{
    double s = 0;
    for (int64_t k = p->start[i]; k < p->start[i + 1]; k++)
        if (p->ind[k] < d)
            s += w[p->ind[k]] * p->val[k];
    return s;
}

static int get_int(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

static void set_int(JNIEnv *env, jobject o, const char *name, int x)
{
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"), x);
}

/* Appends one feature value to the example being parsed, growing the arrays. */
static void add_entry(Data *p, int64_t *cap, int ind, float val)
{
    if (p->nnz == *cap) {
        *cap = *cap ? 2 * *cap : 1024;
        p->ind = realloc(p->ind, *cap * sizeof(int));
        p->val = realloc(p->val, *cap * sizeof(float));
    }
    p->ind[p->nnz] = ind;
    p->val[p->nnz++] = val;
    if (ind > p->maxInd)
        p->maxInd = ind;
}

/* Parses one libsvm or csv line into example p->n; returns 1 + its number of features (csv) or
   fields (libsvm), or 0 when it can't be parsed. */
static int parse_line(Data *p, char *s, int csv, int64_t *cap)
{
    char *end;
    int col = 0;
    p->labs[p->n] = strtof(s, &end);
    if (end == s)
        return 0;
    for (s = end;; col++) {
        while (*s == ' ' || *s == '\t' || *s == '\r')
            s++;
        if (*s == '\0')
            break;
        long idx = col;
        if (csv) {
            if (*s++ != ',')
                return 0;
        } else {
            idx = strtol(s, &end, 10) - 1;
            if (end == s || *end != ':' || idx < 0)
                return 0;
            s = end + 1;
        }
        float v = strtof(s, &end);
        if (end == s)
            return 0;
        s = end;
        if (v != 0)
            add_entry(p, cap, (int)idx, v);
    }
    p->start[++p->n] = p->nnz;
    return col + 1;
}

static char *read_file(JNIEnv *env, const char *name, long *size)
{
    FILE *f = fopen(name, "rb");
    if (!f) {
        snap_throw(env, "java/io/IOException", "cannot open %s: %s", name, strerror(errno));
        return NULL;
    }
    fseek(f, 0, SEEK_END);
    *size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *buf = malloc(*size + 1);
    if (fread(buf, 1, *size, f) != (size_t)*size) {
        snap_throw(env, "java/io/IOException", "cannot read %s", name);
        free(buf);
        buf = NULL;
    } else {
        buf[*size] = '\0';
    }
    fclose(f);
    return buf;
}

/* The block [b0, b1) of the file's n examples that this rank keeps. */
static void block(Data *p, int64_t n, int from, int to, int64_t *b0, int64_t *b1)
{
    int64_t lo = 0, hi = n;
    if (to > from) {
        lo = from < n ? from : n;
        hi = to < n ? to : n;
    }
    *b0 = lo + (hi - lo) * p->rank / p->numPartitions;
    *b1 = lo + (hi - lo) * (p->rank + 1) / p->numPartitions;
    p->labs = malloc((*b1 - *b0 + 1) * sizeof(float));
    p->start = calloc(*b1 - *b0 + 1, sizeof(int64_t));
}

static int blank(const char *s)
{
    while (*s == ' ' || *s == '\t' || *s == '\r')
        s++;
    return *s == '\0';
}

/* libsvm and csv: one example a non-blank line */
static int load_text(JNIEnv *env, Data *p, const char *name, char *buf, long size, int csv, int from, int to)
{
    int64_t n = 0, e = 0, b0, b1, cap = 0;
    int d = -1;
    long line = 0;
    for (long i = 0; i < size; i++)
        if (buf[i] == '\n')
            buf[i] = '\0';
    for (char *s = buf; s < buf + size; s += strlen(s) + 1)
        if (!blank(s)) {
            if (csv && d < 0) {
                d = 0;
                for (char *t = s; *t; t++)
                    d += *t == ',';
            }
            n++;
        }
    block(p, n, from, to, &b0, &b1);
    for (char *s = buf; s < buf + size && e < b1; s += strlen(s) + 1) {
        line++;
        if (blank(s) || e++ < b0)
            continue;
        int cols = parse_line(p, s, csv, &cap);
        if (cols == 0 || (csv && cols != d + 1)) {
            snap_throw(env, "java/io/IOException", "cannot parse %s line %ld", name, line);
            return 0;
        }
    }
    if (csv)
        p->maxInd = d - 1;
    return 1;
}

static uint32_t le32(const unsigned char *b) { return b[0] | b[1] << 8 | b[2] << 16 | (uint32_t)b[3] << 24; }
static uint64_t le64(const unsigned char *b) { return le32(b) | (uint64_t)le32(b + 4) << 32; }
static float lef(const unsigned char *b) { uint32_t u = le32(b); float f; memcpy(&f, &u, 4); return f; }

/* snap: int32 n, int32 d, int64 nnz, n float32 labels, n+1 int64 row starts, nnz int32 indices,
   nnz float32 values, all little-endian */
static int load_snap(JNIEnv *env, Data *p, const char *name, const unsigned char *b, long size, int from, int to)
{
    int64_t n = 0, d = 0, nnz = -1, b0, b1;
    if (size >= 16) {
        n = (int32_t)le32(b);
        d = (int32_t)le32(b + 4);
        nnz = (int64_t)le64(b + 8);
    }
    if (n < 0 || d < 0 || nnz < 0 || nnz > size || 16 + 12 * n + 8 + 8 * nnz != size) {
        snap_throw(env, "java/io/IOException", "cannot parse %s: not a snap file", name);
        return 0;
    }
    const unsigned char *lab = b + 16, *st = lab + 4 * n, *ix = st + 8 * (n + 1), *vl = ix + 4 * nnz;
    block(p, n, from, to, &b0, &b1);
    int64_t k0 = le64(st + 8 * b0);
    p->n = b1 - b0;
    for (int i = 0; i <= p->n; i++) {
        p->start[i] = le64(st + 8 * (b0 + i)) - k0;
        if (i < p->n)
            p->labs[i] = lef(lab + 4 * (b0 + i));
        if (p->start[i] < (i ? p->start[i - 1] : 0) || k0 + p->start[i] > nnz) {
            snap_throw(env, "java/io/IOException", "cannot parse %s: bad row start %lld", name, (long long)(b0 + i));
            return 0;
        }
    }
    p->nnz = p->start[p->n];
    p->ind = malloc((p->nnz + 1) * sizeof(int));
    p->val = malloc((p->nnz + 1) * sizeof(float));
    for (int64_t k = 0; k < p->nnz; k++) {
        p->ind[k] = (int32_t)le32(ix + 4 * (k0 + k));
        p->val[k] = lef(vl + 4 * (k0 + k));
        if (p->ind[k] < 0 || p->ind[k] >= d) {
            snap_throw(env, "java/io/IOException", "cannot parse %s: bad feature index %d", name, p->ind[k]);
            return 0;
        }
    }
    p->maxInd = d - 1;
    return 1;
}

static void free_data(Data *p)
{
    free(p->labs);
    free(p->orig);
    free(p->start);
    free(p->ind);
    free(p->val);
    free(p);
}

JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_loadData(JNIEnv *env, jclass cls, jstring jname, jint rank,
    jint numPartitions, jobject loader, jint format, jint from, jint to)
{
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    long size;
    char *buf = read_file(env, name, &size);
    if (buf) {
        Data *p = calloc(1, sizeof(Data));
        p->rank = rank;
        p->numPartitions = numPartitions;
        p->format = format;
        p->maxInd = -1;
        int ok = format == 0 ? load_snap(env, p, name, (unsigned char *)buf, size, from, to)
                             : load_text(env, p, name, buf, size, format == 2, from, to);
        free(buf);
        if (ok) {
            p->orig = malloc((p->n + 1) * sizeof(float));
            memcpy(p->orig, p->labs, p->n * sizeof(float));
            for (int i = 0; i < p->n; i++)
                p->labs[i] > 0 ? p->numPos++ : p->numNeg++;
            snap_set_ptr(env, loader, p);
            set_int(env, loader, "type", format);
        } else {
            free_data(p);
        }
    }
    (*env)->ReleaseStringUTFChars(env, jname, name);
}

JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_getLoaderConsistency(JNIEnv *env, jclass cls, jobject loader, jobject stats)
{
    Data *p = snap_ptr(env, loader);
    set_int(env, stats, "maxInd", p->maxInd);
    set_int(env, stats, "numPt", p->n);
    set_int(env, stats, "numPos", p->numPos);
    set_int(env, stats, "numNeg", p->numNeg);
    jintArray off = (*env)->NewIntArray(env, p->numPartitions);
    jint n = p->n;
    (*env)->SetIntArrayRegion(env, off, p->rank, 1, &n);
    (*env)->SetObjectField(env, stats, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, stats), "offsets", "[I"), off);
}

JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_setLoaderConsistency(JNIEnv *env, jclass cls, jobject loader, jobject stats)
{
    Data *p = snap_ptr(env, loader);
    p->numFt = get_int(env, stats, "maxInd") + 1;
    p->numPtTotal = get_int(env, stats, "numPt");
    p->numPos = p->allPos = get_int(env, stats, "numPos");
    p->numNeg = p->allNeg = get_int(env, stats, "numNeg");
    jintArray off = (*env)->GetObjectField(env, stats, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, stats), "offsets", "[I"));
    jint *o = (*env)->GetIntArrayElements(env, off, NULL);
    p->offset = 0;
    for (int r = 0; r < p->rank; r++)
        p->offset += o[r];
    (*env)->ReleaseIntArrayElements(env, off, o, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_getPartition(JNIEnv *env, jclass cls, jobject loader, jobject part)
{
    Data *p = snap_ptr(env, loader);
    snap_set_ptr(env, part, p);
    set_int(env, part, "type", p->format);
}

JNIEXPORT jint JNICALL Java_com_ibm_snap_ml_JniWrapper_getPartitionId(JNIEnv *env, jclass cls, jobject part)
{
    return ((Data *)snap_ptr(env, part))->rank;
}

JNIEXPORT jint JNICALL Java_com_ibm_snap_ml_JniWrapper_getNumFt(JNIEnv *env, jclass cls, jobject part)
{
    return ((Data *)snap_ptr(env, part))->numFt;
}

JNIEXPORT jint JNICALL Java_com_ibm_snap_ml_JniWrapper_getNumPt(JNIEnv *env, jclass cls, jobject part)
{
    return ((Data *)snap_ptr(env, part))->n;
}

JNIEXPORT jdoubleArray JNICALL Java_com_ibm_snap_ml_JniWrapper_getDoubleArray(JNIEnv *env, jclass cls, jbyteArray vec, jint n)
{
    jdoubleArray out = (*env)->NewDoubleArray(env, n);
    double *x = snap_get(env, vec, n);
    (*env)->SetDoubleArrayRegion(env, out, 0, n, x);
    free(x);
    return out;
}
