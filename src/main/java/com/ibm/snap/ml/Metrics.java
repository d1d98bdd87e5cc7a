/*
 * Computes evaluation scores from a dataset of (partition, prediction bytes) pairs produced by
 * model prediction. Each metric maps every pair through a native call, passing the byte array's
 * length divided by 8 as the number of doubles, then reduces the per-partition results on the
 * driver. logisticLoss, accuracy and mean_squared_error return the plain sum of the per-partition
 * values. precision and recall first sum confusion counts held in Statistics beans across
 * partitions and divide only once at the end.
 */
package com.ibm.snap.ml;

import java.io.Serializable;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.api.java.function.ReduceFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.SparkSession;

import scala.Tuple2;

public class Metrics {

 public static double logisticLoss(DatasetWithPredictions dataWithPredictions) {
    // Returns the sum of the per-partition losses; reduce throws if the dataset has no rows.
    return dataWithPredictions.getValue().map((MapFunction<Tuple2<Partition,byte[]>,Double> & Serializable) x -> 
                                                    { return JniWrapper.computeLogisticLoss(x._1, x._2, x._2.length / 8); }, 
                                                    Encoders.DOUBLE()).reduce((ReduceFunction<Double> & Serializable) (a,b) -> a + b);
  }

  public static double accuracy(DatasetWithPredictions dataWithPredictions) {

    // broadcast the number of unique labels (to convey if binary or multi-class)
    JavaSparkContext context = JavaSparkContext.fromSparkContext(SparkSession.builder().getOrCreate().sparkContext());
    int numOfUniqueLabs = dataWithPredictions.getNumOfUniqueLabs();
    final Broadcast<Integer> numOfUniqueLabs_bc = context.broadcast(numOfUniqueLabs);

    return dataWithPredictions.getValue().map((MapFunction<Tuple2<Partition,byte[]>,Double> & Serializable) x -> 
                                                 { 
                                                   boolean binary = (numOfUniqueLabs_bc.value() <= 2); // at most 2 unique class labels
                                                   // The binary flag selects how the native code reads
                                                   // the prediction bytes, e.g. 3 labels gives false.
                                                   return JniWrapper.computeAccuracy(x._1, x._2, x._2.length / 8, binary); 
                                                 }, 
                                                 Encoders.DOUBLE()).reduce((ReduceFunction<Double> & Serializable) (a,b) -> a + b);
  }


  public static double mean_squared_error(DatasetWithPredictions dataWithPredictions) {
    return dataWithPredictions.getValue().map((MapFunction<Tuple2<Partition,byte[]>,Double> & Serializable) x -> 
                                           {
                                              return JniWrapper.computeMeanSquaredError(x._1, x._2, x._2.length / 8); }, 
                                             Encoders.DOUBLE()).reduce((ReduceFunction<Double> & Serializable) (a,b) -> a + b);
  }

  public static double precision(DatasetWithPredictions dataWithPredictions) {
    // Each partition yields its own Statistics bean from native code; the beans are then merged
    // pairwise.
    Statistics stats = dataWithPredictions.getValue().map((MapFunction<Tuple2<Partition,byte[]>,Statistics> & Serializable) x -> 
                                           {
                                              Statistics y = new Statistics();
                                              JniWrapper.computeClassificationStatistics(x._1, x._2, x._2.length / 8, y);
                                              return y; }, 
                                             Encoders.bean(Statistics.class)).reduce((ReduceFunction<Statistics> & Serializable) 
                                                    (a,b) -> {
                                                     // The merged bean carries only true and false
                                                     // positives and leaves the other counts at zero,
                                                     // which is enough because only these two feed the
                                                     // ratio.
                                                     Statistics c = new Statistics();
                                                     c.setNumTruePositive(a.getNumTruePositive() + b.getNumTruePositive());
                                                     c.setNumFalsePositive(a.getNumFalsePositive() + b.getNumFalsePositive());
                                                     return c;
                                                    });
    
    // The cast forces floating-point division, e.g. 30 true and 10 false positives give 0.75; with
    // no positive predictions both sums are 0 and the result is NaN.
    return (double) stats.getNumTruePositive() / (stats.getNumTruePositive() + stats.getNumFalsePositive());
  }

  public static double recall(DatasetWithPredictions dataWithPredictions) {
    Statistics stats = dataWithPredictions.getValue().map((MapFunction<Tuple2<Partition,byte[]>,Statistics> & Serializable) x -> 
                                           {
                                              Statistics y = new Statistics();
                                              JniWrapper.computeClassificationStatistics(x._1, x._2, x._2.length / 8, y);
                                              return y; }, 
                                             Encoders.bean(Statistics.class)).reduce((ReduceFunction<Statistics> & Serializable) 
                                                    (a,b) -> { 
                                                      // The merge keeps only true positives and false
                                                      // negatives, the two counts recall needs.
                                                      Statistics c = new Statistics();
                                                      c.setNumTruePositive(a.getNumTruePositive() + b.getNumTruePositive());
                                                      c.setNumFalseNegative(a.getNumFalseNegative() + b.getNumFalseNegative());
                                                      return c; 
                                                    });

   // E.g. 30 true positives and 20 false negatives give 0.6; if there are no positive labels the
   // result is NaN.
   return (double) stats.getNumTruePositive() / (stats.getNumTruePositive() + stats.getNumFalseNegative());
  }


}
