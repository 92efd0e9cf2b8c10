/*
 * Tests GSSManagerImpl with two mechanisms supplied by TestMechFactory. addMechanisms builds a
 * fresh manager before every test: it appends mechanism A's provider with no mechanism named, and
 * puts mechanism B's provider in front for B, so each test starts with B ahead of A. The tests run
 * from provider registration and mechanism lists through names, credentials and context setup to
 * per-message protection and token framing. Each failure is checked by its GSSException major
 * code.
 */
package com.ibm.security.jgss;

import static com.ibm.security.jgss.TestMechFactory.MECH_A;
import static com.ibm.security.jgss.TestMechFactory.MECH_B;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GSSManagerImplTest {

    private GSSManagerImpl manager;

    @BeforeEach
    void addMechanisms() throws GSSException {
        manager = new GSSManagerImpl();
        manager.addProviderAtEnd(TestMechFactory.provider("A", MECH_A, TestMechFactory.class), null);
        manager.addProviderAtFront(TestMechFactory.provider("B", MECH_B, TestMechFactory.Other.class), MECH_B);
    }

    @Test
    void providerInstallsWithItsProperties() {
        IBMJGSSProvider provider = new IBMJGSSProvider();
        // Security.addProvider returns the provider's 1-based position, or -1 when one of that
        // name is already installed, so a positive value means this instance went in.
        int position = Security.addProvider(provider);
        try {
            assertTrue(position > 0);
            Provider installed = Security.getProviders()[position - 1];
            assertTrue(installed == provider);
            assertEquals("1.42", installed.getProperty("Provider.id version"));
            assertEquals(IBMJGSSProvider.getProviderInfo(), installed.getInfo());
        } finally {
            // Removing it in finally leaves the process-wide provider list as other tests expect.
            Security.removeProvider(provider.getName());
        }
    }

    @Test
    void mechanismsShowOnceAddedFrontAheadOfEnd() throws GSSException {
        assertArrayEquals(new Oid[0], new GSSManagerImpl().getMechs());
        assertArrayEquals(new Oid[] { MECH_B, MECH_A }, manager.getMechs());
        // Only A's factory declares host-based service names; Other declares user and export names
        // only.
        assertArrayEquals(new Oid[] { MECH_A }, manager.getMechsForName(GSSName.NT_HOSTBASED_SERVICE));
        assertArrayEquals(new Oid[] { MECH_B, MECH_A }, manager.getMechsForName(GSSName.NT_USER_NAME));
        assertArrayEquals(new Oid[] { GSSName.NT_USER_NAME, GSSName.NT_EXPORT_NAME },
                manager.getNamesForMech(MECH_B));
        // a provider that does not declare the mechanism it is added for
        assertThrows(GSSException.class, () -> manager.addProviderAtFront(
                TestMechFactory.provider("C", MECH_A, TestMechFactory.class), MECH_B));
    }

    @Test
    void namesFromStringBytesAndExportCompare() throws GSSException {
        GSSName alice = manager.createName("alice", GSSName.NT_USER_NAME);
        assertEquals(alice, manager.createName("alice".getBytes(StandardCharsets.UTF_8), GSSName.NT_USER_NAME));
        assertFalse(alice.equals(manager.createName("bob", GSSName.NT_USER_NAME)));
        // "Aa" and "BB" have the same String hash code
        assertFalse(manager.createName("Aa", GSSName.NT_USER_NAME)
                .equals(manager.createName("BB", GSSName.NT_USER_NAME)));
        // A name not yet tied to a mechanism cannot be exported, hence NAME_NOT_MN.
        assertEquals(GSSException.NAME_NOT_MN,
                assertThrows(GSSException.class, alice::export).getMajor());

        // Canonicalizing for A gives a mechanism name. Its export imports back to an equal name
        // with the original text and type, while the same text under B is a different name.
        GSSName aliceA = alice.canonicalize(MECH_A);
        assertTrue(aliceA.isMN());
        GSSName imported = manager.createName(aliceA.export(), GSSName.NT_EXPORT_NAME);
        assertEquals(aliceA, imported);
        assertEquals("alice", imported.toString());
        assertEquals(GSSName.NT_USER_NAME, imported.getStringNameType());
        assertEquals(aliceA, manager.createName("alice", GSSName.NT_USER_NAME, MECH_A));
        assertFalse(aliceA.equals(manager.createName("alice", GSSName.NT_USER_NAME, MECH_B)));
        // an exported name with a wrong header
        byte[] bad = aliceA.export();
        // Changing only the first byte of the export is enough for the import to fail with
        // BAD_NAME.
        bad[0] = 5;
        assertEquals(GSSException.BAD_NAME, assertThrows(GSSException.class,
                () -> manager.createName(bad, GSSName.NT_EXPORT_NAME)).getMajor());
    }

    @Test
    void credentialForNameMechanismAndLifetime() throws GSSException {
        GSSName alice = manager.createName("alice", GSSName.NT_USER_NAME);
        // The credential asks for 600 seconds. The test mechanism counts down in whole seconds
        // from creation, so the check below allows up to 10 seconds to pass.
        GSSCredential cred = manager.createCredential(alice, 600, MECH_A, GSSCredential.INITIATE_ONLY);
        assertEquals(alice.canonicalize(MECH_A), cred.getName());
        assertArrayEquals(new Oid[] { MECH_A }, cred.getMechs());
        assertEquals(GSSCredential.INITIATE_ONLY, cred.getUsage());
        assertTrue(cred.getRemainingLifetime() > 590 && cred.getRemainingLifetime() <= 600);
        // An initiate-only element reports no accept lifetime for A.
        assertEquals(0, cred.getRemainingAcceptLifetime(MECH_A));

        // Adding an accept-only element for B makes the credential usable both ways, and its
        // remaining lifetime drops to at most B's 100-second accept lifetime.
        cred.add(alice, 0, 100, MECH_B, GSSCredential.ACCEPT_ONLY);
        assertEquals(GSSCredential.INITIATE_AND_ACCEPT, cred.getUsage());
        assertTrue(cred.getRemainingLifetime() <= 100);
        // A second element for the same mechanism and usage is refused.
        assertEquals(GSSException.DUPLICATE_ELEMENT, assertThrows(GSSException.class,
                () -> cred.add(alice, 0, 0, MECH_B, GSSCredential.ACCEPT_ONLY)).getMajor());
        // the default credential holds every mechanism of the manager
        assertArrayEquals(new Oid[] { MECH_B, MECH_A },
                manager.createCredential(GSSCredential.ACCEPT_ONLY).getMechs());
    }

    private GSSContext[] establish() throws GSSException {
        GSSName service = manager.createName("host@server", GSSName.NT_HOSTBASED_SERVICE);
        GSSCredential mine = manager.createCredential(
                manager.createName("alice", GSSName.NT_USER_NAME), 0, MECH_A, GSSCredential.INITIATE_ONLY);
        // The initiator uses alice's credential for A; the acceptor is given null, so it works
        // from the default credential.
        GSSContext initiator = manager.createContext(service, MECH_A, mine, GSSContext.DEFAULT_LIFETIME);
        GSSContext acceptor = manager.createContext((GSSCredential) null);
        // The first call, with empty input, yields the initial token, whose first byte 0x60 is the
        // ASN.1 application tag framing the mechanism token.
        byte[] token = initiator.initSecContext(new byte[0], 0, 0);
        assertEquals(0x60, token[0]);
        // The acceptor answers, then the initiator's second call checks that answer and returns
        // null, meaning no token is left to send. The three calls must go in this order.
        token = acceptor.acceptSecContext(token, 0, token.length);
        assertNull(initiator.initSecContext(token, 0, token.length));
        return new GSSContext[] { initiator, acceptor };
    }

    @Test
    void contextsEstablishThenProtectMessages() throws GSSException {
        GSSContext[] ctx = establish();
        GSSContext initiator = ctx[0], acceptor = ctx[1];
        assertTrue(initiator.isEstablished());
        assertTrue(acceptor.isEstablished());
        assertEquals(MECH_A, acceptor.getMech());
        assertEquals("alice", acceptor.getSrcName().toString());
        assertEquals("host@server", initiator.getTargName().toString());

        byte[] msg = "hello".getBytes(StandardCharsets.UTF_8);
        // Wrapping on one side and unwrapping on the other works only because establish left both
        // sides with the same key. verifyMIC throws on a mismatch, so it needs no assertion.
        byte[] wrapped = initiator.wrap(msg, 0, msg.length, new MessageProp(0, false));
        assertArrayEquals(msg, acceptor.unwrap(wrapped, 0, wrapped.length, new MessageProp(0, false)));
        byte[] mic = acceptor.getMIC(msg, 0, msg.length, new MessageProp(0, false));
        initiator.verifyMIC(mic, 0, mic.length, msg, 0, msg.length, new MessageProp(0, false));
        // a message of the wrap size limit wraps into no more than the size asked for
        int limit = initiator.getWrapSizeLimit(0, false, 300);
        assertTrue(initiator.wrap(new byte[limit], 0, limit, new MessageProp(0, false)).length <= 300);

        initiator.dispose();
        assertFalse(initiator.isEstablished());
        assertEquals(GSSException.UNAVAILABLE, assertThrows(GSSException.class,
                () -> initiator.wrap(msg, 0, msg.length, new MessageProp(0, false))).getMajor());
    }

    @Test
    void errorPaths() throws GSSException {
        Oid unknown = new Oid("1.3.6.1.4.1.99999.9");
        // No provider added here declares this OID, so naming it gives BAD_MECH.
        assertEquals(GSSException.BAD_MECH, assertThrows(GSSException.class,
                () -> manager.createName("alice", GSSName.NT_USER_NAME, unknown)).getMajor());

        GSSName service = manager.createName("host@server", GSSName.NT_HOSTBASED_SERVICE);
        // A credential for the default name that may only accept cannot start a context, hence
        // DEFECTIVE_CREDENTIAL.
        GSSCredential acceptOnly = manager.createCredential(null, 0, MECH_A, GSSCredential.ACCEPT_ONLY);
        assertEquals(GSSException.DEFECTIVE_CREDENTIAL, assertThrows(GSSException.class,
                () -> manager.createContext(service, MECH_A, acceptOnly, 0)).getMajor());

        GSSContext initiator = manager.createContext(service, MECH_A, null, 0);
        initiator.initSecContext(new byte[0], 0, 0);
        // A first token from a B context carries B in its header, so the A initiator, which is
        // waiting for its reply, rejects it with BAD_MECH.
        byte[] otherMech = manager.createContext(service, MECH_B, null, 0).initSecContext(new byte[0], 0, 0);
        assertEquals(GSSException.BAD_MECH, assertThrows(GSSException.class,
                () -> initiator.initSecContext(otherMech, 0, otherMech.length)).getMajor());

        // Three bytes are no exported context, and the test mechanism refuses every import with
        // UNAVAILABLE anyway.
        assertEquals(GSSException.UNAVAILABLE, assertThrows(GSSException.class,
                () -> manager.createContext(new byte[] { 1, 2, 3 })).getMajor());
    }

    @Test
    void tokenHeaderFramesLongTokensAndRejectsOthers() throws GSSException {
        // A 300-byte body needs a long-form DER length, and the last byte 7 shows that the body
        // survives the round trip intact.
        byte[] mechToken = new byte[300];
        mechToken[299] = 7;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TokenHeader header = new TokenHeader(MECH_A, mechToken);
        header.asn1Encode(out);
        assertEquals(out.size(), header.getEncodedLength());
        // The size of the header alone is the whole encoding minus the 300-byte body.
        assertEquals(out.size() - mechToken.length, TokenHeader.getTokenHeaderSize(MECH_A, 300));

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        // Reading a header consumes only the header, leaving the mechanism token in the stream.
        TokenHeader read = new TokenHeader(in);
        assertEquals(MECH_A, read.getMechanism());
        assertEquals(300, read.getMechTokenLen());
        assertArrayEquals(mechToken, in.readAllBytes());

        // These bytes start with 0x30, a DER SEQUENCE, not the 0x60 tag, so they must be rejected
        // as DEFECTIVE_TOKEN.
        byte[] notFramed = { 0x30, 0x03, 0x02, 0x01, 0x00 };
        assertEquals(GSSException.DEFECTIVE_TOKEN, assertThrows(GSSException.class,
                () -> new TokenHeader(new ByteArrayInputStream(notFramed))).getMajor());
    }
}
