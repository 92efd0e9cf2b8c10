/*
 * Acquires and holds one Kerberos 5 credential for the GSS-API layer as a GSSCredentialSpi. Each
 * constructor first obtains a krb5 Credentials object, either from the JAAS Subject through
 * TicketAction and KeysAction run under AccessController.doPrivileged when
 * GSSManagerImpl.useSubjectCredsOnly() is true, or through the static Credentials lookups
 * otherwise. It then takes the client principal as the credential name, records a start time in
 * seconds, and derives initiator and acceptor lifetimes from the credential end time. The lifetime
 * getters subtract the elapsed time from those stored values, and dispose marks the object
 * unusable so later lifetime queries throw. toString and logCredentialInfo only report this state
 * through PropertyResource and Debug.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.io.File;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.Provider;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * This class represents a Krb5 credential element.
 */
class Krb5CredElement implements GSSCredentialSpi {

    /**
     * The krb5 credential obtained by a constructor; name and lifetimes are derived from it, and
     * dispose sets it back to null.
     */
    private Credentials credentials = null;
    /**
     * Decides which of initLifetime and acceptLifetime are meaningful and what
     * isInitiatorCredential and isAcceptorCredential return.
     */
    private int credentialUsage = GSSCredential.INITIATE_ONLY;
    /**
     * Seconds counted from startTime; Integer.MAX_VALUE marks an unlimited lifetime, which is set
     * when the requested lifetime was 0.
     */
    private long acceptLifetime = 0;
    /**
     * Seconds counted from startTime, never more than the credential's remaining lifetime at
     * construction.
     */
    private long initLifetime = 0;
    /**
     * Epoch seconds at construction; stays 0 only if no constructor reached that step, and
     * toString treats 0 as unset.
     */
    private long startTime = 0;
    /**
     * Built from the acquired credential's client principal, not from the name that was requested,
     * so it reflects what was actually found.
     */
    private GSSNameSpi name = null;
    /**
     * Only the five-argument constructor sets this; acquireSubjectAcceptorCredentials reads it as
     * the second name handed to TicketAction.
     */
    private GSSNameSpi serverName = null;
    private boolean disposed = false;

    /**
     * Shared with same-package code through the static getDebug accessor.
     */
    private Debug debug = new Debug(null);

