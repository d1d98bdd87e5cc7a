/*
 * Declares the JNI entry points into the bundled native library and loads that library when the
 * class is first initialised. The natives cover data loading and merging, partition queries and
 * label edits, and solver creation and model updates. They also cover predictions, metrics and
 * on-disk locks. Loaders, partitions and solvers cross the boundary as Java beans that native code
 * reads and fills, and model and prediction vectors cross as byte arrays. Every native call
 * depends on the static initializer having loaded the library first.
 */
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
    /**
     * createSparseLoader and createDenseLoader take the same arguments and fill the given Loader;
     * numFt is a long while numPt is an int.
     */
    public native static void createSparseLoader(Loader l,
                                                 int numPt,
                                                 long numFt,
                                                 int numPartitions,
                                                 int partitionId,
                                                 int transposed,
                                                 int numCond,
                                                 int prefetchDepth);

    public native static void createDenseLoader(Loader l,
                                                int numPt,
                                                long numFt,
                                                int numPartitions,
                                                int partitionId,
                                                int transposed,
                                                int numCond,
                                                int prefetchDepth);

    public native static void clearVectors();
    public native static void appendToVectors(float[] buffer, int[] offsets, long mem, float lab);
    public native static void appendToStartVector(long x);
    public native static void copyPartition(Partition dest, Partition src);
    public native static void mergePartitions(Loader l,
                                              int read,
                                              int id,
                                              int offset);

    /**
     * Overloads the four-argument mergePartitions with one that takes a second Loader as the
     * parts.
     */
    public static native void mergePartitions(Loader loader, Loader parts, int numPartitions, int partId);

    /**
     * The csv flag is passed as an int rather than a boolean, like the transposed flag of the
     * loader factories.
     */
    public native static void loadDF(Iterator<Row> iter,
                                     Loader l,
                                     int rank,
                                     int csv);

    /**
     * DatasetReader.load passes the partition id as rank, its format code (0 snap, 1 libsvm, 2
     * csv) and its takeRange bounds as from and to.
     */
    public native static void loadData(String name,
                                       int rank,
                                       int numPartitions,
                                       Loader l,
                                       int format,
                                       int from,
                                       int to);

    /**
     * getLoaderConsistency fills stats from one loader. DatasetReader reduces these and hands the
     * merged result back through setLoaderConsistency, then reads each Partition with
     * getPartition.
     */
    public native static void getLoaderConsistency(Loader l, LoaderStatistics stats);
    public native static void setLoaderConsistency(Loader l, LoaderStatistics stats);

    public native static void getPartition(Loader l, Partition p);

    /**
     * The lock calls take a path; acquireLocks returns an int for the given index.
     */
    public native static void clearLocks(String path);
    public native static int getPartitionId(Partition p);
    public native static void writeLocks(String path, int id);
    public native static int acquireLocks(String path, int idx);

    /**
     * The three solver factories fill the given Solver. LinearRegression.initSolver supplies
     * deviceId from the integer paired with each partition, and the support vector machine variant
     * takes no penalty argument.
     */
    public native static void createLinearRegressionSolver(Partition p, boolean dual, float lambda,
                                                        boolean balanced, float sigma, Solver s,
                                                        boolean useGpu, int threads, int gpuMemLimit,
                                                        String penalty, double tol,
                                                        int deviceId);

    public native static void createLogisticRegressionSolver(Partition p, boolean dual, float lambda,
                                                        boolean balanced, float sigma, Solver s,
                                                        boolean useGpu, int threads, int gpuMemLimit,
                                                        String penalty, double tol,
                                                        int deviceId);

    public native static void createSupportVectorMachineSolver(Partition p, boolean dual, float lambda,
                                                        boolean balanced, float sigma, Solver s,
                                                        boolean useGpu, int threads, int gpuMemLimit,
                                                        double tol, int deviceId);

    public native static int getSharedLen(Solver s);
    /**
     * Model and shared vectors are raw byte arrays, and getSharedLen reports the shared-vector
     * length for a solver.
     */
    public native static void initSolver(Solver s, byte[] vector);
    public native static int addVectors(int n_params, byte[] left, byte[] right, byte[] output);
    public native static void setSharedVector(Solver s, byte[] vector);
    public native static boolean updateModel(Solver s, byte []model);
    public native static double evaluateCost(Solver s);
    public native static void getFinalModelVector(Solver s, byte[] model);
    public native static int getNumFt(Partition p);
    public native static int getNumPt(Partition p);
    public native static int getNumLabs(Partition p);
    public native static float[] getUniqueLabs(Partition p);
    public native static void setLabs(Partition p, float label);
    public native static void restoreLabs(Partition p);
    /**
     * At each of the numPt points where prob beats bestProb, bestProb takes prob and bestPred
     * takes label.
     */
    public native static void getMcPredictions(int numPt, byte[] prob, byte[] bestProb, byte[] bestPred, float label);
    public native static int getNumPos(Partition p);
    public native static void setNumPos(Partition p, int x);
    public native static int getNumNeg(Partition p);
    public native static void setNumNeg(Partition p, int x);
    public native static void freeSolver(Solver s);

    /**
     * nParams counts 8-byte entries. LinearRegression.predict passes model.length / 8, with a
     * prediction array of 8 bytes per point of the partition.
     */
    public native static void getLinearPrediction(Partition p, byte[] model, int nParams, byte[] prediction, int nThreads);
    public native static void getLinearClassification(Partition p, byte[] model, int nParams, byte[] classification, int nThreads);

    public native static double[] getDoubleArray(byte[] vector, int nParams);



    public native static void getLogisticProbabilities(Partition p, byte[] model, int nParams, byte[] prediction, int nThreads);
    



    /**
     * numPt is the number of the partition's predictions passed in.
     */
    public native static double computeLogisticLoss(Partition p, byte[] predictions, int numPt);
    /**
     * The metric calls take the prediction bytes of the same partition with its point count, and
     * computeAccuracy adds a binary flag.
     */
    public native static double computeAccuracy(Partition p, byte[] predictions, int numPt, boolean binary);
    public native static double computeMeanSquaredError(Partition p, byte[] predictions, int numPt);
    public native static void computeClassificationStatistics(Partition p, byte[] predictions, int numPt, Statistics stats);


    /**
     * The bundled libsnap.so is copied out of the jar to a temp file, because System.load needs a
     * file path. The library is loaded before any native method can be called. An IOException
     * fails the class's initialization, so the first use of JniWrapper reports it.
     */
    static
    {
        try
        {
            // The resource folder is chosen by snappy-java's OSInfo for the running OS and
            // architecture, so each platform's build sits in its own folder.
            String path = "/native/" + OSInfo.getNativeLibFolderPathForCurrentOS() + "/libsnap.so";

            InputStream sin = JniWrapper.class.getResourceAsStream(path);
            // createTempFile gives a unique name, so several JVMs on one host do not overwrite
            // each other's copy.
            File tmp = File.createTempFile("libsnap", ".so");

            OutputStream sout = new FileOutputStream(tmp);

            byte[] buf = new byte[1024];
            int len;

            // Bytes are copied in 1024-byte chunks until read returns -1 at the end of the
            // resource.
            while ((len = sin.read(buf)) != -1) {
                sout.write(buf, 0, len);
            }

            // Both streams are closed before System.load so the temp file is complete on disk.
            sin.close();
            sout.close();

            System.load(tmp.getAbsolutePath());
            // The file is removed only when the JVM exits, while the library it loaded stays in
            // use until then.
            tmp.deleteOnExit();
        }
        catch (IOException e)
        {
            // Wrapping in ExceptionInInitializerError lets the checked IOException leave the
            // static block.
            throw new ExceptionInInitializerError(e);
        }
    }
}
