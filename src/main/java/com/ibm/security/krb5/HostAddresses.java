package com.ibm.security.krb5;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.kerby.kerberos.kerb.type.base.HostAddress;

/**
 * The addresses a ticket may be used from.
 */
public class HostAddresses extends org.apache.kerby.kerberos.kerb.type.base.HostAddresses {

    /** The addresses of this host. */
    public static HostAddresses getLocalAddresses() throws UnknownHostException {
        HostAddresses addresses = new HostAddresses();
        InetAddress[] all = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
        for (int i = 0; i < all.length; i++)
            addresses.add(new HostAddress(all[i]));
        return addresses;
    }
}
