/*
 * Implements a JAAS login module that authenticates a Kerberos principal and places the resulting
 * principal, ticket and service keys in a Subject. The login context calls initialize, then login,
 * then commit or abort, and later logout. Login parses and checks the options. It then either
 * prompts through the callback handler or reads a ticket cache or keytab, and runs one of three
 * modes that produce a TGT, service keys, or both. These results are converted to the standard
 * javax Kerberos types. Fields carry state between these calls, and clearState zeroes the
 * password, destroys keys and tickets and closes streams whenever the module is reset.
 */
package com.ibm.security.auth.module;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsRep;
import com.ibm.security.krb5.KrbAsReq;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * The <code>Krb5LoginModule</code> authenticates a Kerberos principal and
 * associates the resulting ticket and/or service keys with the
 * <code>Subject</code>.
 *
 * <p>Depending on the configured mode it acquires a TGT (from a KDC using a
 * prompted password, or from a ticket cache), service keys (derived from a
 * prompted password, or read from a keytab), or both. A callback handler
 * must be specified when prompting is needed.
 *
 * @see com.ibm.security.jgss.i18n.I18NException
 */

public class Krb5LoginModule implements LoginModule {

        // Kerberos configurations
        private Subject                 subject;
        /**
         * Used only by promptUser; a null handler is accepted as long as no prompting is needed,
         * otherwise promptUser throws before any callback is built.
         */
        private CallbackHandler         callbackHandler;
        /**
         * When useFirstPass or storePass is set, login reads a password from this map. After a
         * successful login with storePass, login writes the name and a copy of the password back,
         * but only when those entries are absent.
         */
        private Map                     sharedState;
        /**
         * Saved by initialize and parsed on every login call, so invalid or conflicting options
         * surface as a LoginException from login, not from initialize.
         */
        private Map                     options;

        /**
         * Rebuilt by each parseOptions call. Only the forwardable and proxiable options set flags
         * on it, and it is passed into every AS request built by acquireTgtFromKdc and
         * acquireTgtFromServiceKeys.
         */
        private KDCOptions              kdcOptions;

        // Kerberos principal name and password
        private String                  username;
        /**
         * Set by promptUser from username, typed as a plain principal in TGT mode and as a service
         * instance otherwise; the KDC and password-derivation paths read it.
         */
        private PrincipalName           principal;
        /**
         * Holds either a clone taken from shared state or a copy of the prompted password.
         * clearPassword zeroes it in place, so anything that must outlive the login call has to
         * receive its own copy.
         */
        private char[]                  password = null;

        // Ticket cache: either a URL or the default cache may be configured.
        // If both useTicketCache and ticketCache are set, an error will occur
        private String                  ticketCacheUrl;
        /**
         * Opened by checkOptionConflicts from ticketCacheUrl and closed by clearState;
         * acquireTgtFromCache reads it only when useTicketCache is off.
         */
        private InputStream             ticketCacheStream;

        // Keytab: either a URL or the default keytab may be configured.
        // If both useKeyTab and keyTab are set, an error will occur
        private String                  keyTabUrl;
        /**
         * Opened by checkOptionConflicts from keyTabUrl and closed by clearState;
         * acquireServiceCreds reads it only when useKeyTab is off.
         */
        private InputStream             keyTabStream;

        // Callbacks for user prompts
        private Callback[]              callbacks;

        // Kerberos credentials
        private KerberosKey[]           kerberosKeys;
        /**
         * Filled by authenticate only in the modes that yield a TGT (TGT_MODE and 0x0); destroyed
         * and dropped by clearState.
         */
        private KerberosTicket          kerberosTicket;
        /**
         * Built from the client name of whichever credentials the mode produced; the ticket and
         * every service key are tied to this principal.
         */
        private KerberosPrincipal       kerberosPrincipal;

        // Debug trace
        private Debug                   debug = new Debug();

        // Status of authentication and commitment
        private boolean                 succeeded = false;
        /**
         * Set only after commit's privileged action returns; abort and logout use it to decide
         * whether the Subject has to be cleaned or only local state.
         */
        private boolean                 committed = false;

        // Whether the user has to be prompted for the credentials
        private boolean                 shouldPrompt = true;

        // Configuration flags (defaults)
        private boolean                 useTicketCache = false;
        /**
         * With useKeyTab the default keytab is looked up by name, whereas keyTabUrl is read
         * through keyTabStream; acquireServiceCreds chooses the path by this flag alone.
         */
        private boolean                 useKeyTab = false;
        private boolean                 forwardable = false;
        private boolean                 proxiable = false;
        /**
         * When true, AS requests carry null host addresses instead of the local ones;
         * checkOptionConflicts rejects it in mode 0x2 and together with any ticket cache option.
         */
        private boolean                 noAddresses = false;
        /**
         * One of TGT_MODE, 0x0 or 0x2. authenticate, checkShouldPrompt, getMessage and
         * modeToString switch on it, and any other value reaches the default branches, which raise
         * a LoginException in the first two.
         */
        private int                     loginMode = TGT_MODE;
        /**
         * Computed in initialize. When true, login reloads the Kerberos Config before
         * authenticating, and a KrbException from that reload aborts the login.
         */
        private boolean                 refreshConfig = false;

        /**
         * When true, a shared-state password is tried first and a failure falls back to one
         * prompted attempt. After success, the principal name and a copy of the password are
         * offered to shared state.
         */
        boolean storePass;
        /**
         * Reads the shared-state password like storePass, but without the retry by prompt;
         * checkOptionConflicts refuses it with any cache or keytab option.
         */
        boolean useFirstPass;
        /**
         * Value 1; also the mode clearState restores, so a module without a mode option acquires a
         * TGT.
         */
        private static final int TGT_MODE                           = 1;

        private static final String ANSI_NAME                       = "";

        /**
         * When true, promptUser first sends an informational text callback; a failure of that
         * callback is only traced.
         */
        boolean showBanner;
        /**
         * Set when login takes a char[] or String password from shared state; together with
         * storePass it enables the retry-by-prompt path in login.
         */
        boolean passwordFound;

        // option keys accepted by this module
        private static HashMap validOptionKeys;

