/*
 * Checks at construction that a file is an sdff dump, and later copies the raw bytes of its C
 * typedef block out of it. The constructor checks the header eyecatcher. getCTypedefs searches the
 * whole file byte by byte for the typedef eyecatcher, then steps back to the block's length field
 * to size the copy.
 */
package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.sov.image.ImageProxy;
import com.ibm.dtfj.sov.image.UnsupportedFormatException;
import com.ibm.dtfj.sov.utils.FileSearcher;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * An .sdff dump file: a sequence of blocks, each an 8-byte length, an 8-byte eyecatcher and its
 * data, starting with the SdffDump header block.
 */
public class SDFFDump implements ImageProxy {
    /**
     * Kept open for getCTypedefs; the constructor closes it only when it rejects the file.
     */
    private RandomAccessFile sdffRaf;

    public SDFFDump(RandomAccessFile sdffRaf) throws IOException, UnsupportedFormatException {
        this.sdffRaf = sdffRaf;
        byte[] eyeCatcher = new byte[8];
        if (sdffRaf.length() < 16) {
            sdffRaf.close();
            throw new UnsupportedFormatException("File too short for an sdff dump");
        }
        // The eyecatcher follows the first block's 8-byte length, at bytes 8 to 15.
        sdffRaf.seek(8);
        sdffRaf.readFully(eyeCatcher);
        if (!Arrays.equals(eyeCatcher, SdffConstants.SEGMENT_Eye_SdffDump.getBytes("ASCII"))) {
            sdffRaf.close();
            throw new UnsupportedFormatException("No " + SdffConstants.SEGMENT_Eye_SdffDump
                    + " eyecatcher: not an sdff dump");
        }
    }

    public byte[] getCTypedefs() {
        try {
            long x = FileSearcher.findNextInFile(sdffRaf,
                    SdffConstants.SEGMENT_Eye_SdffCTypedefs.getBytes("ASCII"), 0, sdffRaf.length(), 1);
            if (x == -1)
                return null;
            // Go back to hit length at beginning of block
            sdffRaf.seek(x - 8);
            long blockLength = sdffRaf.readLong();
            // The length counts the 8-byte length field and the 8-byte eyecatcher, so anything
            // under 16 can't be a block; a length of 40 starting at offset 100 gives 24 data bytes
            // read from offset 116.
            if (blockLength < 16 || x - 8 + blockLength > sdffRaf.length())
                throw new IOException("Invalid typedef block length " + blockLength);
            byte[] types = new byte[(int) (blockLength - 16)];
            sdffRaf.seek(x + 8);
            sdffRaf.readFully(types);
            return types;
        } catch (IOException e) {
            // A read failure is reported and becomes null, the same answer as for a dump without
            // the block.
            System.err.println("Could not read typedefs block: " + e);
            return null;
        }
    }
}
