/*
 * Checks that SimplificationParameters reads semicolon-separated keyword=value entries regardless
 * of keyword case, and that toString output parses back to the same text. Entries it cannot read
 * are reported on standard output and skipped.
 */
package galralia;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SimplificationParametersTest {

    @Test
    public void readsKeywordsInAnyCase() {
        SimplificationParameters p = new SimplificationParameters();
        // The keyword names match in any mix of upper and lower case.
        assertTrue(p.fromString("gridsize=10;MAXIMUMNUMBEROFELEMENTS=20;BoundaryWeight=0.5"));
        assertEquals(10, p._gridSize);
        assertEquals(20, p._maxNumberOfElements);
        assertEquals(0.5, p._boundaryWeight, 0.0);

        SimplificationParameters back = new SimplificationParameters();
        // Parsing toString output and printing it again must give identical text.
        assertTrue(back.fromString(p.toString()));
        assertEquals(p.toString(), back.toString());
    }

    @Test
    public void reportsAndSkipsWhatItCannotRead() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured to check the messages, and the finally block restores it
        // even when an assertion fails.
        System.setOut(new PrintStream(printed));
        SimplificationParameters p = new SimplificationParameters();
        try {
            // The unknown keyword and the entry without a value are skipped, but GridSize is still
            // applied, so the call returns true.
            assertTrue(p.fromString("Colour=red;GridSize=7;BoundaryWeight"));
            // Here neither entry can be read, and the call returns false.
            assertFalse(new SimplificationParameters().fromString("Colour=red;nothing"));
        } finally {
            System.setOut(out);
        }
        assertEquals(7, p._gridSize);
        // BoundaryWeight keeps 1.0, the value a new instance holds, because its entry had no
        // value.
        assertEquals(1.0, p._boundaryWeight, 0.0);
        assertTrue(printed.toString().contains("unkown keyword 'Colour=red'"));
        assertTrue(printed.toString().contains("can not parse 'BoundaryWeight'"));
    }
}
