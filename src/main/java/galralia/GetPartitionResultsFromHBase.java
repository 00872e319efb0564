/*
 * Reads the per-vertex values of one result for one partition of a model's analysis step from an
 * HBase table and returns them as a map from vertex ID to component array.
 * doGetPartitionResultsFromHBase builds a row range from model ID, analysis name, step value and
 * partition ID. It limits the scan to family R and to qualifiers starting with the formatted
 * result prefix, then decodes every cell of every row. Each qualifier gives a vertex ID, taken
 * from the 8 bytes after its first underscore, and each value gives the first
 * resultNumberOfComponents doubles. Progress and diagnostic messages pass through verbose.
 */
package galralia;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.ColumnPrefixFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Class to read results from a mesh (converted in a cloud of points).
 * It can be easily done with hadoop by reading a HBase table.
 */
public class GetPartitionResultsFromHBase
{   
   /**
    * Messages are dropped because doDebug is a local false; setting it to true sends every
    * diagnostic of this class to GalraLia.println.
    */
   void verbose(String msg)
   {
      boolean doDebug=false;
      if(doDebug) GalraLia.println(msg);
   }
   
//============================ running stage
   
   /**
    * Reading a partition data of cloud of points results
    * from a HBase table.
    * 
    * @param hbaseConfigFile
    * @param tableName
    * @param modelID
    * @param analysisName
    * @param stepValue
    * @param partitionID
    * @param resultNumber
    * @param resultType
    * @param resultNumberOfComponents
    * @param qualifierPrefixFormat
    * @return 
    */
   HashMap<Long, double[]> doGetPartitionResultsFromHBase(
           String hbaseConfigFile, String tableName, byte[] modelID,
                                                         String analysisName,
                                                         double stepValue,
                                                         int partitionID,
                                                         int resultNumber,
                                                         String resultType,
                                                         int resultNumberOfComponents,
                                                         String qualifierPrefixFormat) throws IOException
   {
   // use an optimized constructor to avoid rehashing
   HashMap<Long, double []> hm = new HashMap<>(2*1024*1024,0.90f);
   
   boolean resultData_ok=false;
   long numInsertedResults=0;
      
     verbose("doing doGetPartitionResultsFromHBase");

    // chronometer
   Crono clk = new Crono();

   // Reading ID' 
   HTable table = null;
   // Declared outside the try so the finally block can close whichever of scanner and table were
   // opened, even when an IOException is thrown midway.
   ResultScanner resultScanner = null;
   try
   {
      // open the table 
      Configuration conf = HBaseConfiguration.create();
      // Settings from the given configuration file are layered over the defaults from
      // HBaseConfiguration.create(), later resources overriding earlier ones.
      conf.addResource(new Path(hbaseConfigFile));
      table = new HTable(conf, Bytes.toBytes(tableName));

      // Getting partition values. Scan the whole partition data
      Scan resultValuesScan = getResultValuesScanner(tableName, 
                                                     modelID, 
                                                     analysisName, 
                                                     stepValue, 
                                                     partitionID, 
                                                     resultNumber, 
                                                     qualifierPrefixFormat);
      // A null scan means a start or stop key could not be built; callers get null here, as
      // opposed to an empty map when the range holds no matching cells.
      if(resultValuesScan==null)
      {
         table.close();
         return null;
      }
      // With caching 1 the scanner fetches rows one at a time from the server, trading more round
      // trips for a small client buffer per call.
      resultValuesScan.setCaching(1);
      
      // scan the data
      Crono clk2 = new Crono();
      resultScanner = table.getScanner(resultValuesScan);
      verbose("Time scan = " + clk2.stop() + " s.");
       
      int numRows=0;
      // for each row of the result scan
      for (Result scan_res : resultScanner)
      {
         numRows++;
         // for each cell of the row (will be the number of vertices 
         for (Cell cur_cell : scan_res.listCells())
         {
             // get the vertex ID 
            long vertexID = getResultVertexIDfromQualifier(cur_cell.getQualifierArray(),
                                                           cur_cell.getQualifierOffset(),
                                                           cur_cell.getQualifierLength());

            // Null comes back when the value holds too few doubles; HashMap accepts null values,
            // so that null is stored for this vertex ID.
            double [] results = getResultVertexDataFromValue(cur_cell.getValueArray(),
                                                             cur_cell.getValueOffset(),
                                                             cur_cell.getValueLength(),
                                                             resultNumberOfComponents);
            
            // save the values
            hm.put(vertexID, results);
            
            // Counts every decoded cell, so when two cells decode to the same vertex ID, including
            // the -1 given to short qualifiers, the later put replaces the earlier one and this
            // count exceeds hm.size().
            numInsertedResults++;
         }
      }  
      verbose("Num rows = " + numRows);

      // No cell matched: the start key and qualifier prefix are reported through verbose to help
      // locate the data, and the method still returns the empty map, not null.
      if(numInsertedResults==0)
      {
         ByteBuffer rowkey_mesh = getCompleteStartRowkeyForResultData(tableName, 
                                                                      modelID, 
                                                                      analysisName, 
                                                                      stepValue,
                                                                      partitionID);
         // The key bytes are decoded with the platform default charset only for display; array()
         // is the whole backing buffer, which here is exactly the key.
         String ptr_row_key = new String(rowkey_mesh.array());
         verbose("rowkey( " + ptr_row_key.length() + ") = " + ptr_row_key + " not found!");
         String myQualifierPrefix = String.format(qualifierPrefixFormat, resultNumber);
         verbose("\t( using the column qualifier prefix = " + myQualifierPrefix + ")");
         resultData_ok=false;
      }
   }
   catch (IOException ex)
   {
      // The error is logged at SEVERE and rethrown unchanged, so callers still see the IOException
      // after finally has closed scanner and table.
      Logger.getLogger(GalraLia.class.getName()).log(Level.SEVERE, null, ex);
      throw ex;
   }
   finally
   {
      // close the table and the connection
      if(resultScanner!=null) resultScanner.close();
      if(table!=null) table.close();
   }

 
   // Distinct vertex IDs kept; the map was created with 2,097,152 buckets at load factor 0.90, so
   // it first rehashes only after 1,887,436 entries.
   long numResultValues = hm.size();
 
   verbose("Number of inserted values = " + numInsertedResults);
   verbose("Number of result values = " + numResultValues);
   verbose("Time = " + clk.stop() + " s.");

   return hm;
   }
   
   
   
   
   /////////////////////////////////////////////////////////////////////////////////
   // UTILITIES
   
