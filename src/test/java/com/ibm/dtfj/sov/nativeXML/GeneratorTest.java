/*
 * Tests the type-to-XML generator on inputs built byte by byte. typesFile writes a JVMSYMS symbol
 * file, and sdffFile wraps one in a zip inside a block-structured .sdff dump. run writes either
 * one to a temporary file and calls Generator.main on it. Standard output and error go to
 * in-memory buffers for each test, so assertions read what main printed, and the file's extension
 * picks the reader.
 */
package com.ibm.dtfj.sov.nativeXML;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.dtfj.sov.image.UnsupportedFormatException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneratorTest {

    /**
     * The raw description "pointer to <int>" must come out with its angle brackets escaped.
     */
    static final String INTPTR = "<ctype typeNum=\"2\" name=\"intptr\" size=\"8\" baseType=\"1\""
            + " baseName=\"int\" description=\"pointer to &lt;int&gt;\"/>";

    @TempDir
    Path dir;
    /**
     * The buffers are cleared only when a test resets them, so a second run in one test appends to
     * the first run's text.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream oldOut, oldErr;

    @BeforeEach
    void capture() {
        oldOut = System.out;
        oldErr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restore() {
        System.setOut(oldOut);
        System.setErr(oldErr);
    }

    /** A JVMSYMS file: header, five-int records, then the string table (offset 0 is empty). */
    static byte[] typesFile(String magic, int strOffsetShift) throws IOException {
        // Offset 0 is the leading NUL; "int;" starts at 1, "intptr" at 6, "pointer to <int>" at
        // 13, "anon" at 30 and "skipped" at 35, 43 bytes in all. Record one names offset 1 and the
        // tests expect the name "int", so a name ends at the semicolon.
        String strings = "\0int;\0intptr\0pointer to <int>\0anon\0skipped\0";
        // Each record's fields go type number, base type, size, name offset, description offset,
        // the order the debug dump prints them in.
        int[][] records = {
            {1, 1, 4, 1, 1},          // int, its own base
            {2, 1, 8, 6, 13},         // intptr -> int
            {-1, 2, 8, 30, 0},        // negative number, no description: kept
            {5, 1, 4, 35, 0},         // no description: dropped
        };
        // The header is the 7-letter magic plus NUL (8 bytes) and seven ints (28 bytes), so with
        // four 20-byte records the strings start at 36 + 80 = 116.
        int strOffset = 36 + records.length * 20;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.write((magic + "\0").getBytes(StandardCharsets.US_ASCII));
        data.writeInt(0);
        data.writeInt(0); // ASCII
        data.writeInt(records.length);
        data.writeInt(0);
        data.writeInt(0);
        data.writeInt(strOffset + strOffsetShift);
        data.writeInt(strings.length());
        for (int[] record : records)
            for (int field : record)
                data.writeInt(field);
        data.write(strings.getBytes(StandardCharsets.US_ASCII));
        return bytes.toByteArray();
    }

    /** An .sdff dump: header block, another block, then the typedef block holding a zip. */
    static byte[] sdffFile(byte[] types) throws IOException {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            // An unrelated entry comes first, so the generator has to find jvmdcf.types by its
            // name.
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.write("not types".getBytes(StandardCharsets.US_ASCII));
            zip.putNextEntry(new ZipEntry("jvmdcf.types"));
            zip.write(types);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        block(data, "SDFFDUMP", new byte[8]);
        block(data, "SDFFPROC", new byte[40]);
        block(data, "CTYPEDEF", zipBytes.toByteArray());
        return bytes.toByteArray();
    }

    private static void block(DataOutputStream data, String eye, byte[] content) throws IOException {
        // The length counts its own 8 bytes and the 8-byte eye-catcher as well as the content, so
        // the 8-byte header content gives 24.
        data.writeLong(16 + content.length);
        data.write(eye.getBytes(StandardCharsets.US_ASCII));
        data.write(content);
    }

    private String run(byte[] content, String name, String... flags) throws Exception {
        Path file = dir.resolve(name);
        Files.write(file, content);
        String[] args = new String[flags.length + 1];
        args[0] = file.toString();
        System.arraycopy(flags, 0, args, 1, flags.length);
        Generator.main(args);
        return out.toString();
    }

    @Test
    void typesFileGivesXmlNamingBaseTypes() throws Exception {
        String xml = run(typesFile("JVMSYMS", 0), "a.types");
        assertTrue(xml.contains("<ctype typeNum=\"1\" name=\"int\" size=\"4\" baseType=\"1\" baseName=\"int\""), xml);
        assertTrue(xml.contains(INTPTR), xml);
        // Description offset 0 yields an empty description, and base type 2 resolves to the name
        // of the intptr record.
        assertTrue(xml.contains("<ctype typeNum=\"-1\" name=\"anon\" size=\"8\" baseType=\"2\" baseName=\"intptr\" description=\"\"/>"), xml);
        assertFalse(xml.contains("skipped"), xml);
        assertTrue(xml.trim().endsWith("</ctypes>"), xml);
    }

    @Test
    void debugDumpsTypesAsReadBeforeXml() throws Exception {
        String output = run(typesFile("JVMSYMS", 0), "a.types", "-debug");
        // The debug line keeps "<int>" unescaped and must come before the XML for the same type.
        int dump = output.indexOf("type 2 base 1 size 8 name \"intptr\" description \"pointer to <int>\"");
        assertTrue(dump >= 0, output);
        assertTrue(dump < output.indexOf(INTPTR), output);
    }

    @Test
    void sdffDumpGivesSameXmlAsItsTypes() throws Exception {
        String direct = run(typesFile("JVMSYMS", 0), "a.types");
        out.reset();
        assertEquals(direct, run(sdffFile(typesFile("JVMSYMS", 0)), "core.sdff"));
    }

    @Test
    void badMagicAndCorruptStringTableAreReported() throws Exception {
        // One letter differs but the magic stays 7 characters long, so the header layout is
        // unchanged and only the magic check can fail.
        run(typesFile("JVMSYNS", 0), "bad.types");
        assertTrue(err.toString().contains("Unrecognized symbol file"), err.toString());
        // A shift of 1 points the string table one byte past where it was written.
        run(typesFile("JVMSYMS", 1), "past.types");
        assertTrue(err.toString().contains("Corrupt string table"), err.toString());
        // Neither bad file may produce any XML.
        assertEquals("", out.toString());
    }

    @Test
    void sdffThatIsNoDumpIsUnsupported() {
        assertThrows(UnsupportedFormatException.class,
                () -> run(typesFile("JVMSYMS", 0), "types.sdff"));
    }
}
