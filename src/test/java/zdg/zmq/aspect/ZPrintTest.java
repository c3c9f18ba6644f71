/*
 * Checks that ZPrint.zPrintD writes one console line per line of its message, coloured by view
 * mode, each ending in " -> " plus the optional prefix and that line, and that calls below
 * ShowMessagePriority print nothing.
 */
package zdg.zmq.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ZPrintTest {

    /** The printed lines that carry the marker, so other threads' log lines are left out. */
    private static List<String> printed(Runnable Print) {
        PrintStream Console = System.out;
        ByteArrayOutputStream Captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(Captured, true));
        try {
            Print.run();
        } finally {
            // Restored in finally so a failing print cannot leave later tests writing into the
            // capture.
            System.setOut(Console);
        }
        List<String> Lines = new ArrayList<>();
        for (String Line : Captured.toString().split("\n")) {
            if (Line.contains("zprint")) {
                Lines.add(Line);
            }
        }
        return Lines;
    }

    @Test
    public void printsALinePerMessageLineWithItsPrefix() {
        List<String> Lines = printed(() -> {
            ZPrint.zPrintD(ZPrint.ViewMode.View, "zprint one\nzprint two", 2);
            // The fourth argument is put before each message line with a space, so "three" prints
            // as "zprint three" and passes the filter.
            ZPrint.zPrintD(ZPrint.ViewMode.Error, "three\nfour", 2, "zprint");
        });
        assertEquals(4, Lines.size());
        assertTrue(Lines.get(0), Lines.get(0).startsWith(ZPrint.ANSI_PURPLE) && Lines.get(0).endsWith(" -> zprint one"));
        assertTrue(Lines.get(1), Lines.get(1).endsWith(" -> zprint two"));
        assertTrue(Lines.get(2), Lines.get(2).startsWith(ZPrint.ANSI_RED) && Lines.get(2).endsWith(" -> zprint three"));
        assertTrue(Lines.get(3), Lines.get(3).endsWith(" -> zprint four"));
    }

    @Test
    public void printsNothingBelowShowMessagePriority() {
        // A static setting shared by every caller, hence the reset to 0 in finally.
        ZPrint.ShowMessagePriority = 3;
        try {
            assertEquals(0, printed(() -> {
                ZPrint.zPrintD(ZPrint.ViewMode.View, "zprint hidden", 2);
                // Priority 2 is below 3, so neither form prints, with or without a prefix;
                // priority 3 on the next line does.
                ZPrint.zPrintD(ZPrint.ViewMode.View, "hidden", 2, "zprint");
            }).size());
            assertEquals(1, printed(() -> ZPrint.zPrintD(ZPrint.ViewMode.View, "zprint shown", 3)).size());
        } finally {
            ZPrint.ShowMessagePriority = 0;
        }
    }
}