        static {
                // Used as a set: only the keys matter and every value is null. validateOptionKeys
                // rejects any option key not present here.
                validOptionKeys = new HashMap(16);
                validOptionKeys.put(decryptString(""), null);
                validOptionKeys.put(decryptString(""), null);
                validOptionKeys.put(decryptString(""), null);
                validOptionKeys.put(decryptString(""), null);
                validOptionKeys.put(decryptString(""), null);
                validOptionKeys.put(decryptString(""), null);
                validOptionKeys.put(decryptString(""), null);
                validOptionKeys.put(decryptString(""), null);
                validOptionKeys.put(decryptString(""), null);
                validOptionKeys.put(decryptString(""), null);
                validOptionKeys.put(decryptString(""), null);
                validOptionKeys.put(decryptString(""), null);
                validOptionKeys.put(decryptString(""), null);
                validOptionKeys.put(decryptString(""), null);
        }

/**
 * Initializes this <code>LoginModule</code>.
 *
 * @param newSubject
 *            the <code>Subject</code> to authenticated.
 *
 * @param newCallbackHandler
 *            the <code>CallbackHandler</code> for communicating with the
 *            end-user (prompting for usernames and passwords, for example).
 *
 * @param newSharedState
 *            state shared with other configured login modules.
 *
 * @param newOptions
 *            a <code>Map</code> of configuration options encapsulated into
 *            key-value pairs.
 */
        public void initialize(Subject newSubject, CallbackHandler newCallbackHandler, Map newSharedState, Map newOptions) {

                //clean out things first
                clearState();

                // store parameters
                subject = newSubject;
                // clearState has just run, so a reused instance starts without earlier
                // credentials, password or open streams before the new parameters are stored.
                callbackHandler = newCallbackHandler;
                sharedState = newSharedState;
                // Only the refresh option is read here; everything else in the map waits for
                // parseOptions during login. A missing refresh option compares unequal and leaves
                // refreshConfig false.
                options = newOptions;

                //check if refreshConfig == true
                refreshConfig = decryptString("").equalsIgnoreCase((String)newOptions.get(decryptString("")));
        }

/**
 * Authenticate using the Kerberos protocol.
 *
 * @return <code>true</code> if the authentication succeeded,
 *         <code>false</code> otherwise.
 *
 * @exception FailedLoginException
 *                if authentication fails.
 *
 * @exception LoginException
 *                if the authentication fails.
 */
        public boolean login() throws LoginException {
                // parse options
                parseOptions(options);

                // The reload happens before any cache, keytab or KDC work, so every lookup in this
                // login uses the refreshed configuration.
                if (refreshConfig) {
                        try {
                                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                                Config.refresh();
                        }
                        catch (KrbException ke) {
                                throw new LoginException(ke.getMessage());
                        }
                }

                /* get the password from the shared state */
                if (useFirstPass || storePass) {
                        // A char[] value is cloned so clearPassword can zero the module's copy
                        // without wiping the array still held in shared state. A String is
                        // converted, and any other type is only traced, leaving passwordFound
                        // false so promptUser asks for a password.
                        Object obj = null;
                        if ((obj = sharedState.get(decryptString(""))) != null) {
                                if (obj instanceof char[]) {
                                        password = ((char[])obj).clone();
                                        passwordFound = true;
                                }
                                else if (obj instanceof String) {
                                        password = ((String)obj).toCharArray();
                                        passwordFound = true;
                                }
                                else {
                                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                                }
                        }
                        else {
                                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                        }
                }

                // execute authentication process
                try {
                        // attempt authentication
                        succeeded = authenticate();
                }
                catch (LoginException le) {
                        // With a shared-state password under storePass, a LoginException is not
                        // fatal: succeeded becomes false and the block below retries with a
                        // prompt. In every other case, useFirstPass included, the password is
                        // zeroed and the error propagates.
                        if (storePass && passwordFound) {
                                succeeded = false;
                        }
                        else {
                                clearPassword();
                                throw le;
                        }
                }
                catch (Exception e) {
                        // Any non-LoginException is wrapped into a LoginException carrying its
                        // text, after the password has been zeroed.
                        clearPassword();
                        throw new LoginException(e.toString());
                }

                // If we are attempting to use a password from shared state
                // and it fails, try again by prompting the user
                // (if allowed to do so)
                if (!succeeded && storePass && passwordFound) {
                        // clear the bad password
                        clearPassword();

                        // attempt to authenticate using the user-provided password
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                        // The password was cleared just before this call, and promptUser only asks
                        // for a password when the field is null, so this attempt prompts. The
                        // username is kept, so a name learned in the first attempt is not asked
                        // again. The retry also runs when the first attempt returned false without
                        // throwing.
                        try {
                                succeeded = authenticate();
                        }
                        catch (LoginException le) {
                                // A failure on the retry always propagates; there is no third
                                // attempt.
                                succeeded = false;
                                clearPassword();
                                throw le;
                        }
                }

                // return the authentication status
                if (!succeeded) {
                        // Returning false without an exception tells the login context that this
                        // module found no credentials, for example an empty cache.
                        clearPassword();
                        return false;
                }
                else {
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));

                        // add the name and password to sharedState
                        if (storePass) {
                                try {
                                        // Entries already present are left untouched, so a name or
                                        // password stored by an earlier module in the stack takes
                                        // precedence.
                                        if (username != null && !sharedState.containsKey(decryptString(""))) {
                                                sharedState.put(decryptString(""), username);
                                                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + username + decryptString(""));
                                        }
                                        if (password != null && !sharedState.containsKey(decryptString(""))) {
                                                // A clone is stored because this module's own array
                                                // is zeroed by clearPassword a few lines below.
                                                sharedState.put(decryptString(""), password.clone());
                                                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                                        }
                                }
                                catch (Exception e) {
                                        // A shared-state map that rejects writes does not fail the
                                        // login; the error is only traced.
                                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + e);
                                }
                        }

                        // The password is no longer needed once authentication succeeded; the
                        // ticket and keys derived from it live in their own fields until commit.
                        clearPassword();

                        return succeeded;
                }
        }

        /**
         * Overwrites every character with zero before dropping the reference so the secret does
         * not stay in the array. A null password is a no-op, and because the field is null
         * afterward, a later promptUser call asks for a password again.
         */
        private void clearPassword() {
                if (password == null) return;
                try {
                        Arrays.fill(password, (char)0);
                        password = null;
                }
                catch (Exception e) {
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                }
        }

