package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Iterator;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * This class is used to represent a mechanism specific to the JGSS 
 * provider. It also caches the mechanism factories created for the
 * provider.
 *
 */
final class ProviderMechanism {
    
    private Provider provider = null;
    private Oid mechOid = null;
    private Oid[] mechOids = null;
    private ArrayList factories = null;
    
    private static Debug debug = new Debug();

    /**
     * Constructs a JGSS ProviderMechanism object for the provider's
     * mechanism. If mech == null, then all of the provider's supported
     * mechanisms are used.
     *
     * @param provider the provider.
     * @param mech the oid of a mechanism supported by the given provider.
     * @exception GSSException whenever provider == null.
     */
    ProviderMechanism(Provider provider, Oid mech) throws GSSException {
        
        if (provider == null)
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, decode(""));
	
        this.provider = provider;
        this.mechOid = mech;
    }

    /**
     * Returns a string representation of this object.
     *
     * @return a description of this object
     */
    public String toString() {

        PropertyResource r = PropertyResource.getGeneralInstance();
        
        String providerName = null;
        String mechOidName = null;

        String none = null;
        
        if (provider != null)
            providerName = provider.getName();

        if (mechOid != null)
            mechOidName = mechOid.toString();
        
        if (providerName == null || mechOidName == null) {
            none = r.getString(decode(""));

            if (providerName == null)
                providerName = none;

            if (mechOidName == null)
                mechOidName = none;
        }

        Object[] args = { providerName, mechOidName };

        return r.getFormattedString(decode(""), args);
    }

    /**
     * Retrieve this provider's mechanisms. If this provider has a
     * mechanism chosen, then only the supported instance of the chosen
     * mechanism is returned (if supported). If no mechanism is chosen for this
     * provider, then all of this provider's supported mechanisms are 
     * returned.
     *
     * @exception GSSException when a desired mechanism is not supported.
     */
    Oid[] getMechOids() throws GSSException {

        if (this.mechOids != null)
            return this.mechOids;

        Oid[] mechs = null;
        Oid[] supportedMechs = MechanismRegistry.getMechanisms(this.provider);
        
        if (supportedMechs == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, decode(""), new String[] { provider.getName() });
        }

        if (this.mechOid == null) {
            mechs = supportedMechs;
        } else {
            if (this.mechOid.containedIn(supportedMechs)) {
                mechs = new Oid[] { this.mechOid };
            } else {
                I18NException.throwGSSException(GSSException.BAD_MECH, 0, decode(""), new String[] { provider.getName(), mechOid.toString() });
            }
        }

        this.mechOids = mechs;

        return mechs;
    }

    /**
     * Returns the provider.
     *
     * @return the provider.
     */
    Provider getProvider() {
        return this.provider;
    }

    /**
     * Returns this provider mechanism's chosen mechanism oid.
     *
     * @return the chosen mechanism oid, or <code>null</code>.
     */
    Oid getMechOid() {
        return this.mechOid;
    }

    /**
     * Tests whether or not a mechanism is supported for this provider.
     *
     * @param oid the oid of the mechanism to test whether or not it is supported.
     * @return <code>true</code> if the mechanism is supported; <code>false</code> 
     * otherwise.
     */
    boolean isSupported(Oid oid) throws GSSException {
        return oid.containedIn(getMechOids());
    }

    /**
     * Returns the JGSS mechanism factory for the given mechanism oid and
     * provider, if any and if supported.
     *
     * @param oid the oid of the mechanism to be supported by the mechanism 
     * factory to create.
     * @return the supported mechanism factory; or <code>null</code> if not
     * supported.
     */
    MechanismFactory getFactory(Oid oid) throws GSSException {

        //
        // First check if the mechanism is actually supported.
        //
        if (!isSupported(oid)) {
            debug.out(Debug.OPTS_CAT_PROVIDER, decode("") 
                        + this.provider 
                        + decode("") 
                        + oid);
            return null;
        }

        //
        // If the subject provider doesn't expose any supported mechanisms.
        //
        Oid[] mechs = getMechOids();
        if (mechs == null) {
            debug.out(Debug.OPTS_CAT_PROVIDER, decode(""));
            return null;
        }

        //
        // If the factories collection has yet to be instantiated for this
        // provider mechanism then instantiate factories object. 
        //
        if (this.factories == null) {
            this.factories = new ArrayList(mechs.length);
            debug.out(Debug.OPTS_CAT_PROVIDER, decode("")
                + mechs.length 
                + decode("") 
                + this.provider);
        }

        //
        // Check if the there exists a mechanism factory in the
        // subject provider factories collection.
        //
        MechanismFactory factory = null;
        for (Iterator i = this.factories.iterator(); i.hasNext(); ) {
            MechanismFactory f = (MechanismFactory) i.next();
            if (f != null && f.getMechanismOid().equals(oid)) {
                return f;
            }
        }
        debug.out(Debug.OPTS_CAT_PROVIDER, decode(""));

        //
        // No cached factory; try to create one.
        // 
        factory = ProviderMechanism.createFactory(this.provider, oid);
        if (factory != null) {
            debug.out(Debug.OPTS_CAT_PROVIDER, decode(""));
            this.factories.add(factory);
        } else {
            debug.out(Debug.OPTS_CAT_PROVIDER, decode(""));
        }

        return factory;
    }

    //
    // This method will attempt to create a mechanism factory for
    // mechanism mech supported by the given provider.
    //
    static MechanismFactory createFactory(Provider provider, Oid mech) throws GSSException {

        MechanismFactory factory = null;
        final String className = getFactoryClassName(provider, mech);
        if (className == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, decode(""), new String[] { mech.toString(), provider.getName() });
        }

        debug.out(Debug.OPTS_CAT_PROVIDER, decode("") 
                    + provider 
                    + decode("") 
                    + className);

        try {
            Class c = null;
            ClassLoader l = provider.getClass().getClassLoader();
            if (l == null) {
                c = Class.forName(className);
            } else {
                c = l.loadClass(className);
            }

            factory = (MechanismFactory)c.newInstance();

            Oid mechOid = factory.getMechanismOid();
            if (!mechOid.equals(mech)) {
                I18NException.throwGSSException(GSSException.BAD_MECH, 0, decode(""), new String[] { className, mechOid.toString(), mech.toString(), provider.getName() });
            }

            debug.out(Debug.OPTS_CAT_PROVIDER, decode("") 
                        + provider);

        } catch (ClassNotFoundException e) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, decode(""), new String[] { className, mech.toString(), e.toString() });
        } catch(SecurityException e) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, decode(""), new String[] { className, mech.toString(), e.toString() });
        } catch(IllegalAccessException e) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, decode(""), new String[] { className, mech.toString(), e.toString() });
        } catch(InstantiationException e) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, decode(""), new String[] { className, mech.toString(), e.toString() });
        } catch(ClassCastException e) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, decode(""), new String[] { className, mech.toString(), e.toString() });
        }

        return factory;
    }

    //
    // This method returns the name of the factory class for the
    // mechanism mech and supported by the given provider.
    //
    static String getFactoryClassName(Provider provider, Oid mech) {
        return provider.getProperty(decode("") 
                + mech);
    }

    //
    // Decodes an obfuscated string literal.
    //
    private static String decode(String code)
    {
        char key0 = 'n';
        char key1 = (char)27; // ControlChar Escape
        char key2 = 'Y';
        char key3 = '.';
        char key4 = '6';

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
