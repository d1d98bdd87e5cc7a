package com.ibm.snap.ml;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.spark.SparkEnv;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.ForeachFunction;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.api.java.function.ReduceFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;

import scala.Tuple2;

/**
 * @ingroup ml
 * @brief Snap Machine Learning.
 * 
 *        Base class for the distributed model implementations of Snap Machine Learning.
 *        The following models are handled here.
 * 		  <ul>
 *   		  <li> logistic regression </li>
 *   		  <li> support vector machines </li>
 *   		  <li> linear regression </li>
 * 		  </ul>
 */

public abstract class Cocoa {

	/**
	 * Each entry holds num_ft_ values of 8 bytes each.
	 */
	protected List<byte[]> weights = null; //List of learned model parameter vectors. In case of OVR training, there will be one vector per class.

	protected int maxIter = 1000;
	protected boolean useGpu = false;
	protected boolean verbose = false;
	protected double tol = 0.001;
	protected int return_training_code = 0;

	/**
	 * A type that is none of the three listed keeps the previous value, which defaults to false.
	 */
	protected boolean isRegression; //set in fit() from this instance's type
	
	protected int numOfUniqueLabs; //will be set on training
	/**
	 * Set and used only for classification, and it stays null until a classifier has been fitted.
	 */
	Set<Float> uniqueLabsSet = null; //will be set on training

