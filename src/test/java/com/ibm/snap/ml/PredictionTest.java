/*
 * Checks Metrics and the models' predictions. Known probabilities are attached to partitions of a
 * one-feature libsvm file through given, and accuracy, precision, recall, log loss and mean
 * squared error are compared with figures worked by hand over one and two partitions. Fitted
 * models are then checked against their own weights: linear regression on a test file loaded
 * apart, logistic regression's classes against its probabilities, and multi-class prediction
 * against the highest score among the per-label weight vectors.
 */
package com.ibm.snap.ml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.junit.Test;

import scala.Tuple2;

public class PredictionTest {

    static final double[] LABELS = {1, 0, 1, 0, 1, 1};
    static final double[] PROBS = {0.9, 0.2, 0.4, 0.7, 0.8, 0.6};

    /**
     * Each label becomes a line with the single feature 1 set to 1, so points differ only in their
     * labels and the predictions attached to them.
     */
    static String file(double[] labels) {
        StringBuilder b = new StringBuilder();
        for (double l : labels)
            b.append(l).append(" 1:1\n");
        return b.toString();
    }

    /** The given predictions, handed to each partition by its offset in the file. */
    static DatasetWithPredictions given(Dataset<Partition> data, double[] preds, int labels) {
        int parts = data.rdd().getNumPartitions();
        // The intersection cast picks the MapFunction overload of Dataset.map for the lambda.
        DatasetWithPredictions d = new DatasetWithPredictions(data.map(
                (MapFunction<Partition, Tuple2<Partition, byte[]>> & Serializable) p -> {
            // Spreads preds evenly by partition id: with 6 predictions over 2 partitions,
            // partition 1 starts at 1 * 6 / 2 = 3. The mapping holds when each partition has
            // preds.length / parts points.
            int from = JniWrapper.getPartitionId(p) * preds.length / parts;
            // Eight bytes per double, one double for each point of the partition.
            ByteBuffer b = ByteBuffer.allocate(8 * JniWrapper.getNumPt(p));
            for (int i = 0; i < JniWrapper.getNumPt(p); i++)
                b.putDouble(preds[from + i]);
            return new Tuple2<>(p, b.array());
        }, Encoders.tuple(Encoders.bean(Partition.class), Encoders.BINARY())));
        // The count of unique labels is set by hand here: 2 for the binary checks and 3 for the
        // multi-class one.
        d.setNumOfUniqueLabs(labels);
        return d;
    }

    @Test
    public void metricsOfAKnownPredictionSetAreTheSameOverOneAndTwoPartitions() throws Exception {
        // positives are labels > 0 and predictions > 0.5: TP 3, FP 1, TN 1, FN 1
        double loss = -(Math.log(0.9) + Math.log(0.8) + Math.log(0.4) + Math.log(0.3) + Math.log(0.8) + Math.log(0.6)) / 6;
        // Log loss takes the probability given to the true class, 1 - p where the label is 0, so
        // 0.2 and 0.7 count as 0.8 and 0.3. The squared errors against labels 1,0,1,0,1,1 are
        // 0.1², 0.2², 0.6², 0.7², 0.2² and 0.4².
        double mse = (0.01 + 0.04 + 0.36 + 0.49 + 0.04 + 0.16) / 6;
        for (int parts : new int[] {1, 2}) {
            // The second label set swaps 0 for -1, and every figure above must come out the same.
            for (double[] labels : Arrays.asList(LABELS, new double[] {1, -1, 1, -1, 1, 1})) {
                DatasetWithPredictions p = given(Spark.load(parts, "libsvm", file(labels)), PROBS, 2);
                assertEquals(4.0 / 6, Metrics.accuracy(p), 1e-12);
                assertEquals(0.75, Metrics.precision(p), 1e-12);
                assertEquals(0.75, Metrics.recall(p), 1e-12);
                assertEquals(loss, Metrics.logisticLoss(p), 1e-12);
            }
            // Mean squared error is checked only with the 0/1 labels the hand figure uses. The
            // predictions read back must equal PROBS exactly and in file order across partitions.
            DatasetWithPredictions p = given(Spark.load(parts, "libsvm", file(LABELS)), PROBS, 2);
            assertEquals(mse, Metrics.mean_squared_error(p), 1e-12);
            assertArrayEquals(PROBS, Spark.doubles(p.getPredictionsArray()), 0);
        }
        // multi-class accuracy compares the predicted label itself
        double[] labels = {0, 1, 2, 2, 1, 0};
        // Against labels 0,1,2,2,1,0, the predictions 0,2,2,2,1,1 match at the first, third,
        // fourth and fifth points, giving 4 of 6.
        DatasetWithPredictions p = given(Spark.load(2, "libsvm", file(labels)), new double[] {0, 2, 2, 2, 1, 1}, 3);
        assertEquals(4.0 / 6, Metrics.accuracy(p), 1e-12);
    }

