/*
 * Checks that Box tracks the least and greatest value of each coordinate across init and update,
 * that toString and fromString round-trip a box, and that fromString accepts exactly four
 * semicolon-separated values.
 */
package galralia;

import static org.junit.Assert.*;

import org.junit.Test;

public class BoxTest {

    @Test
    public void keepsLeastAndGreatestOfEachCoordinate() {
        Box box = new Box();
        box.init(new Point3D(1, 5, -2));
        box.update(new Point3D(3, -1, 0));
        box.update(-4, 2, 7);
        // Each minimum comes from a different call: x -4 from update(-4,2,7), y -1 from the second
        // point, and z -2 from init.
        assertTrue(box.min().equal(new Point3D(-4, -1, -2)));
        assertTrue(box.max().equal(new Point3D(3, 5, 7)));

        Box back = new Box();
        // The parse must report success and restore both corners exactly.
        assertTrue(back.fromString(box.toString()));
        assertTrue(back.min().equal(box.min()));
        assertTrue(back.max().equal(box.max()));
    }

    @Test
    public void fourValuesGiveA2DBoxAndOtherCountsFail() {
        Box box = new Box();
        // The four values are read as min x, min y, max x, max y, with both z values set to 0.
        assertTrue(box.fromString("1;2;3;4"));
        assertTrue(box.min().equal(new Point3D(1, 2, 0)));
        assertTrue(box.max().equal(new Point3D(3, 4, 0)));

        // Three or five values are rejected, and fromString returns false.
        assertFalse(new Box().fromString("1;2;3"));
        assertFalse(new Box().fromString("1;2;3;4;5"));
    }
}
