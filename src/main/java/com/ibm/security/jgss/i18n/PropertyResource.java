/*
 * Serves localized messages from one resource bundle shared by the whole class, loaded at class
 * initialization for the default locale and reloaded by setLocale. Two lazily created singletons
 * differ only in the key prefix that getString and getFormattedString prepend before lookup, and
 * getFormattedString then fills placeholders with MessageFormat. Because the bundle and locale are
 * static, a locale change affects every instance at once, including ones already handed out.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The current implementation of the PropertyResource class extends the
 * I18NResource base class and represents property resource.
 *
 */
public final class PropertyResource extends I18NResource {

    //
    // Base name of the resource bundle.
    //
    public final static String PROPERTIES_FILE = "";

    /**
     * Each is created on first request by its synchronized getter below and then reused.
     */
    private static PropertyResource exceptionInstance = null;
    private static PropertyResource generalInstance = null;

    /**
     * Loaded during class initialization, so a bundle that cannot be found makes the class itself
     * fail to initialize.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(PROPERTIES_FILE);
    private static Locale locale = bundle.getLocale();

    private String prefix = null;

    private PropertyResource() {

    }

    private PropertyResource(String prefix) {
        this.prefix = prefix;
    }

    public synchronized static void setLocale(Locale l) {

        if (l == null) {
            throw new IllegalArgumentException(decode(""));
        }

        // An equal locale returns early, so the bundle is not reloaded.
        if (locale.equals(l))
            return;

        locale = l;

        bundle = ResourceBundle.getBundle(PROPERTIES_FILE, locale);

    }

    public synchronized static PropertyResource getGeneralInstance() {
        if (generalInstance != null)
            return generalInstance;

        generalInstance = new PropertyResource(decode(""));

        return generalInstance;
    }

    public synchronized static PropertyResource getExceptionInstance() {
        if (exceptionInstance != null)
            return exceptionInstance;

        exceptionInstance = new PropertyResource(decode(""));

        return exceptionInstance;
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    public Locale getLocale() {
        return (Locale)locale.clone();
    }

    public String getFile() {
        return PROPERTIES_FILE;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getString(String key) {

        String localizedKey = null;

        //
        // Prepend the key prefix.
        //
        if (prefix == null || key == null) {
            // With no prefix the key is used as is; a null key then reaches
            // ResourceBundle.getString, which throws NullPointerException.
            localizedKey = key;
        } else {
            localizedKey = prefix + key;
        }
        
        // A key absent from the bundle raises MissingResourceException instead of returning null.
        return bundle.getString(localizedKey);
    }
    
    public String getFormattedString(String key, Object[] args) {

        //
        // Prepend the key prefix.
        //
        if (prefix != null && key != null) {
            key = prefix + key;
        }

        String string = bundle.getString(key);

        // Null args returns the raw pattern unformatted; otherwise a pattern such as "{0} on {1}"
        // with args {"p", "m"} yields "p on m".
        if (args == null) {
            return string;
        } else {
            return MessageFormat.format(string, args);
        }
    }

    //
    // Decodes an obfuscated string literal.
    //
    private static String decode(String code)
    {
        char key0 = 'g';
        char key1 = (char)14; // ControlChar ShiftOut
        char key2 = 'z';
        char key3 = 'i';
        char key4 = '|';

        char[] string = code.toCharArray();

        // Each character is XORed with one of five key characters chosen by index mod 5, so index
        // 7 uses key2; applying the method twice restores the input.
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
