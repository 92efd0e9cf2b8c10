package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * This class implements the MechanismFactory interface for the 
 * krb5 GSS-API mechanism.
 *
 * @see org.ietf.jgss.Oid
 */
public final class Krb5MechFactory implements MechanismFactory {

    private static final Oid krb5Oid = GSSManagerImpl.MECH_TYPE_KRB5;

    /**
     * Returns krb5 mechanism's default cryptographic provider;
     * currently there is none.
     *
     * @return <code>null</code>.
     */
    static Provider getDefaultProvider() {
        return null;
    }

    /**
     * Returns krb5 mechanism's default Oid, if any.
     *
     * @return the krb5 mechanism's default Oid, or <code>null</code>.
     */
    static Oid getDefaultOid() {
        return krb5Oid;
    }

    /** 
     * Returns the mechanism oid for krb5 mechanism.
     *
     * @return the Oid for this mechanism
     */
    public Oid getMechanismOid() {
        return Krb5MechFactory.getDefaultOid();
    }

    /** 
     * Returns the cryptographic provider for the krb5 mechanism;
     * currently there is none.
     *
     * @return <code>null</code>.
     */
    public Provider getProvider() {
        return null;
    }

    /** 
     * Returns the a list of all the names types supported by krb5.
     *
     * @return array of Oid for the different name types supported.
     */
    public Oid[] getNameTypes()
    {
        return Krb5NameElement.getSupportedNameTypes();
    }

    /** 
     * Retrieve the krb5 credential for the specified name. A name that
     * is not a krb5 name element is converted to one first.
     *
     * @param inputName the name for which a credential is needed.
     * @param initLifetime the requested initial lifetime for the 
     * credential to be acquired.
     * @param acceptLifetime requested acceptor lifetime for the credential
     * to be acquired.
     * @param usage the credential usage.
     * @return the credential element
     * @exception GSSException if the credential cannot be acquired.
     *
     */
    public GSSCredentialSpi getCredentialElement(GSSNameSpi  inputName, int initLifetime, int acceptLifetime, int usage)
            throws GSSException
    {
        if (inputName != null && !(inputName instanceof Krb5NameElement)) {
            inputName = getNameElement(inputName.toString(), inputName.getStringNameType());
        }
        Krb5CredElement credElement =
            new Krb5CredElement((Krb5NameElement)inputName, initLifetime,
                             acceptLifetime, usage);

        SecurityManager secMgr = getSecurityManager();
        if (secMgr == null) {
            return credElement;
        }

        // validate target's permission
        Krb5NameElement credName = (Krb5NameElement)credElement.getName();

        switch (usage) {
        case GSSCredential.INITIATE_ONLY:
            checkServicePermission(secMgr, credName, (Krb5NameElement)inputName);
            break;

        case GSSCredential.ACCEPT_ONLY:
            checkNamePermission(secMgr, credName, (Krb5NameElement)inputName);
            break;

        default:
            checkServicePermission(secMgr, credName, (Krb5NameElement)inputName);
            checkNamePermission(secMgr, credName, (Krb5NameElement)inputName);
        }

        return credElement;
    }

    /** 
     * Returns the mechanism name krb5 representation for the specified
     * string name and the specified name type.
     *
     * @param name the string -format (or namespace) of the name.
     * @param nameType the oid for the namespace of the string name being
     * passed in.
     * @exception GSSException if the name cannot be created.
     */
    public GSSNameSpi getNameElement(String name, Oid nameType) 
            throws GSSException
    {
        return new Krb5NameElement(name, nameType);
    }

    /** 
     * Returns the mechanism name krb5 representation for the specified
     * GSS-API exported name object.  
     *
     * @param name the GSS-API exported name to be imported.
     * @exception GSSException if the name cannot be created.
     *
     */
    public GSSNameSpi getNameElement(byte[] name, Oid nameType) 
            throws GSSException
    {
        return new Krb5NameElement(name, nameType);
    }

    /** 
     * Returns the mechanism specific krb5 context with the specified 
     * values for the context instance.
     *
     * @param peer the name of the target peer.
     * @param myInitiatorCred the credential to be used for initializing
     *                        the security context.
     * @param lifetime the requested lifetime for the desired context.
     * @exception GSSException if the peer or the credential is not a
     * krb5 element.
     *
     */
    public GSSContextSpi getMechanismContext(GSSNameSpi peer,
                                             GSSCredentialSpi  myInitiatorCred,
                                             int lifetime) throws GSSException {

        //
        // must ensure that peer is a krb5 mechanism name.
        //
        if (peer == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, decode(""));
        }