	/**
	 * @ingroup ml
	 * @brief Train a classification / regression model.
	 * 
	 * This function trains classification or regression models using a coordinate descent scheme.  @n 
	 * The method will be automatically determined from this instance's type.  @n 
	 * The following models are handled. @n 
	 * <ul>
	 *   <li> logistic regression </li>
	 *   <li> support vector machines </li>
	 *   <li> linear regression </li>
	 * </ul>
	 * 
	 * For classification, the method will determine the number of unique labels in the data and execute a
	 * binary classification (exactly 2 unique labels) or otherwise a one-vs-rest multiclass classification. @n 
	 * 
	 * @note In case of one-vs-rest multiclass classification, the labels of the data will be modified inplace
	 * and restored after each binary classifier.
	 * 
	 * @return This function will return a list of TrainingHistory objects, where each element contains information about the training progress of a binary classifier. @n 
	 * In case of binary classification or regression, the list will only contain one object. @n 
	 * In case of multiclass classification (via a one-vs-rest scheme), the list will contain one element for each unique class in the dataset. @n 
	 */
	public List<TrainingHistory> fit(Dataset<Partition> data){
		
		if(this instanceof LogisticRegression || this instanceof SupportVectorMachine)
			isRegression = false;
		else if (this instanceof LinearRegression)
			isRegression = true;
		
		JavaSparkContext context = JavaSparkContext.fromSparkContext(data.sparkSession().sparkContext());
		// The partition count is passed to initSolver as sigma, e.g. 8 partitions give sigma =
		// 8.0f.
		final float sigma = data.rdd().getNumPartitions();

		final Broadcast<Boolean> useGpu_bc = context.broadcast(useGpu);
		
		if (useGpu){
			// These are two separate Spark actions, so every executor has emptied the lock
			// directory before any partition writes its lock file in the next pass.
			data.foreach((ForeachFunction<Partition> & Serializable) partition -> {
				// The lock directory is keyed by this dataset's RDD id, so fits on datasets with
				// different ids use different directories.
				String path = "/tmp/" + data.rdd().id();
				File directory = new File(path);
				directory.mkdir();
				
				JniWrapper.clearLocks(path); //make sure dir is empty
			});
			
			data.foreach((ForeachFunction<Partition> & Serializable) partition -> {
				int partition_id = JniWrapper.getPartitionId(partition);
				String path = "/tmp/" + data.rdd().id();
				
				JniWrapper.writeLocks(path, partition_id);
				
				// The hook removes the lock files if the executor JVM exits before the cleanup at
				// the end of training.
				ClearLocksThread.addHook(data.rdd().id());	//set a ShutdownHook to clean lock files
			});
		}

		
		// Each partition is paired with the device id it acquires. Caching lets later jobs built
		// on these pairs reuse them instead of re-running the lock acquisition, as long as the
		// cache holds.
		Dataset<Tuple2<Partition, Integer>> dataWithDeviceId = data.map((MapFunction<Partition, Tuple2<Partition, Integer>> & Serializable) partition -> {

			// Each partition is bound to the executor named in it, and every task here checks that
			// it runs on that executor.
			if(!partition.getExecID().equals(SparkEnv.get().executorId()))
				throw new RuntimeException("Partition got wrongly assigned to this Executor, Expected: " + partition.getExecID() + " Got: " + SparkEnv.get().executorId());
			
			// The device id stays -1 when the GPU is not used.
			int deviceId = -1;
			
			if(useGpu_bc.value()){
				int partition_id = JniWrapper.getPartitionId(partition);
				String path = "/tmp/" + data.rdd().id();
				
				deviceId = JniWrapper.acquireLocks(path, partition_id); //get device ID
			}

			return new Tuple2<Partition, Integer>(partition, deviceId);
		} , Encoders.tuple(Encoders.bean(Partition.class), Encoders.INT())).cache();
		
		
		if(!isRegression){
			// Each partition returns its unique labels as floats packed into 4 bytes each.
			byte[] unique_labs = data.map((MapFunction<Partition, byte[]> & Serializable) partition -> {
				if(!partition.getExecID().equals(SparkEnv.get().executorId()))
					throw new RuntimeException("Partition got wrongly assigned to this Executor, Expected: " + partition.getExecID() + " Got: " + SparkEnv.get().executorId());
				
				float[] labs = JniWrapper.getUniqueLabs(partition);
				
				ByteBuffer byteBuffer = ByteBuffer.allocate(labs.length * 4); 
				FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
				floatBuffer.put(labs, 0, labs.length);
				
				return byteBuffer.array();
			} , Encoders.BINARY()).reduce((ReduceFunction<byte[]> & Serializable) (a, b) -> { //concatenate; duplicates are removed by the set below
			
				int c_len = a.length + b.length;
				byte[] c = new byte[c_len];
				
				for(int i = 0; i<a.length; i++)
					c[i] = a[i];
				for(int i = 0; i<b.length; i++)
					c[a.length+i] = b[i];
				
				return c;
			});
			
			// Dividing by 4 turns bytes back into floats, and both sides use ByteBuffer's default
			// byte order. For example, partitions with labels {0,1} and {1,2} give 16 bytes, which
			// decode to 4 floats and a set of {0,1,2} with 3 labels.
			float[] unique_labs_ = new float[unique_labs.length / 4];
			FloatBuffer buffer = ByteBuffer.wrap(unique_labs).asFloatBuffer();
	    	buffer.get(unique_labs_);
	    	// The set keeps first-seen order, which fixes the order of the one-vs-rest models in
	    	// weights and histories and the order returned by getTrainUniqueLabs.
	    	uniqueLabsSet = new LinkedHashSet<Float> ();
	    	for (float l : unique_labs_)
	    		uniqueLabsSet.add(l);
	    	numOfUniqueLabs = uniqueLabsSet.size();
		}
		


		List<TrainingHistory> histories = new ArrayList<TrainingHistory>();
		

		double totTime = 0;
		double trainCost = 0;
		
		weights = new ArrayList<byte[]>();

		// Any label count other than exactly 2, including 1, goes through one-vs-rest.
		if ( (numOfUniqueLabs != 2) && (!isRegression) ){ //in case of more than two labels and classification -> One-vs-rest training
			
			for (Float label : uniqueLabsSet){ //one-vs-rest, excute a binary classification for each label value
			

				TrainingHistory history = new TrainingHistory();
				totTime = 0; //each classifier's history counts its own time
				
				// This changes partition labels in place. restoreLabs must run before the next
				// label is binarized, or each later classifier would start from already binarized
				// labels.
				data.foreach((ForeachFunction<Partition> & Serializable) partition -> JniWrapper.setLabs(partition, label)); //binarize labels against the current target label
				
				
				// Positives and negatives are counted over all partitions and broadcast, so every
				// partition sees the global totals rather than its own counts.
				final int numPos = data.map((MapFunction<Partition, Integer> & Serializable) partition -> JniWrapper.getNumPos(partition),Encoders.INT()).reduce((ReduceFunction<Integer> & Serializable) (a, b) -> a + b);
				final int numNeg = data.map((MapFunction<Partition, Integer> & Serializable) partition -> JniWrapper.getNumNeg(partition),Encoders.INT()).reduce((ReduceFunction<Integer> & Serializable) (a, b) -> a + b);
				
				final Broadcast<Integer> numPos_bc = context.broadcast(numPos);
				final Broadcast<Integer> numNeg_bc = context.broadcast(numNeg);
				
				data.foreach((ForeachFunction<Partition> & Serializable) partition -> {
					JniWrapper.setNumPos(partition, numPos_bc.value());
					JniWrapper.setNumNeg(partition, numNeg_bc.value());
				});
				
				
				long startTime = System.currentTimeMillis();
				
				
				
				Dataset<Solver> solver = initSolver(dataWithDeviceId, sigma);

				// Only the first worker's value is read, so all workers are expected to report the
				// same shared length.
				final int dim = solver.map((MapFunction<Solver, Integer> & Serializable) worker -> JniWrapper.getSharedLen(worker), Encoders.INT()).takeAsList(1).get(0); //length of _w_ (shared vector used in communication)

				
				final int num_ft_ = data.map((MapFunction<Partition, Integer> & Serializable) partition -> JniWrapper.getNumFt(partition), Encoders.INT()).takeAsList(1).get(0); //length of the model vector
				
				
				
				
				// The clock is restarted, so the reported time leaves out solver setup.
				startTime = System.currentTimeMillis();
				
				byte[] vec = solver.map((MapFunction<Solver, byte[]> & Serializable) worker -> {
					// The shared vector holds dim values of 8 bytes each, e.g. dim = 100 gives 800
					// bytes.
					byte[] y = new byte[8 * dim];
					JniWrapper.initSolver(worker, y);
					return y;
				}, Encoders.BINARY()).reduce((ReduceFunction<byte[]> & Serializable) (a, b) -> {
					
					byte[] c = new byte[8 * dim];
					// The reduce adds the workers' contributions element by element into one
					// shared vector of dim values.
					JniWrapper.addVectors(dim, a, b, c);
					
					return c;
				});
				
				// Restarting the clock again leaves the initial reduce out of the epoch-0 time, so
				// that time covers only the broadcast and the local update.
				startTime = System.currentTimeMillis();

				
				final Broadcast<byte[]> vec_bc = context.broadcast(vec);
				// collectAsList is the action that forces this lazy map to run. Without an action,
				// no worker would receive the vector.
				solver.map((MapFunction<Solver, Integer> & Serializable) worker -> {
						JniWrapper.setSharedVector(worker, vec_bc.value());
						return 0;
					}, Encoders.INT()).collectAsList(); //all workers need to update their local buffers
				
	
				long stopTime = System.currentTimeMillis();
				
				totTime += (stopTime - startTime) / 1000.0;
				
				
				if (verbose || return_training_code==2){
					
					trainCost = solver.map((MapFunction<Solver, Double> & Serializable) worker -> {
						return JniWrapper.evaluateCost(worker);
					}, Encoders.DOUBLE()).reduce((ReduceFunction<Double> & Serializable) (a, b) -> a + b);
				}
				
				if (verbose)
					System.out.format("epoch: %5d, t_elap_sec: %10.2f, train_obj: %e\n", 0, totTime, trainCost);
				
				if (return_training_code==2){
					history.add(0, totTime, trainCost);
				}
				
				boolean stop = false;
				
				int epoch = 0;
				
				while (!stop) {
					
					startTime = System.currentTimeMillis();
					
					Tuple2<byte[], Boolean> tmp = solver.map((MapFunction<Solver, Tuple2<byte[], Boolean>> & Serializable) worker -> {
						byte[] y = new byte[8 * dim];
						boolean stop_partition = JniWrapper.updateModel(worker, y);
						return new Tuple2<byte[], Boolean>(y, stop_partition);
					}, Encoders.tuple(Encoders.BINARY(), Encoders.BOOLEAN())).reduce((ReduceFunction<Tuple2<byte[], Boolean>> & Serializable) (a, b) -> {
						
						byte[] c = new byte[8 * dim];
						JniWrapper.addVectors(dim, a._1, b._1, c);
						
						// Training stops only when every partition reports that it is done.
						boolean c_2 = a._2 && b._2;
						
						return new Tuple2<byte[], Boolean>(c, c_2);
					});
					
					
					vec = tmp._1;
					stop = tmp._2;

					
					
					final Broadcast<byte[]> vec_bc_ = context.broadcast(vec);
					solver.map((MapFunction<Solver, Integer> & Serializable) worker -> {
							JniWrapper.setSharedVector(worker, vec_bc_.value());
							return 0;
						}, Encoders.INT()).collectAsList(); //all workers need to update their local buffers
					
					
					
					stopTime = System.currentTimeMillis();
					
	
					totTime += (stopTime - startTime) / 1000.0;
					
					epoch++;
					
					// Epochs are counted from 1, so at most maxIter update rounds run.
					if (epoch == maxIter)
						stop = true; //stop once maxIter is reached
					
					// The cost is computed only when it will be printed or recorded. With
					// return_training_code 2 every epoch is recorded, with 1 only the final epoch
					// with its cost, and with 0 the final epoch with a cost of 0.0.
					if (verbose || return_training_code==2 || (return_training_code==1 && stop)){
						
						trainCost = solver.map((MapFunction<Solver, Double> & Serializable) worker -> {
							return JniWrapper.evaluateCost(worker);
						}, Encoders.DOUBLE()).reduce((ReduceFunction<Double> & Serializable) (a, b) -> a + b);
					}
					
					
					if (verbose)
						System.out.format("epoch: %5d, t_elap_sec: %10.2f, train_obj: %e\n", epoch, totTime, trainCost);
					
					if (return_training_code==2 || (return_training_code==1 && stop)){
						history.add(epoch, totTime, trainCost);
					}
					
					if (return_training_code==0 && stop){
						history.add(epoch, totTime, 0.0);
					}
					
				}
				
				
				// A run that reaches the tolerance exactly on epoch maxIter is also reported as
				// not attained.
				if(epoch < maxIter)
					System.out.format("[Info] Tolerance %e attained after %d epochs.\n", tol, epoch);
				else
					System.out.format("[Info] Warning : tolerance %e NOT attained after %d epochs.\n", tol, epoch);
				
				
				
				// Each worker fills its part of a model vector of num_ft_ values at 8 bytes each,
				// and the sum over workers is the full model.
				byte[] tmp_weights = solver.map((MapFunction<Solver, byte[]> & Serializable) worker -> {
					byte[] y = new byte[8 * num_ft_];
					JniWrapper.getFinalModelVector(worker, y);
					return y;
				}, Encoders.BINARY()).reduce((ReduceFunction<byte[]> & Serializable) (a, b) -> {
					
					byte[] c = new byte[8 * num_ft_];
					JniWrapper.addVectors(num_ft_, a, b, c);
					
					return c;
				});
				
				
				// The native solvers are freed only after the final model has been read out of
				// them.
				deinitSolver(solver);
				solver.unpersist();
				
				if(useGpu){ //delete lock files and remove hook
					data.foreach((ForeachFunction<Partition> & Serializable) partition -> {
						new ClearLocksThread(data.rdd().id()).run();	//clear the lock files and their directory now
						
						ClearLocksThread.removeHook(data.rdd().id());	//remove ShutdownHook
					});
				}
				
				
				// In one-vs-rest, entry i of histories and weights belongs to the i-th label in
				// the set's order.
				histories.add(history);
				weights.add(tmp_weights);
				
				
				data.foreach((ForeachFunction<Partition> & Serializable) partition -> JniWrapper.restoreLabs(partition)); //restore labels for the next binary classifier
				
				
			} //end for (label : uniqueLabsSet)
			
		}//end if((numOfUniqueLabs != 2) && (isRegression == false))
		else{// here either binary classification or regression
			
			// This branch trains a single model, either a binary classifier or a regression, so
			// histories and weights each get exactly one entry.
			TrainingHistory history = new TrainingHistory();
			
			
			long startTime = System.currentTimeMillis();
			
			Dataset<Solver> solver = initSolver(dataWithDeviceId, sigma);

			
			final int dim = solver.map((MapFunction<Solver, Integer> & Serializable) worker -> {
				
				if(!worker.getExecID().equals(SparkEnv.get().executorId()))
					throw new RuntimeException("Partition got wrongly assigned to this Executor, Expected: " + worker.getExecID() + " Got: " + SparkEnv.get().executorId());
				
				return JniWrapper.getSharedLen(worker);
			} , Encoders.INT()).takeAsList(1).get(0); //length of _w_ (shared vector used in communication)
			
			
			final int num_ft_ = data.map((MapFunction<Partition, Integer> & Serializable) partition -> {
				
				if(!partition.getExecID().equals(SparkEnv.get().executorId()))
					throw new RuntimeException("Partition got wrongly assigned to this Executor, Expected: " + partition.getExecID() + " Got: " + SparkEnv.get().executorId());
				
				return JniWrapper.getNumFt(partition);
			} , Encoders.INT()).takeAsList(1).get(0); //length of the model vector
			
			
			
			startTime = System.currentTimeMillis();
			
			byte[] vec = solver.map((MapFunction<Solver, byte[]> & Serializable) worker -> {
				
				if(!worker.getExecID().equals(SparkEnv.get().executorId()))
					throw new RuntimeException("Partition got wrongly assigned to this Executor, Expected: " + worker.getExecID() + " Got: " + SparkEnv.get().executorId());
				
				byte[] y = new byte[8 * dim];
				JniWrapper.initSolver(worker, y);
				return y;
			}, Encoders.BINARY()).reduce((ReduceFunction<byte[]> & Serializable) (a, b) -> {
				
				byte[] c = new byte[8 * dim];
				JniWrapper.addVectors(dim, a, b, c);
				
				return c;
			});
			
			startTime = System.currentTimeMillis();

			
			final Broadcast<byte[]> vec_bc = context.broadcast(vec);
			solver.map((MapFunction<Solver, Integer> & Serializable) worker -> {
					
					if(!worker.getExecID().equals(SparkEnv.get().executorId()))
						throw new RuntimeException("Partition got wrongly assigned to this Executor, Expected: " + worker.getExecID() + " Got: " + SparkEnv.get().executorId());
					
					JniWrapper.setSharedVector(worker, vec_bc.value());
					return 0;
				}, Encoders.INT()).collectAsList(); //all workers need to update their local buffers
			

			long stopTime = System.currentTimeMillis();
			
			totTime += (stopTime - startTime) / 1000.0;
			
			
			if (verbose || return_training_code==2){
				
				trainCost = solver.map((MapFunction<Solver, Double> & Serializable) worker -> {
					
					if(!worker.getExecID().equals(SparkEnv.get().executorId()))
						throw new RuntimeException("Partition got wrongly assigned to this Executor, Expected: " + worker.getExecID() + " Got: " + SparkEnv.get().executorId());
					
					return JniWrapper.evaluateCost(worker);
				}, Encoders.DOUBLE()).reduce((ReduceFunction<Double> & Serializable) (a, b) -> a + b);
			}
			
			if (verbose)
				System.out.format("epoch: %5d, t_elap_sec: %10.2f, train_obj: %e\n", 0, totTime, trainCost);
			
			if (return_training_code==2){
				history.add(0, totTime, trainCost);
			}
			
			boolean stop = false;
			
			int epoch = 0;
			
			while (!stop) {
				
				startTime = System.currentTimeMillis();
				
				Tuple2<byte[], Boolean> tmp = solver.map((MapFunction<Solver, Tuple2<byte[], Boolean>> & Serializable) worker -> {
					
					if(!worker.getExecID().equals(SparkEnv.get().executorId()))
						throw new RuntimeException("Partition got wrongly assigned to this Executor, Expected: " + worker.getExecID() + " Got: " + SparkEnv.get().executorId());
					
					byte[] y = new byte[8 * dim];
					boolean stop_partition = JniWrapper.updateModel(worker, y);
					return new Tuple2<byte[], Boolean>(y, stop_partition);
				}, Encoders.tuple(Encoders.BINARY(), Encoders.BOOLEAN())).reduce((ReduceFunction<Tuple2<byte[], Boolean>> & Serializable) (a, b) -> {
					
					byte[] c = new byte[8 * dim];
					JniWrapper.addVectors(dim, a._1, b._1, c);
					
					boolean c_2 = a._2 && b._2;
					
					return new Tuple2<byte[], Boolean>(c, c_2);
				});
				
				
				vec = tmp._1;
				stop = tmp._2;
				
				
				final Broadcast<byte[]> vec_bc_ = context.broadcast(vec);
				solver.map((MapFunction<Solver, Integer> & Serializable) worker -> {
						
						if(!worker.getExecID().equals(SparkEnv.get().executorId()))
							throw new RuntimeException("Partition got wrongly assigned to this Executor, Expected: " + worker.getExecID() + " Got: " + SparkEnv.get().executorId());
						
						JniWrapper.setSharedVector(worker, vec_bc_.value());
						return 0;
					}, Encoders.INT()).collectAsList(); //all workers need to update their local buffers
				
				
				
				stopTime = System.currentTimeMillis();
				

				totTime += (stopTime - startTime) / 1000.0;
				
				epoch++;
				
				if (epoch == maxIter)
					stop = true; //stop once maxIter is reached
				
				if (verbose || return_training_code==2 || (return_training_code==1 && stop)){
					
					trainCost = solver.map((MapFunction<Solver, Double> & Serializable) worker -> {
						
						if(!worker.getExecID().equals(SparkEnv.get().executorId()))
							throw new RuntimeException("Partition got wrongly assigned to this Executor, Expected: " + worker.getExecID() + " Got: " + SparkEnv.get().executorId());
						
						return JniWrapper.evaluateCost(worker);
					}, Encoders.DOUBLE()).reduce((ReduceFunction<Double> & Serializable) (a, b) -> a + b);
				}
				
				
				if (verbose)
					System.out.format("epoch: %5d, t_elap_sec: %10.2f, train_obj: %e\n", epoch, totTime, trainCost);
				
				if (return_training_code==2 || (return_training_code==1 && stop)){
					history.add(epoch, totTime, trainCost);
				}
				
				if (return_training_code==0 && stop){
					history.add(epoch, totTime, 0.0);
				}
				
			}
			
			
			if(epoch < maxIter)
				System.out.format("[Info] Tolerance %e attained after %d epochs.\n", tol, epoch);
			else
				System.out.format("[Info] Warning : tolerance %e NOT attained after %d epochs.\n", tol, epoch);
			
			byte[] tmp_weights = solver.map((MapFunction<Solver, byte[]> & Serializable) worker -> {
				
				if(!worker.getExecID().equals(SparkEnv.get().executorId()))
					throw new RuntimeException("Partition got wrongly assigned to this Executor, Expected: " + worker.getExecID() + " Got: " + SparkEnv.get().executorId());
				
				byte[] y = new byte[8 * num_ft_];
				JniWrapper.getFinalModelVector(worker, y);
				return y;
			}, Encoders.BINARY()).reduce((ReduceFunction<byte[]> & Serializable) (a, b) -> {
				
				byte[] c = new byte[8 * num_ft_];
				JniWrapper.addVectors(num_ft_, a, b, c);
				
				return c;
			});
			
			
			deinitSolver(solver);
			solver.unpersist();
			
			if(useGpu){ //delete lock files and remove hook
				data.foreach((ForeachFunction<Partition> & Serializable) partition -> {
					new ClearLocksThread(data.rdd().id()).run();	//clear the lock files and their directory now
					
					ClearLocksThread.removeHook(data.rdd().id());	//remove ShutdownHook
				});
			}
			
			
			histories.add(history);
			weights.add(tmp_weights);
			
			
		}

		dataWithDeviceId.unpersist();
		return histories;
	}
	
	
	/**
	 * The thread count is passed through to the implementation unchanged.
	 */
	public abstract DatasetWithPredictions predict(Dataset<Partition> data, int num_threads);

