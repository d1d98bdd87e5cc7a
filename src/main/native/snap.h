/* Shared declarations of the native core (libsnap.so) behind JniWrapper. */
#ifndef SNAP_H
#define SNAP_H

#include <jni.h>
#include <stdint.h>

/* The examples one loader holds (rows in CSR form); a Partition's ptr points at the same struct. */
typedef struct {
    int rank, numPartitions, format;
    int n;                 /* examples held here */
    int64_t nnz;
    float *labs, *orig;    /* current labels (setLabs changes them) and the originals */
    int64_t *start;        /* n + 1 row starts */
    int *ind;              /* 0-based feature indices */
    float *val;
    int maxInd;            /* largest feature index seen here */
    int numPos, numNeg;    /* local counts, then global after setLoaderConsistency */
    int allPos, allNeg;    /* global counts, restored by restoreLabs */
    int numFt, numPtTotal, offset;
} Data;

void *snap_ptr(JNIEnv *env, jobject obj);
void snap_set_ptr(JNIEnv *env, jobject obj, void *p);
void snap_throw(JNIEnv *env, const char *cls, const char *fmt, ...);
int snap_threads(int n);
/* the first n doubles of a byte[] (Java's byte order, big-endian) as a new buffer, and back */
double *snap_get(JNIEnv *env, jbyteArray a, int n);
void snap_put(JNIEnv *env, jbyteArray a, const double *x, int n);
/* w.x_i over the features below d */
double snap_dot(const Data *p, int i, const double *w, int d);

#endif
