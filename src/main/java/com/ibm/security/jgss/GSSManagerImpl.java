package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The GSS manager, which creates names, credentials and contexts and
 * hands out mechanism-specific elements from the factories kept in
 * its mechanism registry.
 */

public class GSSManagerImpl extends GSSManager {

    /**
     * Factory manager containing provider instances and
     * associated mechanisms.
     */
    private MechanismRegistry registry = null;

    public static Oid MECH_TYPE_KRB5;
    public static Oid MECH_TYPE_KRB5_RFC1510;
    public static Oid MECH_TYPE_SPKM1;
    public static Oid MECH_TYPE_SPKM2;
    public static Oid MECH_TYPE_SPNEGO;

    static {
        try {
	    MECH_TYPE_KRB5 = new Oid(unscramble(""));
            MECH_TYPE_KRB5_RFC1510 = new Oid(unscramble(""));
            MECH_TYPE_SPKM1 = new Oid(unscramble(""));
            MECH_TYPE_SPKM2 = new Oid(unscramble(""));
            MECH_TYPE_SPNEGO = new Oid(unscramble(""));
        } catch (Exception e) {
	    new Debug().out(Debug.OPTS_CAT_CREDENTIAL,
			    unscramble("") + e);
        }
    }
    public static final String GSS_PROVIDER_PROPERTY_PREFIX =
	"";
    public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN =
	GSS_PROVIDER_PROPERTY_PREFIX.length();

    /**
     * Constructor that creates the mechanism registry.
     * @throws GSSException if the registry cannot be created
     */
    public GSSManagerImpl()
	throws GSSException
    {
	registry = new MechanismRegistry();
    }

    /**
     * Returns the mechanisms known to the registry.
     * @return The Oid's of the available mechanisms.
     */
    public Oid[] getMechs() {
	return registry.getMechs();
    }

    /**
     * Returns the mechanisms that may be used for the given name type.
     * @param nameType The oid describing the name type.
     * @return The Oid's of the mechanisms that support the name type.
     */
    public Oid[] getMechsForName(Oid nameType) {
	return registry.getMechsForName(nameType);
    }

    /**
     * Returns the name types supported by the mechanism.
     * @param mechOid The oid of the mechanism for which to fetch the name-types.
     * @return The Oid's of the name types supported by the mechanism.
     */
    public Oid[] getNamesForMech(Oid mechOid)
	throws GSSException 
    {
	return registry.getNamesForMech(mechOid);
    }

    /**
     * Creates an instance of GSSName from a String represenation of the
     * name. When known, it is a good idea to set the nametype so that
     * the provider can know how to interpret the name.
     * @param nameType The nametype of the name in the String format. Some of
     * the standard nametypes are defined in GSSName.
     */
    public GSSName createName(String name, Oid nameType)
	throws GSSException 
    {
	return new GSSNameImpl(this, name, nameType);
    }

    public GSSName createName(String name, Oid nameType, Oid mech)
	throws GSSException 
    {
	return new GSSNameImpl(this, name, nameType, mech);
    }

    /**
     * Creates an instance of GSSName from a byte-array represenation of the
     * name. When known, it is a good idea to set the nametype so that
     * the provider can know how to interpret the name.
     * @param nameType The nametype of the name in the byte-array format. 
     * @return The GSSName that contains the given name.
     * @throws GSSException containing the following major errors:
     *		BAD_NAMETYPE, BAD_NAME
     */
    public GSSName createName(byte [] name, Oid nameType)
	throws GSSException 
    {
	return new GSSNameImpl(this, name, nameType);
    }

    public GSSName createName(byte [] name, Oid nameType, Oid mech)
	throws GSSException 
    {
	return new GSSNameImpl(this, name, nameType, mech);
    }

    /**
     * Creates a credential that contains mechanism-specific <code>
     * CredentialElement</code>'s for the default mechanism.
     * This is the same as calling method <code>createCredential(null,
     * GSSCredential.DEFAULT_LIFETIME, (Oid)null, usage)</code>
     * @param usage The intended usage for this credential object.
     * The value of this parameter must be one of:
     * <ul>
     * <li>GSSCredential.INITIATE_AND_ACCEPT
     * <li>GSSCredential.ACCEPT_ONLY
     * <li>GSSCredential.INITIATE_ONLY
     * </ul>
     * @return A credential containing mechanism specific <code>
     * CredentialElement</code>'s set to default values.
     * @throws GSSException containing the following major errors:
     * 		BAD_MECH, BAD_NAMETYPE, BAD_NAME,
     *		DEFECTIVE_CREDENTIAL, CREDENTIALS_EXPIRED, FAILURE.
     */
    public GSSCredential createCredential(int usage)
	throws GSSException 
    {
	return new GSSCredentialImpl(this, usage);
    }

