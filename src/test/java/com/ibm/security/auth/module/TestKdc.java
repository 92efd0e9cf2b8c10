package com.ibm.security.auth.module;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.server.KdcConfigKey;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * A Kerberos KDC (Kerby's SimpleKdcServer) on loopback, UDP and TCP on one port, with the
 * user alice (password "secret") and the principal named after the realm, which the login
 * module asks its ticket for; no pre-authentication. It writes the krb5.conf that points at it.
 * Run as a program, it serves until it is stopped.
 */
public class TestKdc {

    static final String REALM = "EXAMPLE.COM";
    static final String USER = "alice";
    static final String PASSWORD = "secret";

    final SimpleKdcServer kdc;
    final File krb5Conf;
    final int port;

    TestKdc(File workDir) throws KrbException, IOException {
        workDir.mkdirs();
        port = freePort();
        kdc = new SimpleKdcServer();
        kdc.getKdcConfig().setBoolean(KdcConfigKey.PREAUTH_REQUIRED, false);
        kdc.setWorkDir(workDir);
        kdc.setKdcRealm(REALM);
        kdc.setKdcHost("127.0.0.1");
        kdc.setAllowTcp(true);
        kdc.setAllowUdp(true);
        kdc.setKdcTcpPort(port);
        kdc.setKdcUdpPort(port);
        kdc.init();
        kdc.createPrincipal(USER + "@" + REALM, PASSWORD);
        kdc.createPrincipal(REALM + "@" + REALM, Long.toHexString(Double.doubleToLongBits(Math.random())));
        kdc.start();
        krb5Conf = new File(workDir, "krb5.conf");
        Files.writeString(krb5Conf.toPath(), "[libdefaults]\n  default_realm = " + REALM + "\n\n[realms]\n  "
                + REALM + " = {\n    kdc = 127.0.0.1:" + port + "\n  }\n");
    }

    void stop() throws KrbException {
        kdc.stop();
    }

    // a port free for both TCP and UDP on loopback
    private static int freePort() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        for (int tries = 0; ; tries++) {
            try (ServerSocket tcp = new ServerSocket(0, 1, loopback);
                 DatagramSocket udp = new DatagramSocket(tcp.getLocalPort(), loopback)) {
                return tcp.getLocalPort();
            } catch (IOException e) {
                if (tries > 20)
                    throw e;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        TestKdc kdc = new TestKdc(new File(args.length > 0 ? args[0] : "target/kdc"));
        System.out.println("KDC for realm " + REALM + " on 127.0.0.1:" + kdc.port + " (UDP and TCP); user "
                + USER + ", password " + PASSWORD + "; configuration " + kdc.krb5Conf);
        Thread.currentThread().join();
    }
}
