package com.ibm.dtfj.sov.image;

/** The file is not a dump in a format this reader knows. */
public class UnsupportedFormatException extends Exception {
    public UnsupportedFormatException(String message) {
        super(message);
    }
}
