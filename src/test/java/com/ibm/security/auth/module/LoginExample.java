/*
 * Drives one console login through Krb5LoginModule. main builds the Configuration and the callback
 * handler, logs a fresh Subject in, prints its principals and Kerberos tickets, then logs out. The
 * name and password are read from standard input when the module asks for them.
 */
package com.ibm.security.auth.module;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

/**
 * Example: plays JAAS's caller. A login configuration names Krb5LoginModule (with no options);
 * a console CallbackHandler answers its prompts; after commit the Subject's principal and
 * ticket are printed. The KDC is the one that java.security.krb5.conf points at.
 */
public class LoginExample {

    public static void main(String[] args) throws Exception {
        Configuration config = new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(Krb5LoginModule.class.getName(),
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of()) };
            }
        };
        // One reader serves the name prompt and, when there is no console, the password too, so
        // both share standard input's buffering.
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        // the module's prompt texts are hidden strings, so the handler names what it asks for
        CallbackHandler handler = (Callback[] callbacks) -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    System.out.print("Kerberos name: ");
                    System.out.flush();
                    ((NameCallback) callback).setName(console.readLine());
                } else if (callback instanceof PasswordCallback) {
                    // The module's own prompt text, whatever it holds, is shown after "Password
                    // for".
                    System.out.print("Password for " + ((PasswordCallback) callback).getPrompt() + ": ");
                    System.out.flush();
                    // With a console the password is read without echo. When input is piped,
                    // System.console() is null and the line comes from the shared reader, echoed.
                    String line = System.console() != null ? new String(System.console().readPassword())
                            : console.readLine();
                    ((PasswordCallback) callback).setPassword(line.toCharArray());
                } else if (callback instanceof TextOutputCallback) {
                    System.out.println(((TextOutputCallback) callback).getMessage());
                } else {
                    // Any other callback type makes the handler throw, which fails the login.
                    throw new UnsupportedCallbackException(callback);
                }
            }
        };
        Subject subject = new Subject();
        // The configuration ignores the application name, so "Krb5Login" only labels the context.
        LoginContext login = new LoginContext("Krb5Login", subject, handler, config);
        login.login();
        subject.getPrincipals().forEach(principal -> System.out.println("Principal: " + principal));
        // Only credentials of type KerberosTicket are listed; any other private credentials are
        // skipped.
        for (KerberosTicket ticket : subject.getPrivateCredentials(KerberosTicket.class))
            System.out.println("Ticket: client " + ticket.getClient() + ", server " + ticket.getServer()
                    + ", valid until " + ticket.getEndTime());
        // Logout removes the printed principal and ticket from the Subject.
        login.logout();
    }
}
