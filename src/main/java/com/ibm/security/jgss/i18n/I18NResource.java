package com.ibm.security.jgss.i18n;

/**
 * Base of the localized resources: messages looked up by key in a resource bundle.
 */
public abstract class I18NResource {

    public abstract String getString(String key);

    public abstract String getFormattedString(String key, Object[] args);
}
