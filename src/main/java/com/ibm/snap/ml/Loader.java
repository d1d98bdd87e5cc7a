/*
 * Serializable bean of a long ptr and an int type, filled by native loadData and passed to later
 * JNI calls; its accessors let Encoders.bean carry it.
 */
package com.ibm.snap.ml;

import java.io.Serializable;

public class Loader implements Serializable {
    private long ptr;
    private int type;

    public long getPtr()
    {
        return this.ptr;
    }

    public void setPtr(long ptr)
    {
        this.ptr = ptr;
    }

    public int getType()
    {
        return this.type;
    }

    public void setType(int type)
    {
        this.type = type;
    }
}