   long getResultVertexIDfromQualifier(byte [] qual, int offset, int length)
   {
      // get the value of the qualifier
      int idx = offset;
      // The ID is the big-endian long in the 8 bytes after the first '_' of the qualifier slice:
      // for bytes r3_ plus 8 ID bytes (offset 0, length 11) the underscore is at 2, idx becomes 3,
      // end-idx is 8 and bytes 3 to 10 are read.
      int end = offset+length; 
      // Without an underscore the loop ends with idx equal to end, so end-idx is 0 and the ID
      // stays -1.
      for(idx=offset; idx<end; idx++)
         if(qual[idx]=='_')
         {
            idx++;
            break;
         }
      
      long vertexID=-1;
      
      // Fewer than 8 bytes after the underscore give -1; bytes beyond the first 8 are ignored.
      if(end-idx>=8)
         vertexID = Bytes.toLong(qual,idx);

      return vertexID;    
   }
   
   
   /**
    * 
    * @param data
    * @param offset
    * @param length
    * @param resultNumberOfComponents
    * @return the results or null if error
    */
   double [] getResultVertexDataFromValue(byte [] data, int offset, int length, int resultNumberOfComponents)
   {
      final int sizeDouble=8;
      
      // Integer division drops a trailing partial double: a 20-byte value counts as 2 components.
      int num_comp_data=length/sizeDouble;
      
      // Too few whole doubles, e.g. 20 bytes for 3 expected components, return null rather than a
      // partly filled array.
      if(num_comp_data<resultNumberOfComponents)
      {
         verbose("ERROR: number of components in result data = " + num_comp_data + " from " + data.length + "bytes");
         verbose("       but the Result definition hase " + resultNumberOfComponents + " components !!!");
         return null;
      }
      // Extra doubles are tolerated: with 32 bytes and 3 expected components the fourth value is
      // skipped after the warning.
      if(num_comp_data>resultNumberOfComponents)
      {
         verbose("WARNING: number of components in result data = " + num_comp_data + " from " + data.length + "bytes");
         verbose("       but the Result definition hase " + resultNumberOfComponents + " components !!!");
      }
      
      double [] ret = new double[resultNumberOfComponents];
      for(int i=0; i<resultNumberOfComponents; i++)
      {
         // Each component is an 8-byte big-endian double at offset + 8*i, so component 2 starts 16
         // bytes into the value.
         ret[i]=Bytes.toDouble (data,offset+i*sizeDouble);
      }

      return ret;
      
   }
   
   
   ///////////////////////////////////////////////////////////////////////////////

