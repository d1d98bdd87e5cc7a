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

/**
 * Snap ML linear support vector machines.
 * <b>General Parameters</b>
 * <br>* maxIter: Maximum number of passes over the data
 * <br>* useGpu: train the model on the GPU
 * <br>* nThreads: number of CPU threads (default =1)
 * <br>* regParam: regularization (l2) penalty parameter (default =1.0)
 * <br>* verbose: verbose mode
 * <br>* tol: threshold used as a (per-sample) stopping criterion for the dual optimization problem
 * <br>* returnTrainingCode: if model should return the training code
 * <br><b>Local Parameters (advanced)</b>
 * <br>* balanced: Set to true if you want to allow different penalty for the positive and negative samples (default =false)
 * <br>* dual: solve the primal or dual problem (default = true)
 * <br>* gpuMemLimit: define GPU memory limit (default = 0)
 */

@SuppressWarnings("serial")
public class SupportVectorMachine extends Cocoa{
	private float regParam       = 1.0f;
	private boolean dual = true;
	private boolean balanced = false;
	private int n_threads = 1;
	private int gpuMemLimit = 0;



	public int getGpuMemLimit() {
		return this.gpuMemLimit;
	}
	
	public int getNThreads(){
		return this.n_threads;
	}
	
	public boolean getBalanced(){
		return this.balanced;
	}

	public boolean getDual(){
		return this.dual;
	}

	public float getRegParam(){
		return this.regParam;
	}

	public int getMaxIter(){
		return this.maxIter;
	}

	public boolean getUseGpu() {
		return this.useGpu;
	}

	public boolean getVerbose() {
		return verbose;
	}

	public double getTol() {
		return tol;
	}

	public int getReturnTrainingCode() {
		return return_training_code;
	}
	public SupportVectorMachine setGpuMemLimit(int x ){
		gpuMemLimit = x;
		return this;
	}

	public SupportVectorMachine setNThreads( int x ) throws Exception{
		n_threads = x;
		return this;
	}

	public SupportVectorMachine setBalanced( boolean x ){
		balanced = x;
		return this;
	}

	public SupportVectorMachine setDual( boolean x ){
		dual = x;
		return this;
	}

	public SupportVectorMachine setMaxIter( int x ){
		maxIter = x;
		return this;
	}
	
	public SupportVectorMachine setUseGpu( boolean x) {
		// switching the device also resets the thread count
		if(x) n_threads = 32;
		else n_threads = 1;
		useGpu = x;
		return this;
	}

	public SupportVectorMachine setRegParam( double x ){
		// The value is narrowed to float, so precision beyond float is lost before it reaches the
		// solver.
		regParam = (float)x;
		return this;
	}

	public SupportVectorMachine setVerbose( boolean x ){
		verbose = x;
		return this;
	}

	public SupportVectorMachine setTol( double x ){
		tol = x;
		return this;
	}
	
	public SupportVectorMachine setReturnTrainingCode( int x) {
		return_training_code = x;
		return this;
	}

	@Override
	protected Dataset<Solver> initSolver(Dataset<Tuple2<Partition,Integer>> dataWithDeviceId , float sigma ){		

		// Each setting is broadcast once per call, so setter changes made after this point do not
		// reach the solvers built here.
		JavaSparkContext jsc = JavaSparkContext.fromSparkContext(dataWithDeviceId.sparkSession().sparkContext());		
		final Broadcast<Float> regParam_bc              = jsc.broadcast(this.regParam);
		final Broadcast<Float> sigma_bc                 = jsc.broadcast(sigma);
		final Broadcast<Boolean> useGpu_bc              = jsc.broadcast(this.useGpu);
		final Broadcast<Boolean> dual_bc                = jsc.broadcast(this.dual);
		final Broadcast<Boolean> balanced_bc            = jsc.broadcast(this.balanced);
		final Broadcast<Integer> n_threads_bc           = jsc.broadcast(this.n_threads);
		final Broadcast<Integer> gpuMemLimit_bc         = jsc.broadcast(this.gpuMemLimit);
		final Broadcast<Double> tol_bc                  = jsc.broadcast(this.tol);
		
		Dataset<Solver>  solver = 
				dataWithDeviceId.map(

						(MapFunction<Tuple2<Partition,Integer>,Solver> & Serializable) (Tuple2<Partition,Integer> x)
						->{  
							// The native solver is built from a partition tied to one executor;
							// building it elsewhere is refused rather than silently using a
							// partition from another process.
							if( !(x._1).getExecID().equals(SparkEnv.get().executorId()) ){
								throw new RuntimeException("Partition got wrongly assigned to this Executor, Expected: "+(x._1).getExecID()+" Got:" + SparkEnv.get().executorId());
							}
							Solver y = new Solver();
							JniWrapper.createSupportVectorMachineSolver(
									x._1, 
									dual_bc.value(),
									regParam_bc.value(), 
									balanced_bc.value(),
									sigma_bc.value(),
									y,
									useGpu_bc.value(),
									n_threads_bc.value(),
									gpuMemLimit_bc.value(),
									tol_bc.value(),
									x._2);

							// The executor id is stored on the solver so later stages can check it
							// runs on the same executor that created it.
							y.setExecID(SparkEnv.get().executorId());
							return y;
						},
						Encoders.bean(Solver.class)
						).cache();


		return solver;
	}	



