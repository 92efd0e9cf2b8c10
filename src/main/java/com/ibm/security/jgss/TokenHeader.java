package com.ibm.security.jgss;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The GSS-API framing of a context-establishment token (RFC 2743, 3.1): the tag 0x60, the DER
 * length of what follows, the mechanism's OID in DER, then the mechanism's own token.
 */
class TokenHeader {

    private static final int TOKEN_TAG = 0x60;

    private Oid mech;
    private byte[] mechToken;
    private int mechTokenLen;

    /** Reads the framing from the stream, which is left at the start of the mechanism's token. */
    TokenHeader(InputStream is) throws GSSException {
        try {
            if (is.read() != TOKEN_TAG)
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            int length = readLength(is);
            byte[] oidTag = new byte[2];
            if (is.readNBytes(oidTag, 0, 2) != 2 || oidTag[0] != 0x06 || (oidTag[1] & 0x80) != 0)
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            byte[] der = new byte[2 + oidTag[1]];
            der[0] = oidTag[0];
            der[1] = oidTag[1];
            if (is.readNBytes(der, 2, oidTag[1]) != oidTag[1])
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            mech = new Oid(der);
            mechTokenLen = length - der.length;
            if (mechTokenLen < 0)
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }

    /** A header for the mechanism's token, to be written with asn1Encode. */
    TokenHeader(Oid mech, byte[] mechToken) {
        this.mech = mech;
        this.mechToken = mechToken;
        this.mechTokenLen = mechToken.length;
    }

    Oid getMechanism() {
        return mech;
    }

    int getMechTokenLen() {
        return mechTokenLen;
    }

    /** Writes the framing and the mechanism's token. */
    void asn1Encode(OutputStream os) throws GSSException {
        try {
            byte[] der = mech.getDER();
            os.write(TOKEN_TAG);
            writeLength(os, der.length + mechTokenLen);
            os.write(der);
            os.write(mechToken);
        } catch (IOException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    /** The length of the whole encoded token. */
    int getEncodedLength() throws GSSException {
        return getTokenHeaderSize(mech, mechTokenLen) + mechTokenLen;
    }

    /** The length of the framing in front of a mechanism token of tokenLen bytes. */
    static int getTokenHeaderSize(Oid mech, int tokenLen) throws GSSException {
        int oidLen = mech.getDER().length;
        return 1 + lengthSize(oidLen + tokenLen) + oidLen;
    }

    private static int lengthSize(int length) {
        int size = 1;
        if (length >= 128)
            for (int l = length; l > 0; l >>>= 8)
                size++;
        return size;
    }

    private static void writeLength(OutputStream os, int length) throws IOException {
        int n = lengthSize(length) - 1;
        if (n == 0) {
            os.write(length);
            return;
        }
        os.write(0x80 | n);
        for (int i = n - 1; i >= 0; i--)
            os.write(length >>> (8 * i));
    }

    private static int readLength(InputStream is) throws IOException, GSSException {
        int b = is.read();
        if (b < 0)
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        if (b < 128)
            return b;
        int n = b & 0x7f;
        if (n == 0 || n > 4)
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        int length = 0;
        for (int i = 0; i < n; i++) {
            b = is.read();
            if (b < 0)
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            length = (length << 8) | b;
        }
        if (length < 0)
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        return length;
    }
}