    /**
     * Credentials must be acquired before anything else because the name and both lifetimes are
     * computed from them; if any step throws, no object is produced.
     */
    public Krb5CredElement(GSSNameSpi name,
                    int initLifetime,
                    int acceptLifetime,
                    int usage) throws GSSException {

        try {
            credentials = acquireCredentials(name, usage);
            this.name = new Krb5NameElement(credentials.getClient());
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("")+this.name);

            // Integer division converts milliseconds to whole seconds, the unit every lifetime
            // field and getter uses.
            startTime = System.currentTimeMillis() / 1000;
            setLifetimes(usage, initLifetime, acceptLifetime,
                    startTime, credentials);
            // Usage is stored only after setLifetimes has accepted it, because setLifetimes
            // rejects unknown usage values.
            credentialUsage = usage;
            logCredentialInfo();
        } catch (GSSException e) {
            // GSSExceptions pass through unchanged so codes such as NO_CRED or CREDENTIALS_EXPIRED
            // reach the caller; any other exception is wrapped as FAILURE with its text as the
            // message argument.
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            decryptString(""),
                                            new String[]{e.toString()});
        }
    }

    /**
     * Same sequence as the four-argument constructor, plus a server name that narrows the ticket
     * search on the Subject acceptor path.
     */
    public Krb5CredElement(GSSNameSpi name,
                    GSSNameSpi serverName,
                    int initLifetime,
                    int acceptLifetime,
                    int usage) throws GSSException {
        try {
            // Assigned before acquireCredentials because acquireSubjectAcceptorCredentials reads
            // the field during acquisition.
            this.serverName = serverName;
			credentials = acquireCredentials(name, usage);
            this.name = new Krb5NameElement(credentials.getClient());
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("")+this.name);

            startTime = System.currentTimeMillis() / 1000;
            setLifetimes(usage, initLifetime, acceptLifetime,
                    startTime, credentials);
            credentialUsage = usage;
            logCredentialInfo();
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            decryptString(""),
                                            new String[]{e.toString()});
        }
    }

    /**
     * A null name selects default credentials, and zero lifetimes request the maximum that
     * setLifetimes allows.
     */
    Krb5CredElement(int usage) throws GSSException {
        this(null, 0, 0, usage);
    }

    /**
     * A request of 0 takes the whole credential lifetime, a positive request is clamped to it, and
     * a negative request is a FAILURE. Example: credLifetime 3600 with request 600 gives 600; with
     * request 7200 it gives 3600.
     */
    private void setInitLifetime(long credLifetime, long lifetime) throws GSSException {

        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("")+lifetime+decryptString(""));

        if (lifetime == 0)
            initLifetime = credLifetime ;
        else if (lifetime > 0) {
            initLifetime = Math.min(credLifetime, lifetime);
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            decryptString(""));
        }
    }

    /**
     * Unlike setInitLifetime, credLifetime is not consulted: a request of 0 becomes
     * Integer.MAX_VALUE and a positive request is stored as given. For example, a request of 7200
     * against a credLifetime of 3600 stays 7200.
     */
    private void setAcceptLifetime(long credLifetime, long lifetime) throws GSSException {

       debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("")+lifetime+decryptString(""));

        if (lifetime == 0)
            acceptLifetime = Integer.MAX_VALUE;   //infinite lifetime
        else if (lifetime > 0)
            acceptLifetime = lifetime;
        else
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            decryptString(""));
    }

    /**
     * Computes one base lifetime from the credential end time and hands it to the init and accept
     * setters that match the usage.
     */
    private void setLifetimes(int usage, long initRequest, long acceptRequest,
                              long startTime, Credentials cred)
        throws GSSException {

		// A null credential, possible through the Credentials-wrapping constructor, is reported as
		// NO_CRED.
		if (cred == null) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0,
                                            decryptString(""));
        }        
		
        // -1 only marks the values as not yet computed; every branch below replaces baseLifetime
        // before it is used.
        long credExpiryTime = -1;
        long baseLifetime = -1;

			if (cred.getEndTime() != null) {
				// Converts the end time to epoch seconds. Example: an end time of 10,000,000 ms is
				// 10,000 s, and if the clock reads 6,400 s the base lifetime becomes 3,600.
				credExpiryTime = cred.getEndTime().getTime() / 1000;
				if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
					debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("")+credExpiryTime+decryptString("")+new Date(1000 * credExpiryTime));
				// A credential that ended at or before the construction time is rejected outright
				// as CREDENTIALS_EXPIRED.
				if (credExpiryTime <= startTime)
					I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED, 0,
													decryptString(""));
				//This is lifetime for the whole credential (initiate and/or accept)
                baseLifetime = (credExpiryTime - System.currentTimeMillis() / 1000);
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("")+baseLifetime+decryptString(""));
			}
			else {
				//return maximum lifetimes (one day)
                baseLifetime = 24 * 3600;
				debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("")+baseLifetime+decryptString(""));
			}

			// The base is measured from the current clock rather than from startTime, so this
			// second check catches an end time passed between the two readings. The one-day
			// fallback used when there is no end time is always positive.
			if (baseLifetime <= 0)
				I18NException.throwGSSException(GSSException.CREDENTIALS_EXPIRED, 0,
												decryptString(""));

		// Only the lifetimes the usage needs are set; the other stays 0. Any other usage value
		// becomes FAILURE with the value as the argument.
		if (usage == GSSCredential.INITIATE_ONLY) {
			setInitLifetime(baseLifetime, initRequest);
		} else if (usage == GSSCredential.ACCEPT_ONLY) {
            setAcceptLifetime(baseLifetime, acceptRequest);
		} else if (usage == GSSCredential.INITIATE_AND_ACCEPT) {
			setInitLifetime(baseLifetime, initRequest);
			setAcceptLifetime(baseLifetime, acceptRequest);
		} else {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            decryptString(""),
                                            new Integer[]{new Integer(usage)});
        }
    }

    /**
     * Returns the held object itself, which is null after dispose.
     */
    Credentials getCredentials() {
        return credentials;
    }

    /**
     * Chooses between Subject-held credentials and the krb5 library's own lookups depending on
     * GSSManagerImpl.useSubjectCredsOnly().
     */
    private Credentials acquireCredentials(GSSNameSpi name, int usage)
        throws GSSException {

        Credentials creds;

        if (GSSManagerImpl.useSubjectCredsOnly()) {
            if (usage == GSSCredential.INITIATE_ONLY)
                creds = acquireSubjectInitiatorCredentials(name);
            else if (usage == GSSCredential.ACCEPT_ONLY)
                creds = acquireSubjectAcceptorCredentials(name);
			else if (usage == GSSCredential.INITIATE_AND_ACCEPT) {
				// For combined usage the acceptor side is found first; the initiator lookup then
				// uses the acceptor's client principal, so both halves belong to the same
				// principal even when name is null.
				Credentials e = 
					acquireSubjectAcceptorCredentials(name);
				creds = acquireSubjectInitiatorCredentials(new Krb5NameElement(e.getClient()));
				try {
                    // The acceptor's service keys are copied onto the initiator credential so one
                    // Credentials object carries both the ticket and the keys.
                    creds.setServiceKeys(e.getServiceKeys());
                }  catch (Exception ex) {
                    I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                    decryptString(""),
                                                    new String[]{ex.toString()});
                }
			}
            else {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                decryptString(""),
                                                new Integer[]{new Integer(usage)});
                // Keeps creds definitely assigned for the compiler on this branch.
                creds = null;
            }
        } else {    //public credentials
            // Mirrors the Subject branch, but uses the Credentials static lookups instead of the
            // Subject.
            if (usage == GSSCredential.INITIATE_ONLY) {
                creds = acquireInitiatorCredentials(name);
            } else if (usage == GSSCredential.ACCEPT_ONLY) {
                creds = acquireAcceptorCredentials(name);
            } else if (usage == GSSCredential.INITIATE_AND_ACCEPT) {
                Credentials e = acquireAcceptorCredentials(name);
                creds = acquireInitiatorCredentials(new Krb5NameElement(e.getClient()));
                try {
                    creds.setServiceKeys(e.getServiceKeys());
                }  catch (Exception ex) {
                    I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                    decryptString(""),
                                                    new String[]{ex.toString()});
                }
            } else {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                decryptString(""),
                                                new Integer[]{new Integer(usage)});
                creds = null;
            }
		}

        return creds;
    }

    /**
     * With a null name the library's default credentials are used; otherwise credentials are
     * looked up by the name's string form. Any exception during lookup becomes FAILURE, and
     * finding nothing becomes NO_CRED.
     */
    private Credentials acquireInitiatorCredentials(GSSNameSpi name)
        throws GSSException {

        Credentials creds = null;
        String localName = null;

        try {
            if (name == null) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
                creds = Credentials.acquireDefaultCreds();
            } else {
                localName = name.toString();
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("")+localName);
                creds = 
                    Credentials.acquireCreds(localName,  
                                             null);
                // Exact string comparison: a result whose client differs in any character, such as
                // its realm, is discarded and ends in NO_CRED.
                if (creds != null && !creds.getClient().toString().equals(localName)){
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("")+creds.getClient().toString());
                    creds = null;
                }
            }
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            decryptString(""),
                                            new String[]{e.toString()});
        }

        // The message argument is the requested name, or a default text when the default
        // credentials were asked for.
        if (creds == null)
            I18NException.throwGSSException(GSSException.NO_CRED, 0,
                                            decryptString(""),
                                            new String[]{localName == null ?
                                                               decryptString("") :
                                                               localName});

        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
        return creds;
    }

    /**
     * Looks up service credentials by name with no key file given; a null name is passed through
     * to getServiceCreds. Unlike the initiator path, finding nothing is reported as FAILURE rather
     * than NO_CRED.
     */
    private Credentials acquireAcceptorCredentials(GSSNameSpi name)
        throws GSSException {

        Credentials creds = null;

        String localName = null;
        String principal = null;
        try {
            if (name != null)
                localName = name.toString();
            // principal is used only in messages; it never affects the lookup.
            principal = (localName == null?
                         decryptString(""):
                         decryptString("")+localName);
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("")+principal);
            creds = Credentials.getServiceCreds(localName, (File)null);
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            decryptString(""),
                                            new String[]{e.toString()});
        }

        if (creds == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            decryptString(""),
                                            new String[]{principal});

        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("")+principal);

        return creds;
    }

    /**
     * Searches the Subject for a ticket matching the given Krb5NameElement; any other name type is
     * rejected as FAILURE. Both name forms are passed to TicketAction, and the resulting
     * KerberosTicket is converted into internal Credentials.
     */
    private Credentials acquireSubjectInitiatorCredentials(GSSNameSpi name)
        throws GSSException {

        Credentials creds = null;

        String firstName = null;
		String principal = null;
        String secondName = null;
        
        if (name != null)
            if (name instanceof Krb5NameElement) {
                firstName = name.toString();
                String tmpName = ((Krb5NameElement)name).getPrincipalString();
                // The second form concatenates a decryptString prefix with the principal string
                // repeated twice, giving TicketAction a second string to match against.
                secondName = decryptString("") + tmpName + "" + tmpName;
            } else {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            decryptString(""));
            }
        principal = (name == null?
                     decryptString(""):
                     firstName);
        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("")+principal);
        KerberosTicket credential = null;

        try {
            // The caller's AccessControlContext is captured before entering doPrivileged and is
            // handed to the action.
            AccessControlContext acc = AccessController.getContext();
			credential =
				(KerberosTicket)AccessController.doPrivileged
                 (new TicketAction(this, acc, firstName, secondName));
        } catch (PrivilegedActionException e) {
            // Unwraps the checked exception thrown inside the action and rethrows it as a
            // GSSException.
            throw (GSSException) e.getException();
        }

		if (credential != null) {
			//convert public Kerberos ticket to com.ibm.security.krb5.Credentials
			try {
				// Rebuilds the credential field by field from the public ticket: the encoded
				// ticket, client and server names, session key bytes and type, flags, times and
				// client addresses. A KrbException or any other exception during the rebuild is
				// reported as NO_CRED.
				creds = new Credentials(credential.getEncoded(),
									  credential.getClient().getName(),
									  credential.getServer().getName(),
									  credential.getSessionKey().getEncoded(),
									  credential.getSessionKeyType(),
									  credential.getFlags(),
									  credential.getAuthTime(),
									  credential.getStartTime(),
									  credential.getEndTime(),
									  credential.getRenewTill(),
									  credential.getClientAddresses()
									  );
			} catch (KrbException krbE) {
				I18NException.throwGSSException(GSSException.NO_CRED, 0,
												decryptString(""),
												new String[]{krbE.toString()});
			} catch (Exception krb5E) {
				I18NException.throwGSSException(GSSException.NO_CRED, 0,
												decryptString(""),
												new String[]{krb5E.toString()});
			}           
		}
        // Reached with a null creds when no ticket was found; this is reported as NO_CRED with the
        // requested name or a default text.
        if (creds == null)
            I18NException.throwGSSException(GSSException.NO_CRED, 0,
                                            decryptString(""),
                                            new String[]{firstName == null ?
                                                               decryptString("") :
                                                               firstName.toString()});
        
        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));

        return creds;
    }

    /**
     * Collects the service keys and a ticket from the Subject. If a ticket exists, credentials are
     * built from it and the keys are attached; if only keys exist, key-only credentials are named
     * after the first key's principal; if neither exists, the result is NO_CRED.
     */
    private Credentials acquireSubjectAcceptorCredentials(GSSNameSpi name)
        throws GSSException {

        Credentials creds = null;

        String firstName = null;
        String secondName = null;
		
		String principal = null;
        
        if (name != null)
            if (name instanceof Krb5NameElement) {
                firstName = name.toString();
				((Krb5NameElement)name).getPrincipalString();
				// serverName is non-null only when the five-argument constructor was used; it then
				// restricts the ticket search.
				if (serverName != null) {
                    secondName = serverName.toString();
                }
            } else {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            decryptString(""));
            }
        principal = (firstName == null?
                     decryptString(""):
                     decryptString("")+firstName);
        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("")+principal);

        KerberosKey[] keys = null;
        EncryptionKey[] encKeys = null;
		
		try {
            AccessControlContext acc = AccessController.getContext();
            // Keys are fetched before the ticket; both lookups run under doPrivileged with the
            // caller's context.
            keys = 
               (KerberosKey[])AccessController.doPrivileged
                   (new KeysAction(this, acc, firstName));
        } catch (PrivilegedActionException e) {
            throw (GSSException) e.getException();
        }

		KerberosTicket credential = null;

        try {
            AccessControlContext acc = AccessController.getContext();
			credential =
				(KerberosTicket)AccessController.doPrivileged
                        (new TicketAction(this, acc, firstName, secondName));
        } catch (PrivilegedActionException e) {
            throw (GSSException) e.getException();
        }

	
		if (credential != null) {
			if (keys != null) {
				encKeys = new EncryptionKey[keys.length];
				for (int i = 0; i <keys.length; i ++) {
					// Each KerberosKey becomes an EncryptionKey that keeps the key bytes,
					// encryption type and version number, in the same order as the array.
					encKeys[i] = new EncryptionKey(keys[i].getEncoded(), 
												   keys[i].getKeyType(), 
												   new Integer(keys[i].getVersionNumber()));	
				}
			}
			
			try {
				creds = new Credentials(credential.getEncoded(),
									  credential.getClient().getName(),
									  credential.getServer().getName(),
									  credential.getSessionKey().getEncoded(),
									  credential.getSessionKeyType(),
									  credential.getFlags(),
									  credential.getAuthTime(),
									  credential.getStartTime(),
									  credential.getEndTime(),
									  credential.getRenewTill(),
									  credential.getClientAddresses());
			} catch (KrbException krbE) {
				I18NException.throwGSSException(GSSException.NO_CRED, 0,
												decryptString(""),
												new String[]{krbE.toString()});
			} catch (Exception krb5E) {
				I18NException.throwGSSException(GSSException.NO_CRED, 0,
												decryptString(""),
												new String[]{krb5E.toString()});
			}
			// Keys are attached only after the ticket-based Credentials object exists; an attach
			// failure becomes FAILURE rather than NO_CRED.
			if (creds != null && encKeys != null ) {
				try {
					creds.setServiceKeys(encKeys);
				}  catch (Exception krb5E) {
					I18NException.throwGSSException(GSSException.FAILURE, 0,
													decryptString(""),
													new String[]{krb5E.toString()});
				}
			}
		} else if (keys != null) {
			// The key-only case: no ticket was found, but the Subject holds service keys.
			encKeys = new EncryptionKey[keys.length];
			for (int i = 0; i <keys.length; i ++) {
				encKeys[i] = new EncryptionKey(keys[i].getEncoded(), 
											   keys[i].getKeyType(), 
											   new Integer(keys[i].getVersionNumber()));	
			}
			try {
				// The principal comes from the first key, so every key is taken to belong to that
				// principal.
				creds = new Credentials(keys[0].getPrincipal().getName(), encKeys);
			} catch (KrbException krbE) {
				I18NException.throwGSSException(GSSException.NO_CRED, 0,
												decryptString(""),
												new String[]{krbE.toString()});
			}
			
		}


        if (creds == null)
            I18NException.throwGSSException(GSSException.NO_CRED, 0,
											decryptString(""),
											new String[]{firstName});

        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));


        return creds;
    }

    /**
     * Wraps an already obtained credential as initiator-only with zero requests, so initLifetime
     * becomes the full remaining lifetime. setLifetimes runs before the field is assigned, so a
     * null or expired credential throws before any state is kept.
     */
    Krb5CredElement(Credentials credentials) throws GSSException {
        credentialUsage = GSSCredential.INITIATE_ONLY;
        startTime = System.currentTimeMillis() / 1000;
        setLifetimes(credentialUsage, 0, 0,
                startTime, credentials);

        this.credentials = credentials;
        name = new Krb5NameElement(this.credentials.getClient());
        logCredentialInfo();
    }

    /**
     * Always reports the Kerberos mechanism factory's default provider.
     */
    public Provider getProvider() {
        return Krb5MechFactory.getDefaultProvider();
    }

    /**
     * Clears only the name and the credential; usage and the lifetime fields stay as they were.
     * Afterwards getName returns null and the lifetime getters throw UNAVAILABLE.
     */
    public void dispose() throws GSSException {
        disposed = true;
        name = null;
        credentials = null;
    }

    public GSSNameSpi getName() throws GSSException {
        return name;
    }

    /**
     * Remaining time is startTime plus initLifetime minus now, floored at 0 and cast to int;
     * non-initiator credentials report 0. Example: startTime 1000, initLifetime 3600 and now 2000
     * give 2600.
     */
    public int getInitLifetime() throws GSSException {
        if (disposed)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                            decryptString(""));

        if (!isInitiatorCredential()) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
            return 0;
        } else {
			if (initLifetime == Integer.MAX_VALUE)
                return Integer.MAX_VALUE;
			//calculate the lifetime only if do not have infinite lifetime.
			
			long lifeLeft = startTime + initLifetime - (System.currentTimeMillis() / 1000);
							
			if (lifeLeft < 0) {
                        lifeLeft = 0;
			}

			return (int) lifeLeft;
        }
    }

    /**
     * Uses the same arithmetic as getInitLifetime, applied to acceptLifetime. Example: startTime
     * 1000, acceptLifetime 7200 and now 9000 give -800, which is reported as 0.
     */
    public int getAcceptLifetime() throws GSSException {
        if (disposed)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                            decryptString(""));

        if (!isAcceptorCredential()) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString(""));
            return 0;
        } else {
			if (acceptLifetime == Integer.MAX_VALUE)
                return Integer.MAX_VALUE;
			//calculate the lifetime only if do not have infinite lifetime.

			long lifeLeft = startTime + acceptLifetime - (System.currentTimeMillis() / 1000);
                      
			if (lifeLeft < 0)
                        lifeLeft = 0;
			return (int) lifeLeft;
        }
    }

    /**
     * INITIATE_AND_ACCEPT satisfies both this check and isAcceptorCredential.
     */
    public boolean isInitiatorCredential() throws GSSException {
        return (credentialUsage == GSSCredential.INITIATE_ONLY  ||
                credentialUsage == GSSCredential.INITIATE_AND_ACCEPT);
    }

    public boolean isAcceptorCredential() throws GSSException {
        return (credentialUsage == GSSCredential.ACCEPT_ONLY  ||
                credentialUsage == GSSCredential.INITIATE_AND_ACCEPT);
    }

    public Oid getMechanism() {
        return Krb5MechFactory.getDefaultOid();
    }

    /**
     * Builds a localized summary; every field defaults to the "not applicable" text. A lifetime of
     * Integer.MAX_VALUE prints as the infinite text, a positive one as formatted seconds, and 0 as
     * a separate text. Any exception, for example UNAVAILABLE from a lifetime getter after
     * dispose, is logged and a fallback string is returned instead.
     */
    public String toString() {
        String result = null;
        try {
            PropertyResource p = PropertyResource.getGeneralInstance();
            String notApplicable = p.getString(decryptString(""));

            String mechanism = getMechanism().toString();

            //get the name only if we have one
            String nameStr = notApplicable;
            if (name != null)
                nameStr = name.toString();

            String usage = getUsageString(credentialUsage);

            String issued_start =  notApplicable;
            SimpleDateFormat df = new SimpleDateFormat();
            // A startTime of 0 means it was never set, so the start stays "not applicable".
            if (startTime > 0) {
                Date date = new Date(1000 * startTime);
                issued_start = df.format(date);
            }

            String negInftyStr = p.getString(decryptString(""));

            int t_int = -1;
            String acc_expires = null;
            String init_expires = null;
            if (isInitiatorCredential()) {
                t_int = getInitLifetime();
                if (t_int == Integer.MAX_VALUE)
                    init_expires = negInftyStr;
                else if (t_int > 0)
                    init_expires = p.getFormattedString(decryptString(""),
                                                       new Integer[]{new Integer(t_int)});
                else
                    init_expires = p.getString(decryptString(""));
            }
            if (init_expires == null)
                init_expires = notApplicable;
            if (isAcceptorCredential()) {
                t_int = getAcceptLifetime();
                if (t_int == Integer.MAX_VALUE)
                    acc_expires = negInftyStr;
                else if (t_int > 0)
                    acc_expires = p.getFormattedString(decryptString(""),
                                                       new Integer[]{new Integer(t_int)});
                else
                    acc_expires = p.getString(decryptString(""));
            }
            if (acc_expires == null)
                acc_expires = notApplicable;

            String client_string = null;
            String server_string = null;
            // credentials is null after dispose, so both principals then fall back to the "not
            // applicable" text.
            if (credentials != null) {
                PrincipalName clientP = credentials.getClient();
                if (clientP != null)
                    client_string = clientP.toString();
                PrincipalName serverP = credentials.getServer();
                if (serverP != null)
                    server_string = serverP.toString();
            }
            if (client_string == null)
                client_string = notApplicable;
            if (server_string == null)
                server_string = notApplicable;

            result =
                p.getFormattedString(decryptString(""),
                                     new String[]{mechanism,
                                                  nameStr,
                                                  usage,
                                                  issued_start,
                                                  init_expires,
                                                  acc_expires,
                                                  client_string,
                                                  server_string});
        } catch (Exception e) {  //catch everything else
            debug.out(Debug.OPTS_CAT_CREDENTIAL,
                      decryptString("")+
                      e.toString());
            result = decryptString("");
        }
        return result;
    }

    /**
     * Maps the usage to a property key, then to localized text; an unknown usage is reported as
     * FAILURE with its value.
     */
    private static String getUsageString(int usage) throws GSSException {
        String prop = decryptString("");
        switch (usage) {
        case GSSCredential.INITIATE_AND_ACCEPT:
            prop = decryptString("");
            break;
        case GSSCredential.INITIATE_ONLY:
            prop = decryptString("");
            break;
        case GSSCredential.ACCEPT_ONLY:
            prop = decryptString("");
            break;
        default:
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    decryptString(""), new Integer[] {new Integer(usage)});
        }
        return PropertyResource.getGeneralInstance().getString(prop);
    }

    /**
     * Does nothing unless the credential debug category is on. When on, it logs the start time as
     * raw seconds and as a Date, then only the lifetimes that the usage uses.
     */
    private void logCredentialInfo() {
        if (!debug.on(Debug.OPTS_CAT_CREDENTIAL))
            return;

        debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("")+
                  startTime +
                  decryptString("")+ new Date(startTime*1000).toString());
        if (credentialUsage == GSSCredential.INITIATE_ONLY) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("")+
                      formatLifetime(initLifetime));
        } else if (credentialUsage == GSSCredential.ACCEPT_ONLY) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("")+
                      formatLifetime(acceptLifetime));
        } else if (credentialUsage == GSSCredential.INITIATE_AND_ACCEPT) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("")+
                      formatLifetime(initLifetime));
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decryptString("")+
                      formatLifetime(acceptLifetime));
        }
    }

    /**
     * Integer.MAX_VALUE gets its own marker text; any other value is printed as a number followed
     * by a unit suffix.
     */
    private String formatLifetime(long lifetime) {
        if (lifetime == Integer.MAX_VALUE)
            return decryptString("");
        else
            return String.valueOf(lifetime)+
                decryptString("");
    }

    /**
     * Static so that code outside an instance method, given only the element, can reach its Debug
     * object.
     */
    static Debug getDebug(Krb5CredElement krb5CredElement) {
        return krb5CredElement.debug;
    }

	/**
	 * Works on the char array returned by toCharArray, so strIn itself is untouched and the result
	 * has the same length. Because XOR is its own inverse, applying this routine to its own output
	 * gives back the input.
	 */
	private static String decryptString(final String strIn) {
        final char[] charIn = strIn.toCharArray();
        final int    len    = charIn.length;
        int          i      = 0;

        // each character is XORed once with a repeating five-value key
        do {
            // The character position modulo 5 selects the constant; for example, position 7 gives
            // 7 % 5 = 2 and so uses the third value.
            charIn[i] = (char)(charIn[i] ^ (i%5 == 0 ? 0x38 :
                                            i%5 == 1 ? 0x14 :
                                            i%5 == 2 ? 0x2d :
                                            i%5 == 3 ? 0x38 : 0x23));
            i++;
        } while (i < len);
        
        return new String(charIn);
    }
}