/**
 * Authenticate the user according to the configured login mode: acquire a
 * TGT, service keys, or both.
 */
        private boolean authenticate() throws LoginException {

                // Each mode leaves its result in credentials. A null result after the switch makes
                // authenticate return false instead of throwing, which login treats as a failed
                // but non-exceptional attempt.
                Credentials credentials = null; //temporary credentials comprising TGT and service keys (in case of 0x0)

                switch (loginMode) {
                        case TGT_MODE:
                                // shouldPrompt was decided by parseOptions: in TGT mode it is
                                // false exactly when ticketCacheUrl or useTicketCache is set.
                                if (shouldPrompt) {
                                        // prompt for the login name and password and ask the KDC
                                        credentials = acquireTgtFromKdc();
                                }
                                else {
                                        // retrieve a TGT from the cache
                                        credentials = acquireTgtFromCache();
                                }
                            break;

                        // Mode 0x0 first obtains service keys, then a TGT from a ticket cache or
                        // from an AS exchange encrypted with those keys, and finally merges the
                        // keys into the TGT credentials.
                        case 0x0:
                                // Acquire service creds first
                                Credentials credentialsKeyTab = null;
                                if (shouldPrompt) {
                                        // prompt for login name and derive the service key(s) from the password
                                        credentialsKeyTab = acquireKeysFromPassword();
                                }
                                else {
                                        // get service key(s) from a keytab
                                        credentialsKeyTab = acquireServiceCreds();
                                }

                                // Without keys there is nothing to build the TGT request from, so
                                // the mode stops here and reports failure by returning false.
                                if (credentialsKeyTab == null) {
                                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                                                String msg = (shouldPrompt) ? decryptString("") : decryptString("");
                                                debug.out(Debug.OPTS_CAT_CREDENTIAL, msg + decryptString(""));
                                        }
                                        succeeded = false;
                                        return succeeded;
                                }
                                else {
                                        //get the TGT from the cache for the client found in the keytab
                                        if (ticketCacheUrl != null || useTicketCache) {
                                                // checkOptionConflicts lets cache and keytab options
                                                // coexist only in this mode. For example,
                                                // useTicketCache with no keytab option gives
                                                // shouldPrompt true, so a password is prompted to
                                                // derive keys and the TGT is then read from the
                                                // default cache.
                                                credentials = acquireTgtFromCache();
                                        }
                                        else {
                                                //acquire the TGT directly from the KDC
                                                credentials = acquireTgtFromServiceKeys(credentialsKeyTab);
                                        }

                                        // Hand over the service key(s) info to the final credentials
                                        if (credentials != null) {
                                                try {
                                                        // The TGT and the keys come from different sources,
                                                        // so the keys are copied onto the TGT credentials;
                                                        // the extraction below reads both the ticket and the
                                                        // keys from this single object.
                                                        credentials.setServiceKeys(credentialsKeyTab.getServiceKeys());
                                                }
                                                catch (Exception e) {
                                                        // A failure while copying keys is reported as a
                                                        // LoginException with the exception text as message
                                                        // argument.
                                                        I18NException.throwLoginException(decryptString(""),
                                                                                                     new String [] { e.toString() });
                                                }
                                        }
                                }
                        break;

                        // Mode 0x2 yields only service keys, derived from a prompted password or
                        // read from a keytab, and makes no KDC request.
                        case 0x2:
                                if (shouldPrompt) {
                                        // prompt for login name and derive the service key(s) from the password
                                        credentials = acquireKeysFromPassword();
                                }
                                else {
                                        // get service key(s) from a keytab
                                        credentials = acquireServiceCreds();
                                }
                        break;

                        default:
                                // An unknown mode is reported with its numeric value as message
                                // argument.
                                I18NException.throwLoginException(decryptString(""),
                                                                             new Integer [] { new Integer(loginMode) });
                }

                // retrieve tickets and keys
                if (credentials == null) {
                        // Reached when the chosen source had no matching ticket or key, such as an
                        // empty cache or a native TGT rejected for belonging to another client.
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                        return false;
                }
                else {
                        try {
                                // extract the tickets and keys from the Credentials object
                                kerberosPrincipal = new KerberosPrincipal(credentials.getClient().toString());

                                // The ticket is built from the encoded credentials, the session
                                // key bytes and etype, the flags, the four times and the client
                                // addresses, all taken from the same Credentials object.
                                if (loginMode == TGT_MODE || loginMode == 0x0) {
                                        kerberosTicket = new KerberosTicket(credentials.getEncoded(),
                                                                            kerberosPrincipal,
                                                                            new KerberosPrincipal(credentials.getServer().toString()),
                                                                            credentials.getSessionKey().getBytes(),
                                                                            credentials.getSessionKey().getEType(),
                                                                            credentials.getFlags(),
                                                                            credentials.getAuthTime(),
                                                                            credentials.getStartTime(),
                                                                            credentials.getEndTime(),
                                                                            credentials.getRenewTill(),
                                                                            credentials.getClientAddresses());
                                }

                                // Service keys are mandatory in the key-producing modes; a null
                                // key array fails the login instead of producing an empty key set.
                                if (loginMode == 0x2 || loginMode == 0x0) {
                                        EncryptionKey[] srvKeys = credentials.getServiceKeys();
                                        if (srvKeys == null) {
                                                I18NException.throwFailedLoginException(decryptString(""));
                                        }
                                        // Each EncryptionKey becomes a KerberosKey for the same
                                        // principal, keeping its bytes and etype. A missing key
                                        // version becomes 0, so a key without a version still
                                        // converts.
                                        kerberosKeys = new KerberosKey[srvKeys.length];
                                        for (int i = 0; i < srvKeys.length; i++) {
                                                Integer keyVersion = srvKeys[i].getKeyVersionNumber();
                                                kerberosKeys[i] = new KerberosKey(kerberosPrincipal,
                                                                                  srvKeys[i].getBytes(),
                                                                                  srvKeys[i].getEType(),
                                                                                  ((keyVersion != null) ? keyVersion.intValue() : 0));
                                        }
                                }
                        }
                        catch (LoginException le) {
                                // LoginException is rethrown unchanged so the null-key failure
                                // above is not rewrapped by the generic handler below.
                                throw le;
                        }
                        catch (Exception e) {
                                // Any other exception during conversion becomes a
                                // FailedLoginException carrying its text.
                                I18NException.throwFailedLoginException(decryptString(""),
                                                                                   new String [] { e.toString() });
                        }
                }

                // With storePass, username is replaced by the principal's full name, so login
                // stores that form in shared state rather than the typed or configured one.
                if (storePass)  {
                        username = kerberosPrincipal.getName();
                }
                return true;
        }

/**
 * <p> This method is called if the LoginContext's overall authentication
 * succeeded (the relevant REQUIRED and SUFFICIENT LoginModules succeeded).
 *
 * <p> If this LoginModule's own authentication attempt
 * succeeded, then this method associates the
 * KerberosPrincipal, KerberosTicket, and KerberosKeys with the Subject
 * located in the <code>LoginModule</code>.  If this LoginModule's own
 * authentication attempted failed, then this method removes
 * any state that was originally saved.
 *
 * @exception LoginException if the commit fails
 *
 * @return true if this LoginModule's own login and commit
 *                  attempts succeeded, or false otherwise.
 */
        public boolean commit() throws LoginException {
                // A module whose own login failed wipes its state and tells the context to ignore
                // it by returning false.
                if (!succeeded) {
                        clearState();
                        return false;
                }
                else {
                        // The Subject is updated inside doPrivileged with this module handed to
                        // the action. A checked failure from the action arrives wrapped in
                        // PrivilegedActionException and is unwrapped for the message text.
                        try {
                                // add the Kerberos Credentials to the Subject
                                AccessController.doPrivileged(new CommitAction(this));
                        }
                        catch (PrivilegedActionException pae) {
                                throw new LoginException(pae.getException().toString());
                        }
                        catch (Exception e) {
                                throw new LoginException(e.toString());
                        }
                        // committed is set only after the Subject update returned, so a failed
                        // commit leaves abort to clear local state rather than log out.
                        committed = true;
                        return true;
                }
        }

/**
 * Method to abort the authentication process.
 */
        public boolean abort() throws LoginException {
                // After a commit the Subject holds this module's credentials, so logout removes
                // them; otherwise only local state is cleared. Either way abort reports true
                // unless logout throws.
                if (committed) logout();
                else clearState();
                return true;
        }

/**
 * Logout a user.
 *
 * @return the status of removing the credentials from the Subject.
 *
 * @exception LoginException
 *                if an error occurs while logging out.
 */
        public boolean logout() throws LoginException {
                // Without a commit nothing was added to the Subject, so status stays true and only
                // local state is cleared.
                boolean status = true;
                if (committed) {
                        // delete the Kerberos Credentials from the Subject
                        status = AccessController.doPrivileged(new LogoutAction(this));
                }

                // clean out things first
                clearState();
                // clearState runs regardless of the status returned by the logout action, so local
                // keys and tickets are destroyed in both cases.
                return status;
        }

