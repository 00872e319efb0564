package galralia;

/////////////////////////////////////////
//
//  BOUNDIG BOX
//
/////////////////////////////////////////
   
    
/**
 * An Axes Aligned Bounding Box in 3D world
 */
public class Box
{
   // CONSTANTS
    final static double MAXDOUBLE = 3.4e38; /* assuming ieee float */
    /**
     * Relative tolerance: insideEPS multiplies it by the length of diagonal(), so a bigger box
     * accepts a bigger absolute error.
     */
    final static double EPSILON_CMP = 1e-6;
    
    /** The minimun point */
    Point3D _min = new Point3D(MAXDOUBLE, MAXDOUBLE, MAXDOUBLE);
    
    /** The maximum point */
    Point3D _max = new Point3D(-MAXDOUBLE, -MAXDOUBLE, -MAXDOUBLE);
     
    /** The centre of the box */
    Point3D _scaleCentre = new Point3D(0.0,0.0,0.0);
    
    /** The bounding cube maxDiff divisor on each coordinate */
    Point3D _scaleDiff = new Point3D(0.0,0.0,0.0);
    
    /** The inverse of the bounding cube maxDiff divisor on each coordinate */
    Point3D _scaleInvDiff = new Point3D(0.0,0.0,0.0);
    
    
    /** Constructor 
     */
    public Box()
    {
    }
    
    /** Constructor 
     @param min the minimum corner
     @param max the maximum corner
     */
    public Box(Point3D min, Point3D max)
    {
        // The corners are taken as given; nothing here swaps them if min lies above max on some
        // axis.
        _min.set(min);
        _max.set(max);
    }
    
    /** Constructor 
     @param bbox bounding box to copy
     */
    public Box(Box bbox)
    {
        _min.set(bbox._min);
        _max.set(bbox._max);
    }
    
    /** Setup with bounding box given
     @param bbox bounding box to copy
     */
    public void set(Box bbox)
    {
        _min.set(bbox._min);
        _max.set(bbox._max);
    }

   /**\brief Setup a bounding box with only one point
    */
    public void init(double x, double y, double z)
    {
       // Both corners equal the point, giving a zero-size box that update() can then grow.
       _min.set(x,y,z);
       _max.set(x,y,z);
    }
    public void init(Point3D p)
    {
       init(p._x,p._y,p._z);
    }
   
   /**\brief Update a bounding box with one point
    */
    public void update(double x, double y, double z)
    {
       // A default-constructed box starts inverted (min at +MAXDOUBLE, max at -MAXDOUBLE), so the
       // first update sets every coordinate of both corners.
       if(x<_min._x) _min._x = x;
       if(y<_min._y) _min._y = y;
       if(z<_min._z) _min._z = z;
       if(x>_max._x) _max._x = x;
       if(y>_max._y) _max._y = y;
       if(z>_max._z) _max._z = z;
    }
    public void update(Point3D p)
    {
       update(p._x,p._y,p._z);
    }
 
    /** Getting minimum point 
     @return the minimun point
     */
    Point3D min()
    {
      // Returns the internal point itself, so changes made by the caller move this corner of the
      // box.
      return (_min);
    }
    
    /** Getting maximum point 
     @return the maximum point
     */
    Point3D max()
    {
      return (_max);
    }
    
    /** Getting the bounding cube centre
     @return the BoundingBox centre
     */
    Point3D centre()
    {
        Point3D c = _min.add(_max).scale(0.5);
        return c;
    }
    
    /** Getting the bounding cube maxdiff
     @return the BoundingBox maxDiff
     */
    Point3D diagonal()
    {
        Point3D c = _max.sub(_min);
        return c;
    }
    
    /** Check if a point is inside the bounding box (without precision)
     */
    boolean inside(double x, double y, double z)
    {
       boolean ret=false;
       // Bounds are inclusive: a point lying exactly on a face counts as inside.
       if(   (x>=_min._x) &&(x<=_max._x) 
          && (y>=_min._y) &&(y<=_max._y)
          && (z>=_min._z) &&(z<=_max._z) )
         ret=true;
       return ret;
    }
    boolean inside(Point3D p)
    {
       return inside(p._x,p._y,p._z);
    }
    
    /** Check if a point is inside the bounding box (whit precision EPSILON_CMP)
     * @param x, y, z the point
     * @return true if the point is inside the box in the precision EPSILON_CMP given.
     */
    boolean insideEPS(double x, double y, double z)
    {
       // calculate the diagonal maxDIFF of the BoundingCube that contains the box
       double eps = EPSILON_CMP*diagonal().mod();
       
       boolean ret=false;
       // Bounds are strict but widened by eps on each side. Example: a diagonal of length 5 gives
       // eps 5e-6, so x = _max._x + 4e-6 is still inside.
       if(   (x>(_min._x-eps)) &&(x<(_max._x+eps)) 
          && (y>(_min._y-eps)) &&(y<(_max._y+eps)) 
          && (z>(_min._z-eps)) &&(z<(_max._z+eps)) )
         ret=true;
       return ret;
    }
    boolean insideEPS(Point3D p)
    {
       return insideEPS(p._x, p._y, p._z);
    }

    
  /**
  * 
  * @return A new bounding box that is a square with the same min corner that this bounding box
  */
    Box getBoundingCubeSameMinimum()
    {
       // Every side becomes the longest one, grown from the min corner. Example: sides (2,4,1)
       // give a cube of side 4 with max = min + (4,4,4).
       Point3D diff = diagonal();
       double maxCoord = diff.max();
       diff.set(maxCoord, maxCoord, maxCoord);
       
       return new Box(_min, _min.add(diff));
    }
    
