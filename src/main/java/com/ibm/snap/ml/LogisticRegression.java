/*
 * Configures a logistic-regression model through chained setters, then builds one native solver
 * per data partition on the executor that holds it, and scores partitions with the learned
 * weights. initSolver broadcasts every hyperparameter and maps each (partition, device ID) pair to
 * a cached Solver. predict and predict_proba broadcast weights and a thread count, then map each
 * partition to a byte array of doubles with one value per point. Weights, label counts and the
 * other inherited settings come from the parent class, so prediction needs those weights to be set
 * first.
 */
package com.ibm.snap.ml;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.apache.spark.SparkEnv;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;

import scala.Tuple2;

public class LogisticRegression extends Cocoa {

  // hyperparameters
  private float regParam = 1.0f;
  private boolean dual = true;
  private boolean balanced = false;
  /**
   * Thread count handed to the native solver; setUseGpu overwrites it.
   */
  private int n_threads = 1;
  private int gpuMemLimit = 0;
  private String penalty = "l2";

  // getters
  public int getGpuMemLimit() { return gpuMemLimit; }
  public int getNThreads() { return n_threads; }
  public boolean getBalanced() { return balanced; }
  public boolean getDual() { return dual; }
  public float getRegParam() { return regParam; }
  public int getMaxIter() { return maxIter; }
  public boolean getUseGpu() { return useGpu; }
  public boolean getVerbose() { return verbose; }
  public String getPenalty() { return penalty; }
  public double getTol() { return tol; }
  public int getReturnTrainingCode() { return return_training_code; }

  // setters
  public LogisticRegression setGpuMemLimit(int x) { gpuMemLimit = x; return this; }
  public LogisticRegression setNThreads(int x) throws Exception { n_threads = x; return this; }
  public LogisticRegression setBalanced(boolean x) { balanced = x; return this; }
  public LogisticRegression setDual(boolean x) { dual = x; return this; }
  public LogisticRegression setMaxIter(int x) { maxIter = x; return this; }
  /**
   * Switching the GPU on or off resets n_threads to 32 or 1, so setNThreads must be called after
   * setUseGpu or its value is lost.
   */
  public LogisticRegression setUseGpu(boolean x) { if (x) { n_threads = 32; } else { n_threads = 1; } useGpu = x; return this; }
  public LogisticRegression setPenalty(String x) { penalty = x; return this; }
  /**
   * Narrowed to float to match the Float broadcast in initSolver, so any precision beyond float is
   * dropped.
   */
  public LogisticRegression setRegParam(double x) { regParam = (float) x; return this; }
  public LogisticRegression setVerbose(boolean x) { verbose = x; return this; }
  public LogisticRegression setTol(double x) { tol = x; return this; }
  public LogisticRegression setReturnTrainingCode(int x) { return_training_code = x; return this; }


  @Override
  protected Dataset<Solver> initSolver(Dataset<Tuple2<Partition, Integer>> dataWithDeviceId, float sigma) {

    // create broadcast variables
    JavaSparkContext context = JavaSparkContext.fromSparkContext(dataWithDeviceId.sparkSession().sparkContext());

    // Each hyperparameter is read once here on the driver and shipped to executors, so setter
    // calls made after initSolver do not reach solvers that already exist.
    final Broadcast<Float> regParam_bc           = context.broadcast(regParam);
    final Broadcast<Float> sigma_bc              = context.broadcast(sigma);
    final Broadcast<Boolean> useGpu_bc           = context.broadcast(useGpu);
    final Broadcast<Boolean> dual_bc             = context.broadcast(dual);
    final Broadcast<Boolean> balanced_bc         = context.broadcast(balanced);
    final Broadcast<Integer> n_threads_bc        = context.broadcast(n_threads);
    final Broadcast<Integer> gpuMemLimit_bc      = context.broadcast(gpuMemLimit);
    final Broadcast<String> penalty_bc           = context.broadcast(penalty);
    final Broadcast<Double> tol_bc               = context.broadcast(tol);

    // instantiate solver on each executor
    Dataset<Solver> solver = dataWithDeviceId.map((MapFunction<Tuple2<Partition,Integer>,Solver> & Serializable) x -> {

      // check if the partitions originate from this executor
      if (!x._1.getExecID().equals(SparkEnv.get().executorId())) {
        // A Partition records the executor it came from; if Spark schedules it elsewhere the map
        // fails here, so the native call only sees partitions that belong to its own executor.
        throw new RuntimeException("Partition got wrongly assigned to this Executor, Expected: " + 
                                   x._1.getExecID() + " Got:" + SparkEnv.get().executorId());
      }
      
      // native call to instantiate a solver
      Solver y = new Solver();
      // y is filled in place by the native call, which also receives x._2, the device ID paired
      // with this partition.
      JniWrapper.createLogisticRegressionSolver(x._1, dual_bc.value(), regParam_bc.value(), balanced_bc.value(),
                                                sigma_bc.value(), y, useGpu_bc.value(), n_threads_bc.value(), 
        	                                gpuMemLimit_bc.value(), penalty_bc.value(), tol_bc.value(), x._2);
      // Tag the solver with the executor that built it, matching the check made on the partition
      // above.
      y.setExecID(SparkEnv.get().executorId());

      return y;

    }, Encoders.bean(Solver.class)).cache();

    // The map is lazy and ends in cache(), so solvers are built at the first action, and later
    // actions reuse the stored rows instead of rerunning the map and calling the native
    // constructor again.
    return solver;
  }

