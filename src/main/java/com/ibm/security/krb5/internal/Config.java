package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;

/**
 * The Kerberos configuration: the krb5.conf file named by the system property
 * java.security.krb5.conf, else /etc/krb5.conf. A missing file is an empty configuration.
 * Each "key = value" line is kept under its section and, inside a realm's braces, under
 * "realms.REALM.key", with repeated keys kept in order.
 */
public class Config {

    private static Config instance;

    private Map values = new HashMap(); // "section.key" -> List of String

    public static synchronized Config getInstance() throws KrbException {
        if (instance == null)
            instance = new Config();
        return instance;
    }

    /** Reads the configuration file again. */
    public static synchronized void refresh() throws KrbException {
        instance = new Config();
    }

    private Config() throws KrbException {
        String name = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
        File file = new File(name);
        if (!file.exists())
            return;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String section = "";
            List scopes = new ArrayList(); // the open braces, outermost first
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                    continue;
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                    scopes.clear();
                } else if (line.equals("}")) {
                    if (scopes.isEmpty())
                        throw new KrbException(KrbErrorCode.KRB_ERR_GENERIC.getValue(), name + ": unbalanced }");
                    scopes.remove(scopes.size() - 1);
                } else {
                    int eq = line.indexOf('=');
                    if (eq < 0)
                        throw new KrbException(KrbErrorCode.KRB_ERR_GENERIC.getValue(), name + ": " + line);
                    String key = line.substring(0, eq).trim();
                    String value = line.substring(eq + 1).trim();
                    StringBuffer path = new StringBuffer(section);
                    for (int i = 0; i < scopes.size(); i++)
                        path.append('.').append(scopes.get(i));
                    if (value.equals("{"))
                        scopes.add(key);
                    else
                        put(path + "." + key, value);
                }
            }
        } catch (IOException e) {
            throw new KrbException(KrbErrorCode.KRB_ERR_GENERIC.getValue(), name + ": " + e);
        }
    }

    private void put(String key, String value) {
        List list = (List) values.get(key);
        if (list == null)
            values.put(key, list = new ArrayList());
        list.add(value);
    }

    /** The first value of a key, such as "libdefaults.default_realm", or null. */
    public String get(String key) {
        List list = (List) values.get(key);
        return list == null ? null : (String) list.get(0);
    }

    public String getDefaultRealm() {
        return get("libdefaults.default_realm");
    }

    /** The realm's KDCs, each "host" or "host:port". */
    public String[] getKDCList(String realm) {
        List list = (List) values.get("realms." + realm + ".kdc");
        return list == null ? new String[0] : (String[]) list.toArray(new String[0]);
    }

    /** The encryption types listed under a libdefaults key, or null where it lists none. */
    public int[] defaultEtype(String key) {
        String names = get("libdefaults." + key);
        if (names == null)
            return null;
        ArrayList types = new ArrayList();
        for (StringTokenizer st = new StringTokenizer(names, " ,"); st.hasMoreTokens(); ) {
            EncryptionType type = EncryptionType.fromName(st.nextToken());
            if (type != EncryptionType.NONE)
                types.add(Integer.valueOf(type.getValue()));
        }
        int[] result = new int[types.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = ((Integer) types.get(i)).intValue();
        return result.length == 0 ? null : result;
    }
}
