/*
 * Bean that carries one loader's counts and offsets out of native code, and carries the merged
 * totals back in, during DatasetReader.load; its accessors let Encoders.bean encode it.
 */
package com.ibm.snap.ml;

import java.io.Serializable;

public class LoaderStatistics implements Serializable {
    private int maxInd;
    private int numPt;
    private int numPos;
    private int numNeg;
    private int[] offsets;

    public int getMaxInd() {
        return this.maxInd;
    }

    public void setMaxInd(int x) {
        this.maxInd = x;
    }

    public int getNumPt() {
        return this.numPt;
    }

    public void setNumPt(int x) {
        this.numPt = x;
    }

    public int getNumPos() {
        return this.numPos;
    }

    public void setNumPos(int x) {
        this.numPos = x;
    }

    public int getNumNeg() {
        return this.numNeg;
    }

    public void setNumNeg(int x) {
        this.numNeg = x;
    }

    /**
     * Returns the stored array itself, so any change the caller makes reaches this object.
     */
    public int[] getOffsets() { return this.offsets; }

    /**
     * Stores a copy of the given array, and a null argument throws NullPointerException.
     */
    public void setOffsets(int[] x) { this.offsets = x.clone(); }
}
