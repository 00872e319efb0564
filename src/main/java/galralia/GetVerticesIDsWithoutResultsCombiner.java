package galralia;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * A combiner that emits each key once with an empty value.
 */
class GetVerticesIDsWithoutResultsCombiner extends Reducer<MR_PartitionAndVertexID_writable, Text, MR_PartitionAndVertexID_writable, Text > 
{  
   @Override
   public void reduce(MR_PartitionAndVertexID_writable key, Iterable<Text> lst_value, Context context) throws java.lang.InterruptedException ,IOException 
   {
      // Values are dropped and one empty Text is written per key. Hadoop may run a combiner zero
      // or more times, so the reducer has to accept both the original values and these empty ones.
      context.write(key, new Text(""));
   }
}
