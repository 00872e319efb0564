/*
 * Parses nine command-line arguments and calls GetResultsFromHBase once before the job. It then
 * runs one MapReduce job over the row range for the given model, analysis and step. The arguments
 * reach GetVerticesIDsWithoutResultsMapper only through named keys in the job Configuration, so
 * those key names must match what the mapper reads. The mapper's partition/vertex keys with Text
 * values pass through a combiner to a single reducer, which writes text lines. The exit status is
 * 0 only when the job succeeds.
 */
package galralia;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.ColumnPrefixFilter;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.StringUtils;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * The program's start: lists, partition by partition, the vertices of a model's
 * mesh that have no value for a result in one analysis step of an HBase table.
 */
public class GalraLia extends Configured implements Tool
{
   public static void main(String[] args) throws Exception
   {
      // ToolRunner takes the generic Hadoop options such as -D or -conf before handing the
      // remaining arguments to run, and its result becomes the process exit code.
      System.exit(ToolRunner.run(new GalraLia(), args));
   }

   @Override
   public int run(String[] args) throws Exception
   {
      // Any count other than nine prints the usage line and returns 1 without touching HBase;
      // wrongArgumentCountFails relies on this non-zero result.
      if(args.length!=9)
      {
         println("Usage: GalraLia <hbase-site.xml> <tableName> <modelID> <analysisName> <stepValue> <resultNumber> <resultType> <resultNumberOfComponents> <outputFolder>");
         return 1;
      }
      String hbaseConfigurationFile=args[0], tableName=args[1], analysisName=args[3], resultType=args[6];
      byte modelID[]=Bytes.toBytesBinary(args[2]);
      // A malformed number makes parseDouble or parseInt throw out of run, not return 1.
      double stepValue=Double.parseDouble(args[4]);
      int resultNumber=Integer.parseInt(args[5]);
      int resultNumberOfComponents=Integer.parseInt(args[7]);

      // the values GetVerticesIDsWithoutResultsMapper reads
      Configuration conf=HBaseConfiguration.create(getConf());
      // Adding the site file as a later resource lets its settings, such as the ZooKeeper quorum
      // and port, override the defaults loaded by HBaseConfiguration.create.
      conf.addResource(new Path(hbaseConfigurationFile));
      conf.set("HBaseConfigurationFile", hbaseConfigurationFile);
      conf.set("TableName", tableName);
      conf.set("ModelID", args[2]);
      conf.set("AnalysisName", analysisName);
      conf.setDouble("StepValue", stepValue);
      conf.setInt("ResultNumber", resultNumber);
      conf.set("ResultType", resultType);
      conf.setInt("ResultNumberOfComponents", resultNumberOfComponents);

      // report the step's result values
      new GetResultsFromHBase().doGetResultsFromHBase(hbaseConfigurationFile, tableName, modelID, analysisName, stepValue,
                                                      resultNumber, resultType, resultNumberOfComponents, "r%06dvl_");

      // the step's partition rows, with their mesh vertices only
      Scan scan=new Scan(GetResultsFromHBase.getCompleteStartRowkeyForResultData(tableName, modelID, analysisName, stepValue).array(),
                         GetResultsFromHBase.getCompleteStopRowkeyForResultData(tableName, modelID, analysisName, stepValue).array());
      // Only columns whose qualifier starts with "c" reach the mapper, in any column family; in
      // the test data these are the "cv_" vertex columns.
      scan.setFilter(new ColumnPrefixFilter(Bytes.toBytes("c")));
      // A full scan from MapReduce reads each block once, so keeping those blocks in the region
      // servers' cache would only push out other data.
      scan.setCacheBlocks(false);

      Job job=Job.getInstance(conf, "GetVerticesIDsWithoutResults");
      job.setJarByClass(GalraLia.class);
      TableMapReduceUtil.initTableMapperJob(tableName, scan, GetVerticesIDsWithoutResultsMapper.class,
                                            MR_PartitionAndVertexID_writable.class, Text.class, job);
      // The combiner runs on map output, so it must take and emit the same
      // MR_PartitionAndVertexID_writable and Text types as the mapper.
      job.setCombinerClass(GetVerticesIDsWithoutResultsCombiner.class);
      job.setReducerClass(GetVerticesIDsWithoutResultsReducer.class);
      // With one reduce task all results land in a single sorted file, part-r-00000, which is the
      // file GalraLiaTest reads.
      job.setNumReduceTasks(1);
      job.setOutputKeyClass(MR_PartitionAndVertexID_writable.class);
      job.setOutputValueClass(Text.class);
      job.setOutputFormatClass(TextOutputFormat.class);
      FileOutputFormat.setOutputPath(job, new Path(args[8]));
      // waitForCompletion blocks until the job ends and, with true, prints its progress.
      return job.waitForCompletion(true) ? 0 : 1;
   }

   public static void println(String msg)
   {
      System.out.println(msg);
   }

   // two hex digits per byte, first byte first
   public static String toHexString(byte[] data)
   {
      // For example, the bytes 0x0a and 0xff give "0aff".
      return StringUtils.byteToHexString(data);
   }

   // upper or lower case digits
   public static byte[] fromHexString(String str)
   {
      // For example, "0AFF" and "0aff" both give the bytes 0x0a and 0xff.
      return StringUtils.hexStringToByte(str);
   }
}
