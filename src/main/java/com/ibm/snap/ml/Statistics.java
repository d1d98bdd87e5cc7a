/*
 * Confusion-matrix counts for one partition or for merged partitions, filled by a native call and
 * summed in Metrics; Spark encodes it as a bean, so each field needs its getter and setter.
 */
package com.ibm.snap.ml;

import java.io.Serializable;

public class Statistics implements Serializable {

  private int numTruePositive;
  private int numFalsePositive;
  private int numTrueNegative;
  private int numFalseNegative;

  public int getNumTruePositive() { return numTruePositive; }
  public void setNumTruePositive(int x) { numTruePositive = x; }
  
  public int getNumFalsePositive() { return numFalsePositive; }
  public void setNumFalsePositive(int x) { numFalsePositive = x; }
  
  public int getNumTrueNegative() { return numTrueNegative; }
  public void setNumTrueNegative(int x) { numTrueNegative = x; }
  
  public int getNumFalseNegative() { return numFalseNegative; }
  public void setNumFalseNegative(int x) { numFalseNegative = x; }

}
