package com.ibm.dtfj.sov.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSearcher {

    private static final int BUFFER_SIZE = 65536;

    /**
     * Returns the offset of the first occurrence of pattern that starts at or after start, at a
     * multiple of step from start, and ends by end; -1 where there is none. Moves the file pointer.
     */
    public static long findNextInFile(RandomAccessFile raf, byte[] pattern, long start, long end,
            int step) throws IOException {
        end = Math.min(end, raf.length());
        byte[] buffer = new byte[BUFFER_SIZE + pattern.length];
        long offset = start;
        while (offset + pattern.length <= end) {
            // each read overlaps the next by the pattern's length, so no match is cut in two
            int len = (int) Math.min(buffer.length, end - offset);
            raf.seek(offset);
            raf.readFully(buffer, 0, len);
            int i = 0;
            for (; i < BUFFER_SIZE && i + pattern.length <= len; i += step) {
                int j = 0;
                while (j < pattern.length && buffer[i + j] == pattern[j])
                    j++;
                if (j == pattern.length)
                    return offset + i;
            }
            offset += i;
        }
        return -1;
    }
}