    /**
     * 
     * @return A new bounding box that is a square with the same centre that this bounding box
     */
    Box getCenteredBoundingCube()
    {
       Point3D diff = diagonal();
       double maxCoord = diff.max();
       // Padding per axis is the shortfall to the longest side, split half below min and half
       // above max. Example: sides (2,4,1) give padding (2,0,3), so min moves down by (1,0,1.5).
       diff.set(maxCoord-diff._x, maxCoord-diff._y, maxCoord-diff._z);
       Point3D difCube = diff.scale(0.5);

       return new Box(_min.sub(difCube),_max.add(difCube));
    }
    
    /**
    * \brief Calculate the bounding cube with the same centre of the domain bbox.
    */
    void defineScaleData()
    {
       // building the corrected bounding box
       Box bcube = getCenteredBoundingCube();
       
       // calculate the scale data: center at origin
       _scaleCentre.set(bcube.centre());
       // Half the cube side, so scalePoint maps the cube onto [-1,1] on each axis. The cube has
       // equal sides, so the sum below is zero only for a single-point box, which then keeps unit
       // scale. Until this runs the scale fields are zero and scalePoint sends every point to the
       // origin.
       _scaleDiff.set(bcube.diagonal().scale(0.5));

       // avoid division by zero
       if(_scaleDiff.sumAbs() == 0.0) _scaleDiff.set(1.0, 1.0, 1.0);
       
       // precompute to avoid the divisions
       _scaleInvDiff.set(1.0/_scaleDiff._x, 1.0/_scaleDiff._y, 1.0/_scaleDiff._z);
    }
    
    /**
     * 
     * @return Scaled point to shape cube centered at origin
     */
    Point3D scalePoint(Point3D p)
    {
       // normalize
       return (p.sub(_scaleCentre)).componentProduct(_scaleInvDiff);
    }
    
    /**
     *
     * @return Unscaled point from shape cube centered at origin
     */
    Point3D scalePointBack(Point3D p)
    {
       // go back to real distances
      return p.componentProduct(_scaleDiff).add(_scaleCentre);
    }
      
// TO STRING
    public String toString()
    {
       // Six values, each followed by ';', in the order fromString reads them back.
       return  String.valueOf(_min._x) +";"  
             + String.valueOf(_min._y) +";"  
             + String.valueOf(_min._z) +";"
             + String.valueOf(_max._x) +";"  
             + String.valueOf(_max._y) +";"  
             + String.valueOf(_max._z) +";";
    }
    
    /**
     * Prints the message and returns NaN when the text is not a number.
     */
    private double readDouble(String str, String errorMessagePrefix)
    {	
       double ret_value=0.0;
       try
       {
          ret_value=Double.parseDouble(str);
       } 
       catch (NumberFormatException e)
       {
          GalraLia.println( errorMessagePrefix + str );
          ret_value=Double.NaN;
       }   

       return ret_value;
    }
    
    // FROM STRING
    public boolean fromString(String str)
    {
       int numParsed=0;
       
       // split drops trailing empty strings, so the final ';' written by toString does not add a
       // seventh token.
       String[] sentences = str.split(";");
       double[] coords = new double[6];
       int numReadedValues=0;
       for(String value : sentences)
       {
          // Only six values are stored, but counting goes on so a longer list is rejected below.
          if(numReadedValues<6)
          {
             coords[numReadedValues] = readDouble(value,"Error getting bbox coordinate number " + String.valueOf(numReadedValues+1) + " ");
             // A field that reads "NaN" parses, but it is still counted as a failure here.
             if(!Double.isNaN(coords[numReadedValues]))
                numParsed++;
          }
          numReadedValues++;
       }
       
       boolean ok=false;
       if(numReadedValues==6 && numParsed==6)
       {
          // init then update orders each axis, so swapped corners still give a valid min and max.
          init(coords[0],coords[1],coords[2]);
          update(coords[3],coords[4],coords[5]);
          ok=true;
       }
       else
         if(numReadedValues==4 && numParsed==4)
         {
            // Four values are read as a 2D box, x and y of each corner, with z set to 0.
            init(coords[0],coords[1],0.0);
            update(coords[2],coords[3],0.0);
            ok=true;
         }
        
       // On failure the box is left as it was.
       return ok;
    }
    
}