/**
 * Parse and check validity of options.
 */

        private void parseOptions(Map options) throws LoginException {
                // validate the supplied options
                validateOptionKeys(options);

                // debug
                String debugOption = (String)options.get(decryptString(""));
                // Debug is configured first so every later trace in this method follows the
                // requested setting. One pair of case-insensitive values turns all categories on,
                // another pair turns tracing off, and any other value fails the login.
                if (debugOption != null) {
                        if (debugOption.equalsIgnoreCase(decryptString("")) ||
                                debugOption.equalsIgnoreCase(decryptString(""))) {
                                BitSet flags = new BitSet();
                                flags.set(Debug.OPTS_ALL);
                                debug = new Debug(flags);
                        }
                        else if (debugOption.equalsIgnoreCase(decryptString("")) ||
                                 debugOption.equalsIgnoreCase(decryptString(""))) {
                                BitSet flags = new BitSet();
                                flags.set(Debug.OPTS_OFF);
                                debug = new Debug(flags);
                        }
                        else {
                                I18NException.throwLoginException(decryptString(""),
                                                                             new String [] { debugOption });
                        }

                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + debugOption);
                }

                // get the user-supplied username or TGT client name
                String tmpName = (String)options.get(decryptString(""));
                // A configured name is used as the client for cache and keytab lookups and
                // suppresses the name prompt in promptUser.
                if (tmpName != null) {
                        username = tmpName;

                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + username);
                }

                // login mode
                String cacheOption = (String)options.get(decryptString(""));
                // Two values select mode 0x0 and one each selects 0x2 and TGT mode, all compared
                // case-insensitively. Without the option, loginMode keeps the TGT_MODE value
                // restored by clearState.
                if (cacheOption != null) {
                        if (cacheOption.equalsIgnoreCase(decryptString("")))
                                loginMode = 0x2;
                        else if (cacheOption.equalsIgnoreCase(decryptString("")))
                                loginMode = TGT_MODE;
                        else if (cacheOption.equalsIgnoreCase(decryptString("")) ||
                                cacheOption.equalsIgnoreCase(decryptString("")))
                                loginMode = 0x0;
                        else
                                I18NException.throwLoginException(decryptString(""),
                                                                             new String [] { cacheOption });

                        // debug
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + modeToString(loginMode));
                }
                else {
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + modeToString(loginMode) + decryptString(""));
                }

                // set the ticket cache option
                String cacheName = (String)options.get(decryptString(""));
                // Only the location is stored here; checkOptionConflicts opens it as a URL once
                // the combination checks have passed.
                if (cacheName != null) {
                        ticketCacheUrl = cacheName;
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + ticketCacheUrl);
                }

                // use the default ticket cache
                String useTicketCacheOption = (String)options.get(decryptString(""));
                // This and each later boolean option accept two case-insensitive values for true
                // and two for false. The false branch only traces, and any other value fails the
                // login with the offending value in the message.
                if (useTicketCacheOption != null) {
                        if (useTicketCacheOption.equalsIgnoreCase(decryptString("")) ||
                            useTicketCacheOption.equalsIgnoreCase(decryptString(""))) {
                                useTicketCache = true;
                                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                        }
                        else if (useTicketCacheOption.equalsIgnoreCase(decryptString("")) ||
                                 useTicketCacheOption.equalsIgnoreCase(decryptString(""))) {
                                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                        }
                        else
                                I18NException.throwLoginException(decryptString(""),
                                                                             new String [] { useTicketCacheOption });
                }
                else {
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                }

                // get the keytab
                String keyTabName = (String)options.get(decryptString(""));
                // As with the ticket cache, only the location is stored here; the stream is opened
                // in checkOptionConflicts.
                if (keyTabName != null) {
                        keyTabUrl = keyTabName;
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + keyTabUrl);
                }

                // use the default keytab
                String useKeyTabOption = (String)options.get(decryptString(""));
                if (useKeyTabOption != null) {
                        if (useKeyTabOption.equalsIgnoreCase(decryptString("")) ||
                            useKeyTabOption.equalsIgnoreCase(decryptString(""))) {
                                useKeyTab = true;
                                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                        }
                        else if (useKeyTabOption.equalsIgnoreCase(decryptString("")) ||
                                 useKeyTabOption.equalsIgnoreCase(decryptString(""))) {
                                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                        }
                        else I18NException.throwLoginException(decryptString(""), new String [] { useKeyTabOption });
                }
                else {
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                }

                // A fresh KDCOptions for each parse means the flag set sent to the KDC starts
                // empty and holds only what this option map requests.
                kdcOptions = new KDCOptions();
                // get the forwardable option
                String forwardableOption = (String)options.get(decryptString(""));
                if (forwardableOption != null) {
                        if (forwardableOption.equalsIgnoreCase(decryptString("")) ||
                            forwardableOption.equalsIgnoreCase(decryptString(""))) {
                                forwardable = true;
                                // The flag goes both into the field, which checkOptionConflicts
                                // reads, and into kdcOptions, which is sent with the AS request.
                                kdcOptions.set(KDCOptions.FORWARDABLE, true);
                                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + forwardable);
                        }
                        else if (forwardableOption.equalsIgnoreCase(decryptString("")) ||
                                 forwardableOption.equalsIgnoreCase(decryptString(""))) {
                                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                        }
                        else I18NException.throwLoginException(decryptString(""), new String [] { forwardableOption });
                }
                else {
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + forwardable + decryptString(""));
                }

                // get the proxiable option
                String proxiableOption = (String)options.get(decryptString(""));
                if (proxiableOption != null) {
                        if (proxiableOption.equalsIgnoreCase(decryptString("")) ||
                            proxiableOption.equalsIgnoreCase(decryptString(""))) {
                                proxiable = true;
                                // Same double recording as forwardable: the field drives conflict
                                // checks, the kdcOptions flag goes into the request.
                                kdcOptions.set(KDCOptions.PROXIABLE, true);
                                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + proxiable);
                        }
                        else if (proxiableOption.equalsIgnoreCase(decryptString("")) ||
                                 proxiableOption.equalsIgnoreCase(decryptString(""))) {
                                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                        }
                        else I18NException.throwLoginException(decryptString(""), new String [] { proxiableOption });
                }
                else {
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + proxiable + decryptString(""));
                }

                // get the noAddresses option
                String noAddressesOption = (String)options.get(decryptString(""));
                if (noAddressesOption != null) {
                        if (noAddressesOption.equalsIgnoreCase(decryptString("")) ||
                            noAddressesOption.equalsIgnoreCase(decryptString(""))) {
                                // Only the field changes here; acquireTgtFromKdc and
                                // acquireTgtFromServiceKeys read it when they build the request
                                // addresses.
                                noAddresses = true;
                                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + noAddresses);
                        }
                        else if (noAddressesOption.equalsIgnoreCase(decryptString("")) ||
                                 noAddressesOption.equalsIgnoreCase(decryptString(""))) {
                                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                        }
                        else I18NException.throwLoginException(decryptString(""), new String [] { noAddressesOption });
                }
                else {
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + noAddresses + decryptString(""));
                }

                // get the storePass option
                String storePassOption = (String)options.get(decryptString(""));
                if (storePassOption != null) {
                        if (storePassOption.equalsIgnoreCase(decryptString("")) ||
                            storePassOption.equalsIgnoreCase(decryptString(""))) {
                                // After a failed shared password, storePass allows one prompted
                                // retry in login; the resulting name and password are offered back
                                // to shared state on success.
                                storePass = true;
                                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + storePass);
                        }
                        else if (storePassOption.equalsIgnoreCase(decryptString("")) ||
                                 storePassOption.equalsIgnoreCase(decryptString(""))) {
                                if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                        }
                        else I18NException.throwLoginException(decryptString(""), new String [] { storePassOption });
                }
                else {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + storePass + decryptString(""));
                }

                String useFirstPassOption = (String)options.get(decryptString(""));
                if (useFirstPassOption != null) {
                        if (useFirstPassOption.equalsIgnoreCase(decryptString("")) ||
                            useFirstPassOption.equalsIgnoreCase(decryptString(""))) {
                                // Unlike storePass, a failed shared password under useFirstPass
                                // ends the login with the LoginException; login does not prompt.
                                useFirstPass = true;
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + useFirstPass);
                        }
                        else if (useFirstPassOption.equalsIgnoreCase(decryptString("")) ||
                                 useFirstPassOption.equalsIgnoreCase(decryptString(""))) {
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                        }
                        else I18NException.throwLoginException(decryptString(""), new String [] { useFirstPassOption });
                }
                else {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + useFirstPass + decryptString(""));
                }

                String showBannerOption = (String)options.get(decryptString(""));
                if (showBannerOption != null) {
                        if (showBannerOption.equalsIgnoreCase(decryptString("")) ||
                            showBannerOption.equalsIgnoreCase(decryptString(""))) {
                                // Read by promptUser, which shows the banner before any name or
                                // password prompt.
                                showBanner = true;
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + showBanner);
                        }
                        else if (showBannerOption.equalsIgnoreCase(decryptString("")) ||
                                 showBannerOption.equalsIgnoreCase(decryptString(""))) {
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                        }
                        else I18NException.throwLoginException(decryptString(""), new String [] { showBannerOption });
                }
                else {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + showBanner + decryptString(""));
                }

                // check for any invalid option combinations
                checkOptionConflicts();

                // prompt unless a cache or keytab is configured, default is true
                shouldPrompt = checkShouldPrompt();
                // The decision traced here is what promptUser and authenticate read; conflict
                // checks and stream opening have already run, so a conflicting configuration never
                // reaches this point.
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + (shouldPrompt ? decryptString("") : decryptString("")));
        }

