package com.ibm.snap.ml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.spark.sql.Row;
import org.xerial.snappy.OSInfo;

import scala.collection.Iterator;

public class JniWrapper {

    /* Load shared library */
    static {
        String snapNativeLibraryPath  = "/native/" + OSInfo.getNativeLibFolderPathForCurrentOS();
        try {

            String path = snapNativeLibraryPath + "/libsnap.so";
            // The library is looked up on the classpath under a folder chosen for the current OS
            // and architecture; if it is absent, the stream is null and the read below throws.
            InputStream in = JniWrapper.class.getResourceAsStream(path);
                        
            // System.load needs a real file path, so the packaged library is copied out of the jar
            // into a temporary file first.
            File fileOut = File.createTempFile("libsnap", ".so");
            OutputStream out = new FileOutputStream(fileOut);
      
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            int len = in.read(buffer);
            while (len != -1) {
                out.write(buffer, 0, len);
                len = in.read(buffer);
            }
            in.close();
            // The output is closed before loading so the whole library is written to the file.
            out.close();
            // Only an IOException is caught and printed; if loading fails, the class still
            // initializes and the first native call fails instead.
            System.load(fileOut.getAbsolutePath());
            // The temporary copy is removed only when the JVM exits, so each JVM leaves one copy
            // until then.
            fileOut.deleteOnExit();
            
        } catch (IOException err) {
            err.printStackTrace();
        }
    }

    /* Setup data methods */
    public static native void createSparseLoader(Loader loader, int nodeId, long offHeapSize, int numBuckets, int numBucketsLimit, int numDevices, int maxNumDevices, int devicesOffset);

    public static native void createDenseLoader(Loader loader, int nodeId, long offHeapSize, int numBuckets, int numBucketsLimit, int numDevices, int maxNumDevices, int devicesOffset);

    public static native void clearVectors();

    public static native void appendToVectors(float[] labels, int[] idx, long nnz, float offset);

    public static native void appendToStartVector(long nnz);

    public static native void copyPartition(Partition src, Partition dst);

    public static native void mergePartitions(Loader loader, Loader parts, int numPartitions, int partId);

    public static native void loadDF(Iterator<Row> iterator, Loader loader, int numBuckets, int deviceId);

    public static native void loadData(String pathString, int part, int numThreads, Loader loader, int numP, int numFeatures, int deviceId);

    public static native void getLoaderConsistency(Loader loader, LoaderStatistics stats);

    public static native void setLoaderConsistency(Loader loader, LoaderStatistics stats);

    public static native void getPartition(Loader loader, Partition part);

    public static native void clearLocks(String pathString);

    public static native int getPartitionId(Partition part);

    public static native void writeLocks(String pathString, int node_id);

    /**
     * Takes the same path string as writeLocks and clearLocks, so all three must agree on the root
     * directory for a node.
     */
    public static native int acquireLocks(String pathString, int node_id);

    /* Solver invocation methods */
    public static native void createLinearRegressionSolver(Partition part, boolean fitIntercept, float intercept, boolean normalize, float regParam, Solver s, boolean isLasso, int maxIter, int verbose, String nodeResults, double tolerance, int deviceId);

    public static native void createLogisticRegressionSolver(Partition part, boolean fitIntercept, float intercept, boolean normalize, float regParam, Solver s, boolean isLasso, int maxIter, int verbose, String nodeResults, double tolerance, int deviceId);

    public static native void createSupportVectorMachineSolver(Partition part, boolean fitIntercept, float intercept, boolean normalize, float regParam, Solver s, boolean ignoreBeta, int maxIter, int verbose, double tolerance, int deviceId);

    public static native int getSharedLen(Solver s);

    public static native void initSolver(Solver s, byte[] vec);

    /**
     * The length is passed separately from the byte arrays, so callers must keep len within the
     * bounds of all three buffers.
     */
    public static native int addVectors(int len, byte[] v1, byte[] v2, byte[] res);

    public static native void setSharedVector(Solver s, byte[] vec);

    public static native boolean updateModel(Solver s, byte[] result);

    public static native double evaluateCost(Solver s);

    public static native void getFinalModelVector(Solver s, byte[] vec);

    /* Accessor methods for class attributes */
    public static native int getNumFt(Partition part);

    public static native int getNumPt(Partition part);

    public static native int getNumLabs(Partition part);

    public static native float[] getUniqueLabs(Partition part);

    public static native void setLabs(Partition part, float l);

    public static native void restoreLabs(Partition part);

    public static native void getMcPredictions(int labelIndex, byte[] predictions, byte[] probabilities, byte[] modelMatrix, float interceptValue);
    
    public static native int getNumPos(Partition part);

    public static native void setNumPos(Partition part, int n);

    public static native int getNumNeg(Partition part);

    public static native void setNumNeg(Partition part, int n);

    /* Inference and evaluation methods */
    public static native void freeSolver(Solver s);

    /**
     * The model and score lengths are passed explicitly alongside their arrays and must match the
     * sizes the native side expects.
     */
    public static native void getLinearPrediction(Partition part, byte[] model, int modelLen, byte[] scores, int scoresLen);

    public static native void getLinearClassification(Partition part, byte[] model, int modelLen, byte[] scores, int scoresLen);

    /**
     * Converts a raw byte buffer into doubles using the given len.
     */
    public static native double[] getDoubleArray(byte[] vec, int len);

    public static native void getLogisticProbabilities(Partition part, byte[] model, int modelLen, byte[] scores, int scoresLen);

    public static native double computeLogisticLoss(Partition part, byte[] predictions, int predictionsLen);

    public static native double computeAccuracy(Partition part, byte[] predictions, int predictionsLen, boolean round);

    public static native double computeMeanSquaredError(Partition part, byte[] predictions, int predictionsLen);

    public static native void computeClassificationStatistics(Partition part, byte[] predictions, int predictionsLen, Statistics stats);
}
