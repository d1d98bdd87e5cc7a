/* Training natives: one-vs-rest labels, the CoCoA solvers, and the GPU lock files.
 *
 * GPU stand-in: this project has no GPU and rebuilds none. useGpu, gpuMemLimit and a device id
 * >= 0 are accepted and the same CPU code below runs in the device's place; the lock files that
 * hand out device ids are real.
 *
 * Each solver minimises, over all partitions together,
 *   sum_i c_i * loss(y_i, w.x_i) + lambda * R(w).
 * Dual (l2 only): stochastic dual coordinate ascent on the worker's examples, CoCoA+ style; the
 * shared vector is sum_i alpha_i x_i over all workers and w = shared / lambda.
 * Primal (and every l1 fit): consensus ADMM. Worker k keeps its own model w_k and scaled dual
 * u_k; a pass is one coordinate-descent pass over the features, from w_k, on its own loss plus
 * rho_k/2 ||w - (z - u_k)||^2. The shared vector is (sum_k rho_k (w_k + u_k), sum_k rho_k); from it
 * every worker takes the model z = the proximal step of lambda * R / sum_k rho_k at the weighted
 * mean, and u_k += w_k - z. Its fixed point is the minimiser whatever the number of workers.
 * rho_k is 0.3 times the worker's mean curvature over the features, sum_i c_i x_ij^2 (times 1/4
 * for the logistic and the hinge loss).
 */
#include "snap.h"

#include <dirent.h>
#include <fcntl.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

enum { LOGISTIC, HINGE, SQUARED };

typedef struct {
    Data *p;
    int loss, dual, l1, threads, n, d, K;
    double lambda, sigma, tol, rho, moved;  /* primal: rho_k, and how far z moved when last set */
    double *y, *c;          /* targets and example weights */
    double *v;              /* the shared vector as last set */
    double *mine;           /* dual: sum of its alpha_i x_i; primal: rho_k (w_k + u_k), rho_k */
    double *alpha;          /* dual variables */
    double *q;              /* dual: squared norms of the worker's examples */
    double *u;              /* dual: v + sigma * this pass's change; primal: the local model w_k */
    double *z, *ud;         /* primal: the model z and the scaled dual u_k */
    double *m;              /* primal: margins of the local model */
    int64_t *cstart;        /* primal: the worker's examples by feature */
    int *crow;
    double *cval, *work;
    int *perm;
    uint64_t rng;
} Solver;

static double row_norm(const Data *p, int i, int d)
{
    double q = 0;
    for (int64_t k = p->start[i]; k < p->start[i + 1]; k++)
        if (p->ind[k] < d)
            q += (double)p->val[k] * p->val[k];
    return q;
}