/**
 * Validate option keys
 */

        private void validateOptionKeys(Map map) throws LoginException {
                // retrieve the set of keys
                Set keys = map.keySet();

                // An empty options map passes without error; parseOptions then uses every default.
                if (keys == null) return;

                // validate each key
                String key = null;
                Iterator iterator = keys.iterator();
                while (iterator.hasNext()) {
                        try {
                                // A non-String key fails the cast, which is reported as a
                                // LoginException with the exception text instead of escaping as
                                // ClassCastException.
                                key = (String)iterator.next();
                        }
                        catch (Exception e) {
                                I18NException.throwLoginException(decryptString(""),
                                                                             new String [] { e.toString() });
                        }
                        // Keys are matched exactly, case included, against validOptionKeys; the
                        // first unknown key aborts with its name in the message.
                        if (!validOptionKeys.containsKey(key))
                                I18NException.throwLoginException(decryptString(""),
                                                                             new String [] { key });
                }
        }

/**
 * Clear all the relevant instance variables.
 */
        private void clearState() {

                // Credentials are destroyed before their references are dropped so key and ticket
                // material is wiped, not just left for the garbage collector.
                clearPassword();

                if (kerberosKeys != null) {
                        try {
                                // If one destroy throws, the remaining keys in the array are not
                                // destroyed, but the array reference is still released.
                                for (int i = 0; i < kerberosKeys.length; i++) {
                                        kerberosKeys[i].destroy();
                                        kerberosKeys[i] = null;
                                }
                        }
                        catch (Exception e) {}
                        kerberosKeys = null;
                }

                if (kerberosTicket != null) {
                        try {
                                kerberosTicket.destroy();
                        }
                        catch (Exception e) {}
                        kerberosTicket = null;
                }

                // The array entries are nulled before the reference is dropped, so the callback
                // objects are no longer reachable through this array.
                if (callbacks != null) {
                        Arrays.fill(callbacks, null);
                        callbacks = null;
                }
                // The mode, names, locations and the cache, keytab and address flags return to
                // their initial defaults, so the next parse starts from TGT_MODE with prompting
                // enabled.
                loginMode = TGT_MODE;
                kerberosPrincipal = null;
                username = null;
                kdcOptions = null;
                ticketCacheUrl = null;
                keyTabUrl = null;
                useKeyTab = false;
                useTicketCache = false;
                noAddresses = false;
                shouldPrompt = true;
                try {
                        // Close errors are ignored; both stream references are dropped afterward
                        // in every case.
                        if (ticketCacheStream != null) ticketCacheStream.close();
                        if (keyTabStream != null) keyTabStream.close();
                }
                catch (IOException e) {}
                ticketCacheStream = null;
                keyTabStream = null;
        }

/**
 * Decide whether the user has to be prompted: this is the case when neither
 * a ticket cache (TGT mode) nor a keytab (other modes) is configured.
 *
 * @return boolean shouldPrompt
 *
 * @exception LoginException
 *                if the login mode is unknown.
 */
        private boolean checkShouldPrompt() throws LoginException {
                boolean checkShouldPrompt = false;
                // Example: TGT mode with no ticket cache location and useTicketCache false yields
                // true, so the name and password are prompted and a TGT is requested from the KDC.
                // Mode 0x2 with useKeyTab yields false, and the default keytab is read.
                switch (loginMode) {
                        case TGT_MODE:
                                checkShouldPrompt = (ticketCacheUrl == null && !useTicketCache);
                                break;

                        case 0x0:
                                checkShouldPrompt = (keyTabUrl == null && !useKeyTab);
                                break;

                        case 0x2:
                                checkShouldPrompt = (keyTabUrl == null && !useKeyTab);
                                break;

                        default:
                                // An unknown mode is reported with its number as message argument.
                                I18NException.throwLoginException(decryptString(""),
                                                                             new Integer [] { new Integer(loginMode) });
                }

                return checkShouldPrompt;
        }

/**
 * Check that mutually exclusive options are not combined, and open the
 * configured ticket cache and keytab.
 *
 * @exception LoginException
 *                See I18NException definition.
 */
        private void checkOptionConflicts() throws LoginException {

                // only the ticket cache or keytab options can
                // be supplied with the loginMode except 0x0
                if (loginMode != 0x0 &&
                    (ticketCacheUrl != null || useTicketCache) &&
                    (keyTabUrl != null || useKeyTab))
                        I18NException.throwLoginException(decryptString(""));

                // Beyond the combined check above, TGT mode may not name a keytab in either form,
                // and mode 0x2 may not name a cache in either form.
                if (loginMode == TGT_MODE) {
                        // cannot specify keytab with TGT
                        if (keyTabUrl != null || useKeyTab) {
                                I18NException.throwLoginException(decryptString(""));
                        }
                }
                else if (loginMode == 0x2) {
                        // cannot specify ticket cache with service creds
                        if (ticketCacheUrl != null || useTicketCache) {
                                I18NException.throwLoginException(decryptString(""));
                        }
                }

                // cannot specify a ticketCache file along with useTicketCache
                if (ticketCacheUrl != null && useTicketCache) {
                        // A cache URL and the default cache are mutually exclusive because
                        // acquireTgtFromCache reads only one of them, chosen by useTicketCache.
                        I18NException.throwLoginException(decryptString(""));
                }

                // cannot specify a keyTab file along with useKeyTab
                if (keyTabUrl != null && useKeyTab) {
                        // Likewise acquireServiceCreds reads only one keytab, chosen by useKeyTab.
                        I18NException.throwLoginException(decryptString(""));
                }

                // forwardable or proxiable tickets cannot be taken from a ticket cache
                if (forwardable || proxiable) {
                        // Forwardable or proxiable flags are only sent in AS requests, so they are
                        // refused with a cached ticket, and refused outright in mode 0x2, which
                        // makes no AS request.
                        if (ticketCacheUrl != null || useTicketCache)
                                I18NException.throwLoginException(decryptString(""));

                        // they can never be set for service creds
                        if (loginMode == 0x2) {
                                // The localized mode description from getMessage is passed as the
                                // message argument.
                                I18NException.throwLoginException(decryptString(""), new String [] { getMessage(loginMode) });
                        }
                }

                // noAddressses can never be used for service creds
                if (noAddresses) {
                        // noAddresses only affects AS requests, so it is refused in mode 0x2 and
                        // with any ticket cache option.
                        if (loginMode == 0x2) {
                                I18NException.throwLoginException(decryptString(""));
                        }
                        if (ticketCacheUrl != null || useTicketCache) {
                                I18NException.throwLoginException(decryptString(""));
                        }
                }

                // the first password cannot be used together with a ticket cache or keytab
                if (useFirstPass && (ticketCacheUrl != null || keyTabUrl != null || useTicketCache || useKeyTab)) {
                        // The check covers both the URL and the default form of cache and keytab,
                        // and applies in every mode.
                        I18NException.throwLoginException(decryptString(""));
                }

                if (ticketCacheUrl != null) {
                        try {
                                // The location must parse as a URL, for example a file: URL for a
                                // local cache. A malformed string and an unreadable target are
                                // reported separately, each with the location and the error text.
                                ticketCacheStream = (new URL(ticketCacheUrl)).openStream();
                        }
                        catch (MalformedURLException malex) {
                                I18NException.throwLoginException(decryptString(""),
                                                                             new String [] { ticketCacheUrl, malex.toString() });
                        }
                        catch (IOException ioex) {
                                I18NException.throwLoginException(decryptString(""),
                                                                             new String [] { ticketCacheUrl, ioex.toString() });
                        }
                }

                if (keyTabUrl != null) {
                        try {
                                // Opening the keytab during option parsing makes a missing or
                                // unreadable keytab fail the login before any prompt or KDC
                                // contact.
                                keyTabStream = (new URL(keyTabUrl)).openStream();
                        }
                        catch (MalformedURLException malex) {
                                I18NException.throwLoginException(decryptString(""),
                                                                             new String [] { keyTabUrl, malex.toString() });
                        }
                        catch (IOException ioex) {
                                I18NException.throwLoginException(decryptString(""),
                                                                             new String [] { keyTabUrl, ioex.toString() });
                        }
                }
        }

