/*
 * Wraps a Spark dataset that pairs each partition with the raw prediction bytes computed for it,
 * along with a separately set count of unique labels. getPredictionsArray is the one consumer of
 * the dataset: it pulls every byte array to the driver and joins them into one buffer.
 */
package com.ibm.snap.ml;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.List;

import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;

import scala.Tuple2;

public class DatasetWithPredictions {
    private Dataset<Tuple2<Partition, byte[]>> value;
    /**
     * Stays 0 unless the setter or the copy constructor sets it, so the dataset-only constructor
     * leaves it at 0.
     */
    private int numOfUniqueLabs;



    /**
     * With a null dataset, getPredictionsArray fails on its first call to map.
     */
    public DatasetWithPredictions(){
        value = null;
    }

    public DatasetWithPredictions(DatasetWithPredictions copy) {
        // The copy points at the same Dataset object rather than a duplicate of its rows.
        this.value = copy.value;
        this.numOfUniqueLabs = copy.numOfUniqueLabs;

    }

    public DatasetWithPredictions(Dataset<Tuple2<Partition, byte[]>> value) {

        this.value = value;
    }

    public Dataset<Tuple2<Partition, byte[]>> getValue(){
        return value;
    }

    public int getNumOfUniqueLabs() {
        return numOfUniqueLabs;
    }

    public void setNumOfUniqueLabs(int numOfUniqueLabs) {
        this.numOfUniqueLabs = numOfUniqueLabs;
    }

    /**
     * This collects every partition's prediction bytes to the driver and joins them in dataset
     * order into one array.
     */
    public byte[] getPredictionsArray() throws Exception{
        List<byte[]> out = value.map((MapFunction<Tuple2<Partition, byte[]>, byte[]> & Serializable) input -> {
            return input._2;
        }, Encoders.BINARY()).collectAsList();

        // The result length is the sum of the partition array lengths, so arrays of 80 and 40
        // bytes give 120 bytes.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
        for (byte[] b : out) {
            try {
                outputStream.write(b);
            }
            catch (Exception e) {
                // A write failure is rethrown as a bare Exception with no cause attached.
                throw new Exception();
            }
        }
        return outputStream.toByteArray();
    }
}