    /**
     * Creates a credential that contains a single mechanism-specific
     * <code>CredentialElement</code>. 
     * @param name Name of the principal for which this credential 
     * is being acquired. If this value is null, it implies the <i>default
     * principal<i>.
     * @param lifetime The lifetime of the credentials being acquired.
     * If this value is 0, it implies default credential lifetime.
     * @param mech The mechanism for which this credential is to be acquired.
     * If this value is null, it implies the <i>default mechanism</i>.
     * @param usage The intended usage for this credential object.
     * The value of this parameter must be one of:
     * <ul>
     * <li>GSSCredential.INITIATE_AND_ACCEPT
     * <li>GSSCredential.ACCEPT_ONLY
     * <li>GSSCredential.INITIATE_ONLY
     * </ul>
     * @return A credential containing the mechanism-specific
     * <code>CredentialElement</code>'s for a single mechanism.
     * @throws GSSException containing the following major errors:
     * 		BAD_MECH, BAD_NAMETYPE, BAD_NAME,
     *		DEFECTIVE_CREDENTIAL, CREDENTIALS_EXPIRED, FAILURE.
     */
    public GSSCredential createCredential(GSSName name,
					  int lifetime,
					  Oid mech, 
					  int usage)
	throws GSSException 
    {
	return new GSSCredentialImpl(this, name, lifetime, mech, usage);
    }

    /**
     * Creates a credential that contains mechanism-specific <code>
     * CredentialElement</code>'s for multiple mechanisms.
     * @param name Name of the principal for which this credential 
     * is being acquired.
     * @param lifetime The lifetime of the credentials being acquired.
     * If this value is 0, it implies default credential lifetime.
     * @param mechs The mechanisms for which the credential is to be acquired.
     * If this value is null, it implies the <i>default mechanisms</i>.
     * @param usage The intended usage for this credential object.
     * The value of this parameter must be one of:
     * <ul>
     * <li>GSSCredential.INITIATE_AND_ACCEPT
     * <li>GSSCredential.ACCEPT_ONLY
     * <li>GSSCredential.INITIATE_ONLY
     * </ul>
     * @return A credential containing mechanism-specific
     * <code>CredentialElement</code>'s for multiple mechanisms.
     * @throws GSSException containing the following major errors:
     * 		BAD_MECH, BAD_NAMETYPE, BAD_NAME,
     *		DEFECTIVE_CREDENTIAL, CREDENTIALS_EXPIRED, FAILURE.
     */
    public GSSCredential createCredential(GSSName name,
					  int lifetime,
					  Oid [] mechs, 
					  int usage)
	throws GSSException 
    {
	return new GSSCredentialImpl(this, name, lifetime, mechs, usage);
    }

    /**
     * Creates a context on the application acceptor side.
     * To build a context on the application initiator side,
     * the application should use one of the other factory methods.
     * @param myCred Credentials of the acceptor.
     * @return The GSS-API context.
     * @throws GSSException containing the following major errors:
     *		BAD_MECH, BAD_NAMETYPE, BAD_NAME,
     *		DEFECTIVE_CREDENTIAL, CREDENTIALS_EXPIRED.
     */
    public GSSContext createContext(GSSCredential myCred)
	throws GSSException 
    {
	return new GSSContextImpl(this, myCred);
    }

    /**
     * Creates a context on the application initiator side.
     * To build a context on the application acceptor side,
     * the application should use one of the other factory methods.
     * @param peer The name of the target peer.
     * @param mech The mechanism which the context will use. 
     * If this value is null, it implies the <i>default mechanism</i>.
     * @param myCred The credentials of the initiator. If
     * this value is <code>null</code>, it implies the <i>default caller
     * credentials</i> for the mechanism the context is going to use.
     * @param lifetime The requested lifetime of the context.
     * If this value is 0, it implies default context lifetime.
     * @return The GSS-API context.
     * @throws GSSException containing the following major errors:
     *		BAD_MECH, BAD_NAMETYPE, BAD_NAME,
     *		DEFECTIVE_CREDENTIAL, BAD_BINDINGS,
     *		CREDENTIALS_EXPIRED.
     */
    public GSSContext createContext(GSSName peer, 
				    Oid mech, 
				    GSSCredential myCred,
				    int lifetime)
	throws GSSException 
    {
	return new GSSContextImpl(this, peer, mech, myCred, lifetime);
    }

    /**
     * Creates a context on the target peer's side from a
     * received token.  To build a context on the application initiator
     * side, the application should use one of the other factory
     * methods.
     * @param interProcessToken The token received from the peer
     * application. 
     * @return The GSS-API context.
     * @throws GSSException with the following major codes:
     *		BAD_MECH, BAD_BINDINGS, NO_CONTEXT,
     *		DEFECTIVE_TOKEN.
     */
   public GSSContext createContext(byte[] interProcessToken)
	throws GSSException
    {
	return new GSSContextImpl(this, interProcessToken);
    }

    /**
     * Registers a provider ahead of the others for the given mechanism.
     * @param providerInstance The provider to register.
     * @param mechanismToMap The mechanism the provider is registered for.
     */
    public void addProviderAtFront(Provider providerInstance, 
					   Oid mechanismToMap)
	throws GSSException
    {
	registry.addProviderAtFront(providerInstance, mechanismToMap);
    }

