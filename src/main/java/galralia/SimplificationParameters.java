/*
 * Holds three simplification settings and converts them to and from text of the form
 * "Key=Value;Key=Value". toString writes all three, and fromString accepts any subset in any
 * order, matching keys regardless of case. Parse problems are logged through GalraLia.println
 * instead of thrown.
 */
package galralia;

public class SimplificationParameters {
    int _gridSize=0;
    int _maxNumberOfElements=0;
    double _boundaryWeight=1;
    
    public String toString()
    {
        // With the default values this gives
        // "GridSize=0;MaximumNumberOfElements=0;BoundaryWeight=1.0".
        return "GridSize="+String.valueOf(_gridSize)+";"+"MaximumNumberOfElements="+String.valueOf(_maxNumberOfElements)+";"+"BoundaryWeight="+String.valueOf(_boundaryWeight);
    }
    
    private int readInt(String str, String errorMessagePrefix)
    {
        // If the text is not a valid int, the error is logged and 0 is returned, so the caller
        // stores 0 and still counts the key as parsed.
        int retValue=0;
        try 
        {
            retValue=Integer.parseInt(str);
        }
        catch(NumberFormatException e)
        {
             GalraLia.println(errorMessagePrefix+str);
        } 
        return retValue;
    }
    
    private double readDouble(String str, String errorMessagePrefix)
    {
        // Behaves like readInt: invalid text is logged and yields 0.0.
        double retValue=0;
        try 
        {
            retValue=Double.parseDouble(str);
        }
        catch(NumberFormatException e)
        {
             GalraLia.println(errorMessagePrefix+str);
        } 
        return retValue;
    }
    
    public boolean fromString(String str)
    {
        int numParsed=0;
        // Example: "gridsize=8;BoundaryWeight=0.5" splits into two pairs, sets two fields and
        // returns true. Fields that are not named keep their previous values.
        String sentences[]=str.split(";"), pair[];
        for (String s : sentences)
        {
            pair=s.split("=");
            // A piece without exactly one '=' is logged and skipped; so are unknown keys.
            if (pair.length==2)
            {
                switch (pair[0].toLowerCase())
                {
                    case "gridsize": _gridSize=readInt(pair[1],"Error getting GridSize: ");
                        numParsed++;
                        break;
                        
                    case "maximumnumberofelements": _maxNumberOfElements=readInt(pair[1],"Error getting MaximumNumberOfElements: ");
                        numParsed++;
                        break;
                        
                    case "boundaryweight": _boundaryWeight=readDouble(pair[1],"Error getting BoundaryWeight: ");
                        numParsed++;
                        break;
                        
                    default: GalraLia.println("Error parsing Simplification parameters, unkown keyword '"+s+"'");
                }
            }
            else
                GalraLia.println("Error parsing Simplification parameters, can not parse '"+s+"'");
        }
        
        // Returns false only when no known key appeared, even if some pieces failed to parse.
        return numParsed>0;
    }
          
}
