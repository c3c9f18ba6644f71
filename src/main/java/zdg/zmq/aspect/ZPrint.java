/*
 * Writes console log lines with a color escape chosen by a ViewMode and a millisecond timestamp,
 * and drops any message whose priority is below the shared static threshold ShowMessagePriority.
 * The public zPrintD overloads split multi-line text on newlines and hand each line to the private
 * printer, with an optional prefix.
 */
package zdg.zmq.aspect;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ZPrint {

    /**
     * Global threshold read on every call: a message prints only when its priority is at least
     * this value, so with 2 a priority-2 call prints and a priority-1 call is dropped.
     */
    public static int ShowMessagePriority = 0;

    public enum ViewMode {
        Reset, Default, Error, Success, Warning, Information, View
    };
    public static final String ANSI_RESET = "\u001b[0m";
    public static final String ANSI_BLACK = "\u001b[30m";
    public static final String ANSI_RED = "\u001b[31m";
    public static final String ANSI_GREEN = "\u001b[32m";
    public static final String ANSI_YELLOW = "\u001b[33m";
    public static final String ANSI_BLUE = "\u001b[34m";
    public static final String ANSI_PURPLE = "\u001b[35m";
    public static final String ANSI_CYAN = "\u001b[36m";
    public static final String ANSI_WHITE = "\u001b[37m";

    /**
     * Builds one line as color code, " : ", timestamp, " -> ", message; Reset has no case and
     * falls to default, so it prints nothing.
     */
    private static void zPrintDD(ViewMode Mode, String Message, int Priority) {

        if (Priority < ShowMessagePriority) {
            return;
        }

        switch (Mode) {

            case Default:
                System.out.println(ANSI_BLACK + " : " + getCurrentTimeStamp() + " -> " + Message);
                break;

            case Error:
                System.out.println(ANSI_RED + " : " + getCurrentTimeStamp() + " -> " + Message);
                break;

            case Information:
                System.out.println(ANSI_WHITE + " : " + getCurrentTimeStamp() + " -> " + Message);
                break;

            case Success:
                System.out.println(ANSI_GREEN + " : " + getCurrentTimeStamp() + " -> " + Message);
                break;

            case View:
                System.out.println(ANSI_PURPLE + " : " + getCurrentTimeStamp() + " -> " + Message);
                break;

            case Warning:
                System.out.println(ANSI_YELLOW + " : " + getCurrentTimeStamp() + " -> " + Message);
                break;

            default:
                break;
        }
    }

    public static void zPrintD(ViewMode Mode, String Message, int Priority) {

        if (Priority < ShowMessagePriority) {
            return;
        }

        // Splitting means "a\nb" prints two separately timestamped lines, and zPrintDD checks the
        // threshold again for each line.
        String[] Lines = Message.split("\n");
        for (int i = 0; i < Lines.length; i++) {
            zPrintDD(Mode, Lines[i], Priority);
        }
    }

    public static void zPrintD(ViewMode Mode, String Message, int Priority, String prefix) {

        if (Priority < ShowMessagePriority) {
            return;
        }

        String[] Lines = Message.split("\n");
        for (int i = 0; i < Lines.length; i++) {
            // The prefix and one space go before every line, not only the first.
            zPrintDD(Mode, prefix + " " + Lines[i], Priority);
        }
    }

    public static String getCurrentTimeStamp() {
        // A new formatter is built per call; the pattern gives date, 24-hour time and
        // milliseconds.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date now = new Date();
        String strDate = sdfDate.format(now);
        return strDate;
    }

}