/**
 * Prompt for the user name and password and acquire a TGT by
 * communicating with a KDC.
 *
 * @return a valid Credentials object
 *
 * @exception LoginException
 *                See I18NException definition, and CallbackHandler, Callback and its
 *                implementation for details.
 * @exception FailedLoginException
 *                See I18NException definition.
 */
        private Credentials acquireTgtFromKdc() throws LoginException, FailedLoginException {

                // prompt for a client name and password
                promptUser();

                // get the new tgt
                Credentials credentials = null;
                try {
                        // promptUser has filled principal and password by now, unless prompting
                        // was off, in which case principal keeps whatever value it already had.
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + principal);

                        // The realm selects both the KDC the request goes to and the server name,
                        // so a principal without a realm cannot be used.
                        String realm = principal.getRealmString();
                        if (realm == null) {
                                throw new LoginException(decryptString("") + principal);
                        }
                        // The server name is a fixed prefix followed by the client's realm.
                        PrincipalName server = new PrincipalName(decryptString("") + realm);

                        // The password is copied into a StringBuffer because KrbAsReq and getReply
                        // take it in that form.
                        StringBuffer pwd = new StringBuffer();
                        pwd.append(password);

                        // build AS-REQ
                        HostAddresses addrs = (noAddresses ? null : HostAddresses.getLocalAddresses());

                        // No addresses are sent when noAddresses is set; otherwise the host's
                        // local addresses go into the request. Client, server, kdcOptions and
                        // password are the only other values supplied.
                        KrbAsReq as_req = new KrbAsReq(pwd, kdcOptions, principal, server, null, null, null, null, addrs, null);

                        KrbAsRep as_rep;
                        try {
                                // The request goes to a KDC of the client's realm, and the reply
                                // is decrypted with the same password buffer.
                                as_req.send(realm);
                                as_rep = as_req.getReply(pwd);
                        }
                        catch (KrbException kde) {
                                // on error 52 resend the request with the flag set
                                if (kde.returnCode() == 0x34) {
                                        // For return code 0x34 the request is sent again with the
                                        // second send argument true and the reply is read again.
                                        // Any other KDC error, or an error on the resend, leaves
                                        // this block.
                                        as_req.send(realm, true);
                                        as_rep = as_req.getReply(pwd);
                                }
                                else {
                                        throw kde;
                                }
                        }

                        credentials = as_rep.getCreds();
                }
                catch (KrbException e) {
                        // Stack traces are printed only with credential tracing on. Both handlers
                        // end in a FailedLoginException carrying the exception text.
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) e.printStackTrace();
                        I18NException.throwFailedLoginException(decryptString(""),
                                                                           new String [] { e.toString() });
                }
                catch (Exception e) {
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) e.printStackTrace();
                        I18NException.throwFailedLoginException(decryptString(""),
                                                                           new String [] { e.toString() });
                }

                // return the tgt
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                return credentials;
        }

/**
 * Acquire the client's TGT from a KDC using the service secret keys.
 *
 * @param credentialsKeyTab - Credentials object containing only the Client name
 * and the service keys
 *
 * @return a Credentials object containing the TGT
 *
 */
        private Credentials acquireTgtFromServiceKeys (Credentials credentialsKeyTab) throws LoginException, FailedLoginException {
                try {
                        // Client and realm come from the key credentials, so the TGT is requested
                        // for whichever principal the keytab lookup or the prompt produced.
                        PrincipalName client = credentialsKeyTab.getClient();
                        String realm = client.getRealmString();
                        if (realm == null) {
                                I18NException.throwFailedLoginException(decryptString(""), new String [] { client.toString() });
                        }
                        // As in acquireTgtFromKdc, the server name is the fixed prefix plus the
                        // realm, and its realm is also set explicitly.
                        PrincipalName server = new PrincipalName(decryptString("") + realm);
                        server.setRealm(realm);

                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + client);

                        EncryptionKey[] encKeys = credentialsKeyTab.getServiceKeys();

                        // Without at least one key, no request can be built and no reply
                        // decrypted, so this fails the login before contacting the KDC.
                        if (encKeys == null || encKeys.length == 0) {
                                I18NException.throwFailedLoginException(decryptString(""));
                        }

                        int i;
                        // Get all the encryption types from the encryption keys
                        Vector alEType = new Vector(encKeys.length);
                        Integer tmpEType;
                        // Duplicate etypes are dropped while first-seen order is kept: keys with
                        // etypes A, B, A give the list A, B, which the request advertises to the
                        // KDC.
                        for (i = 0; i < encKeys.length; i++) {
                                tmpEType = new Integer(encKeys[i].getEType());
                                if (alEType.indexOf(tmpEType) == -1) {
                                        alEType.add(tmpEType);
                                }
                        }
                        // Convert the eTypes to an int array
                        Integer[] tmpETypeArray = (Integer[])alEType.toArray(new Integer[0]);
                        int[] eTypes = new int[tmpETypeArray.length];
                        for (i = 0; i < eTypes.length; i ++) {
                                eTypes[i] = tmpETypeArray[i].intValue();
                        }

                        HostAddresses addrs = (noAddresses ? null : HostAddresses.getLocalAddresses());
                        // The request is built with the first key but lists every held etype, so
                        // the reply may be encrypted for any of the keys; the loop below finds the
                        // matching one.
                        KrbAsReq as_req = new KrbAsReq(encKeys[0],
                                                       kdcOptions,
                                                       client,
                                                       server,
                                                       null,
                                                       null,
                                                       null,
                                                       eTypes, // send as_req with all the supported etypes in the encryptionKeys
                                                       addrs,
                                                       null);
                        // The request is sent once before the keys are tried; only a 0x34 error in
                        // the loop causes a resend.
                        as_req.send(realm);

                        KrbAsRep as_rep = null;
                        KrbCryptoException ke = null;
                        // Each key is tried on the reply until one decrypts it. A 0x34 error
                        // triggers a resend with the flag set and a retry with the same key. Other
                        // crypto errors move on to the next key, and the last error is remembered.
                        for (i = 0; i < encKeys.length; i++) {
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + EncryptedData.encTypeToString(encKeys[i].getEType()));
                                try {
                                        // can only send one encryption key at a time
                                        as_rep = as_req.getReply(encKeys[i]);
                                        break;
                                }
                                catch (KrbCryptoException kde) {
                                        if (kde.returnCode() == 0x34) {
                                                try {
                                                        as_req.send(realm, true);
                                                        as_rep = as_req.getReply(encKeys[i]);
                                                        break;
                                                }
                                                catch (KrbCryptoException kde1) {
                                                        ke = kde1;
                                                }
                                        }
                                        else {
                                                ke = kde;
                                        }
                                }
                        }
                        // If no key worked, the last remembered error is thrown and turned into a
                        // FailedLoginException below. The second branch covers a loop that ended
                        // with neither a reply nor an error.
                        if (as_rep == null && ke != null) {
                                throw ke;
                        }
                        else if (as_rep == null) {
                                I18NException.throwFailedLoginException(decryptString(""));
                        }
                        Credentials credentials = as_rep.getCreds();
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                        return credentials;
                }
                catch (FailedLoginException e) {
                        // FailedLoginException passes through unchanged so the handlers below do
                        // not rewrap the messages raised in this block.
                        throw e;
                }
                catch (KrbException ke) {
                        // KDC errors, including the crypto error rethrown above, become a
                        // FailedLoginException with the error text.
                        I18NException.throwFailedLoginException(decryptString(""), new String [] { ke.toString() });
                }
                catch (Exception e) {
                        I18NException.throwFailedLoginException(decryptString(""),
                                                                           new String [] { e.toString() });
                }

                return null;
        }