static void create(JNIEnv *env, jobject part, jboolean dual, jfloat lambda, jboolean balanced, jfloat sigma,
                   jobject solver, jint threads, jstring penalty, jdouble tol, int loss)
{
    Data *p = snap_ptr(env, part);
    Solver *s = calloc(1, sizeof(Solver));
    s->p = p;
    s->loss = loss;
    s->n = p->n;
    s->d = p->numFt;
    s->K = p->numPartitions;
    s->lambda = lambda;
    s->sigma = sigma > 0 ? sigma : 1;
    s->tol = tol;
    s->threads = threads;
    if (penalty) {
        const char *pen = (*env)->GetStringUTFChars(env, penalty, NULL);
        s->l1 = strcmp(pen, "l1") == 0;
        (*env)->ReleaseStringUTFChars(env, penalty, pen);
    }
    s->dual = dual && !s->l1 && lambda > 0;
    s->y = malloc((s->n + 1) * sizeof(double));
    s->c = malloc((s->n + 1) * sizeof(double));
    s->v = calloc(s->d + 1, sizeof(double));
    s->u = calloc(s->d + 1, sizeof(double));
    s->mine = calloc(s->d + 2, sizeof(double));
    double all = (double)p->numPos + p->numNeg;
    for (int i = 0; i < s->n; i++) {
        int pos = p->labs[i] > 0;
        s->y[i] = loss == SQUARED ? p->labs[i] : (pos ? 1 : -1);
        s->c[i] = !balanced ? 1 : all / (2.0 * (pos ? p->numPos : p->numNeg));
    }
    if (s->dual) {
        s->alpha = calloc(s->n + 1, sizeof(double));
        s->perm = malloc((s->n + 1) * sizeof(int));
        s->q = malloc((s->n + 1) * sizeof(double));
        for (int i = 0; i < s->n; i++) {
            s->perm[i] = i;
            s->q[i] = row_norm(p, i, s->d);
        }
    } else {
        int64_t nnz = 0, big = 0;
        s->m = calloc(s->n + 1, sizeof(double));
        s->z = calloc(s->d + 1, sizeof(double));
        s->ud = calloc(s->d + 1, sizeof(double));
        s->cstart = calloc(s->d + 2, sizeof(int64_t));
        for (int64_t k = 0; k < p->nnz; k++)
            if (p->ind[k] < s->d)
                s->cstart[p->ind[k] + 2]++, nnz++;
        for (int j = 0; j < s->d; j++) {
            big = s->cstart[j + 2] > big ? s->cstart[j + 2] : big;
            s->cstart[j + 2] += s->cstart[j + 1];
        }
        s->crow = malloc((nnz + 1) * sizeof(int));
        s->cval = malloc((nnz + 1) * sizeof(double));
        s->work = malloc((2 * big + 1) * sizeof(double));
        for (int i = 0; i < s->n; i++)
            for (int64_t k = p->start[i]; k < p->start[i + 1]; k++)
                if (p->ind[k] < s->d) {
                    int64_t at = s->cstart[p->ind[k] + 1]++;
                    s->crow[at] = i;
                    s->cval[at] = p->val[k];
                    s->rho += s->c[i] * p->val[k] * p->val[k];
                }
        s->rho = 0.3 * (loss == SQUARED ? 1 : 0.25) * s->rho / s->d + 1e-12;
        s->mine[s->d] = s->rho;
    }
    s->rng = 0x9E3779B97F4A7C15ULL * (p->rank + 1);
    snap_set_ptr(env, solver, s);
}

JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_createLogisticRegressionSolver(JNIEnv *env, jclass cls,
    jobject part, jboolean dual, jfloat lambda, jboolean balanced, jfloat sigma, jobject solver, jboolean useGpu,
    jint threads, jint gpuMemLimit, jstring penalty, jdouble tol, jint deviceId)
{
    create(env, part, dual, lambda, balanced, sigma, solver, threads, penalty, tol, LOGISTIC);
}

JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_createSupportVectorMachineSolver(JNIEnv *env, jclass cls,
    jobject part, jboolean dual, jfloat lambda, jboolean balanced, jfloat sigma, jobject solver, jboolean useGpu,
    jint threads, jint gpuMemLimit, jdouble tol, jint deviceId)
{
    create(env, part, dual, lambda, balanced, sigma, solver, threads, NULL, tol, HINGE);
}

JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_createLinearRegressionSolver(JNIEnv *env, jclass cls,
    jobject part, jboolean dual, jfloat lambda, jboolean balanced, jfloat sigma, jobject solver, jboolean useGpu,
    jint threads, jint gpuMemLimit, jstring penalty, jdouble tol, jint deviceId)
{
    create(env, part, dual, lambda, balanced, sigma, solver, threads, penalty, tol, SQUARED);
}

JNIEXPORT jint JNICALL Java_com_ibm_snap_ml_JniWrapper_getSharedLen(JNIEnv *env, jclass cls, jobject solver)
{
    Solver *s = snap_ptr(env, solver);
    return s->d + !s->dual;
}

/* Both kinds start from w = 0: every contribution is zero, but for the primal's rho_k. */
JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_initSolver(JNIEnv *env, jclass cls, jobject solver, jbyteArray vec)
{
    Solver *s = snap_ptr(env, solver);
    snap_put(env, vec, s->mine, s->d + !s->dual);
}

JNIEXPORT jint JNICALL Java_com_ibm_snap_ml_JniWrapper_addVectors(JNIEnv *env, jclass cls, jint n, jbyteArray a,
    jbyteArray b, jbyteArray c)
{
    double *x = snap_get(env, a, n), *y = snap_get(env, b, n);
    for (int i = 0; i < n; i++)
        x[i] += y[i];
    snap_put(env, c, x, n);
    free(x);
    free(y);
    return 0;
}

JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_setSharedVector(JNIEnv *env, jclass cls, jobject solver, jbyteArray vec)
{
    Solver *s = snap_ptr(env, solver);
    free(s->v);
    s->v = snap_get(env, vec, s->d + !s->dual);
    if (s->dual)
        return;
    double r = s->lambda / s->v[s->d];
    s->moved = 0;
    for (int j = 0; j < s->d; j++) {
        double a = s->v[j] / s->v[s->d], z = s->l1 ? (a > r ? a - r : a < -r ? a + r : 0) : a / (1 + r);
        s->moved = fabs(z - s->z[j]) > s->moved ? fabs(z - s->z[j]) : s->moved;
        s->z[j] = z;
        s->ud[j] += s->u[j] - z;
    }
}

/* Solves log(b/(1-b)) + ym + a*(b - b0) = 0 for b in (0, 1): Newton inside a shrinking bracket. */
static double logistic_dual(double b0, double ym, double a)
{
    double lo = 0, hi = 1, b = b0 > 0 && b0 < 1 ? b0 : 0.5;
    for (int it = 0; it < 60; it++) {
        double h = log(b / (1 - b)) + ym + a * (b - b0);
        if (h > 0)
            hi = b;
        else
            lo = b;
        double nb = b - h / (1 / (b * (1 - b)) + a);
        if (!(nb > lo && nb < hi))
            nb = (lo + hi) / 2;
        if (fabs(nb - b) < 1e-13)
            return nb;
        b = nb;
    }
    return b;
}

static double dual_pass(Solver *s)
{
    Data *p = s->p;
    double maxd = 0;
    memcpy(s->u, s->v, s->d * sizeof(double));
    for (int t = s->n - 1; t > 0; t--) {
        s->rng ^= s->rng << 13, s->rng ^= s->rng >> 7, s->rng ^= s->rng << 17;
        int r = s->rng % (t + 1), tmp = s->perm[t];
        s->perm[t] = s->perm[r];
        s->perm[r] = tmp;
    }
    for (int t = 0; t < s->n; t++) {
        int i = s->perm[t];
        double q = s->q[i], y = s->y[i], c = s->c[i], a = s->alpha[i], na;
        if (q == 0)
            continue;
        double mrg = snap_dot(p, i, s->u, s->d) / s->lambda, curv = s->sigma * q / s->lambda;
        if (s->loss == LOGISTIC) {
            na = c * y * logistic_dual(a * y / c, y * mrg, c * curv);
        } else if (s->loss == HINGE) {
            double b = a * y + (1 - y * mrg) / curv;
            na = y * (b < 0 ? 0 : b > c ? c : b);
        } else {
            na = a + (y - a / c - mrg) / (1 / c + curv);
        }
        double delta = na - a;
        s->alpha[i] = na;
        for (int64_t k = p->start[i]; k < p->start[i + 1]; k++)
            if (p->ind[k] < s->d) {
                s->mine[p->ind[k]] += delta * p->val[k];
                s->u[p->ind[k]] += s->sigma * delta * p->val[k];
            }
        maxd = fabs(delta) > maxd ? fabs(delta) : maxd;
    }
    return maxd;
}

static int by_first(const void *a, const void *b)
{
    double x = *(const double *)a, y = *(const double *)b;
    return x < y ? -1 : x > y;
}

/* Exact minimiser over w_j of sum c_i max(0, 1 - y_i m_i) + rho/2 (w_j - a)^2 on feature j's
   examples: the subgradient in the step t is nondecreasing and jumps at each example's hinge point. */
static double hinge_coord(Solver *s, int j, double w0, double rho, double a)
{
    int64_t cnt = 0;
    double slope = 0;
    for (int64_t k = s->cstart[j]; k < s->cstart[j + 1]; k++) {
        int i = s->crow[k];
        double yx = s->y[i] * s->cval[k];
        if (yx == 0)
            continue;
        s->work[2 * cnt] = (1 - s->y[i] * s->m[i]) / yx;
        s->work[2 * cnt++ + 1] = s->c[i] * fabs(yx);
        if (yx > 0)
            slope -= s->c[i] * yx;
    }
    qsort(s->work, cnt, 2 * sizeof(double), by_first);
    for (int64_t k = 0; k < cnt; k++) {
        double b = s->work[2 * k], t = a - slope / rho - w0;
        if (t <= b)
            return w0 + t;
        slope += s->work[2 * k + 1];
        if (slope + rho * (w0 + b - a) >= 0)
            return w0 + b;
    }
    return a - slope / rho;
}

