/*
 * Checks ByteManipulation.indexOf, which gives the first match's start and its end one past the
 * last byte, both -1 when absent; a third argument is where searching starts, and a fourth count
 * limits the match to end within start plus count.
 */
package zdg.zmq.structure.message;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteManipulationTest {

    private final ByteManipulation Bytes = new ByteManipulation();

    private static void assertPosition(int Start, int End, ByteManipulation.PositionStatus Position) {
        assertEquals(Start, Position.StartPosition);
        assertEquals(End, Position.EndPosition);
    }

    @Test
    public void findsTheFirstMatchFromStart() {
        byte[] Data = "abcababcab".getBytes();
        assertPosition(2, 5, Bytes.indexOf(Data, "cab".getBytes()));
        assertPosition(2, 5, Bytes.indexOf(Data, "cab".getBytes(), 0));
        // From 3 the match at 2 is skipped; the next "cab" runs 7 to 10.
        assertPosition(7, 10, Bytes.indexOf(Data, "cab".getBytes(), 3));
        assertPosition(5, 9, Bytes.indexOf(Data, "abca".getBytes(), 4, 10));
    }

    @Test
    public void givesMinusOneWhenAbsent() {
        byte[] Data = "abcabc".getBytes();
        assertPosition(-1, -1, Bytes.indexOf(Data, "abd".getBytes()));
        assertPosition(-1, -1, Bytes.indexOf(Data, "abd".getBytes(), 0));
        assertPosition(-1, -1, Bytes.indexOf(Data, "abc".getBytes(), 4));
        assertPosition(-1, -1, Bytes.indexOf(Data, "abd".getBytes(), 0, 6));
    }

    @Test
    public void findsNothingPastCountNavigate() {
        byte[] Data = "xxxxabc".getBytes();
        // The window 0 plus 6 ends at 6, one short of the match's end at 7; 2 plus 5 reaches 7.
        assertPosition(-1, -1, Bytes.indexOf(Data, "abc".getBytes(), 0, 6));
        assertPosition(4, 7, Bytes.indexOf(Data, "abc".getBytes(), 0, 7));
        assertPosition(4, 7, Bytes.indexOf(Data, "abc".getBytes(), 2, 5));
    }
}
