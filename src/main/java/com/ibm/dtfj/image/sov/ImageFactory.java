/*
 * Turns a dump file into an image object by reading it through an SDFFDump and wrapping that in an
 * ImageEffigy.
 */
package com.ibm.dtfj.image.sov;

import com.ibm.dtfj.sov.image.UnsupportedFormatException;
import com.ibm.dtfj.sov.imp.ImageEffigy;
import com.ibm.dtfj.sov.sdffReader.SDFFDump;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Opens an .sdff dump as an image. */
public class ImageFactory {
    public Object getImage(File file) throws IOException, UnsupportedFormatException {
        // The file stays open for later reads, and a file without the dump eyecatcher raises
        // UnsupportedFormatException.
        return new ImageEffigy(new SDFFDump(new RandomAccessFile(file, "r")));
    }
}