        if (!(peer instanceof Krb5NameElement)) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, decode(""));
        }

        //
        // must ensure that myCred is a credential element.
        //
        if (myInitiatorCred != null) {
            if (!(myInitiatorCred instanceof Krb5CredElement)) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0, decode(""));
            }
        }

        return new Krb5ContextImpl((Krb5NameElement)peer,
                               (Krb5CredElement)myInitiatorCred,
                               lifetime);
    }

    /** 
     * Returns the mechanism specific krb5 context for the desired 
     * acceptor credential.
     *
     * @param myAcceptorCred the credential desired.
     * @exception GSSException if the credential is not a krb5 element.
     *
     */
    public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred)
                            throws GSSException {

        //
        // must ensure that myCred is a credential element.
        //
        if (myAcceptorCred != null) {
            if (!(myAcceptorCred instanceof Krb5CredElement)) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0, decode(""));
            }
        }

        return new Krb5ContextImpl((Krb5CredElement)myAcceptorCred);
    }

    /** 
     * Returns the mechanism specific krb5 context for the given
     * credential and GSSContext.
     * 
     * @param myCred the credential desired by the underlying mechanim.
     * @param ctx the GSSContext to be referenced by the Krb5 implementation.
     * @return the krb5 context.
     * @exception GSSException if the credential is not a krb5 element.
     */
    public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred, GSSContext ctx) throws GSSException {

        //
        // must ensure that myCred is a credential element.
        //
        if (myCred != null) {
            if (!(myCred instanceof Krb5CredElement)) {
                I18NException.throwGSSException(GSSException.NO_CRED, 0, decode(""));
            }
        }

        return new Krb5ContextImpl((Krb5CredElement)myCred, ctx);
    }

    /** 
     * Imports the GSSContext from the specified mechanism context bytes.
     * 
     * @param interProcessToken the token previously emitted by a 
     * mechanism's export context method and imported here.
     * @exception GSSException if the token cannot be imported.
     */
    public GSSContextSpi getMechanismContext(byte[] interProcessToken)
                            throws GSSException {
        return new Krb5ContextImpl(interProcessToken);
    }

    static SecurityManager getSecurityManager() {

        if (GSSManagerImpl.useSubjectCredsOnly()) {
		return System.getSecurityManager();
        } else {
		return null;
	}
}
    
    /**
     * Checks the permission to initiate with the credential's name.
     */
    private void checkServicePermission(SecurityManager secMgr,
        Krb5NameElement credName, Krb5NameElement inputName)
    {
        // given it is a map'd name element
        String host = credName.getRealm();

        String name = decode("") + host + "" + host;

        secMgr.checkPermission(new ServicePermission(name, decode("")));
    }

    /**
     * Checks the permission to accept with the credential's name.
     */
    private void checkNamePermission(SecurityManager secMgr,
        Krb5NameElement credName, Krb5NameElement inputName)
    {
        // check accept permission
        ServicePermission perm =
        new ServicePermission(credName.toString(), decode(""));

        try {
            secMgr.checkPermission(perm);
        } catch (SecurityException se) {
            if (inputName != null) // peer-name passed in by user is denied
                throw se;          // re-throw since user name didn't match

            // no name was passed in; report a localized security exception
            I18NException.throwSecurityException(decode(""));
        }
    }

    //
    // Decodes an obfuscated string literal.
    //
    private static String decode(String code)
    {
        char key0 = 'd';
        char key1 = 'U';
        char key2 = 'K';
        char key3 = '3';
        char key4 = (char)14; // ControlChar ShiftOut

        char[] string = code.toCharArray();

        for(int i = 0, n = string.length; i < n; ++i)
        {
            switch(i % 5)
            {
                case 0:  string[i] = (char)(string[i] ^ key0);  break;
                case 1:  string[i] = (char)(string[i] ^ key1);  break;
                case 2:  string[i] = (char)(string[i] ^ key2);  break;
                case 3:  string[i] = (char)(string[i] ^ key3);  break;
                default: string[i] = (char)(string[i] ^ key4);  break;
            }
        }

        return new String(string);
    }
}
