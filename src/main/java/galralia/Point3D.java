/*
 * A mutable 3D vector of doubles that can serve as a Hadoop key or value. It serializes as three
 * doubles in x, y, z order and compares by x, then y, then z. add, sub, scale, abs and normal
 * return new points and leave this one unchanged, while set and accumulate overwrite its fields.
 * toString and fromString share a 24-byte big-endian layout written as hex.
 */
package galralia;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.WritableComparable;

public class Point3D implements WritableComparable<Point3D>{
    public double _x,_y,_z;

    public Point3D() {
        _x=0.;
        _y=0.;
        _z=0.;
    }
    
    public Point3D(Point3D p) {
        _x=p._x;
        _y=p._y;
        _z=p._z;
    }
    
    /**
     * The array must hold at least three elements; any further elements are ignored.
     */
    public Point3D(double coords[]) {
        _x=coords[0];
        _y=coords[1];
        _z=coords[2];
    }
    
    public Point3D(double x_in, double y_in, double z_in) {
        _x=x_in;
        _y=y_in;
        _z=z_in;
    }
    
    public void set(double coords[]) {
        _x=coords[0];
        _y=coords[1];
        _z=coords[2];
    }
    
    public void set(double x_in, double y_in, double z_in) {
        _x=x_in;
        _y=y_in;
        _z=z_in;
    }
    
    public void set(Point3D p) {
        _x=p._x;
        _y=p._y;
        _z=p._z;
    }
            
    /**
     * Uses ==, so 0.0 equals -0.0 and NaN never equals anything, unlike compareTo, which uses
     * Double.compare.
     */
    public boolean equal(Point3D p) {
        return (_x==p._x && _y==p._y && _z==p._z);
    }
    
    public Point3D add(Point3D p) {
        return new Point3D(_x+p._x,_y+p._y,_z+p._z);
    }
    
    public Point3D sub(Point3D p) {
        return new Point3D(_x-p._x,_y-p._y,_z-p._z);
    }
    
    /**
     * Example: (1,2,3) times (4,5,6) gives (4,10,18), while scalarProduct gives 4+10+18 = 32.
     */
    public Point3D componentProduct(Point3D p) {
        return new Point3D(_x*p._x,_y*p._y,_z*p._z);
    }
    
    public double scalarProduct(Point3D p) {
        return (_x*p._x+_y*p._y+_z*p._z);
    }
    
    public Point3D scale(double scalar) {
        return new Point3D(_x*scalar,_y*scalar,_z*scalar);
    }
    
    public Point3D abs() {
        return new Point3D(Math.abs(_x),Math.abs(_y),Math.abs(_z));
    }
    
    public double mod() {
        return Math.sqrt(_x*_x+_y*_y+_z*_z);
    }
    
    public double mod2() {
        return _x*_x+_y*_y+_z*_z;
    }
    
    public double sumAbs() {
        return Math.abs(_x)+Math.abs(_y)+Math.abs(_z);
    }
    
    /**
     * Compares the signed components. maxAbs takes abs first, so (-5,1,2) gives max 2 and maxAbs
     * 5.
     */
    public double max() {
        double ret=_x;
        if (_y>ret)
            ret=_y;
        if (_z>ret)
            ret=_z;
        return ret;
    }
    
    public double min() {
        double ret=_x;
        if (_y<ret)
            ret=_y;
        if (_z<ret)
            ret=_z;
        return ret;
    }
    
    public double maxAbs() {
        return abs().max();
    }
    
    public double minAbs() {
        return abs().min();
    }
    
    /**
     * Example: (3,0,4) has mod2 25 and length 5, giving (0.6,0,0.8). Zero and unit-length vectors
     * are returned as copies without a division, which avoids dividing by zero.
     */
    public Point3D normal() {
        double l = mod2();
        if(l <= 0 || l == 1){ return new Point3D(_x,_y,_z);}
        l = Math.sqrt(l);
        double il = 1.0F/l;
        
        return new Point3D(_x*il,_y*il,_z*il);
    }

    /**
     * Adds in place and returns this, so calls can be chained.
     */
    public Point3D accumulate(Point3D p){
        set(_x+p._x,_y+p._y,_z+p._z);
        return this;
    }
    
    public Point3D normalize() {
        double l = mod2();
        // When the length is zero or one, a new copy is returned and this point's fields stay as
        // they were.
        if(l <= 0 || l == 1){ return new Point3D(_x,_y,_z);}
        l = Math.sqrt(l);
        double il = 1.0F/l;
        
        set(_x*il,_y*il,_z*il);
        return this;

    }
    
    public boolean fromString(String str)
    {
        if (str==null)
            return false;
        byte data[] = GalraLia.fromHexString(str);
        // Doubles are read from byte offsets 0, 8 and 16. On failure the fields keep their old
        // values.
        if(data.length<24)
            return false;
        double x=Bytes.toDouble(data, 0);
        double y=Bytes.toDouble(data, 8);
        double z=Bytes.toDouble(data, 16);
        set(x,y,z);
        return true;
    }
    
    @Override
    public String toString() {
        return GalraLia.toHexString(Bytes.toBytes(_x))+GalraLia.toHexString(Bytes.toBytes(_y))+GalraLia.toHexString(Bytes.toBytes(_z));
    }

    /**
     * The write order must match readFields.
     */
    public void write(DataOutput out) throws IOException {
        out.writeDouble(_x);
        out.writeDouble(_y);
        out.writeDouble(_z);
    }

    public void readFields(DataInput in) throws IOException {
        double x=in.readDouble();
        double y=in.readDouble();
        double z=in.readDouble();
        set(x,y,z);
    }

    /**
     * Double.compare places -0.0 before 0.0 and treats NaN as equal to itself and greater than any
     * other value.
     */
    public int compareTo(Point3D p) {
        int ret=Double.compare(_x, p._x);
        if (ret!=0)
            return ret;
        ret=Double.compare(_y, p._y);
        if (ret!=0)
            return ret;
        ret=Double.compare(_z, p._z);
        return ret;
    }
    
}