/**
 * Retrieve a TGT from a ticket cache, either the default one or the
 * configured stream.
 *
 * @exception FailedLoginException See I18NException definition.
 */
        private Credentials acquireTgtFromCache() throws FailedLoginException {
                // The cache path runs without prompting, so username comes only from the options,
                // and principal is not used here.
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + username);

                try {
                        // get the name of the client
                        PrincipalName clientTmp = null;
                        // A configured name is parsed as a principal. With no name, clientTmp
                        // stays null and the client comparison on the native credentials below is
                        // skipped.
                        if (username != null)
                                clientTmp = new PrincipalName(username);

                        Credentials credentials = null;
                        // useTicketCache selects the default cache by passing a null location;
                        // otherwise the stream opened in checkOptionConflicts is read.
                        if (useTicketCache) {
                                // acquire the TGT from the default ticket cache
                                credentials = Credentials.acquireTGTFromCache(clientTmp, (String)null);

                                // When the default cache yields nothing, native credentials are
                                // tried. If a client was requested and the native TGT belongs to a
                                // different principal, it is discarded rather than adopted.
                                if (credentials == null) {
                                        // fall back to the default native credentials
                                        credentials = Credentials.getDefaultNativeCreds();

                                        // reject them if they belong to another client than the requested one
                                        if (clientTmp != null && credentials != null) {
                                                PrincipalName clientFromCache = credentials.getClient();
                                                if (!clientFromCache.equals(clientTmp)) {
                                                        credentials = null;
                                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + clientFromCache + decryptString("") + clientTmp + decryptString(""));
                                                }
                                        }
                                }
                        }
                        else {
                                // load the TGT from an input stream
                                credentials = Credentials.acquireTGTFromCache(clientTmp, ticketCacheStream);
                        }

                        // return the TGT
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                                if (credentials != null)
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                                else if (username != null)
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + username);
                                else
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                        }
                        // A null result is not an error here; authenticate turns it into a false
                        // return.
                        return credentials;
                }
                catch (KrbException ke) {
                        // Failures while reading the cache become a FailedLoginException carrying
                        // the exception text.
                        I18NException.throwFailedLoginException(decryptString(""),
                                                                           new String [] { ke.toString() });
                }
                catch (Exception e) {
                        I18NException.throwFailedLoginException(decryptString(""),
                                                                           new String [] { e.toString() });
                }
                return null;
        }

/**
 * Retrieve our secret keys from a (default) keytab file.
 *
 * @return a valid keytab object
 *
 * @exception FailedLoginException See I18NException definition.
 */
        private Credentials acquireServiceCreds() throws FailedLoginException {

                // Like the cache path this runs without prompting, so username can only come from
                // the options and may be null.
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + username);

                Credentials credentials = null;
                try {
                        // The default keytab is searched with the plain username string, whereas a
                        // keytab stream is searched with a PrincipalName typed as a service
                        // instance. With no username, both lookups receive null.
                        if (useKeyTab) {
                                // use the default keytab
                                credentials = Credentials.getServiceCreds(username, (File)null);
                        }
                        else {
                                PrincipalName client = null;
                                if (username != null) {
                                        // get the name of the client
                                        client = new PrincipalName(username, PrincipalName.NT_SRV_INST);
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + client);
                                }
                                // load the service creds from an input stream
                                credentials = Credentials.getServiceCreds(client, keyTabStream);
                        }

                        // The trace distinguishes found keys, no keys for a named user, and no
                        // keys without a name.
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                                if (credentials != null)
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                                else if (username != null)
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + username);
                                else
                                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));

                        }
                }
                catch (Exception e) {
                        // Every failure, whatever its type, becomes a FailedLoginException; a null
                        // result instead flows back to authenticate, which returns false.
                        I18NException.throwFailedLoginException(decryptString(""),
                                                                           new String [] { e.toString() });
                }

                // return service keys
                return credentials;
        }

/**
 * Prompt for the user name and password and derive the service keys from them.
 *
 * @return a Credentials object holding the derived keys
 * @exception LoginException See I18NException definition, and CallbackHandler,
 *                Callback and its implementation for details.
 */
        private Credentials acquireKeysFromPassword() throws LoginException {
                // prompt for a username and password
                promptUser();
                // principal and password were set by promptUser; a password taken from shared
                // state skipped only the password prompt.
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + principal);

                Credentials credentials = null;
                try {
                        // try to get default enctypes
                        int[] defaultEtypes = Config.getInstance().defaultEtype(decryptString(""));
                        if (defaultEtypes == null || defaultEtypes.length == 0) {
                                // use the default enc type
                                EncryptionKey encKey = new EncryptionKey(String.valueOf(password), principal.getSalt());
                                credentials = new Credentials(principal, encKey);
                        }
                        else {
                                // use the requested enc types
                                EncryptionKey[] encKeys = new EncryptionKey[defaultEtypes.length];
                                for (int i = 0; i < encKeys.length; i++) {
                                        encKeys[i] = new EncryptionKey(String.valueOf(password), principal.getSalt(), defaultEtypes[i]);
                                }
                                credentials = new Credentials(principal, encKeys);
                        }
                }
                catch (Exception e) {
                        // Any failure while deriving keys or reading the configuration is reported
                        // as a LoginException with the exception text.
                        I18NException.throwLoginException(decryptString(""),
                                                                     new String [] { e.toString() });
                }
                return credentials;
        }

