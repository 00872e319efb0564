/*
 * Measures elapsed wall-clock time in seconds: the start time is taken at construction or start(),
 * get() reads it without resetting, and stop() returns it and restarts the timing.
 */
package galralia;

/////////////////////////////////////////
//
// CRONOMETER
//
/////////////////////////////////////////

public class Crono
{
   long _startTime = System.currentTimeMillis();
   
   public double start()
   {
      _startTime=System.currentTimeMillis();
      return _startTime;
   }
   
   public double get()
   {
      long actual = System.currentTimeMillis();
      return 0.001*(actual - _startTime);
   }
   
   public double stop()
   {
      long actual = System.currentTimeMillis();
      double ret = 0.001*(actual - _startTime);
      _startTime=System.currentTimeMillis();
      
      return ret;
   }
}
