/*
 * Configures and runs linear regression on the native solver, extending the Cocoa base class.
 * Fluent setters store the solver options. initSolver broadcasts those options and builds one
 * native Solver per partition, on the executor that loaded that partition, with a device id paired
 * to each partition. predict broadcasts the first stored weight vector and maps each partition to
 * a byte array of predictions. maxIter, useGpu, verbose, tol, return_training_code and weights are
 * inherited fields that this class reads and sets.
 */
package com.ibm.snap.ml;

import java.io.Serializable;

import org.apache.spark.SparkEnv;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;

import scala.Tuple2;

public class LinearRegression extends Cocoa {
    /**
     * Held as a float because the native solver takes a float lambda.
     */
    private float regParam = 1.0f;
    private boolean dual = true;
    private boolean balanced = false;
    private int n_threads = 1;
    private int gpuMemLimit = 0;
    private String penalty = "l2";

    public int getGpuMemLimit() {
        return this.gpuMemLimit;
    }

    public int getNThreads() {
        return this.n_threads;
    }

    public boolean getBalanced() {
        return this.balanced;
    }

    public boolean getDual() {
        return this.dual;
    }

    public float getRegParam() {
        return this.regParam;
    }

    public int getMaxIter() {
        return this.maxIter;
    }

    public boolean getUseGpu() {
        return this.useGpu;
    }

    public boolean getVerbose() {
        return this.verbose;
    }

    public String getPenalty() {
        return this.penalty;
    }

    public double getTol() {
        return this.tol;
    }

    public int getReturnTrainingCode() {
        return this.return_training_code;
    }

    public LinearRegression setGpuMemLimit(int x) {
        this.gpuMemLimit = x;
        return this;
    }

    public LinearRegression setNThreads(int x) throws Exception {
        this.n_threads = x;

        return this;
    }

    public LinearRegression setBalanced(boolean x) {
        this.balanced = x;

        return this;
    }

    public LinearRegression setDual(boolean x) {
        this.dual = x;

        return this;
    }

    public LinearRegression setMaxIter(int x) {
        this.maxIter = x;

        return this;
    }

    /**
     * Enabling the GPU sets 32 threads and disabling it sets 1, overwriting any earlier
     * setNThreads, so call setNThreads afterwards to keep a custom count.
     */
    public LinearRegression setUseGpu(boolean x) {
        if (x)
            n_threads = 32;
        else
            n_threads = 1;

        this.useGpu = x;

        return this;
    }

    /**
     * The double is narrowed to float, so any precision beyond a float's is lost.
     */
    public LinearRegression setRegParam(double x) {
        regParam = (float)x;
        return this;
    }

    public LinearRegression setVerbose(boolean x) {
        this.verbose = x;

        return this;
    }

    public LinearRegression setPenalty(String x) {
        this.penalty = x;

        return this;
    }

    public LinearRegression setTol(double x) {
        this.tol = x;

        return this;
    }


    public LinearRegression setReturnTrainingCode(int x) {
        this.return_training_code = x;

        return this;
    }


    /**
     * Each option is broadcast, so executors see the values held when initSolver was called, not
     * later setter changes.
     */
    protected Dataset<Solver> initSolver(Dataset<Tuple2<Partition, Integer>> dataWithDeviceId, float sigma) {
        JavaSparkContext context = JavaSparkContext.fromSparkContext(dataWithDeviceId.sparkSession().sparkContext());

        Broadcast<Float> regParam_bc = context.broadcast(regParam);
        Broadcast<Float> sigma_bc = context.broadcast(sigma);
        Broadcast<Boolean> useGpu_bc = context.broadcast(useGpu);
        Broadcast<Boolean> dual_bc = context.broadcast(dual);
        Broadcast<Boolean> balanced_bc = context.broadcast(balanced);
        Broadcast<Integer> n_threads_bc = context.broadcast(n_threads);
        Broadcast<Integer> gpuMemLimit_bc = context.broadcast(gpuMemLimit);
        Broadcast<String> penalty_bc = context.broadcast(penalty);
        Broadcast<Double> tol_bc = context.broadcast(tol);

        // input._2 is passed through as the native solver's deviceId.
        Dataset<Solver> solver = dataWithDeviceId.map((MapFunction<Tuple2<Partition, Integer>, Solver> & Serializable) input -> {
            // DatasetReader.load recorded the partition's execID on the executor that built it. If
            // Spark schedules this task on another executor, the map throws instead of building a
            // solver there.
            if (!(input._1.getExecID().equals(SparkEnv.get().executorId())))
                throw new RuntimeException("Partition got wrongly assigned to this Executor, Expected: " + input._1.getExecID() + " Got:" + SparkEnv.get().executorId());
            Solver y = new Solver();

            JniWrapper.createLinearRegressionSolver(input._1, dual_bc.value(), regParam_bc.value(), balanced_bc.value(),
                                                    sigma_bc.value(), y, useGpu_bc.value(), n_threads_bc.value(), gpuMemLimit_bc.value(),
                                                    penalty_bc.value(), tol_bc.value(), input._2);
            // The solver is tagged with its executor, the same way the partition was.
            y.setExecID(SparkEnv.get().executorId());

            return y;
        }, Encoders.bean(Solver.class)).cache();

        // The Dataset is cached, so later actions reuse these solvers instead of creating new
        // ones.
        return solver;
    }

    public DatasetWithPredictions predict(Dataset<Partition> data) {
        // The single-argument form passes 0 as the thread count.
        return predict(data, 0);
    }


    public DatasetWithPredictions predict(Dataset<Partition> data, int num_threads) {

        JavaSparkContext context = JavaSparkContext.fromSparkContext(data.sparkSession().sparkContext());

        // Only the first entry of the inherited weights list serves as the model.
        Broadcast<byte[]> weights_bc = context.broadcast(this.weights.get(0));
        Broadcast<Integer> num_threads_bc = context.broadcast(num_threads);

        // The mapped Dataset is not cached, so predictions are computed again each time it is
        // consumed.
        DatasetWithPredictions predictions =  new DatasetWithPredictions(data.map((MapFunction<Partition, Tuple2<Partition, byte[]>> & Serializable) x -> {
            byte[] y = weights_bc.value();
            int this_num_pt = JniWrapper.getNumPt(x);
            // Eight bytes per point: a partition of 1000 points gets an 8000-byte array.
            byte[] z = new byte[8 * this_num_pt];

            // The parameter count is the model length divided by 8, so an 800-byte model is read
            // as 100 parameters.
            JniWrapper.getLinearPrediction(x, y, y.length / 8, z, num_threads_bc.value());


            return new Tuple2<>(x, z);
        }, Encoders.tuple(Encoders.bean(Partition.class), Encoders.BINARY())) );

        return  predictions;
    }
}
