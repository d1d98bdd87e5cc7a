/*
 * Bean pairing a long handle with the ID of the executor where initSolver built it.
 */
package com.ibm.snap.ml;

import java.io.Serializable;

public class Solver implements Serializable {

  private long ptr;
  private String execID;

  public String getExecID() { return execID; } 
  public void setExecID(String x) { execID = x; }

  public long getPtr() { return ptr; }
  public void setPtr(long x) { ptr = x; }
}