    @Test
    public void linearRegressionPredictsTheModelsValueOnATestSetLoadedApart() throws Exception {
        LinearRegression lr = new LinearRegression().setRegParam(0.001).setMaxIter(100);
        // Trains on kind 2, whose target is exactly 2*x1 - 3*x2 over three features.
        lr.fit(Spark.load(2, "libsvm", TrainingTest.data(2)));
        double[] w = Spark.doubles(lr.getWeights().get(0));
        // the test file names only the first two features: setMaxInd gives it the model's three
        Dataset<Partition> test = new DatasetReader(Spark.session(2)).setFormat("libsvm").setMaxInd(3)
                .load(Spark.file(".libsvm", "1 1:1 2:1\n2 1:-1\n3 2:2\n"));
        assertEquals(3, JniWrapper.getNumFt(test.first()));
        DatasetWithPredictions p = lr.predict(test, 2);
        // Each prediction is the weights' dot product with its test line; "1:1 2:1", for example,
        // gives w0 + w1.
        assertArrayEquals(new double[] {w[0] + w[1], -w[0], 2 * w[1]}, Spark.doubles(p.getPredictionsArray()), 1e-12);
        // With weights near (2, -3, 0), the predictions are -1, -2 and -6 against labels 1, 2 and
        // 3. That gives squared errors 4, 16 and 81, and the tolerance covers the fitted weights'
        // distance from those values.
        assertEquals((4 + 16 + 81) / 3.0, Metrics.mean_squared_error(p), 0.05);
    }

    @Test
    public void classifiersPredictSignsProbabilitiesAndTheMostProbableLabel() throws Exception {
        Dataset<Partition> binary = Spark.load(2, "libsvm", TrainingTest.data(0));
        LogisticRegression lr = new LogisticRegression().setMaxIter(20);
        lr.fit(binary);
        double[] pred = Spark.doubles(lr.predict(binary).getPredictionsArray());
        double[] prob = Spark.doubles(lr.predict_proba(binary).getPredictionsArray());
        // The file's labels are 0/1, yet predict gives 1 or -1 for each of the 200 points, with 1
        // exactly where the probability is above 0.5.
        assertEquals(200, pred.length);
        for (int i = 0; i < 200; i++)
            assertEquals(prob[i] > 0.5 ? 1 : -1, pred[i], 0);
        assertTrue(Metrics.accuracy(lr.predict(binary)) > 0.8);
        assertTrue(Metrics.logisticLoss(lr.predict_proba(binary)) < 0.5);

        Dataset<Partition> multi = Spark.load(2, "libsvm", TrainingTest.data(1));
        // Both model kinds fit one weight vector per label. The test pairs getTrainUniqueLabs with
        // getWeights by index.
        for (Cocoa model : Arrays.asList(new LogisticRegression().setMaxIter(10), new SupportVectorMachine().setMaxIter(10))) {
            model.fit(multi);
            double[] labs = Spark.doubles(model.getTrainUniqueLabs());
            double[] mc = Spark.doubles(model.predict(multi, 1).getPredictionsArray());
            String[] lines = TrainingTest.data(1).split("\n");
            double[][] weights = new double[3][];
            for (int k = 0; k < 3; k++)
                weights[k] = Spark.doubles(model.getWeights().get(k));
            for (int i = 0; i < 200; i++) {
                // Splitting "y 1:a 2:b 3:c" on spaces and colons puts the three feature values at
                // tokens 2, 4 and 6.
                String[] f = lines[i].split("[ :]");
                int best = 0;
                // Starting below every finite score with a strict comparison keeps the lowest k on
                // ties.
                double top = -Double.MAX_VALUE;
                for (int k = 0; k < 3; k++) {
                    double[] w = weights[k];
                    double z = w[0] * Double.parseDouble(f[2]) + w[1] * Double.parseDouble(f[4]) + w[2] * Double.parseDouble(f[6]);
                    if (z > top) {
                        top = z;
                        best = k;
                    }
                }
                // mc lists predictions in file order across both partitions, so point i lines up
                // with line i.
                assertEquals(labs[best], mc[i], 0);
            }
        }
    }
}
