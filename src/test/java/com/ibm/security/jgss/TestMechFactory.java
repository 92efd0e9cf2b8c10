/*
 * Implements a small GSS mechanism for the manager tests. provider registers a factory class name
 * under the manager's property prefix plus the mechanism OID. The factory (mechanism A by default,
 * B through Other) hands out Name, Cred and Context elements tied to its OID. A context is set up
 * in two tokens: initSecContext with no input sends both names and a fresh 16-byte key,
 * acceptSecContext answers with an HMAC-SHA256 of the target name under that key, and a second
 * initSecContext checks that answer. Per-message calls then use HMAC-SHA256 under the shared key
 * until dispose drops it.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A caller's mechanism for the tests: the initiator sends its name and a fresh session key,
 * the acceptor answers with a MAC of its own name under that key; per-message tokens are
 * HMAC-SHA256 integrity tokens.
 */
public class TestMechFactory implements MechanismFactory {

    static final Oid MECH_A = oid("1.3.6.1.4.1.99999.1");
    static final Oid MECH_B = oid("1.3.6.1.4.1.99999.2");

    /** A provider that declares one mechanism and names its factory. */
    static Provider provider(String name, Oid mech, Class<?> factory) {
        Provider p = new Provider(name, "1.0", "test mechanisms") { };
        // The key is the prefix followed by the OID's dotted text, and the value is the factory's
        // class name; for example, the prefix plus "1.3.6.1.4.1.99999.1" maps to this class.
        p.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + mech, factory.getName());
        return p;
    }

    /** Mechanism B, which knows user names only. */
    public static class Other extends TestMechFactory {
        public Other() {
            // B leaves out host-based service names.
            super(MECH_B, new Oid[] { GSSName.NT_USER_NAME, GSSName.NT_EXPORT_NAME });
        }
    }

    private final Oid mech;
    private final Oid[] nameTypes;

    public TestMechFactory() {
        this(MECH_A, new Oid[] { GSSName.NT_USER_NAME, GSSName.NT_HOSTBASED_SERVICE,
            GSSName.NT_EXPORT_NAME });
    }

    TestMechFactory(Oid mech, Oid[] nameTypes) {
        this.mech = mech;
        this.nameTypes = nameTypes;
    }

    static Oid oid(String s) {
        try {
            return new Oid(s);
        } catch (GSSException e) {
            // Rethrown unchecked so the static OID fields can be initialized with this method.
            throw new IllegalArgumentException(e);
        }
    }

    public Oid getMechanismOid() { return mech; }

    public Oid[] getNameTypes() { return nameTypes; }

    public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
            int acceptLifetime, int usage) {
        // A null name, as asked for by a default credential, becomes a user-type Name "default"
        // for this mechanism; zero lifetimes are replaced inside Cred.
        return new Cred(name != null ? (Name) name : new Name(mech, "default", GSSName.NT_USER_NAME),
                initLifetime, acceptLifetime, usage);
    }

    public GSSNameSpi getNameElement(String name, Oid nameType) {
        return new Name(mech, name, nameType);
    }

    /** An exported name is the name type, a newline, then the name. */
    public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException {
        String s = new String(name, StandardCharsets.UTF_8);
        if (!GSSName.NT_EXPORT_NAME.equals(nameType))
            return new Name(mech, s, nameType);
        // An export is split at the first newline: "1.2.3\nalice" gives type 1.2.3 and name
        // "alice", so the name itself may hold further newlines.
        int nl = s.indexOf('\n');
        return new Name(mech, s.substring(nl + 1), new Oid(s.substring(0, nl)));
    }

    public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi cred, int lifetime) {
        // The casts accept only elements this factory made; acceptor contexts get no target until
        // the first token names one.
        return new Context((Cred) cred, (Name) peer, lifetime);
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi cred) {
        return new Context((Cred) cred, null, 0);
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi cred, GSSContext ctx) {
        // The existing context argument is not used.
        return new Context((Cred) cred, null, 0);
    }

    public GSSContextSpi getMechanismContext(byte[] token) throws GSSException {
        // Importing an exported context is never supported; the manager test expects UNAVAILABLE
        // for it.
        throw new GSSException(GSSException.UNAVAILABLE);
    }

    static class Name implements GSSNameSpi {
        final Oid mech, type;
        final String name;

        Name(Oid mech, String name, Oid type) {
            this.mech = mech;
            this.name = name;
            this.type = type;
        }

        public Oid getMechanism() { return mech; }
        public Oid getStringNameType() { return type; }
        public boolean isAnonymousName() { return GSSName.NT_ANONYMOUS.equals(type); }
        /**
         * The output is the type's dotted OID, a newline, then the name: the form
         * getNameElement(byte[], NT_EXPORT_NAME) splits again.
         */
        public byte[] export() {
            return (type + "\n" + name).getBytes(StandardCharsets.UTF_8);
        }
        public String toString() { return name; }
    }

    /**
     * Cred is an inner class, so getMechanism returns the OID of the factory that made it.
     */
    class Cred implements GSSCredentialSpi {
        final Name name;
        final int initLifetime, acceptLifetime, usage;
        /**
         * Creation time is kept in whole seconds and is the base for every remaining lifetime.
         */
        final long start = System.currentTimeMillis() / 1000;

        Cred(Name name, int initLifetime, int acceptLifetime, int usage) {
            this.name = name;
            // A lifetime of 0 means the 3600-second default, for initiating and accepting alike.
            this.initLifetime = initLifetime == 0 ? 3600 : initLifetime;
            this.acceptLifetime = acceptLifetime == 0 ? 3600 : acceptLifetime;
            this.usage = usage;
        }

        private int remaining(int lifetime) {
            if (lifetime == GSSCredential.INDEFINITE_LIFETIME)
                return lifetime;
            // Remaining seconds are start plus lifetime minus now, never below 0: start 1000,
            // lifetime 600 and now 1010 give 590. INDEFINITE_LIFETIME is returned unchanged above.
            return (int) Math.max(0, start + lifetime - System.currentTimeMillis() / 1000);
        }

        public void dispose() { }
        public GSSNameSpi getName() { return name; }
        public int getInitLifetime() { return remaining(initLifetime); }
        public int getAcceptLifetime() { return remaining(acceptLifetime); }
        /**
         * INITIATE_AND_ACCEPT counts as both an initiator and an acceptor credential.
         */
        public boolean isInitiatorCredential() { return usage != GSSCredential.ACCEPT_ONLY; }
        public boolean isAcceptorCredential() { return usage != GSSCredential.INITIATE_ONLY; }
        public Oid getMechanism() { return mech; }
    }

    class Context implements GSSContextSpi {
        final Cred cred;
        Name src, targ;
        final int lifetime;
        /**
         * The key is set by the first token on either side and cleared by dispose; every MAC needs
         * it.
         */
        byte[] key;
        boolean established;

        Context(Cred cred, Name targ, int lifetime) {
            this.cred = cred;
            this.targ = targ;
            this.lifetime = lifetime;
        }

        /**
         * A new Mac is made per call, and any failure, including the null key left by dispose,
         * surfaces as FAILURE.
         */
        private byte[] mac(byte[] data, int offset, int len) throws GSSException {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(key, "HmacSHA256"));
                mac.update(data, offset, len);
                return mac.doFinal();
            } catch (Exception e) {
                throw new GSSException(GSSException.FAILURE, 0, e.toString());
            }
        }

        private byte[] read(InputStream is, int len) throws GSSException {
            try {
                // readNBytes stops early at end of stream, so len is only an upper bound; read
                // errors become DEFECTIVE_TOKEN.
                return is.readNBytes(len);
            } catch (IOException e) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
        }

        public byte[] initSecContext(InputStream is, int len) throws GSSException {
            // No input marks the initiator's first call. targ must have been given at creation,
            // since its name goes into the token.
            if (is == null) {
                key = new byte[16];
                new SecureRandom().nextBytes(key);
                src = cred.name;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (DataOutputStream out = new DataOutputStream(bytes)) {
                    // writeUTF puts a 2-byte length before each name so the acceptor can split
                    // them, and the key is the last 16 bytes: alice to host@server gives 7 + 13 +
                    // 16 = 36 bytes.
                    out.writeUTF(src.name);
                    out.writeUTF(targ.name);
                    out.write(key);
                } catch (IOException e) {
                    throw new GSSException(GSSException.FAILURE);
                }
                return bytes.toByteArray();
            }
            byte[] reply = read(is, len);
            // The reply must equal this side's own MAC of the target name, compared in constant
            // time; otherwise the context stays unestablished.
            if (!MessageDigest.isEqual(reply, targetMac()))
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            established = true;
            // Null tells the caller that no further token follows.
            return null;
        }

        public byte[] acceptSecContext(InputStream is, int len) throws GSSException {
            try {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(read(is, len)));
                // The source is read as a user name and the target as a host-based service,
                // whatever types the initiator used.
                src = new Name(mech, in.readUTF(), GSSName.NT_USER_NAME);
                targ = new Name(mech, in.readUTF(), GSSName.NT_HOSTBASED_SERVICE);
                key = in.readNBytes(16);
            } catch (IOException e) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            established = true;
            // The reply is the MAC that the initiator recomputes on its second call.
            return targetMac();
        }

        private byte[] targetMac() throws GSSException {
            byte[] target = targ.name.getBytes(StandardCharsets.UTF_8);
            return mac(target, 0, target.length);
        }

        public boolean isEstablished() { return established; }
        public void dispose() { key = null; }
        /**
         * 32 bytes is the HMAC-SHA256 output that every wrap token adds, so 300 gives 268.
         */
        public int getWrapSizeLimit(int qop, boolean confReq, int max) { return max - 32; }

        public byte[] wrap(byte[] in, int offset, int len, MessageProp prop) throws GSSException {
            // Nothing is encrypted, so privacy is reported off whatever was asked.
            prop.setPrivacy(false);
            // copyOf pads the 32-byte MAC with zeros to 32 + len, and the message then fills that
            // tail, so "hello" wraps to 37 bytes.
            byte[] token = Arrays.copyOf(mac(in, offset, len), 32 + len);
            System.arraycopy(in, offset, token, 32, len);
            return token;
        }

        public byte[] unwrap(byte[] in, int offset, int len, MessageProp prop) throws GSSException {
            // The first 32 bytes are the MAC of the rest, checked before the message is returned.
            verifyMIC(in, offset, 32, in, offset + 32, len - 32, prop);
            return Arrays.copyOfRange(in, offset + 32, offset + len);
        }

        public byte[] getMIC(byte[] in, int offset, int len, MessageProp prop) throws GSSException {
            return mac(in, offset, len);
        }

        public void verifyMIC(byte[] tok, int tokOffset, int tokLen, byte[] msg, int msgOffset,
                int msgLen, MessageProp prop) throws GSSException {
            // The comparison runs in constant time, and a mismatch is BAD_MIC.
            if (!MessageDigest.isEqual(Arrays.copyOfRange(tok, tokOffset, tokOffset + tokLen),
                    mac(msg, msgOffset, msgLen)))
                throw new GSSException(GSSException.BAD_MIC);
        }

        private byte[] all(InputStream is) throws GSSException {
            // Asking for Integer.MAX_VALUE bytes reads the stream to its end.
            return read(is, Integer.MAX_VALUE);
        }

        private void write(OutputStream os, byte[] data) throws GSSException {
            try {
                os.write(data);
            } catch (IOException e) {
                throw new GSSException(GSSException.FAILURE);
            }
        }

        /**
         * The stream forms buffer their whole input and reuse the array forms.
         */
        public void wrap(InputStream is, OutputStream os, MessageProp prop) throws GSSException {
            byte[] in = all(is);
            write(os, wrap(in, 0, in.length, prop));
        }

        public void unwrap(InputStream is, OutputStream os, MessageProp prop) throws GSSException {
            byte[] in = all(is);
            write(os, unwrap(in, 0, in.length, prop));
        }

        public void getMIC(InputStream is, OutputStream os, MessageProp prop) throws GSSException {
            byte[] in = all(is);
            write(os, getMIC(in, 0, in.length, prop));
        }

        public void verifyMIC(InputStream tok, InputStream msg, MessageProp prop) throws GSSException {
            byte[] t = all(tok), m = all(msg);
            verifyMIC(t, 0, t.length, m, 0, m.length, prop);
        }

        /**
         * Requests are ignored; the states reported below are fixed.
         */
        public void requestMutualAuth(boolean state) { }
        public void requestReplayDet(boolean state) { }
        public void requestSequenceDet(boolean state) { }
        public void requestCredDeleg(boolean state) { }
        public void requestAnonymity(boolean state) { }
        public void requestConf(boolean state) { }
        public void requestInteg(boolean state) { }
        public void requestLifetime(int lifetime) { }
        public void setChannelBinding(ChannelBinding cb) { }
        public void setNegMechs(Oid[] mechs, GSSCredential cred) { }
        public boolean getCredDelegState() { return false; }
        public boolean getMutualAuthState() { return true; }
        public boolean getReplayDetState() { return false; }
        public boolean getSequenceDetState() { return false; }
        public boolean getAnonymityState() { return false; }
        public boolean isTransferable() { return false; }
        /**
         * Per-message calls are ready exactly when the context is established.
         */
        public boolean isProtReady() { return established; }
        public boolean getConfState() { return false; }
        public boolean getIntegState() { return true; }
        /**
         * Zero is reported as the 3600-second default, as in Cred.
         */
        public int getLifetime() { return lifetime == 0 ? 3600 : lifetime; }
        public GSSNameSpi getSrcName() { return src; }
        public GSSNameSpi getTargName() { return targ; }
        public Oid getMech() { return mech; }
        public GSSCredentialSpi getDelegCred() { return null; }
    }
}
