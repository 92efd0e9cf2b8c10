package com.ibm.dtfj.sov.image;

/** The data of one dump image. */
public interface ImageProxy {
    /** The bytes of the dump's C type definitions (a zip of jvmdcf* entries), or null where it has none. */
    byte[] getCTypedefs();
}
