/*
 * Trains the linear models on synthetic libsvm data and checks what they learn. The checks cover
 * weights that follow the signal, dual and primal solvers and different partition counts reaching
 * the same weights, and l1 zeroing the feature without signal. Regularisation and class balancing
 * must move the weights, iteration limits and verbose output must behave, multi-class fits must be
 * one-vs-rest, and GPU mode must match the CPU fit and clear its lock files. data builds every set
 * from one seeded generator, so each call sees the same examples.
 */
package com.ibm.snap.ml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.spark.sql.Dataset;
import org.junit.Test;

public class TrainingTest {

    /** 200 examples of 3 features; feature 3 carries no signal. kind: 0 binary 0/1, 1 three classes,
     *  2 regression target 2*x1 - 3*x2, 3 binary with few positives. */
    static String data(int kind) {
        // Seed 7 and four draws per example whatever the kind, so every kind gets the same
        // features and each call returns the same text.
        Random r = new Random(7);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            double x1 = r.nextGaussian(), x2 = r.nextGaussian(), x3 = r.nextGaussian(), z = 2 * x1 - x2 + r.nextGaussian();
            // Kind 1 gives label 2 when x1 > 0.5, else 1 when x2 > 0, else 0. Kind 3 needs z > 2,
            // which leaves far fewer positives than kind 0's z > 0.
            double y = kind == 0 ? (z > 0 ? 1 : 0) : kind == 1 ? (x1 > 0.5 ? 2 : x2 > 0 ? 1 : 0)
                     : kind == 2 ? 2 * x1 - 3 * x2 : (z > 2 ? 1 : 0);
            b.append(y).append(" 1:").append(x1).append(" 2:").append(x2).append(" 3:").append(x3).append('\n');
        }
        return b.toString();
    }

    static double[] weights(Cocoa model, int k) {
        return Spark.doubles(model.getWeights().get(k));
    }

    static Dataset<Partition> load(int partitions, int kind) throws Exception {
        return Spark.load(partitions, "libsvm", data(kind));
    }

    @Test
    public void logisticRegressionLearnsTheSignalAndItsHistoryGoesDown() throws Exception {
        Dataset<Partition> data = load(2, 0);
        LogisticRegression lr = new LogisticRegression().setReturnTrainingCode(2).setMaxIter(30).setNThreads(2);
        List<TrainingHistory> h = lr.fit(data);
        double[] w = weights(lr, 0);
        // The signal is 2*x1 - x2, so w0 must be clearly positive, w1 negative and the noise
        // feature's w2 small.
        assertTrue(Arrays.toString(w), w[0] > 1 && w[1] < -0.5 && Math.abs(w[2]) < 0.3);
        List<Double> cost = h.get(0).getTrainCost();
        // With returnTrainingCode 2, the history's first recorded epoch is epoch 0.
        assertEquals(0, (int) h.get(0).getEpochs().get(0));
        // At epoch 0 each of the 200 points costs ln 2, the logistic loss at probability 1/2, so
        // the training cost starts at 200·ln 2 ≈ 138.63.
        assertEquals(200 * Math.log(2), cost.get(0), 1e-9);
        assertTrue(cost.toString(), cost.get(cost.size() - 1) < 0.5 * cost.get(0));

        // in one partition the primal solver reaches the same optimum; l1 zeroes the feature without signal
        LogisticRegression dual = new LogisticRegression().setMaxIter(30);
        LogisticRegression primal = new LogisticRegression().setDual(false).setMaxIter(100);
        // Both fits use one partition, so any difference lies between the dual and primal solvers
        // alone.
        dual.fit(load(1, 0));
        primal.fit(load(1, 0));
        assertArrayEquals(weights(dual, 0), weights(primal, 0), 0.02);
        LogisticRegression l1 = new LogisticRegression().setPenalty("l1").setRegParam(10).setMaxIter(30);
        l1.fit(data);
        // Feature 3 is noise, so l1 with regParam 10 drives its weight to exactly 0.0.
        assertEquals(0.0, weights(l1, 0)[2], 0.0);
        assertTrue(weights(l1, 0)[0] > 0.5);
    }

    @Test
    public void regParamAndBalancedChangeTheModel() throws Exception {
        Dataset<Partition> data = load(2, 3);
        LogisticRegression plain = new LogisticRegression().setMaxIter(30);
        LogisticRegression strong = new LogisticRegression().setRegParam(20).setMaxIter(30);
        LogisticRegression balanced = new LogisticRegression().setBalanced(true).setMaxIter(30);
        plain.fit(data);
        strong.fit(data);
        balanced.fit(data);
        double[] w = weights(plain, 0);
        // regParam 20 must shrink w0 to under 70% of the plain fit's.
        assertTrue(Math.abs(weights(strong, 0)[0]) < 0.7 * Math.abs(w[0]));
        // few positives: weighting them up moves the model towards them
        assertTrue(weights(balanced, 0)[0] > 1.2 * w[0]);
    }

    @Test
    public void maxIterStopsAFitThatHasNotConvergedAndVerbosePrintsEpochs() throws Exception {
        Dataset<Partition> data = load(2, 0);
        // System.out is swapped for a buffer to capture the verbose output, and finally restores
        // it even if fit throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        List<TrainingHistory> h;
        try {
            // Tol 0 cannot be met, so the fit runs all three epochs; with returnTrainingCode 1 the
            // history holds just [3].
            h = new LogisticRegression().setTol(0).setMaxIter(3).setVerbose(true).setReturnTrainingCode(1).fit(data);
        } finally {
            System.setOut(out);
        }
        assertEquals(Arrays.asList(3), h.get(0).getEpochs());
        assertTrue(buf.toString(), buf.toString().contains("epoch:     3"));
        assertTrue(buf.toString(), buf.toString().contains("NOT attained after 3 epochs"));

        // With tol 0.05 the fit must stop before the 500-epoch limit.
        h = new LogisticRegression().setTol(0.05).setMaxIter(500).fit(data);
        assertTrue(h.get(0).getEpochs().toString(), h.get(0).getEpochs().get(0) < 500);
    }

    @Test
    public void multiClassTrainsOneVsRestAndRestoresTheLabels() throws Exception {
        Dataset<Partition> data = load(2, 1);
        LogisticRegression lr = new LogisticRegression().setMaxIter(20);
        lr.fit(data);
        assertEquals(3, lr.getWeights().size());
        // Label order is not fixed, so the labels are sorted for the check and searched to find
        // each label's vector.
        double[] labs = Spark.doubles(lr.getTrainUniqueLabs());
        double[] sorted = labs.clone();
        Arrays.sort(sorted);
        assertArrayEquals(new double[] {0, 1, 2}, sorted, 0);
        // the weight vector of label 2 (x1 > 0.5) leans on x1, that of label 0 against x2
        int two = 0, zero = 0;
        for (int k = 0; k < 3; k++) {
            two = labs[k] == 2 ? k : two;
            zero = labs[k] == 0 ? k : zero;
        }
        assertTrue(weights(lr, two)[0] > 0.5);
        assertTrue(weights(lr, zero)[1] < -0.5);
        // Collecting the partitions after the fit shows that each one still reports all three
        // labels.
        for (Partition p : data.collectAsList())
            assertEquals(3, JniWrapper.getUniqueLabs(p).length);
    }

    @Test
    public void supportVectorMachineDualAndPrimalAgree() throws Exception {
        Dataset<Partition> data = load(1, 0);
        SupportVectorMachine dual = new SupportVectorMachine().setMaxIter(40);
        SupportVectorMachine primal = new SupportVectorMachine().setDual(false).setMaxIter(40);
        dual.fit(data);
        primal.fit(data);
        double[] w = weights(dual, 0);
        assertTrue(Arrays.toString(w), w[0] > 0.5 && w[1] < -0.2);
        // Both solvers run 40 epochs on one partition and must agree within 0.05.
        assertArrayEquals(w, weights(primal, 0), 0.05);

        SupportVectorMachine mc = new SupportVectorMachine().setMaxIter(20);
        // Three labels give three one-vs-rest weight vectors.
        mc.fit(load(2, 1));
        assertEquals(3, mc.getWeights().size());
    }

    @Test
    public void linearRegressionRecoversTheCoefficients() throws Exception {
        Dataset<Partition> data = load(2, 2);
        double[] coef = {2, -3, 0};
        // The target has no noise, so ridge must recover (2, -3, 0) within 0.01 with either
        // solver.
        for (boolean dual : new boolean[] {true, false}) {
            LinearRegression ridge = new LinearRegression().setRegParam(0.01).setDual(dual).setMaxIter(100);
            ridge.fit(data);
            assertArrayEquals(coef, weights(ridge, 0), 0.01);
        }
        LinearRegression lasso = new LinearRegression().setPenalty("l1").setRegParam(1).setMaxIter(100);
        lasso.fit(data);
        // Lasso must land within 0.05, looser than ridge's bound, while the unused third weight
        // must be exactly 0.
        assertArrayEquals(coef, weights(lasso, 0), 0.05);
        assertEquals(0.0, weights(lasso, 0)[2], 0.0);
    }

    /** The dual fit, an l1 fit and a primal l2 fit. */
    static LogisticRegression[] fits() {
        // New instances on each call, so the one-partition and many-partition runs never share a
        // model.
        return new LogisticRegression[] {new LogisticRegression().setTol(1e-3).setMaxIter(200),
                new LogisticRegression().setPenalty("l1").setRegParam(10).setTol(1e-6).setMaxIter(300),
                new LogisticRegression().setDual(false).setTol(1e-6).setMaxIter(300)};
    }

    @Test
    public void morePartitionsAgreeWithOne() throws Exception {
        Dataset<Partition> single = load(1, 0);
        LogisticRegression[] one = fits(), more = fits();
        for (int k = 0; k < 3; k++) {
            one[k].fit(single);
            // The dual fit compares 2 partitions to 1 within 0.01. The l1 and primal fits, with
            // their tighter tol, compare 3 partitions to 1 within 1e-3.
            more[k].fit(load(k == 0 ? 2 : 3, 0));
            assertArrayEquals(weights(one[k], 0), weights(more[k], 0), k == 0 ? 0.01 : 1e-3);
        }
    }

    @Test
    public void gpuModeHandsOutDeviceIdsFromLockFiles() throws Exception {
        Dataset<Partition> data = load(2, 0);
        LogisticRegression gpu = new LogisticRegression().setUseGpu(true).setMaxIter(30);
        LogisticRegression cpu = new LogisticRegression().setMaxIter(30);
        gpu.fit(data);
        cpu.fit(data);
        // The GPU and CPU fits on the same data must give weights equal within 1e-9.
        assertArrayEquals(weights(cpu, 0), weights(gpu, 0), 1e-9);

        // the fit clears its lock files and their directory when it is done
        int id = data.rdd().id();
        File dir = new File("/tmp/" + id);
        assertFalse(dir.exists());
        dir.mkdir();
        JniWrapper.writeLocks(dir.getPath(), 0);
        JniWrapper.writeLocks(dir.getPath(), 1);
        // Each index written by writeLocks is handed back by acquireLocks for that index.
        assertEquals(0, JniWrapper.acquireLocks(dir.getPath(), 0));
        assertEquals(1, JniWrapper.acquireLocks(dir.getPath(), 1));
        // run() is called directly, not start(), so the locks and directory are cleared on this
        // thread before the assertion, with no shutdown hook involved.
        new ClearLocksThread(id).run();
        assertFalse(dir.exists());
    }
}
