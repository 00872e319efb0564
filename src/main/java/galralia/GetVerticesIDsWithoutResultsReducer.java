/*
 * Writes each distinct (partition, vertex) key once with an empty value, whatever number of values
 * were grouped under it, so duplicate keys from mappers collapse into one output record.
 */
package galralia;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

class GetVerticesIDsWithoutResultsReducer extends Reducer<MR_PartitionAndVertexID_writable, Text, MR_PartitionAndVertexID_writable, Text> {
  @Override
  public void reduce(MR_PartitionAndVertexID_writable key, Iterable<Text> values, Context context) throws InterruptedException, IOException {
        context.write(key, new Text(""));
  }

}
