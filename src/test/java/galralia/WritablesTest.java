/*
 * Checks the two key types: the hex text written by toString reads back with fromString, and a
 * Writable write followed by readFields reproduces the value. It also checks that hex text that is
 * too short is rejected, and that compareTo orders by fields in sequence.
 */
package galralia;

import static org.junit.Assert.*;

import java.io.IOException;

import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.Writable;
import org.junit.Test;

public class WritablesTest {

    /**
     * Serialises from into an in-memory buffer and reads it into to. getLength bounds the read
     * because getData's array can be longer than the bytes written.
     */
    private static <T extends Writable> T copy(Writable from, T to) throws IOException {
        DataOutputBuffer out = new DataOutputBuffer();
        from.write(out);
        DataInputBuffer in = new DataInputBuffer();
        in.reset(out.getData(), out.getLength());
        to.readFields(in);
        return to;
    }

    @Test
    public void pointReadsBackFromHexAndWritable() throws IOException {
        Point3D p = new Point3D(1.5, -2.25, 1e10);
        // The first 16 hex digits are the IEEE 754 bits of x, and 1.5 gives 3ff8000000000000, so x
        // is written first.
        assertEquals("3ff8000000000000", p.toString().substring(0, 16));
        Point3D hex = new Point3D();
        assertTrue(hex.fromString(p.toString()));
        assertEquals(0, p.compareTo(hex));
        assertEquals(0, p.compareTo(copy(p, new Point3D())));
        // Four hex digits cannot hold three doubles, so the parse fails.
        assertFalse(hex.fromString("3FF8"));
    }

    @Test
    public void pointsOrderByXThenYThenZ() {
        Point3D p = new Point3D(1, 2, 3);
        // x decides first: 1 < 2, whatever y and z are.
        assertTrue(p.compareTo(new Point3D(2, 0, 0)) < 0);
        // With equal x, y decides: 2 > 1 makes p greater even though its z of 3 is less than 9.
        assertTrue(p.compareTo(new Point3D(1, 1, 9)) > 0);
        // Only when x and y are equal does z decide.
        assertTrue(p.compareTo(new Point3D(1, 2, 4)) < 0);
    }

    @Test
    public void partitionAndVertexReadBackFromHexAndWritable() throws IOException {
        MR_PartitionAndVertexID_writable key = new MR_PartitionAndVertexID_writable(10, 0x1234567890L);
        assertEquals("0000000a0000001234567890", key.toString());
        MR_PartitionAndVertexID_writable hex = new MR_PartitionAndVertexID_writable();
        assertTrue(hex.fromString("0000000A0000001234567890"));
        assertEquals(key, hex);
        assertEquals(key, copy(key, new MR_PartitionAndVertexID_writable()));
        // Only the partition part is present, so the parse fails.
        assertFalse(hex.fromString("0000000A"));
    }

    @Test
    public void keysOrderByPartitionThenVertex() {
        MR_PartitionAndVertexID_writable key = new MR_PartitionAndVertexID_writable(2, 5);
        // The partition decides first: 2 < 3 even though vertex 5 > 1.
        assertTrue(key.compareTo(new MR_PartitionAndVertexID_writable(3, 1)) < 0);
        // Within the same partition, the vertex decides: 5 > 4.
        assertTrue(key.compareTo(new MR_PartitionAndVertexID_writable(2, 4)) > 0);
        assertTrue(key.compareTo(new MR_PartitionAndVertexID_writable(1, 9)) > 0);
    }
}
