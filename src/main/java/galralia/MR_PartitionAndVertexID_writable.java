/*
 * A Hadoop key that pairs an int partition ID with a long vertex ID. It serializes as 4 then 8
 * bytes and sorts by partition first, then by vertex. toString and fromString use the same 12-byte
 * big-endian layout written as hex, so a printed key can be parsed back.
 */
package galralia;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.WritableComparable;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class MR_PartitionAndVertexID_writable implements WritableComparable<MR_PartitionAndVertexID_writable> {
    /**
     * -1 means unset; the no-argument constructor, which Hadoop uses before readFields, leaves
     * both fields at -1.
     */
    int _partitionID=-1;
    long _vertexID=-1;
 
    public MR_PartitionAndVertexID_writable() { }
    public MR_PartitionAndVertexID_writable(int part, long vert) {
        _partitionID=part;
        _vertexID=vert;
    }

    public void set(int part, long vert) {
        _partitionID=part;
        _vertexID=vert;
    }
            
    public void setPartitionID(int part) {
        _partitionID=part;
    }
    
    public void setVertexID(long vert) {
        _vertexID=vert;
    }
    
    public boolean fromString(String str)
    {
        if (str==null)
            return false;
        byte data[] = GalraLia.fromHexString(str);
        // Fewer than 12 decoded bytes returns false and leaves the fields unchanged; bytes beyond
        // the first 12 are ignored.
        if(data.length<12)
            return false;
        int off=0;
        int part=Bytes.toInt(data, off); off+=4;
        long vert=Bytes.toLong(data, off); off+=8;
        set(part,vert);
        return true;
    }
    
    @Override
    public String toString() {
        // Partition bytes come before vertex bytes, the same order in which fromString reads them.
        return GalraLia.toHexString(Bytes.toBytes(_partitionID))+GalraLia.toHexString(Bytes.toBytes(_vertexID));
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // The write order must match readFields, or keys would deserialize with swapped or shifted
        // fields.
        out.writeInt(_partitionID);
        out.writeLong(_vertexID);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        int part=in.readInt();
        long vert=in.readLong();
        set(part, vert);
    }

    @Override
    public int compareTo(MR_PartitionAndVertexID_writable oi) {
        // Example: (1, 9) sorts before (2, 0) because the partition is compared first and the
        // vertex only breaks ties.
        int ret=Integer.compare(_partitionID, oi._partitionID);
        if (ret!=0)
            return ret;
        ret=Long.compare(_vertexID, oi._vertexID);
        return ret;
    }

    @Override
    public int hashCode() {
        // Combines both fields in long arithmetic with fixed multipliers, then XORs the high 32
        // bits into the low 32 bits. Keys that are equal always get equal hashes.
        long hash=HASH_PRIME1 * _partitionID;
        hash+=_vertexID*HASH_PRIME2;
        return (int)(hash&0xFFFFFFFF^(hash>>32&0xFFFFFFFF));
    }

    @Override
    public boolean equals(Object obj) 
    {
        boolean ret=false;        
        if (obj instanceof MR_PartitionAndVertexID_writable) {
            MR_PartitionAndVertexID_writable oi = (MR_PartitionAndVertexID_writable)obj;
            // Equality holds exactly when compareTo returns 0.
            if (_partitionID==oi._partitionID)
                ret = _vertexID == oi._vertexID;
        }
        return ret;

    }

    private static final int HASH_PRIME1 = 0x289;
    private static final int HASH_PRIME2 = 0x17;
}
