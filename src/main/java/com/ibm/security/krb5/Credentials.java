package com.ibm.security.krb5;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.ccache.Credential;
import org.apache.kerby.kerberos.kerb.ccache.CredentialCache;
import org.apache.kerby.kerberos.kerb.keytab.Keytab;
import org.apache.kerby.kerberos.kerb.keytab.KeytabEntry;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.base.HostAddress;
import org.apache.kerby.kerberos.kerb.type.ticket.Ticket;
import org.apache.kerby.kerberos.kerb.type.ticket.TicketFlags;

import com.sun.security.auth.module.UnixSystem;

/**
 * A client's Kerberos credentials: a ticket with its session key, flags, times and addresses
 * (from an AS reply or a ticket cache), and/or the principal's own keys (from its password or
 * a keytab).
 */
public class Credentials {

    private PrincipalName client;
    private PrincipalName server;
    private Ticket ticket;
    private EncryptionKey sessionKey;
    private TicketFlags flags;
    private KerberosTime authTime, startTime, endTime, renewTill;
    private org.apache.kerby.kerberos.kerb.type.base.HostAddresses clientAddresses;
    private EncryptionKey[] serviceKeys;

    Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey,
            TicketFlags flags, KerberosTime authTime, KerberosTime startTime, KerberosTime endTime,
            KerberosTime renewTill, org.apache.kerby.kerberos.kerb.type.base.HostAddresses clientAddresses) {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
        this.flags = flags;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.clientAddresses = clientAddresses;
    }

    /** The principal's key, without a ticket. */
    public Credentials(PrincipalName client, EncryptionKey key) {
        this(client, new EncryptionKey[] { key });
    }

    /** The principal's keys, without a ticket. */
    public Credentials(PrincipalName client, EncryptionKey[] keys) {
        this.client = client;
        this.serviceKeys = keys;
    }

    private Credentials(Credential cached) {
        this(cached.getTicket(), new PrincipalName(cached.getClientName(), cached.getClientRealm()),
                new PrincipalName(cached.getServerName(), null), new EncryptionKey(cached.getKey()),
                cached.getTicketFlags(), cached.getAuthTime(), cached.getStartTime(),
                cached.getEndTime(), cached.getRenewTill(), cached.getClientAddresses());
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    /** The ticket's ASN.1 encoding. */
    public byte[] getEncoded() throws KrbException {
        try {
            return KrbCodec.encode(ticket);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new Asn1Exception(KrbErrorCode.KRB_ERR_GENERIC.getValue());
        }
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    /** The ticket flags, indexed by their bit numbers in RFC 4120. */
    public boolean[] getFlags() {
        boolean[] result = new boolean[32];
        for (int i = 0; flags != null && i < result.length; i++)
            result[i] = flags.isFlagSet(0x80000000 >>> i);
        return result;
    }

    public Date getAuthTime() {
        return date(authTime);
    }

    public Date getStartTime() {
        return date(startTime);
    }

    public Date getEndTime() {
        return date(endTime);
    }

    public Date getRenewTill() {
        return date(renewTill);
    }

    private static Date date(KerberosTime time) {
        return time == null ? null : new Date(time.getTime());
    }

    /** The addresses the ticket may be used from, or null where it may be used from any. */
    public InetAddress[] getClientAddresses() throws IOException {
        if (clientAddresses == null || clientAddresses.getElements().isEmpty())
            return null;
        List elements = clientAddresses.getElements();
        InetAddress[] result = new InetAddress[elements.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = InetAddress.getByAddress(((HostAddress) elements.get(i)).getAddress());
        return result;
    }

    public EncryptionKey[] getServiceKeys() {
        return serviceKeys;
    }

    public void setServiceKeys(EncryptionKey[] keys) {
        serviceKeys = keys;
    }

    /**
     * The client's ticket-granting ticket from the named ticket cache (null: the default
     * cache); null where there is none. A null client takes the cache's own principal.
     */
    public static Credentials acquireTGTFromCache(PrincipalName client, String cacheName)
            throws KrbException, IOException {
        File file = new File(cacheName != null ? cacheName : defaultCacheName());
        if (!file.exists())
            return null;
        try (InputStream in = new FileInputStream(file)) {
            return acquireTGTFromCache(client, in);
        }
    }

    /** The client's ticket-granting ticket from a ticket cache read from the stream. */
    public static Credentials acquireTGTFromCache(PrincipalName client, InputStream in)
            throws KrbException, IOException {
        CredentialCache cache = new CredentialCache();
        cache.load(in);
        PrincipalName owner = new PrincipalName(cache.getPrimaryPrincipal(), null);
        if (client != null && !client.equals(owner))
            return null;
        for (Iterator i = cache.getCredentials().iterator(); i.hasNext(); ) {
            Credential cred = (Credential) i.next();
            List names = cred.getServerName().getNameStrings();
            if (names.size() == 2 && "krbtgt".equals(names.get(0)))
                return new Credentials(cred);
        }
        return null;
    }

    /** The ticket-granting ticket of the default ticket cache's own principal. */
    public static Credentials getDefaultNativeCreds() throws KrbException, IOException {
        return acquireTGTFromCache(null, (String) null);
    }

    // KRB5CCNAME where it names a file, else /tmp/krb5cc_<uid>
    private static String defaultCacheName() {
        String name = System.getenv("KRB5CCNAME");
        if (name != null)
            return name.startsWith("FILE:") ? name.substring(5) : name;
        return "/tmp/krb5cc_" + new UnixSystem().getUid();
    }

    /** The principal's keys from the keytab (null: the default one); the first principal's where none is named. */
    public static Credentials getServiceCreds(String principal, File keytab)
            throws KrbException, IOException {
        if (keytab == null) {
            String name = System.getenv("KRB5_KTNAME");
            keytab = new File(name != null ? name.replaceFirst("^FILE:", "") : "/etc/krb5.keytab");
        }
        try (InputStream in = new FileInputStream(keytab)) {
            return getServiceCreds(principal == null ? null : new PrincipalName(principal), in);
        }
    }

    /** The principal's keys from a keytab read from the stream; null where it has none. */
    public static Credentials getServiceCreds(PrincipalName principal, InputStream in)
            throws KrbException, IOException {
        Keytab keytab = Keytab.loadKeytab(in);
        if (principal == null) {
            if (keytab.getPrincipals().isEmpty())
                return null;
            principal = new PrincipalName((org.apache.kerby.kerberos.kerb.type.base.PrincipalName)
                    keytab.getPrincipals().get(0), null);
        }
        ArrayList keys = new ArrayList();
        for (Iterator i = keytab.getKeytabEntries(principal).iterator(); i.hasNext(); ) {
            KeytabEntry entry = (KeytabEntry) i.next();
            EncryptionKey key = new EncryptionKey(entry.getKey());
            key.setKvno(entry.getKvno());
            keys.add(key);
        }
        if (keys.isEmpty())
            return null;
        return new Credentials(principal, (EncryptionKey[]) keys.toArray(new EncryptionKey[0]));
    }
}
