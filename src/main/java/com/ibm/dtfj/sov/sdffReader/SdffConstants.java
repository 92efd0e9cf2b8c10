package com.ibm.dtfj.sov.sdffReader;

/**
 * Eyecatchers of the .sdff blocks. Every block starts with an 8-byte length (of the whole block)
 * and one of these 8-byte eyecatchers; the first block of the file is the dump header.
 */
public class SdffConstants {
    public static final String SEGMENT_Eye_SdffDump = "SDFFDUMP";
    public static final String SEGMENT_Eye_SdffCTypedefs = "CTYPEDEF";
}