/* Returns the largest of: how far w_k moved in the pass, how far z moved when last set, and how
   far w_k is from z. */
static double primal_pass(Solver *s)
{
    double maxd = s->moved, *w = s->u;
    for (int j = 0; j < s->d; j++) {
        double w0 = w[j], wn, g = 0, h = 0, a = s->z[j] - s->ud[j];
        if (s->loss == HINGE) {
            wn = hinge_coord(s, j, w0, s->rho, a);
        } else {
            for (int64_t k = s->cstart[j]; k < s->cstart[j + 1]; k++) {
                int i = s->crow[k];
                double x = s->cval[k];
                g += s->c[i] * x * (s->loss == SQUARED ? s->m[i] - s->y[i] : -s->y[i] / (1 + exp(s->y[i] * s->m[i])));
                h += s->c[i] * x * x * (s->loss == SQUARED ? 1 : 0.25);
            }
            wn = (h * w0 - g + s->rho * a) / (h + s->rho);
        }
        if (wn != w0) {
            for (int64_t k = s->cstart[j]; k < s->cstart[j + 1]; k++)
                s->m[s->crow[k]] += (wn - w0) * s->cval[k];
            w[j] = wn;
        }
        maxd = fabs(wn - w0) > maxd ? fabs(wn - w0) : maxd;
    }
    for (int j = 0; j < s->d; j++) {
        maxd = fabs(w[j] - s->z[j]) > maxd ? fabs(w[j] - s->z[j]) : maxd;
        s->mine[j] = s->rho * (w[j] + s->ud[j]);
    }
    return maxd;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_snap_ml_JniWrapper_updateModel(JNIEnv *env, jclass cls, jobject solver, jbyteArray out)
{
    Solver *s = snap_ptr(env, solver);
    double maxd = s->dual ? dual_pass(s) : primal_pass(s);
    snap_put(env, out, s->mine, s->d + !s->dual);
    return maxd <= s->tol;
}

/* The model w that the shared vector stands for. */
static double *model(Solver *s)
{
    double *w = malloc((s->d + 1) * sizeof(double));
    for (int j = 0; j < s->d; j++)
        w[j] = s->dual ? s->v[j] / s->lambda : s->z[j];
    return w;
}

JNIEXPORT jdouble JNICALL Java_com_ibm_snap_ml_JniWrapper_evaluateCost(JNIEnv *env, jclass cls, jobject solver)
{
    Solver *s = snap_ptr(env, solver);
    double *w = model(s), cost = 0, reg = 0;
#pragma omp parallel for reduction(+ : cost) num_threads(snap_threads(s->threads))
    for (int i = 0; i < s->n; i++) {
        double mrg = snap_dot(s->p, i, w, s->d), z = s->y[i] * mrg, r = mrg - s->y[i];
        cost += s->c[i] * (s->loss == SQUARED ? 0.5 * r * r : s->loss == HINGE ? (z < 1 ? 1 - z : 0)
                           : z > 0 ? log1p(exp(-z)) : log1p(exp(z)) - z);
    }
    for (int j = 0; j < s->d; j++)
        reg += s->l1 ? fabs(w[j]) : 0.5 * w[j] * w[j];
    free(w);
    return cost + s->lambda * reg / s->K;
}

/* Dual: this worker's own alpha share of w; primal: an equal share of the model z. */
JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_getFinalModelVector(JNIEnv *env, jclass cls, jobject solver, jbyteArray out)
{
    Solver *s = snap_ptr(env, solver);
    double *w = malloc((s->d + 1) * sizeof(double));
    for (int j = 0; j < s->d; j++)
        w[j] = s->dual ? s->mine[j] / s->lambda : s->z[j] / s->K;
    snap_put(env, out, w, s->d);
    free(w);
}

JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_freeSolver(JNIEnv *env, jclass cls, jobject solver)
{
    Solver *s = snap_ptr(env, solver);
    if (!s)
        return;
    void *all[] = {s->y, s->c, s->v, s->mine, s->alpha, s->q, s->u, s->z, s->ud, s->m, s->cstart, s->crow, s->cval, s->work, s->perm, s};
    for (size_t k = 0; k < sizeof all / sizeof all[0]; k++)
        free(all[k]);
    snap_set_ptr(env, solver, NULL);
}

/* ---- labels ---- */

static int by_float(const void *a, const void *b)
{
    float x = *(const float *)a, y = *(const float *)b;
    return x < y ? -1 : x > y;
}

JNIEXPORT jfloatArray JNICALL Java_com_ibm_snap_ml_JniWrapper_getUniqueLabs(JNIEnv *env, jclass cls, jobject part)
{
    Data *p = snap_ptr(env, part);
    float *l = malloc((p->n + 1) * sizeof(float));
    int k = 0;
    memcpy(l, p->labs, p->n * sizeof(float));
    qsort(l, p->n, sizeof(float), by_float);
    for (int i = 0; i < p->n; i++)
        if (k == 0 || l[i] != l[k - 1])
            l[k++] = l[i];
    jfloatArray out = (*env)->NewFloatArray(env, k);
    (*env)->SetFloatArrayRegion(env, out, 0, k, l);
    free(l);
    return out;
}

JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_setLabs(JNIEnv *env, jclass cls, jobject part, jfloat label)
{
    Data *p = snap_ptr(env, part);
    p->numPos = p->numNeg = 0;
    for (int i = 0; i < p->n; i++) {
        p->labs[i] = p->orig[i] == label ? 1 : -1;
        p->labs[i] > 0 ? p->numPos++ : p->numNeg++;
    }
}

JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_restoreLabs(JNIEnv *env, jclass cls, jobject part)
{
    Data *p = snap_ptr(env, part);
    memcpy(p->labs, p->orig, p->n * sizeof(float));
    p->numPos = p->allPos;
    p->numNeg = p->allNeg;
}

JNIEXPORT jint JNICALL Java_com_ibm_snap_ml_JniWrapper_getNumPos(JNIEnv *env, jclass cls, jobject part)
{
    return ((Data *)snap_ptr(env, part))->numPos;
}

JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_setNumPos(JNIEnv *env, jclass cls, jobject part, jint x)
{
    ((Data *)snap_ptr(env, part))->numPos = x;
}

JNIEXPORT jint JNICALL Java_com_ibm_snap_ml_JniWrapper_getNumNeg(JNIEnv *env, jclass cls, jobject part)
{
    return ((Data *)snap_ptr(env, part))->numNeg;
}

JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_setNumNeg(JNIEnv *env, jclass cls, jobject part, jint x)
{
    ((Data *)snap_ptr(env, part))->numNeg = x;
}

/* ---- lock files that hand out device ids ---- */

#define LOCK_PREFIX "libsnap-device-lock-"

JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_writeLocks(JNIEnv *env, jclass cls, jstring jpath, jint id)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    char name[4096];
    snprintf(name, sizeof name, "%s/" LOCK_PREFIX "%d", path, id);
    int fd = open(name, O_CREAT | O_WRONLY, 0644);
    if (fd < 0)
        snap_throw(env, "java/io/IOException", "cannot write lock file %s", name);
    else
        close(fd);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
}

