/*
 * Exercises Krb5LoginModule and the KrbAsReq client against a TestKdc started once in a temporary
 * directory. startKdc points java.security.krb5.conf at the KDC's generated file and refreshes
 * Config; stopKdc stops the KDC, clears the property and refreshes again. Each login test builds a
 * LoginContext whose Configuration lists the module once as REQUIRED with the given options, and
 * whose handler answers the name and password prompts with fixed text.
 */
package com.ibm.security.auth.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsReq;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Krb5LoginModuleTest {

    @TempDir
    static File dir;
    static TestKdc kdc;

    @BeforeAll
    static void startKdc() throws Exception {
        kdc = new TestKdc(dir);
        System.setProperty("java.security.krb5.conf", kdc.krb5Conf.getPath());
        Config.refresh();
    }

    @AfterAll
    static void stopKdc() throws Exception {
        kdc.stop();
        System.clearProperty("java.security.krb5.conf");
        Config.refresh();
    }

    static CallbackHandler prompts(String name, String password) {
        // Callbacks of any other kind are left unanswered rather than rejected with
        // UnsupportedCallbackException.
        return (Callback[] callbacks) -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback)
                    ((NameCallback) callback).setName(name);
                else if (callback instanceof PasswordCallback)
                    ((PasswordCallback) callback).setPassword(password.toCharArray());
            }
        };
    }

    static Configuration module(Map<String, ?> options) {
        return new Configuration() {
            // The same single entry is returned for every application name, so the name "Krb5"
            // given to LoginContext only labels it.
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(Krb5LoginModule.class.getName(),
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };
    }

    private static LoginContext context(Subject subject, CallbackHandler handler, Map<String, ?> options)
            throws LoginException {
        return new LoginContext("Krb5", subject, handler, module(options));
    }

    @Test
    void loginPutsPrincipalAndTicketFromKdcIntoSubjectAndLogoutTakesThemOut() throws Exception {
        Subject subject = new Subject();
        // An empty map runs the module with no options.
        LoginContext login = context(subject, prompts(TestKdc.USER, TestKdc.PASSWORD), Map.of());
        login.login();

        KerberosPrincipal alice = new KerberosPrincipal(TestKdc.USER + "@" + TestKdc.REALM);
        // After login the Subject holds exactly one principal, the user in the KDC's realm, and
        // exactly one ticket.
        assertEquals(Set.of(alice), subject.getPrincipals());
        Set<KerberosTicket> tickets = subject.getPrivateCredentials(KerberosTicket.class);
        assertEquals(1, tickets.size());
        KerberosTicket ticket = tickets.iterator().next();
        assertEquals(alice, ticket.getClient());
        // The ticket's server is the principal named after the realm, which TestKdc creates. The
        // session key must have at least 16 bytes and the ticket must still be valid.
        assertEquals(new KerberosPrincipal(TestKdc.REALM + "@" + TestKdc.REALM), ticket.getServer());
        assertTrue(ticket.getSessionKey().getEncoded().length >= 16);
        assertTrue(ticket.getEndTime().after(new Date()));
        assertTrue(ticket.isCurrent());

        // Logout must empty both the principal set and the private credential set, and destroy the
        // very ticket object read above.
        login.logout();
        assertTrue(subject.getPrincipals().isEmpty());
        assertTrue(subject.getPrivateCredentials().isEmpty());
        assertTrue(ticket.isDestroyed());
    }

    @Test
    void wrongPasswordAndUnknownUserFailAndAbortLeavesSubjectEmpty() throws Exception {
        Subject subject = new Subject();
        // Both failures use one Subject: a wrong password and a user the KDC lacks must each raise
        // FailedLoginException and leave no principal or credential behind.
        assertThrows(FailedLoginException.class,
                () -> context(subject, prompts(TestKdc.USER, "wrong"), Map.of()).login());
        assertThrows(FailedLoginException.class,
                () -> context(subject, prompts("nobody", TestKdc.PASSWORD), Map.of()).login());
        assertTrue(subject.getPrincipals().isEmpty());
        assertTrue(subject.getPrivateCredentials().isEmpty());
    }

    @Test
    void missingCallbackHandlerAndUnknownOptionAreLoginErrors() throws Exception {
        // With no handler the module cannot ask for a name or password, and this must fail as a
        // plain LoginException, not as a failed login.
        LoginException noHandler = assertThrows(LoginException.class,
                () -> context(new Subject(), null, Map.of()).login());
        assertFalse(noHandler instanceof FailedLoginException);
        // "debug" is not an option this module accepts, so the options alone make the login fail,
        // again not as FailedLoginException.
        LoginException unknownOption = assertThrows(LoginException.class,
                () -> context(new Subject(), prompts(TestKdc.USER, TestKdc.PASSWORD), Map.of("debug", "true")).login());
        assertFalse(unknownOption instanceof FailedLoginException);
    }

    @Test
    void asRequestOverTcpGetsTicket() throws Exception {
        PrincipalName alice = new PrincipalName(TestKdc.USER);
        // The same password buffer is given to the request and again to getReply, which reads the
        // KDC's reply with it.
        StringBuffer password = new StringBuffer(TestKdc.PASSWORD);
        KrbAsReq request = new KrbAsReq(password, new KDCOptions(), alice, new PrincipalName(TestKdc.REALM),
                null, null, null, null, null, null);
        // The request goes to the realm's KDC named in krb5.conf. The test's name ties the true
        // flag to TCP, and TestKdc serves TCP and UDP on one port.
        request.send(TestKdc.REALM, true);
        Credentials creds = request.getReply(password).getCreds();
        assertEquals(alice, creds.getClient());
        // The credentials are again for the principal named after the realm.
        assertEquals(TestKdc.REALM + "@" + TestKdc.REALM, creds.getServer().toString());
    }
}
