/* Prediction and metrics natives: each partition scores its own examples. */
#include "snap.h"

#include <math.h>
#include <stdlib.h>

enum { LINEAR, CLASS, PROBABILITY };

static void predict(JNIEnv *env, jobject part, jbyteArray model, jint nParams, jbyteArray out, jint nThreads, int kind)
{
    Data *p = snap_ptr(env, part);
    double *w = snap_get(env, model, nParams), *o = malloc((p->n + 1) * sizeof(double));
#pragma omp parallel for num_threads(snap_threads(nThreads))
    for (int i = 0; i < p->n; i++) {
        double z = snap_dot(p, i, w, nParams);
        o[i] = kind == LINEAR ? z : kind == CLASS ? (z > 0 ? 1 : -1) : 1 / (1 + exp(-z));
    }
    snap_put(env, out, o, p->n);
    free(w);
    free(o);
}

JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_getLinearPrediction(JNIEnv *env, jclass cls, jobject part,
    jbyteArray model, jint nParams, jbyteArray out, jint nThreads)
{
    predict(env, part, model, nParams, out, nThreads, LINEAR);
}

JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_getLinearClassification(JNIEnv *env, jclass cls, jobject part,
    jbyteArray model, jint nParams, jbyteArray out, jint nThreads)
{
    predict(env, part, model, nParams, out, nThreads, CLASS);
}

JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_getLogisticProbabilities(JNIEnv *env, jclass cls, jobject part,
    jbyteArray model, jint nParams, jbyteArray out, jint nThreads)
{
    predict(env, part, model, nParams, out, nThreads, PROBABILITY);
}

JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_getMcPredictions(JNIEnv *env, jclass cls, jint n,
    jbyteArray prob, jbyteArray bestProb, jbyteArray bestPred, jfloat label)
{
    double *pr = snap_get(env, prob, n), *bp = snap_get(env, bestProb, n), *bl = snap_get(env, bestPred, n);
    for (int i = 0; i < n; i++)
        if (pr[i] > bp[i]) {
            bp[i] = pr[i];
            bl[i] = label;
        }
    snap_put(env, bestProb, bp, n);
    snap_put(env, bestPred, bl, n);
    free(pr);
    free(bp);
    free(bl);
}

enum { BINARY_ACCURACY, ACCURACY, LOG_LOSS, SQUARED_ERROR };

/* The partition's share of a mean over the dataset: each partition divides by the dataset's
   total points, so the partitions' values add up. */
static double mean(JNIEnv *env, jobject part, jbyteArray preds, jint n, int kind)
{
    Data *p = snap_ptr(env, part);
    double *x = snap_get(env, preds, n), sum = 0;
    for (int i = 0; i < n; i++) {
        double q = x[i] < 1e-15 ? 1e-15 : x[i] > 1 - 1e-15 ? 1 - 1e-15 : x[i];
        sum += kind == BINARY_ACCURACY ? (x[i] > 0.5) == (p->labs[i] > 0)
             : kind == ACCURACY ? (float)x[i] == p->labs[i]
             : kind == LOG_LOSS ? -(p->labs[i] > 0 ? log(q) : log(1 - q))
             : (x[i] - p->labs[i]) * (x[i] - p->labs[i]);
    }
    free(x);
    return sum / p->numPtTotal;
}

JNIEXPORT jdouble JNICALL Java_com_ibm_snap_ml_JniWrapper_computeAccuracy(JNIEnv *env, jclass cls, jobject part,
    jbyteArray preds, jint n, jboolean binary)
{
    return mean(env, part, preds, n, binary ? BINARY_ACCURACY : ACCURACY);
}

JNIEXPORT jdouble JNICALL Java_com_ibm_snap_ml_JniWrapper_computeLogisticLoss(JNIEnv *env, jclass cls, jobject part,
    jbyteArray preds, jint n)
{
    return mean(env, part, preds, n, LOG_LOSS);
}

JNIEXPORT jdouble JNICALL Java_com_ibm_snap_ml_JniWrapper_computeMeanSquaredError(JNIEnv *env, jclass cls, jobject part,
    jbyteArray preds, jint n)
{
    return mean(env, part, preds, n, SQUARED_ERROR);
}

JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_computeClassificationStatistics(JNIEnv *env, jclass cls,
    jobject part, jbyteArray preds, jint n, jobject stats)
{
    Data *p = snap_ptr(env, part);
    double *x = snap_get(env, preds, n);
    int count[4] = {0}; /* true positive, false positive, true negative, false negative */
    for (int i = 0; i < n; i++)
        count[(x[i] > 0.5 ? 0 : 2) + ((x[i] > 0.5) != (p->labs[i] > 0))]++;
    free(x);
    const char *names[4] = {"numTruePositive", "numFalsePositive", "numTrueNegative", "numFalseNegative"};
    jclass c = (*env)->GetObjectClass(env, stats);
    for (int k = 0; k < 4; k++)
        (*env)->SetIntField(env, stats, (*env)->GetFieldID(env, c, names[k], "I"), count[k]);
}
