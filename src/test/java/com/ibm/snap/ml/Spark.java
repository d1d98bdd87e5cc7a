/*
 * Test helpers sharing one local Spark session: session sets spark.solver.count, the partition
 * count the tests' readers use; file writes data to a temp file removed at JVM exit; load combines
 * the two; counts and doubles read results back through JniWrapper.
 */
package com.ibm.snap.ml;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.SparkSession;

/** Test helper: one local Spark session for all tests, and small data files. */
class Spark {

    static SparkSession session(int partitions) {
        // getOrCreate returns the existing session after the first call, so the count is set
        // afterwards on every call. The latest call's value holds for readers built after it.
        SparkSession s = SparkSession.builder().master("local[2]").appName("test")
                .config("spark.ui.enabled", "false")
                .config("spark.sql.codegen.wholeStage", "false").getOrCreate();
        s.sparkContext().setLogLevel("ERROR");
        s.conf().set("spark.solver.count", Integer.toString(partitions));
        return s;
    }

    static String file(String suffix, byte[] content) throws IOException {
        // Each call makes a new file, deleted when the JVM exits, and returns its path.
        File f = File.createTempFile("data", suffix);
        f.deleteOnExit();
        Files.write(f.toPath(), content);
        return f.getPath();
    }

    static String file(String suffix, String content) throws IOException {
        // String content is encoded with the platform default charset.
        return file(suffix, content.getBytes());
    }

    static Dataset<Partition> load(int partitions, String format, String content) throws IOException {
        return new DatasetReader(session(partitions)).setFormat(format).load(file("." + format, content));
    }

    /** The partitions' point counts in rank order. */
    static List<Integer> counts(Dataset<Partition> data) {
        return data.collectAsList().stream().map(JniWrapper::getNumPt).collect(Collectors.toList());
    }

    static double[] doubles(byte[] b) {
        // Eight bytes per double; any trailing remainder of under 8 bytes is dropped by the
        // division.
        return JniWrapper.getDoubleArray(b, b.length / 8);
    }
}