	// ===========================================================
	// ==================== PREDICTION ===========================
	// ===========================================================

	public DatasetWithPredictions predict(Dataset<Partition> data) {
		// A thread count of 0 is passed through unchanged to the native prediction call.
		return this.predict(data,0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public DatasetWithPredictions predict (Dataset<Partition> data, int num_threads){


		JavaSparkContext jsc = JavaSparkContext.fromSparkContext(data.sparkSession().sparkContext());		

		// With two labels a single weight vector gives the prediction directly; other label counts
		// take the one-model-per-label path below.
		if( this.numOfUniqueLabs == 2 ){ 

			final Broadcast<byte[]> weights_bc = jsc.broadcast( weights.get(0) );
			final Broadcast<Integer> num_threads_bc = jsc.broadcast(num_threads);


			DatasetWithPredictions predictions = new DatasetWithPredictions( data.map(

					(MapFunction<Partition,Tuple2<Partition,byte[]>> & Serializable ) (Partition x) ->{

						byte[] y = weights_bc.value();

						int this_num_pt = JniWrapper.getNumPt(x);// number of datapoints

						// Eight bytes per point holds one double per prediction; for 100 points
						// this is 800 bytes.
						byte[] z = new byte[8 * this_num_pt]; // these are the predictions

						// The weight count is the byte length divided by 8, so a 40-byte vector
						// means 5 weights.
						JniWrapper.getLinearClassification(x, y, y.length/8, z, num_threads_bc.value());

						return new Tuple2<Partition,byte[]>(x,z); 
					},
					Encoders.tuple( Encoders.bean(Partition.class), Encoders.BINARY() ) )
					);

			predictions.setNumOfUniqueLabs(this.numOfUniqueLabs);

			return predictions;
		}


		//==================================================
		//Multi-class. 
		//==================================================

		final Broadcast<Set<Float>>	   uniqueLabsSet_bc = jsc.broadcast(this.uniqueLabsSet);
		final Broadcast<List<byte[]>>  weights_bc       = jsc.broadcast(this.weights);
		final Broadcast<Integer> num_threads_bc = jsc.broadcast(num_threads);

		DatasetWithPredictions predictions = new DatasetWithPredictions( data.map(

				(MapFunction<Partition,Tuple2<Partition,byte[]>> & Serializable ) (Partition x) ->{

					int this_num_pt = JniWrapper.getNumPt(x);// number of points

					byte[] best_prob = new byte[ 8 * this_num_pt ]; // these are the probabilites of the prediction

					byte[] best_pred = new byte[ 8 * this_num_pt ]; // these are the predictions

					int cnt = 0; //counting the models.

					// Weights are fetched by position while labels come from iterating the set, so
					// the set's iteration order must match the order in which the weights list was
					// filled.
					for( Float label : uniqueLabsSet_bc.value()  ){

						// cnt is locked by the index of the label. 
						byte[] y = weights_bc.value().get(cnt);

						byte[] prob = new byte[8 * this_num_pt ];

						JniWrapper.getLogisticProbabilities(x, y, y.length/8, prob, num_threads_bc.value());
						// Each pass compares this label's probabilities with the best so far and
						// keeps the higher one with its label in best_prob and best_pred.
						JniWrapper.getMcPredictions( this_num_pt, prob, best_prob, best_pred, label );
						cnt++;
					}

					// Only the best label per point is returned; the winning probabilities in
					// best_prob are dropped.
					return new Tuple2< Partition, byte[] >(x,best_pred);
				},
				Encoders.tuple(  Encoders.bean( Partition.class ), Encoders.BINARY() ) 
				)
				);


		predictions.setNumOfUniqueLabs(this.numOfUniqueLabs);

		return predictions;
	}


}
