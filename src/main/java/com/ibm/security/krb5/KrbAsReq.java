package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;

import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.kdc.AsReq;
import org.apache.kerby.kerberos.kerb.type.kdc.KdcReqBody;

/**
 * An AS-REQ for the client and server names it is given, sent to a KDC of the realm that the
 * configuration names, over UDP or TCP (RFC 4120, 7.2.1 and 7.2.2).
 */
public class KrbAsReq {

    private static final int DEFAULT_PORT = 88;
    private static final int TIMEOUT_MILLIS = 30000;
    private static final long DEFAULT_LIFETIME_MILLIS = KerberosTime.DAY * 1000L;

    private PrincipalName client;
    private int nonce;
    private byte[] request;
    private byte[] reply;

    /** A request whose reply is to be decrypted with a key from the password. */
    public KrbAsReq(StringBuffer password, KDCOptions options, PrincipalName client,
            PrincipalName server, Date from, Date till, Date renewTill, int[] eTypes,
            HostAddresses addresses, Object[] additionalTickets) throws KrbException {
        this((EncryptionKey) null, options, client, server, from, till, renewTill, eTypes, addresses,
                additionalTickets);
    }

    /** A request whose reply is to be decrypted with the given key. */
    public KrbAsReq(EncryptionKey key, KDCOptions options, PrincipalName client,
            PrincipalName server, Date from, Date till, Date renewTill, int[] eTypes,
            HostAddresses addresses, Object[] additionalTickets) throws KrbException {
        this.client = client;
        nonce = new SecureRandom().nextInt() & 0x7fffffff;
        KdcReqBody body = new KdcReqBody();
        body.setKdcOptions(options != null ? options : new KDCOptions());
        body.setCname(client);
        body.setRealm(client.getRealm());
        body.setSname(server);
        if (from != null)
            body.setFrom(new KerberosTime(from.getTime()));
        body.setTill(new KerberosTime(till != null ? till.getTime()
                : System.currentTimeMillis() + DEFAULT_LIFETIME_MILLIS));
        if (renewTill != null)
            body.setRtime(new KerberosTime(renewTill.getTime()));
        body.setNonce(nonce);
        ArrayList types = new ArrayList();
        if (eTypes == null)
            eTypes = key != null ? new int[] { key.getEType() } : defaultETypes();
        for (int i = 0; i < eTypes.length; i++)
            types.add(EncryptionType.fromValue(eTypes[i]));
        body.setEtypes(types);
        body.setAddresses(addresses);
        AsReq asReq = new AsReq();
        asReq.setReqBody(body);
        try {
            request = KrbCodec.encode(asReq);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new Asn1Exception(KrbErrorCode.KRB_ERR_GENERIC.getValue());
        }
    }

    /** The encryption types that a password may give keys of, strongest first. */
    private static int[] defaultETypes() {
        return new int[] { EncryptionType.AES256_CTS_HMAC_SHA1_96.getValue(),
            EncryptionType.AES128_CTS_HMAC_SHA1_96.getValue(),
            EncryptionType.DES3_CBC_SHA1_KD.getValue(), EncryptionType.ARCFOUR_HMAC.getValue() };
    }

    /** Sends the request over UDP to the realm's KDCs, the first that answers. */
    public void send(String realm) throws KrbException, IOException {
        send(realm, false);
    }

    /** Sends the request, over TCP where useTCP is set, to the realm's KDCs. */
    public void send(String realm, boolean useTCP) throws KrbException, IOException {
        String[] kdcs = Config.getInstance().getKDCList(realm);
        if (kdcs.length == 0)
            throw new KrbException(KrbErrorCode.KRB_ERR_GENERIC.getValue(), "no KDC for realm " + realm);
        IOException failure = null;
        for (int i = 0; i < kdcs.length; i++) {
            String host = kdcs[i];
            int port = DEFAULT_PORT;
            int colon = host.lastIndexOf(':');
            if (colon > 0 && host.indexOf(']') < colon) {
                port = Integer.parseInt(host.substring(colon + 1));
                host = host.substring(0, colon);
            }
            if (Krb5Debug.on(Krb5Debug.AS))
                new Krb5Debug().out(Krb5Debug.AS, "AS-REQ to " + host + ":" + port + (useTCP ? " TCP" : " UDP"));
            try {
                reply = useTCP ? sendTCP(host, port) : sendUDP(host, port);
                return;
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    private byte[] sendUDP(String host, int port) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MILLIS);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host), port));
            DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
            socket.receive(packet);
            byte[] data = new byte[packet.getLength()];
            System.arraycopy(packet.getData(), 0, data, 0, data.length);
            return data;
        }
    }

    // Over TCP each message is preceded by its length in four bytes.
    private byte[] sendTCP(String host, int port) throws IOException {
        try (Socket socket = new Socket(host, port)) {
            socket.setSoTimeout(TIMEOUT_MILLIS);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(request.length);
            out.write(request);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int length = in.readInt();
            if (length < 0 || length > 1 << 24)
                throw new IOException("bad KDC reply length " + length);
            byte[] data = new byte[length];
            in.readFully(data);
            return data;
        }
    }

    /** The reply, decrypted with the key that the password gives for the client. */
    public KrbAsRep getReply(StringBuffer password) throws KrbException {
        return new KrbAsRep(reply, client, nonce, null, password.toString());
    }

    /** The reply, decrypted with the given key. */
    public KrbAsRep getReply(EncryptionKey key) throws KrbException {
        return new KrbAsRep(reply, client, nonce, key, null);
    }
}