   /**
    * 
    * @param tableName
    * @param modelID
    * @param analysisName
    * @param stepValue
    * @param partitionID
    * @param resultNumber
    * @param qualifierPrefixFormat
    * @return the scanner (or null if error)
    */
   private Scan getResultValuesScanner( String tableName,
                                                byte [] modelID,
                                                String analysisName,
                                                double stepValue,
                                                int partitionID,
                                                int resultNumber,
                                                String qualifierPrefixFormat)
   {
      // Creating Key from de ID range 

      ByteBuffer rowkey_results      = getCompleteStartRowkeyForResultData(tableName ,modelID,analysisName,stepValue, partitionID);
      // The stop key is the start key with its last byte incremented, so the half-open range
      // [start, stop) holds the rows whose key begins with the start key.
      ByteBuffer stop_rowkey_results = getCompleteStopRowkeyForResultData(tableName ,modelID,analysisName,stepValue, partitionID);
      
      if(rowkey_results==null || stop_rowkey_results==null)
      {
         return null;
      }
         
      // creating the scanner
      Scan scan_results_values= new Scan();
      // Only family R is fetched; cells of other families in these rows never reach the client.
      scan_results_values.addFamily(Bytes.toBytes("R"));
      scan_results_values.setStartRow(rowkey_results.array());
      scan_results_values.setStopRow (stop_rowkey_results.array());

      // Creating the filter... to get only the wanted results
      String qualifierPrefix=String.format(qualifierPrefixFormat, resultNumber);
      // qualifierPrefixFormat is formatted with resultNumber, so only columns of the requested
      // result are returned.
      Filter col_filter = new ColumnPrefixFilter(Bytes.toBytes(qualifierPrefix)); 
      
      // Combining the filters
      FilterList.Operator condition = FilterList.Operator.MUST_PASS_ALL;
      // MUST_PASS_ALL with one member behaves like the prefix filter alone; any filter added later
      // would also have to accept each cell.
      FilterList filter_list = new FilterList(condition);
      filter_list.addFilter(col_filter);
      scan_results_values.setFilter(filter_list);
      
      return scan_results_values;
   }
   
 

   
   
    // Getting the complete row key, in the mesh T  
   public static ByteBuffer getCompleteStartRowkeyForResultData(String table_name,
                                                           byte [] modelID,
                                                           String analysisName,
                                                           double stepValue,
                                                           int partitionID)
   {
      byte [] rowkey_bytes = null; 

      int row_key_length= 
               modelID.length+
               2*Bytes.toBytes(analysisName.length()).length + 
               analysisName.length()  + 
               2*Bytes.toBytes(stepValue).length + 
               2*Bytes.toBytes(partitionID).length;
      
      // Key layout: model ID bytes decoded with the default charset, GalraLia.toHexString of the
      // 4-byte analysis name length in chars, the analysis name, then GalraLia.toHexString of the
      // 8-byte step value and of the 4-byte partition ID, all encoded to UTF-8 by Bytes.toBytes.
      String str_modelID = new String(modelID);
      rowkey_bytes = Bytes.toBytes( str_modelID
                                    +GalraLia.toHexString(Bytes.toBytes(analysisName.length()))
                                    +analysisName
                                    +GalraLia.toHexString(Bytes.toBytes(stepValue))
                                    +GalraLia.toHexString(Bytes.toBytes(partitionID))
                                  );
         
      // creating the buffer
      ByteBuffer retRowkey=ByteBuffer.allocate(rowkey_bytes.length);
      retRowkey.put(rowkey_bytes);       
      return retRowkey;
   }   

    // Getting the complete row key, in the mesh T  
   public static ByteBuffer getCompleteStopRowkeyForResultData(String table_name,
                                                               byte [] modelID,
                                                               String analysisName,
                                                               double stepValue,
                                                               int partitionID)
   {
      byte [] rowkey_bytes = null; 

      int row_key_length= 
               modelID.length+
               2*Bytes.toBytes(analysisName.length()).length + 
              analysisName.length()  + 
              2*Bytes.toBytes(stepValue).length + 
              2*Bytes.toBytes(partitionID).length;
      
      String str_modelID = new String(modelID);
      rowkey_bytes = Bytes.toBytes(   str_modelID
                                     +GalraLia.toHexString(Bytes.toBytes(analysisName.length()))
                                     +analysisName
                                     +GalraLia.toHexString(Bytes.toBytes(stepValue))
                                     +GalraLia.toHexString(Bytes.toBytes(partitionID))
                                  );

      int last_idx = rowkey_bytes.length-1;
      // For a key ending in byte 0x41 the stop key ends in 0x42 and otherwise matches the start
      // key.
      rowkey_bytes[last_idx]=(byte)(rowkey_bytes[last_idx]+1);

      // creating the buffer
      ByteBuffer retRowkey=ByteBuffer.allocate(rowkey_bytes.length);
      retRowkey.put(rowkey_bytes);       
      return retRowkey;
   }
}