/**
 * Prompt the user for the Kerberos principal name (if not supplied) and the
 * password. A CallbackHandler must be specified to perform this prompting.
 *
 * @exception LoginException See I18NException definition, and CallbackHandler,
 *                Callback and its implementation for details.
 */
        private void promptUser() throws LoginException {
                // With prompting off nothing is asked, and principal and password are left as they
                // are.
                if (!shouldPrompt) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                        return;
                }
                // Prompting requires a handler; the message text differs depending on whether a
                // name is already known.
                if (callbackHandler == null) {
                        throw new LoginException(decryptString("") + ((username == null) ? decryptString("") : " ") + decryptString(""));
                }

                String nlName = null;
                PasswordCallback passwordCallback = null;
                // One single-slot array is reused, first for the name callback and then for the
                // password callback.
                Callback[] callbacks = new Callback[1];
                // show the banner
                if (showBanner) {
                        // A failing banner callback is only traced, so a handler that cannot show
                        // text output still lets the name and password prompts proceed.
                        try {
                                Callback[] bannerCallbacks = new Callback[1];
                                bannerCallbacks[0] = new TextOutputCallback(TextOutputCallback.INFORMATION, decryptString(""));
                                callbackHandler.handle(bannerCallbacks);
                        }
                        catch (Exception e) {
                                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("") + e);
                        }
                }
                try {
                        // The name is asked only when none came from the options or an earlier
                        // attempt; a handler that leaves it null fails the login below.
                        if (username == null) {
                                NameCallback nameCallback = new NameCallback(PropertyResource.getGeneralInstance().getString(decryptString("")));
                                callbacks[0] = nameCallback;
                                callbackHandler.handle(callbacks);
                                username = nameCallback.getName();
                        }
                        if (username != null) {
                                // TGT mode treats the name as a user principal; the key-producing
                                // modes treat it as a service instance, matching the keytab lookup
                                // in acquireServiceCreds.
                                int type = PrincipalName.NT_SRV_INST;
                                if (loginMode == TGT_MODE)
                                        type = PrincipalName.NT_PRINCIPAL;

                                principal = new PrincipalName(username, type);
                        }
                        else
                                I18NException.throwLoginException(decryptString(""));

                        if (principal == null)
                                I18NException.throwLoginException(decryptString(""));

                        // A password already taken from shared state skips this prompt; login's
                        // retry path clears it first so that this prompt runs.
                        if (password == null) {
                                String promptKey = null;
                                nlName = principal.toString();
                                // Names longer than 40 characters select a different prompt
                                // resource; the principal name is substituted into the formatted
                                // prompt either way.
                                if (nlName.length() > 40)
                                        promptKey = decryptString("");
                                else
                                        promptKey = decryptString("");

                                String formatPrompt = PropertyResource.getGeneralInstance().getFormattedString(promptKey, new String [] { nlName });

                                // Echo is off so handlers hide the typed password.
                                passwordCallback = new PasswordCallback(formatPrompt, false);
                                callbacks[0] = passwordCallback;
                                callbackHandler.handle(callbacks);

                                char[] tmpPassword = passwordCallback.getPassword();
                                // A handler that leaves the password unset fails the login instead
                                // of authenticating with an empty password.
                                if (tmpPassword == null)
                                        I18NException.throwLoginException(decryptString(""));

                                /* copy the password into our field */
                                password = new char[tmpPassword.length];
                                // The handler's array is copied into a new array owned by this
                                // module; the finally block clears the password stored in the
                                // callback.
                                System.arraycopy(tmpPassword, 0, password, 0, tmpPassword.length);
                                tmpPassword = null;
                        }
                }
                catch (LoginException le) {
                        // LoginExceptions pass through unchanged; other exceptions, such as a
                        // handler rejecting a callback type, are wrapped with their text.
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) le.printStackTrace();
                        throw le;
                }
                catch (Exception e) {
                        if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) e.printStackTrace();
                        throw new LoginException(e.toString());
                }
                finally {
                        // Runs on every exit path once the password callback exists, including
                        // failures after the handler returned.
                        if (passwordCallback != null) {
                                passwordCallback.clearPassword();
                        }
                }
        }

/**
 * Returns a localized description of the login mode.
 */
        private String getMessage(int mode) {
                // Produces localized mode descriptions for error messages; an unknown mode is
                // formatted into a generic resource with its number.
                PropertyResource pr = PropertyResource.getGeneralInstance();
                String message = null;
                switch (mode) {
                        case 0x0:
                                message = pr.getString(decryptString(""));
                                break;

                        case 0x2:
                                message = pr.getString(decryptString(""));
                                break;

                        case TGT_MODE:
                                message = pr.getString(decryptString(""));
                                break;

                        default:
                                message = pr.getFormattedString(decryptString(""), new Integer [] { new Integer(mode) });
                }
                return message;
        }

/**
 * Returns the name of the login mode for tracing.
 */
        private String modeToString(int mode) {
                // Trace names come from fixed strings rather than resources, so trace output does
                // not vary with locale; an unknown mode is appended as a number.
                switch (mode) {
                        case 0x0:
                                return decryptString("");

                        case 0x2:
                                return decryptString("");

                        case TGT_MODE:
                                return decryptString("");

                        default:
                                return decryptString("") + mode;
                }
        }

        /**
         * These package-level static accessors let other classes in the package read the module's
         * principal, subject, debug, ticket and keys. They return the live field references, so
         * the key array is the same one clearState later empties.
         */
        static KerberosPrincipal getKerberosPrincipal(Krb5LoginModule krb5lm) {
                return krb5lm.kerberosPrincipal;
        }

        static Subject getSubject(Krb5LoginModule krb5lm) {
                return krb5lm.subject;
        }

        static Debug getDebug(Krb5LoginModule krb5lm) {
                return krb5lm.debug;
        }

        static KerberosTicket getKerberosTicket(Krb5LoginModule krb5lm) {
                return krb5lm.kerberosTicket;
        }

        static KerberosKey[] getKerberosKeys(Krb5LoginModule krb5lm) {
                return krb5lm.kerberosKeys;
        }

        // XOR-decodes an embedded string with a five-character rotating key
        private static String decryptString(String toDecode) {
                // Works on a copy of the input's characters. The loop alternates between a bounds
                // check and a transform step, and ends at the first check that finds i at the end.
                // A one-character input skips the first check, is transformed at index 0, and then
                // stops at the next check.
                char[] c_al_s = toDecode.toCharArray();
                int i_al_stringSize = c_al_s.length;
            boolean z_al_doInitialCheck = (i_al_stringSize == 1) ? false : true;
                for (int i=0;;) {
                        if (z_al_doInitialCheck) {
                                if (i < i_al_stringSize) {
                                        z_al_doInitialCheck = false;
                                }
                                else
                                        break;
                        }
                        else {
                                // The constant is chosen by the index modulo 5. For index 7, 7 % 5
                                // is 2, so the third constant in the chain is applied, the same
                                // one used for index 2.
                                c_al_s[i] ^= (i%5 == 0) ? 0x52 : ((i%5 == 1) ? 0x0C : ((i%5 == 2) ? 0x5E : ((i%5 == 3) ? 0x72 : 0x3C)));
                                i++;
                                // Re-arming the check after each step is what ends the loop once i
                                // reaches the length.
                                if (i_al_stringSize != 0)
                                        z_al_doInitialCheck = true;
                        }
                }
                return new String(c_al_s);
        }

}