    /**
     * Registers a provider after the others for the given mechanism.
     * @param providerInstance The provider to register.
     * @param mechanismToMap The mechanism the provider is registered for.
     */
    public void addProviderAtEnd(Provider providerInstance,
					 Oid mechanismToMap)
	throws GSSException
    {
	registry.addProviderAtEnd(providerInstance, mechanismToMap);
    }

    // true unless the property read by CredsOnlyPropertyAction says otherwise
    public static boolean useSubjectCredsOnly() {
	String propertyValue = AccessController.doPrivileged(
	    new CredsOnlyPropertyAction());

	if (null == propertyValue) return true;
	else return Boolean.parseBoolean(propertyValue);
    }
    
    // *** not public ***

    /**
     * For convenience.
     */
    static final Oid getKrb5Mechanism() {
	return MECH_TYPE_KRB5;
    }

    MechanismFactory getMechFactory(Oid mech) {
	    return registry.getFactory(mech);
    }

    /**
     * Used to get a mechanism-specific <code>GSSNameSpi</code>
     */
    GSSNameSpi createNameElement(String name, Oid nameType, 
				 Oid mech) throws GSSException {
	MechanismFactory factory = getMechFactory(mech);
	if (factory == null)
	    I18NException.throwGSSException
		(GSSException.BAD_MECH, 
		 0, 
		 unscramble(""),
		 new String [] { mech.toString() } );
	return factory.getNameElement(name, nameType);
    }

    /**
     * Used to get a mechanism-specific <code>GSSNameSpi</code> from a
     * byte-array represenation of the name
     */
    GSSNameSpi createNameElementFromBytes(byte [] nameBytes, 
					  Oid nameType, 
					  Oid mech)
	throws GSSException 
    {	
	MechanismFactory factory = getMechFactory(mech);
	if (factory == null)
	    I18NException.throwGSSException
		(GSSException.BAD_MECH, 
		 0, 
		 unscramble(""),
		 new String [] { mech.toString() } );
	return factory.getNameElement(nameBytes, nameType);
    }

    public GSSCredentialSpi
	createMechCredential(GSSNameSpi name, 
			     int initLifetime,
			     int acceptLifetime, 
			     int usage, 
			     Oid mech)
	throws GSSException 
    {
	MechanismFactory factory = getMechFactory(mech);
	if (factory == null)
	    I18NException.throwGSSException
		(GSSException.BAD_MECH, 
		 0, 
		 unscramble(""),
		 new String [] { mech.toString() } );
	return factory.getCredentialElement(
				name, initLifetime, acceptLifetime, usage);
    } 

    public GSSContextSpi
	createMechContext(GSSNameSpi peer, 
			  GSSCredentialSpi myInitiatorCred, 
			  int lifetime, 
			  Oid mech)
	throws GSSException 
    {
	MechanismFactory factory = getMechFactory(mech);
	if (factory == null)
	    I18NException.throwGSSException
		(GSSException.BAD_MECH, 
		 0, 
		 unscramble(""),
		  new String [] { mech.toString() } );
	return factory.getMechanismContext(
			   peer, myInitiatorCred, lifetime);
    }

    public GSSContextSpi
	createMechContext(GSSCredentialSpi myAcceptorCred, 
			  Oid mech)
	throws GSSException 
    {	
	MechanismFactory factory = getMechFactory(mech);
	if (factory == null)
	    I18NException.throwGSSException
		(GSSException.BAD_MECH, 
		 0, 
		 unscramble(""),
		 new String [] { mech.toString() } );
	return factory.getMechanismContext(myAcceptorCred);
    }

    public GSSContextSpi
	createMechContext(GSSCredentialSpi myAcceptorCred, 
			  Oid mech, 
			  GSSContext serializedMechCtx)
	throws GSSException 
    {
	MechanismFactory factory = getMechFactory(mech);
	if (factory == null)
	    I18NException.throwGSSException
		(GSSException.BAD_MECH, 
		 0, 
		 unscramble(""),
		 new String [] { mech.toString() } );
	return factory.getMechanismContext
	    (myAcceptorCred, serializedMechCtx);
    }
    
    public GSSContextSpi createMechContext(byte [] token, 
					   Oid mech)
	throws GSSException 
    {
	MechanismFactory factory = getMechFactory(mech);
	if (factory == null)
	    I18NException.throwGSSException
		(GSSException.BAD_MECH, 
		 0, 
		 unscramble(""),
		 new String [] { mech.toString() } );
	return factory.getMechanismContext(token);
    }
    
    // wraps a mechanism element in a GSSNameImpl
    public GSSNameImpl createName(GSSNameSpi mechElement)
	throws GSSException 
    {
	return new GSSNameImpl(this, mechElement);
    }

    
    GSSCredentialImpl createCredentialImpl(GSSCredentialSpi element)
	throws GSSException
    {
	return new GSSCredentialImpl(this, element);
    }

    // Decodes a string scrambled with a repeating five-value XOR key.
    private static String unscramble(String scrambled)
    {
        char[] chars = scrambled.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }

        return new String(chars);
    }

} // class GSSManagerImpl
