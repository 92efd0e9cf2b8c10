/*
 * Stand-in for the maker's runtime utility com.ibm.misc.HexDumpEncoder, which can't be had
 * here: only the member this project calls, written from its caller (Debug).
 */
package com.ibm.misc;

public class HexDumpEncoder {

    /** A hex dump: per 16 bytes, the offset, the bytes in hex and their printable characters. */
    public String encodeBuffer(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < buf.length; line += 16) {
            sb.append(String.format("%04X: ", line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < buf.length) {
                    sb.append(String.format("%02X ", buf[i] & 0xff));
                    text.append(buf[i] >= 0x20 && buf[i] < 0x7f ? (char) buf[i] : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text).append('\n');
        }
        return sb.toString();
    }
}
