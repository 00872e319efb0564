/*
 * For each HBase row of one partition, collects the vertex IDs held in the row's 'c' column
 * qualifiers, fetches that partition's results through GetPartitionResultsFromHBase using settings
 * from the job configuration, and emits a (partition, vertex) key for each vertex that has no
 * result entry. The partition ID is read from the last eight characters of the row key, which are
 * hex text. The two list fields are rebuilt on each map call that has cells and are used only
 * within that call.
 */
package galralia;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;

class GetVerticesIDsWithoutResultsMapper extends TableMapper<MR_PartitionAndVertexID_writable, Text> {
   
    /**
     * Vertex IDs found in the current row, in cell order; set to null once the list of vertices
     * without results has been built.
     */
    ArrayList<Long> _vertices;
    ArrayList<Long> _verticesWithoutResults;
    
    //Reads the 8-byte vertex ID that follows the first '_' of the qualifier; -1 if not present
    long getVertexIDfromQualifier(byte qual[], int offset, int length)
    {
        // The loop stops just past the first '_'. If there is no '_', idx ends equal to end, the
        // length check fails and -1 is returned. Example: a 10-byte qualifier with '_' at position
        // 1 leaves idx at 2 and end-idx at 8, so the big-endian long is read from bytes 2 to 9.
        int idx=offset, end=offset+length;
        for (idx=offset; idx<end; idx++)
            if (qual[idx]=='_')
            {
                idx++;
                break;
            }     
        long vertexID=-1; 
        if (end-idx>=8)
            vertexID=Bytes.toLong(qual, idx);
        
        return vertexID;
    }
    
    @Override
    public void map(ImmutableBytesWritable rowKey, Result resultValues, Context context) throws InterruptedException, IOException {
        int myPartitionID=-1;

        byte [] fullRowKey = rowKey.get();  //row key ends with the partition ID as 8 hex characters
        int rowLength = rowKey.getLength(), rowOffset = rowKey.getOffset(), hexStrIntegerSize=8;

        // The last eight characters of the key are hex text; they decode to four bytes, which
        // Bytes.toInt reads as a big-endian int.
        String hexPartitionID=new String(fullRowKey,rowLength-hexStrIntegerSize,hexStrIntegerSize);
        myPartitionID = Bytes.toInt(GalraLia.fromHexString(hexPartitionID));
                      
        //Get configuration parameters.
        Configuration conf=context.getConfiguration(); 
        String hbaseConfigurationFile=conf.get("HBaseConfigurationFile");
        String tableName=conf.get("TableName");
        // Bytes.toBytesBinary turns \xNN escapes in the configured string into raw bytes, so the
        // model ID can hold non-printable bytes.
        byte modelID[]=Bytes.toBytesBinary(conf.get("ModelID"));                 
        String analysisName=conf.get("AnalysisName");
        double stepValue=conf.getDouble("StepValue", 0.0);
        int resultNumber=conf.getInt("ResultNumber", 1);
        String resultType=conf.get("ResultType");
        int resultNumberOfComponents=conf.getInt("ResultNumberOfComponents", 1);
        // The %06d placeholder pads an integer to six digits, so 3 gives "r000003vl_".
        String qualifierPrefixFormat="r%06dvl_";
        
        Cell cells[]=resultValues.rawCells();
        // Rows with no cells emit nothing and leave both lists as they were.
        if (cells.length>0)
        {
            _vertices=new ArrayList<>();
            _verticesWithoutResults=new ArrayList<>();
            
            //Extract vertex IDs in the partition
            for (Cell currentCell : cells)
            {
                // Only the first qualifier byte is checked. A 'c' qualifier that lacks '_'
                // followed by eight bytes still adds the ID -1.
                byte qualPrefix=currentCell.getQualifierArray()[currentCell.getQualifierOffset()];
                if (qualPrefix=='c')
                {
                    long vertexID=getVertexIDfromQualifier(currentCell.getQualifierArray(), currentCell.getQualifierOffset(), currentCell.getQualifierLength());                             
                    _vertices.add(vertexID);
                }
                else 
                    GalraLia.println("ERROR  wrong qualifier: "+new String(currentCell.getQualifierArray(), currentCell.getQualifierOffset(), currentCell.getQualifierLength()));
            }
            
            //Get the results
            HashMap<Long,double[]> resValues=null;                
            if (myPartitionID==0)
                GalraLia.println("jaja");
            GetPartitionResultsFromHBase getResults=new GetPartitionResultsFromHBase();
            // Maps vertex ID to result components for this partition. A vertex counts as missing
            // when get returns null below.
            resValues=getResults.doGetPartitionResultsFromHBase(hbaseConfigurationFile, tableName, modelID, analysisName, stepValue, myPartitionID, resultNumber, resultType, resultNumberOfComponents, qualifierPrefixFormat);

           
            //Get vertices IDs without results
            Long vertexID;
            double results[];
            // Output keeps row order, so a vertex that appears twice is emitted twice; the reducer
            // merges such duplicates because keys are grouped.
            for (Iterator<Long> it = _vertices.iterator(); it.hasNext();) 
            { 
                vertexID = it.next(); 
                results=resValues.get(vertexID);
                if (results==null)
                    _verticesWithoutResults.add(vertexID);
            }
            
            //Dump information 
            if (myPartitionID==0)
                GalraLia.println(": Results not defined for "+String.valueOf(_verticesWithoutResults.size()));
                
            GalraLia.println("Partition "+myPartitionID+": Results not defined for "+String.valueOf(_verticesWithoutResults.size())+" vertices out of "+_vertices.size()+".");
                   
            
            //Clean structures
            _vertices=null;
            resValues=null;
            
            //Dump vertices
            for (Iterator<Long> it = _verticesWithoutResults.iterator(); it.hasNext();) 
            { 
                vertexID = it.next(); 
                // Only the key carries data; the value is empty text.
                context.write(new MR_PartitionAndVertexID_writable(myPartitionID, vertexID), new Text(""));
            } 
        }
    }
}
