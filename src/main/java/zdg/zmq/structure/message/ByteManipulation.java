/*
 * Finds the first occurrence of a byte pattern in a byte array with the Knuth–Morris–Pratt method.
 * Each search builds a prefix table with computeFailure and then walks the data once without
 * stepping back. The three indexOf versions differ in where the scan starts and whether it stops
 * after a set number of bytes. The result is a PositionStatus with an inclusive start and an
 * exclusive end, or -1 in both fields when nothing is found.
 */
package zdg.zmq.structure.message;

/**
 * 字节操作函数
 * 
 */
public class ByteManipulation
{
    /**
     * Only the bytes from start to start + CountNavigate - 1 are examined, so a match must end
     * inside that window: start 2 with CountNavigate 3 checks indices 2, 3 and 4, and
     * CountNavigate 0 finds nothing.
     */
    public PositionStatus indexOf(byte[] data, byte[] pattern, int start,
            int CountNavigate)
    {
        PositionStatus Returnvalue = new PositionStatus();

        // Gives not-found without scanning when the pattern cannot fit after start: data length
        // 10, pattern length 4 and start 7 give 11 > 10.
        if ((start + pattern.length) > data.length)
        {
            Returnvalue.EndPosition = -1;
            Returnvalue.StartPosition = -1;
            return Returnvalue;
        }
        int[] failure = computeFailure(pattern);

        int j = 0;
        int ValidateCheckCounter = 0;
        for (int i = start; i < data.length; i++)
        {

            ValidateCheckCounter++;

            // 最多只检查 CountNavigate 个字节
            if (ValidateCheckCounter > CountNavigate)
            {
                break;
            }
            // On a mismatch, j falls back through the prefix table to the longest prefix of the
            // pattern that still ends at data[i], so i never moves back.
            while (j > 0 && pattern[j] != data[i])
            {
                j = failure[j - 1];
            }
            if (pattern[j] == data[i])
            {
                j++;
            }
            if (j == pattern.length)
            {

                // i is the index of the last matched byte: ABAB in xxABAB completes at i 5, giving
                // start 2 and end 6.
                Returnvalue.StartPosition = i - pattern.length + 1;
                Returnvalue.EndPosition = Returnvalue.StartPosition + pattern.length;
                return Returnvalue;
            }
        }
        Returnvalue.EndPosition = -1;
        Returnvalue.StartPosition = -1;
        return Returnvalue;
    }

    public PositionStatus indexOf(byte[] data, byte[] pattern, int start)
    {
        PositionStatus Returnvalue = new PositionStatus();

        if ((start + pattern.length) > data.length)
        {
            Returnvalue.EndPosition = -1;
            Returnvalue.StartPosition = -1;
            return Returnvalue;
        }
        int[] failure = computeFailure(pattern);

        int j = 0;
        for (int i = start; i < data.length; i++)
        {
            while (j > 0 && pattern[j] != data[i])
            {
                j = failure[j - 1];
            }
            if (pattern[j] == data[i])
            {
                j++;
            }
            if (j == pattern.length)
            {

                Returnvalue.StartPosition = i - pattern.length + 1;
                Returnvalue.EndPosition = Returnvalue.StartPosition + pattern.length;
                return Returnvalue;
            }
        }
        Returnvalue.EndPosition = -1;
        Returnvalue.StartPosition = -1;
        return Returnvalue;
    }

    /**
     * Searches from index 0 with no fit check; a pattern longer than the data never completes and
     * gives -1.
     */
    public PositionStatus indexOf(byte[] data, byte[] pattern)
    {
        PositionStatus Returnvalue = new PositionStatus();
        int[] failure = computeFailure(pattern);

        int j = 0;
        for (int i = 0; i < data.length; i++)
        {
            while (j > 0 && pattern[j] != data[i])
            {
                j = failure[j - 1];
            }
            if (pattern[j] == data[i])
            {
                j++;
            }
            if (j == pattern.length)
            {

                Returnvalue.StartPosition = i - pattern.length + 1;
                Returnvalue.EndPosition = Returnvalue.StartPosition + pattern.length;
                return Returnvalue;
            }
        }
        Returnvalue.EndPosition = -1;
        Returnvalue.StartPosition = -1;
        return Returnvalue;
    }

    // KMP 失配表
    private int[] computeFailure(byte[] pattern)
    {
        // failure[i] is the length of the longest proper prefix of pattern[0..i] that is also its
        // suffix; for ABAB the table is 0, 0, 1, 2.
        int[] failure = new int[pattern.length];

        int j = 0;
        for (int i = 1; i < pattern.length; i++)
        {
            while (j > 0 && pattern[j] != pattern[i])
            {
                j = failure[j - 1];
            }
            if (pattern[j] == pattern[i])
            {
                j++;
            }
            failure[i] = j;
        }

        return failure;
    }

    /**
     * This is an inner, non-static class, so it is built from a ByteManipulation instance, as
     * indexOf does; both fields stay 0 until a search sets them.
     */
    public class PositionStatus
    {
        public int StartPosition = 0;
        public int EndPosition = 0;
    }
}
