/*
 * Reads a JVMSYMS symbol file of C type records and writes the types as XML through a Writer. The
 * file is given directly, or for an .sdff dump the typedef bytes are taken from the image, its
 * jvmdcf zip entries unpacked to a temporary file, and that file parsed. processTypes reads the
 * header and string table, adds each record to an AllCtypes, then post-processes and dumps them as
 * XML.
 */
package com.ibm.dtfj.sov.nativeXML;

import com.ibm.dtfj.image.sov.ImageFactory;
import com.ibm.dtfj.sov.image.ImageProxy;
import com.ibm.dtfj.sov.image.UnsupportedFormatException;
import com.ibm.dtfj.sov.imp.ImageEffigy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A Class to provide access to ctypedef files
 */
public class Generator {

    private Generator() { }

    private static boolean debug = false;

    /**
     * Returns the zero-terminated string at offset, or null when the offset is outside the table,
     * the string is empty or decoding fails; a trailing ';' is dropped, so bytes "ab;" then 0 give
     * "ab".
     */
    private static String getString(byte[] strings, int offset, String encoding) {
        if (offset < 0 || offset >= strings.length)
            return null;
        int len = 0;
        for (int i = offset; i < strings.length && strings[i] != 0; i++)
            len++;
        if (len == 0)
            return null;

        // drop a trailing ';' terminator
        if (strings[offset + len - 1] == ';')
            len--;

        try {
            return new String(strings, offset, len, encoding);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public static void main(String[] arg) throws UnsupportedFormatException {
        String fileName = arg[0];
        if (arg.length > 1 && (arg[1].equals("-debug"))) {
            System.err.println("Generator.main(): setting debug to true");
            debug = true;
        }


        try {
            OutputStreamWriter writer = new OutputStreamWriter(System.out);
            if (fileName.endsWith(".sdff")) {
                ImageFactory imageFactory = new ImageFactory();
                ImageProxy theImage = ((ImageEffigy) imageFactory.getImage(new File(
                        fileName))).getProxy();
                fileName = extractFromDump(theImage, writer);
            } else {
                processTypes(fileName, writer);
            }
        } catch (IOException e) {
            System.err.println("Error processing .sdff");
            e.printStackTrace();
        }

    }


    public static String extractFromDump(ImageProxy theImage, Writer xmlStream) {
        byte[] types = theImage.getCTypedefs();
        if (types == null)
            return null;

        File tmpFile = null;
        FileOutputStream out = null;

        try {
            ByteArrayInputStream b = new ByteArrayInputStream(types);
            tmpFile = File.createTempFile("tmp", ".types");
            out = new FileOutputStream(tmpFile);
            ZipEntry ze;

            ZipInputStream zip = new ZipInputStream(b);
            while ((ze = zip.getNextEntry()) != null) {
                // Every entry whose name starts with jvmdcf is appended to the same temporary
                // file, so several matching entries are parsed as one file; other entries are
                // skipped.
                if (ze.getName().startsWith("jvmdcf")) {
                    byte[] tmp = new byte[1024];
                    int len;
                    while ((len = zip.read(tmp, 0, 1024)) != -1)
                        out.write(tmp, 0, len);
                }
            }
            // The stream is closed before the parse and the file deleted after it; on IOException
            // the file is closed and deleted instead, and null is returned on every path.
            out.close();
            processTypes(tmpFile.getPath(), xmlStream);
            tmpFile.delete();
        } catch (IOException e) {
            System.err.println("Could not read typedefs :" + e);
            try {
                if (out != null)
                    out.close();
            } catch (IOException ignored) {
            }
            if (tmpFile != null)
                tmpFile.delete();
        }

        return null;
    }

    public static void processTypes(String fileName, Writer xmlStream) {
        byte[] magic = new byte[8]; // should be JVMSYMS
        AllCtypes myCtypes = new AllCtypes();

        try (RandomAccessFile in = new RandomAccessFile(fileName, "r")) {

            // Header: 8 magic bytes, an ignored int, then an encoding int where 1 selects Cp037
            // and any other value ascii; only the first 7 magic bytes are compared.
            in.read(magic, 0, 8);
            in.readInt();
            int enc = in.readInt();
            String encoding = (enc == 1) ? "Cp037" : "ascii";
            // everything after this point encoded as per enc

            String magicStr = new String(magic, 0, 7, encoding);

            if (!magicStr.equals("JVMSYMS")) {
                System.err.println("Unrecognized symbol file " + fileName);
                return;
            }
            // Then the record count, two ignored ints, and the string table's offset and size;
            // records begin right after this header.
            int numSyms = in.readInt();
            in.readInt(); // unused
            in.readInt();
            int strOffset = in.readInt();
            int strSize = in.readInt();
            long fileLength = in.length();
            // Checked against the file length before allocating, so no array larger than the file
            // is requested.
            if (strOffset < 0 || strSize < 0 || strOffset > fileLength
                    || strSize > fileLength - strOffset) {
                // For a 100-byte file, offset 90 with size 20 is rejected because 20 exceeds the
                // 10 bytes left.
                System.err.println("Corrupt string table in symbol file " + fileName);
                return;
            }
            long cur = in.getFilePointer();
            // The table is read out of place and the position restored, so the record loop resumes
            // where the header ended.
            in.seek(strOffset);
            byte[] strings = new byte[strSize];
            in.read(strings, 0, strSize);
            in.seek(cur);


            for (int i = 0; i < numSyms; i++) {
                // Each record is five ints, 20 bytes: type number, base type, size, name offset
                // and description offset.
                int typeNum = in.readInt();
                int baseType = in.readInt();
                int size = in.readInt();
                int nameOffset = in.readInt();
                int descriptionOffset = in.readInt();
                String description;
                // A zero description offset keeps the record, with an empty description, only for
                // negative type numbers.
                if (descriptionOffset == 0) {
                    if (typeNum < 0)
                        description = "";
                    else
                        continue;
                } else
                    description = getString(strings, descriptionOffset, encoding);
                String name = getString(strings, nameOffset, encoding);
                // Offset 0 always means no name, even though getString could read a string there.
                if (nameOffset == 0)
                    name = "";

                myCtypes.create(typeNum, baseType, size, name, description);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        if (debug) {
            myCtypes.dumpAllTypes(xmlStream);
        }

        // postProcess runs after the optional debug dump.
        myCtypes.postProcess();
        myCtypes.dumpAllTypesAsXML(xmlStream);
    }

}