	/**
	 * Builds one solver per partition from the partition, its device id (-1 without GPU) and
	 * sigma.
	 */
	protected abstract Dataset<Solver> initSolver(Dataset<Tuple2<Partition, Integer>> dataWithDeviceId, float sigma);
	
	/**
	 * collectAsList forces the lazy map to run, so every worker's native solver is actually freed.
	 */
	private void deinitSolver(Dataset<Solver> obj){
		
		obj.map((MapFunction<Solver, Integer> & Serializable) worker -> {
			
			if(!worker.getExecID().equals(SparkEnv.get().executorId()))
				throw new RuntimeException("Partition got wrongly assigned to this Executor, Expected: " + worker.getExecID() + " Got: " + SparkEnv.get().executorId());
			
			JniWrapper.freeSolver(worker);
			return 1;
		}, Encoders.INT()).collectAsList();
	}



	public List<byte[]> getWeights(){
		return weights;
	}
	
	
	/**
	 * Requires a prior classification fit, since uniqueLabsSet is null until then. Labels are
	 * widened to 8-byte doubles in set order, e.g. 3 labels give 24 bytes.
	 */
	public byte[] getTrainUniqueLabs(){
		
		double[] trainUniqueLabs = new double[uniqueLabsSet.size()];
		int i = 0;
		for (float ul : uniqueLabsSet){
			trainUniqueLabs[i++] = ul;
		}
		
		
		ByteBuffer byteBuffer = ByteBuffer.allocate(trainUniqueLabs.length * 8); 
		DoubleBuffer doubleBuffer = byteBuffer.asDoubleBuffer();
		doubleBuffer.put(trainUniqueLabs, 0, trainUniqueLabs.length);
		
		return byteBuffer.array();
	}
}
