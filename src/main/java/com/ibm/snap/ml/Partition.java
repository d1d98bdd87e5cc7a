/*
 * Bean that Spark encodes through its accessors, pairing a long handle and an integer type with
 * the ID of the executor that holds the partition.
 */
package com.ibm.snap.ml;

import java.io.Serializable;

public class Partition implements Serializable {

  private long ptr;
  private int type;
  private String execID;

  public String getExecID() { return execID; }
  public void setExecID(String x) { execID = x; }
  
  public long getPtr() { return ptr; }
  public void setPtr(long x) { ptr = x; }

  public int getType() { return type; }
  public void setType(int x) { type = x; }

}