/* Calls f(path, file name, lock id, arg) for each of this library's lock files in path. */
static int each_lock(const char *path, int (*f)(const char *, const char *, int, int), int arg)
{
    DIR *dir = opendir(path);
    struct dirent *e;
    int r = 0;
    if (!dir)
        return -1;
    while ((e = readdir(dir)))
        if (strncmp(e->d_name, LOCK_PREFIX, strlen(LOCK_PREFIX)) == 0)
            r += f(path, e->d_name, atoi(e->d_name + strlen(LOCK_PREFIX)), arg);
    closedir(dir);
    return r;
}

static int below(const char *path, const char *name, int id, int arg)
{
    return id < arg;
}

static int remove_lock(const char *path, const char *name, int id, int arg)
{
    char full[4096];
    snprintf(full, sizeof full, "%s/%s", path, name);
    return unlink(full) == 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_snap_ml_JniWrapper_acquireLocks(JNIEnv *env, jclass cls, jstring jpath, jint id)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    int r = each_lock(path, below, id);
    if (r < 0)
        snap_throw(env, "java/io/IOException", "cannot read lock directory %s", path);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return r;
}

JNIEXPORT void JNICALL Java_com_ibm_snap_ml_JniWrapper_clearLocks(JNIEnv *env, jclass cls, jstring jpath)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    each_lock(path, remove_lock, 0);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
}
