/*
 * Records per-epoch training progress in three parallel lists filled together by add, so index i
 * of epochs, total times and costs describes one epoch; getters return the internal lists
 * themselves.
 */
package com.ibm.snap.ml;

import java.util.ArrayList;
import java.util.List;

public class TrainingHistory { 
	
	private List<Double> trainCost;
	private List<Double> totTime;	// total time
	private List<Integer> epochs = new ArrayList<>();

	public TrainingHistory(){
		this.totTime   = new ArrayList<>();
		this.trainCost = new ArrayList<>();
	}


	/**
	 * Appending to all three lists at once keeps their lengths equal, unless a caller changes a
	 * returned list.
	 */
	public void add( int epoch, double totTime, double trainCost  ){
		this.epochs.add(epoch);
		this.totTime.add(totTime);
		this.trainCost.add(trainCost);
	}
	public List<Double> getTrainCost(){
		return this.trainCost;
	}

	public List<Double> getTotTime() {
		return this.totTime;
	}
	public List<Integer> getEpochs() {
		return this.epochs;
	}
}
