/*
 * Loads a dataset into Spark as native-backed Partitions, one per solver slot, in four passes over
 * cached Datasets. Each partition id becomes a Loader filled by JniWrapper.loadData. The loaders'
 * statistics are reduced into one global LoaderStatistics, which is broadcast back into every
 * loader. Each loader then yields a Partition tagged with the executor that built it. The setters
 * must be called before load, which reads their fields when it is called.
 */
package com.ibm.snap.ml;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.spark.SparkEnv;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.api.java.function.ReduceFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.SparkSession;

public class DatasetReader {
    private SparkSession session;
    /**
     * Format code passed to the native loader: 0 snap (the default), 1 libsvm, 2 csv.
     */
    private int format;
    private int takeFrom;
    private int takeTo;
    /**
     * Zero keeps the maximum index reduced from the data; see load.
     */
    private int maxInd = 0;

    public DatasetReader(SparkSession s) {
        this.session = s;
        this.format = 0;
        this.takeFrom = 0;
        this.takeTo = 0;
    }

    /**
     * An unrecognised name leaves the current format unchanged, and a null name throws
     * NullPointerException.
     */
    public DatasetReader setFormat(String s) {
        if (s.equals("snap"))
            this.format = 0;
        else if (s.equals("libsvm"))
            this.format = 1;
        else if (s.equals("csv"))
            this.format = 2;

        return this;
    }

    public DatasetReader takeRange(int x, int y) {
        this.takeFrom = x;
        this.takeTo = y;

        return this;
    }

    public DatasetReader setMaxInd(int x) {
        this.maxInd = x;

        return this;
    }

    public Dataset<Partition> load(String filename) {

        JavaSparkContext context = JavaSparkContext.fromSparkContext(this.session.sparkContext());

        // If spark.solver.count is unset, the conf lookup throws; if it is not numeric, parseInt
        // throws.
        int numPartitions = Integer.parseInt(this.session.conf().get("spark.solver.count"));

        String path = System.getenv("SPARK_LOCAL_DIRS");
        context.broadcast(path);

        Broadcast<Integer> format_bc = context.broadcast(format);
        Broadcast<Integer> numPartitions_bc = context.broadcast(numPartitions);
        Broadcast<String> filename_bc = context.broadcast(filename);
        Broadcast<Integer> takeFrom_bc = context.broadcast(takeFrom);
        Broadcast<Integer> takeTo_bc = context.broadcast(takeTo);

        // Ids run from 0 to numPartitions - 1, so 4 partitions give [0, 1, 2, 3], and each id is
        // the rank one loader reads.
        List<Integer> ids = IntStream.rangeClosed(0, numPartitions - 1).boxed().collect(Collectors.toList());
        Dataset<Integer> metaData = this.session.createDataset(ids, Encoders.INT()).cache();

        // Caching the loaders keeps the later maps from re-running loadData, so every later pass
        // works on the same Loader objects.
        Dataset<Loader> loader = metaData.map((MapFunction<Integer, Loader> & Serializable) input -> {
            Loader y = new Loader();

            JniWrapper.loadData(filename_bc.value(), input, numPartitions_bc.value(), y,
                                format_bc.value(), takeFrom_bc.value(), takeTo_bc.value());

            return y;
        }, Encoders.bean(Loader.class)).cache();

        LoaderStatistics stats = loader.map((MapFunction<Loader, LoaderStatistics> & Serializable) input -> {
            LoaderStatistics y = new LoaderStatistics();

            JniWrapper.getLoaderConsistency(input, y);

            return y;
        }, Encoders.bean(LoaderStatistics.class)).reduce((ReduceFunction<LoaderStatistics> & Serializable) (first, second) -> {
            LoaderStatistics merged = new LoaderStatistics();

            merged.setMaxInd(Math.max(first.getMaxInd(), second.getMaxInd()));
            merged.setNumPt(first.getNumPt() + second.getNumPt());
            merged.setNumPos(first.getNumPos() + second.getNumPos());
            merged.setNumNeg(first.getNumNeg() + second.getNumNeg());

            int[] off1 = first.getOffsets();
            int[] off2 = second.getOffsets();
            // Offsets are summed index by index over the first array's length, so every loader
            // must report arrays of equal length.
            int[] off = new int[off1.length];
            Arrays.setAll(off, i -> (off1[i] + off2[i]));

            merged.setOffsets(off);

            return merged;
        });

        // A configured maxInd replaces the reduced one, lowered by one: setMaxInd(100) stores 99.
        if (this.maxInd > 0)
            stats.setMaxInd(this.maxInd - 1);

        Broadcast<LoaderStatistics> stats_bc = context.broadcast(stats);

        // The map is lazy, so collectAsList is what forces every loader to take in the global
        // statistics before any partition is drawn from it.
        loader.map((MapFunction<Loader, Integer> & Serializable) input -> {
            JniWrapper.setLoaderConsistency(input, stats_bc.value());

            return 1;
        }, Encoders.INT()).collectAsList();

        Dataset<Partition> data = loader.map((MapFunction<Loader, Partition> & Serializable) input -> {
            Partition y = new Partition();

            JniWrapper.getPartition(input, y);
            // LinearRegression.initSolver compares this id with the executor it runs on and fails
            // on a mismatch.
            y.setExecID(SparkEnv.get().executorId());

            return y;
        }, Encoders.bean(Partition.class)).cache();

        return data;
    }
}
