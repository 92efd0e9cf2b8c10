package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.lang.reflect.Method;
import java.security.AccessController;

/** 
 * This class is a wrapper class around an object used as a
 * cache to hold authorization information. The getReference
 * method returns a reference to a specific implementation
 * of this abstract class, via which the three abstract
 * methods can be accessed.
 */
public abstract class AuthZInfo {

    /**
     * Cached class object of the null cache implementation.
     */
    static Class nullCacheClass;
	
    /**
     * Cache class object reference.
     */
    private static Class cacheClass = nullCacheClass == null ? (nullCacheClass = classForName(decode(""))) : nullCacheClass;
   
    /**
     * Getter method for a cache reference.
     */
    private static Method getter = null;
    
    /**
     * Releaser method for a cache reference.
     */
    private static Method releaser = null;
    
    /**
     * Debug object for this class.
     */
    private static Debug debug = new Debug();

    /**
     * Resolves the configured cache class and its getter method,
     * falling back to the null cache implementation on failure.
     */
    static {
        try {

            String className =
                (String)AccessController.doPrivileged
                        (new AuthZCacheClassNameAction());

            if (className != null) {
                String classString = new String(className);
 
                ClassLoader loader = ClassLoader.getSystemClassLoader();

                cacheClass = 
                    (Class)AccessController.doPrivileged
                        (new AuthZCacheGetClassAction(classString, loader));
            }

            getter =
                (Method)AccessController.doPrivileged
                    (new AuthZCacheMethodWrapper(cacheClass));

        } catch (Exception e1) {
            debug.out(Debug.OPTS_CAT_CONTEXT, e1.toString());

            // Fall back to the null cache implementation.
            cacheClass = nullCacheClass == null ? (nullCacheClass = classForName(decode(""))) : nullCacheClass;
           
            try {
                getter =
                    (Method)AccessController.doPrivileged
                        (new NullCacheMethodWrapper(cacheClass));
            } catch (Exception e2) {
                debug.out(Debug.OPTS_CAT_CONTEXT, e2.toString());
            }
        }
    }
    
    /**
     * Returns a reference to the cache, or a reference to the NullCache
     * if invoking the cache's getter fails.
     *
     * @return a reference to the cache instance; otherwise a reference to
     * the NullCache instance.
     */
    public static AuthZInfo getReference() {

        AuthZInfo reference = null;

        try {
            if (cacheClass != null && getter != null)
                reference = (AuthZInfo)getter.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            reference = NullCache.getReference();
        }

        return reference;
    }
    
    /**
     * Put an Object into the cache using a key.
     *
     * @param key the key object used to reference the contents.
     * @param value the contents
     * @return the content
     */
    public abstract Object put(Object key, Object value);
    
    /**
     * Get the content referenced by a key.
     *
     * @param key the key used to reference the content
     * @return the content referenced by a key
     */
    public abstract Object get(Object key);
    
    /**
     * Release this instance of the object.
     */
    public abstract void releaseReference();

    static Class classForName(String clName) {

        try {
            return Class.forName(clName);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    //
    // Decodes an obfuscated string literal.
    //
    private static String decode(String code)
    {
        char key0 = 'w';
        char key1 = 'W';
        char key2 = (char)5; // ControlChar Enquiry
        char key3 = '|';
        char key4 = '\\';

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
