import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SparkSession;

import com.ibm.snap.ml.DatasetReader;
import com.ibm.snap.ml.DatasetWithPredictions;
import com.ibm.snap.ml.JniWrapper;
import com.ibm.snap.ml.LogisticRegression;
import com.ibm.snap.ml.Metrics;
import com.ibm.snap.ml.Partition;
import com.ibm.snap.ml.TrainingHistory;

/**
 * The library's example: loads a libsvm training file and a test file, fits a logistic
 * regression, and prints its training history, its test metrics and its weights.
 * Arguments: training file, test file.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        SparkSession spark = SparkSession.builder().master("local[2]").appName("example")
                .config("spark.solver.count", "2").getOrCreate();

        Dataset<Partition> train = new DatasetReader(spark).setFormat("libsvm").load(args[0]);

        LogisticRegression lr = new LogisticRegression().setRegParam(1.0).setTol(0.01).setMaxIter(100).setReturnTrainingCode(2);
        List<TrainingHistory> history = lr.fit(train);
        TrainingHistory h = history.get(0);
        for (int i = 0; i < h.getEpochs().size(); i++)
            System.out.printf("epoch %3d  time %6.2f s  train objective %.6f%n", h.getEpochs().get(i), h.getTotTime().get(i), h.getTrainCost().get(i));

        byte[] weights = lr.getWeights().get(0);
        int numFt = weights.length / 8;
        // the test set gets the training set's number of features
        Dataset<Partition> test = new DatasetReader(spark).setFormat("libsvm").setMaxInd(numFt).load(args[1]);
        DatasetWithPredictions predictions = lr.predict(test);
        System.out.printf("test accuracy  %.4f%n", Metrics.accuracy(predictions));
        System.out.printf("test precision %.4f%n", Metrics.precision(predictions));
        System.out.printf("test recall    %.4f%n", Metrics.recall(predictions));
        System.out.printf("test log loss  %.4f%n", Metrics.logisticLoss(lr.predict_proba(test)));
        System.out.println("weights " + Arrays.toString(JniWrapper.getDoubleArray(weights, numFt)));

        spark.stop();
    }
}