  /**
   * Delegates with num_threads 0, a value passed unchanged to the native calls.
   */
  public DatasetWithPredictions predict(Dataset<Partition> data) { return predict(data, 0); }

  @Override
  public DatasetWithPredictions predict(Dataset<Partition> data, int num_threads) {

    JavaSparkContext context = JavaSparkContext.fromSparkContext(data.sparkSession().sparkContext());

    // binary case
    if (this.numOfUniqueLabs == 2) {

      // The binary case uses only the first weight vector; y.length / 8 below turns its byte
      // length into a count of doubles, e.g. 80 bytes gives 10 weights.
      final Broadcast<byte[]> weights_bc  = context.broadcast(weights.get(0));  
      final Broadcast<Integer> num_threads_bc  = context.broadcast(num_threads);
      DatasetWithPredictions predictions = new DatasetWithPredictions(data.map((MapFunction<Partition,Tuple2<Partition,byte[]>> & Serializable) x -> {

        byte[] y = weights_bc.value();

        // get predictions
        int this_num_pt = JniWrapper.getNumPt(x); // native call 
        // One 8-byte double per point, e.g. 1000 points need 8000 bytes.
        byte[] z = new byte[this_num_pt * 8]; // double type only
        JniWrapper.getLinearClassification(x, y, y.length / 8, z, num_threads_bc.value()); // native call 

        return new Tuple2<>(x, z);
      }, Encoders.tuple(Encoders.bean(Partition.class), Encoders.BINARY())));

      predictions.setNumOfUniqueLabs(numOfUniqueLabs); // keep track of number of labels
      return predictions;

    }

    // multi-class case
    final Broadcast<Set<Float>> uniqueLabsSet_bc  = context.broadcast(uniqueLabsSet); 
    // Weights are picked by loop position, so the list order must match the iteration order of
    // uniqueLabsSet: the k-th label visited uses weights.get(k).
    final Broadcast<List<byte[]>> weights_bc      = context.broadcast(weights);  
    final Broadcast<Integer> num_threads_bc       = context.broadcast(num_threads);  
    DatasetWithPredictions predictions = new DatasetWithPredictions(data.map((MapFunction<Partition,Tuple2<Partition,byte[]>> & Serializable) x -> {

      int this_num_pt = JniWrapper.getNumPt(x); // native call
      // best_prob and best_pred live outside the label loop, and getMcPredictions receives them
      // with each label's probabilities, so they carry state from one label to the next.
      byte[] best_prob = new byte[this_num_pt * 8];
      byte[] best_pred = new byte[this_num_pt * 8];

      int cnt = 0;
      for (Float label : uniqueLabsSet_bc.value()) {

        byte[] y = weights_bc.value().get(cnt);

        // get predictions
        byte[] prob = new byte[this_num_pt * 8]; // double type only
        JniWrapper.getLogisticProbabilities(x, y, y.length / 8, prob, num_threads_bc.value()); // native call
        JniWrapper.getMcPredictions(this_num_pt, prob, best_prob, best_pred, label);

        cnt += 1;
      }

      // Only the predicted labels leave the map; best_prob is discarded.
      return new Tuple2<>(x, best_pred);

    }, Encoders.tuple(Encoders.bean(Partition.class), Encoders.BINARY())));

    predictions.setNumOfUniqueLabs(numOfUniqueLabs); // keep track of number of labels
    return predictions;
  }


  public DatasetWithPredictions predict_proba(Dataset<Partition> data) {
    return predict_proba(data, 0);
  }

  public DatasetWithPredictions predict_proba(Dataset<Partition> data, int num_threads) {

    JavaSparkContext context = JavaSparkContext.fromSparkContext(data.sparkSession().sparkContext());

    // Always scores against the first weight vector, whatever the label count; there is no
    // multi-class branch here.
    final Broadcast<byte[]> weights_bc  = context.broadcast(weights.get(0));
    final Broadcast<Integer> num_threads_bc = context.broadcast(num_threads);

    DatasetWithPredictions predictions = new DatasetWithPredictions(data.map((MapFunction<Partition,Tuple2<Partition,byte[]>> & Serializable) x -> {

      byte[] y = weights_bc.value();

      // get predictions
      int this_num_pt = JniWrapper.getNumPt(x); // native call
      byte[] z = new byte[this_num_pt * 8]; // double type only
      JniWrapper.getLogisticProbabilities(x, y, y.length / 8, z, num_threads_bc.value()); // native call 

      return new Tuple2<>(x, z);
    }, Encoders.tuple(Encoders.bean(Partition.class), Encoders.BINARY())));

    return predictions;
  }

}
