/*
 * Checks DatasetReader on small data written to temp files through the Spark helper. Libsvm, csv
 * and a hand-built binary file all hold the same five examples over four features, and each is
 * checked for per-partition point counts, partition id and feature count, read back through
 * JniWrapper. The range and feature-count options are checked too, as is the error message on a
 * missing file or a malformed line.
 */
package com.ibm.snap.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.spark.sql.Dataset;
import org.junit.Test;

public class DatasetReaderTest {

    /**
     * Five examples, since two partitions hold 2 and 3 points and the blank line between the
     * fourth and fifth adds none. Indices are one-based, so the highest index, 4, gives four
     * features.
     */
    static final String LIBSVM = "1 1:0.5 3:1\n-1 2:1\n1 1:2 4:1.5\n-1 3:1\n\n1 2:0.5\n";
    /**
     * The same five examples as LIBSVM: label first, then all four feature values, zeros included.
     */
    static final String CSV = "1,0.5,0,1,0\n-1,0,1,0,0\n1,2,0,0,1.5\n-1,0,0,1,0\n1,0,0.5,0,0\n";

    /**
     * Writes the same examples in the layout read as "snap". It holds little-endian counts of
     * points, features and nonzeros, then labels, row starts, zero-based indices and values, for
     * 16 + 20 + 48 + 56 = 140 bytes. Row 2, for instance, spans starts 3 to 5: indices 0 and 3
     * with values 2 and 1.5, the libsvm line "1 1:2 4:1.5".
     */
    static byte[] snap() {
        float[] labs = {1, -1, 1, -1, 1};
        long[] starts = {0, 2, 3, 5, 6, 7};
        int[] ind = {0, 2, 1, 0, 3, 2, 1};
        float[] val = {0.5f, 1, 1, 2, 1.5f, 1, 0.5f};
        ByteBuffer b = ByteBuffer.allocate(16 + 4 * 5 + 8 * 6 + 8 * 7).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(5).putInt(4).putLong(7);
        for (float l : labs) b.putFloat(l);
        for (long s : starts) b.putLong(s);
        for (int i : ind) b.putInt(i);
        for (float v : val) b.putFloat(v);
        return b.array();
    }

    @Test
    public void loadsLibsvmIntoContiguousPartitions() throws Exception {
        Dataset<Partition> data = Spark.load(2, "libsvm", LIBSVM);
        assertEquals(Arrays.asList(2, 3), Spark.counts(data));
        Partition first = data.collectAsList().get(0);
        assertEquals(0, JniWrapper.getPartitionId(first));
        assertEquals(4, JniWrapper.getNumFt(first));
    }

    @Test
    public void csvAndSnapGiveTheSameFigures() throws Exception {
        Dataset<Partition> csv = Spark.load(2, "csv", CSV);
        Dataset<Partition> snap = new DatasetReader(Spark.session(2)).setFormat("snap").load(Spark.file(".snap", snap()));
        for (Dataset<Partition> data : Arrays.asList(csv, snap)) {
            assertEquals(Arrays.asList(2, 3), Spark.counts(data));
            assertEquals(4, JniWrapper.getNumFt(data.collectAsList().get(1)));
        }
    }

    @Test
    public void takeRangeKeepsOnlyItsExamples() throws Exception {
        // The range 1 to 4 leaves three examples, split 1 and 2 over the two partitions.
        Dataset<Partition> data = new DatasetReader(Spark.session(2)).setFormat("libsvm").takeRange(1, 4)
                .load(Spark.file(".libsvm", LIBSVM));
        assertEquals(Arrays.asList(1, 2), Spark.counts(data));
    }

    @Test
    public void setMaxIndSetsTheFeatureCount() throws Exception {
        Dataset<Partition> data = new DatasetReader(Spark.session(1)).setFormat("libsvm").setMaxInd(10)
                .load(Spark.file(".libsvm", LIBSVM));
        // The file's highest index is 4, so the count of 10 comes from setMaxInd alone.
        assertEquals(10, JniWrapper.getNumFt(data.collectAsList().get(0)));
    }

    @Test
    public void missingFileOrBadLineFailsNamingIt() throws Exception {
        String bad = Spark.file(".libsvm", "1 1:0.5\n1 x:1\n");
        for (String name : Arrays.asList("/no/such/file.libsvm", bad)) {
            try {
                // Counting collects the partitions, so the file is read inside the try even if
                // load itself reads nothing.
                Spark.counts(new DatasetReader(Spark.session(1)).setFormat("libsvm").load(name));
                fail("loaded " + name);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains(name));
            }
        }
    }
}
