/*
 * Starts an in-process ZooKeeper and a one-region-server HBase cluster under a temporary
 * directory, and writes an hbase-site.xml that points at them. It then fills a "results" table
 * with four partitions, runs GalraLia end to end and compares the keys in its single output file
 * with the expected vertices that lack results. The static fields are shared by every test:
 * startHBase fills them before any test runs, and stopHBase uses them after the last test.
 */
package galralia;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GalraLiaTest {
    static File dir;
    static MiniZooKeeperCluster zooKeeper;
    static LocalHBaseCluster hbase;
    static String siteFile;

    @BeforeClass
    public static void startHBase() throws Exception {
        // One temporary directory holds the HBase root, the ZooKeeper data, the site file and the
        // job output.
        dir = Files.createTempDirectory("galralia").toFile();
        Configuration conf = HBaseConfiguration.create();
        conf.set(HConstants.HBASE_DIR, new File(dir, "hbase").toURI().toString());
        // Port 0 lets the master and region server bind any free port, and -1 turns off their web
        // UIs, so the test does not clash with other processes on the machine.
        conf.setInt(HConstants.MASTER_PORT, 0);
        conf.setInt(HConstants.MASTER_INFO_PORT, -1);
        conf.setInt(HConstants.REGIONSERVER_PORT, 0);
        conf.setInt(HConstants.REGIONSERVER_INFO_PORT, -1);
        zooKeeper = new MiniZooKeeperCluster(conf);
        // startup returns the client port it actually bound, which the site file must carry.
        int zooKeeperPort = zooKeeper.startup(new File(dir, "zookeeper"));

        // Without defaults the written XML holds only the quorum host and port, which is exactly
        // what GalraLia loads as its site file.
        Configuration site = new Configuration(false);
        site.set(HConstants.ZOOKEEPER_QUORUM, "localhost");
        site.setInt(HConstants.ZOOKEEPER_CLIENT_PORT, zooKeeperPort);
        siteFile = new File(dir, "hbase-site.xml").getPath();
        try (OutputStream out = new FileOutputStream(siteFile)) {
            site.writeXml(out);
        }
        // Adding the same settings to the cluster configuration makes the master and region server
        // register with this ZooKeeper.
        conf.addResource(site);
        hbase = new LocalHBaseCluster(conf, 1);
        hbase.startup();
    }

    @AfterClass
    public static void stopHBase() throws Exception {
        // The region server and master stop first, and join waits for them, because they still use
        // ZooKeeper until they are down.
        hbase.shutdown();
        hbase.join();
        zooKeeper.shutdown();
    }

    static byte[] row(String modelID, double step, int partition) {
        // Row keys come from the per-partition start key, so each partition of a step gets its own
        // row for table "results" and analysis "Static".
        return GetPartitionResultsFromHBase.getCompleteStartRowkeyForResultData("results", Bytes.toBytes(modelID), "Static", step, partition).array();
    }

    /**
     * Each vertex becomes an empty-valued column in family M with qualifier "cv_" plus its 8-byte
     * id. Each vertex with a result gets a column in family R with qualifier "r000001vl_" plus its
     * id, which is the "r%06dvl_" form for result 1, holding vertex*0.5 as a double.
     */
    static void addPartition(Table table, byte[] row, long[] vertices, long[] withResults) throws Exception {
        Put put = new Put(row);
        for (long vertex : vertices)
            put.addColumn(Bytes.toBytes("M"), Bytes.add(Bytes.toBytes("cv_"), Bytes.toBytes(vertex)), new byte[0]);
        for (long vertex : withResults)
            put.addColumn(Bytes.toBytes("R"), Bytes.add(Bytes.toBytes("r000001vl_"), Bytes.toBytes(vertex)), Bytes.toBytes(vertex * 0.5));
        table.put(put);
    }

    @Test
    public void listsTheVerticesWithoutResults() throws Exception {
        Configuration conf = HBaseConfiguration.create();
        conf.addResource(new File(siteFile).toURI().toURL());
        try (Connection connection = ConnectionFactory.createConnection(conf);
             Admin admin = connection.getAdmin()) {
            HTableDescriptor descriptor = new HTableDescriptor(TableName.valueOf("results"));
            descriptor.addFamily(new HColumnDescriptor("M"));
            descriptor.addFamily(new HColumnDescriptor("R"));
            admin.createTable(descriptor);
            try (Table table = connection.getTable(TableName.valueOf("results"))) {
                // At step 1.0, partition 0 lacks a result only for vertex 3, partition 1 has
                // results for all its vertices, and partition 2 has results for none, so 20 and 21
                // are missing.
                addPartition(table, row("model01", 1.0, 0), new long[] {1, 2, 3, 4}, new long[] {1, 2, 4});
                addPartition(table, row("model01", 1.0, 1), new long[] {10, 11, 0x5F5F}, new long[] {10, 11, 0x5F5F});
                addPartition(table, row("model01", 1.0, 2), new long[] {20, 21}, new long[0]);
                // This partition is at step 2.0, so its vertex 30 must not appear in a run for
                // step 1.0.
                addPartition(table, row("model01", 2.0, 3), new long[] {30}, new long[0]);
                // A value for result 2 does not count as a result for result 1, so vertex 3 must
                // still be listed.
                Put otherResult = new Put(row("model01", 1.0, 0));
                otherResult.addColumn(Bytes.toBytes("R"), Bytes.add(Bytes.toBytes("r000002vl_"), Bytes.toBytes(3L)), Bytes.toBytes(1.0));
                table.put(otherResult);
            }
        }

        File output = new File(dir, "output");
        assertEquals(0, ToolRunner.run(new GalraLia(), new String[] {
            siteFile, "results", "model01", "Static", "1.0", "1", "Scalar", "1", output.getPath()}));

        // The TreeSet compares keys through compareTo, so the order of the output lines does not
        // affect the check.
        Set<MR_PartitionAndVertexID_writable> found = new TreeSet<>();
        // TextOutputFormat writes each record as key, tab, value, and the key text is the hex form
        // that fromString reads back.
        for (String line : Files.readAllLines(new File(output, "part-r-00000").toPath())) {
            MR_PartitionAndVertexID_writable key = new MR_PartitionAndVertexID_writable();
            assertTrue(key.fromString(line.split("\t")[0]));
            found.add(key);
        }
        Set<MR_PartitionAndVertexID_writable> missing = new TreeSet<>();
        missing.add(new MR_PartitionAndVertexID_writable(0, 3));
        missing.add(new MR_PartitionAndVertexID_writable(2, 20));
        missing.add(new MR_PartitionAndVertexID_writable(2, 21));
        assertEquals(missing, found);
    }

    @Test
    public void wrongArgumentCountFails() throws Exception {
        // Two arguments trigger the usage path, which returns 1.
        assertNotEquals(0, ToolRunner.run(new GalraLia(), new String[] {siteFile, "results"}));
    }
}
