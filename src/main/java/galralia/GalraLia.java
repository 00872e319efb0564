package galralia;

import org.apache.hadoop.util.StringUtils;

/**
 * The program's shared helpers.
 */
public class GalraLia
{
   public static void println(String msg)
   {
      System.out.println(msg);
   }

   // two hex digits per byte, first byte first
   public static String toHexString(byte[] data)
   {
      return StringUtils.byteToHexString(data);
   }

   // upper or lower case digits
   public static byte[] fromHexString(String str)
   {
      return StringUtils.hexStringToByte(str);
   }
}
