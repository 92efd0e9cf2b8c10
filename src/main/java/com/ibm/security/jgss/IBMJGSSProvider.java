/*
 * Registers this GSS-API implementation as a java.security Provider. The constructor passes a
 * name, the version 1.42 and an info string to Provider, runs ProviderInitAction on itself inside
 * AccessController.doPrivileged, then logs under the provider debug category. Static helpers hand
 * out the info string, the mechanism Oid held in GSSManagerImpl.MECH_TYPE_KRB5 and a factory class
 * name.
 */
package com.ibm.security.jgss;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.Oid;

/**
 * The security provider of this GSS-API implementation.
 */
public final class IBMJGSSProvider extends Provider {

  public IBMJGSSProvider() {
    super(unscramble(""),
	  version,
	  unscramble(""));
    // runs the provider setup with privileges
    AccessController.doPrivileged(new ProviderInitAction(this));
    // Runs only if the privileged setup returned without throwing.
    new Debug().out(Debug.OPTS_CAT_PROVIDER,
		    unscramble(""));
  }
	
    /**
     * Provider is Serializable, so this fixes the serialized form's identifier.
     */
    private static final long serialVersionUID = 6437681802234928047L;

    static final String getProviderInfo() {
	return unscramble("");
    }
    static final Oid getKrb5Mechanism() {
	// Null if the static initializer of GSSManagerImpl could not build the Oid.
	return GSSManagerImpl.MECH_TYPE_KRB5;
    }
    static String getKrb5FactoryClassName() {
	return unscramble("");
    }

    
    private static final String className = 
	"";
    private static final String info =
	"";
    private static final String krb5FactoryClassName =
	"";
    /**
     * A double because the Provider constructor used here takes its version as a double.
     */
    private static final double version=1.42;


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
                    key = 24;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }

        return new String(chars);
    }

}
