/*
 * Prints diagnostic text and hex dumps to standard output, filtered by a BitSet of enabled
 * category numbers. A static initializer reads a debug property once, with privilege, and each new
 * instance parses it in loadOptions into its own BitSet unless a BitSet is passed in. Callers may
 * test on or on(category) first, but out checks the category itself, and set and unset change the
 * filter later. Any exception during construction or output is caught, printed and answered by
 * clearing every category, which silences the instance.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * Debug output, switched on per category.
 */
public class Debug {

    /**
     * Categories are bit indexes into options; OPTS_ALL turns every category on and OPTS_OFF acts
     * as a command in set and unset, so out prints nothing for either of them.
     */
    public static final int OPTS_ALL = 1;    // output categories
    public static final int OPTS_OFF = 2;
    public static final int OPTS_CAT_APPLICATION = 3;
    public static final int OPTS_CAT_CONTEXT = 4;
    public static final int OPTS_CAT_CREDENTIAL = 5;
    public static final int OPTS_CAT_MARSHAL = 6;
    public static final int OPTS_CAT_MIC = 7;
    public static final int OPTS_CAT_PROVIDER = 8;
    public static final int OPTS_CAT_WRAP = 9;
    public static final int OPTS_CAT_UNMARSHAL = 10;
    public static final int OPTS_CAT_QOP = 11;

    /**
     * Twelve bits cover indexes 0 to 11, the largest being OPTS_CAT_QOP; a BitSet still grows if a
     * larger index is set.
     */
    private final int bitSetSize = 12;
    private BitSet options = new BitSet(bitSetSize);
    private PrintStream output = System.out;
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    private static String debugProperty;
    private static String exitMessage;

    /**
     * Indexed directly by category number in out, with one entry for each index 0 to 11; a larger
     * category that reaches the lookup throws and is handled by the catch in out.
     */
    private static final String[] categoryPrefixes = {
            xorDecode(""),
            xorDecode(""),
            xorDecode(""),
            xorDecode(""),
            xorDecode(""),
            xorDecode(""),
            xorDecode(""),
            xorDecode(""),
            xorDecode(""),
            xorDecode(""),
            xorDecode(""),
            xorDecode("")
    };

    static {
        // Runs once per class load, so every instance parses the same value; on failure it stays
        // null, which loadOptions treats as enabling only application output.
        try {
            debugProperty = AccessController.doPrivileged(new DebugPropertyAction());
        } catch (Exception e) {
            System.err.println(xorDecode("") + e.toString());
            debugProperty = null;
        }
        exitMessage = xorDecode("");
    }

    /**
     * A failure while parsing leaves an empty filter, so this instance prints nothing at all.
     */
    public Debug() {
        try {
            loadOptions();
        } catch (Exception e) {
            System.out.println(xorDecode("") + e.toString());
            options = new BitSet(bitSetSize);
        }
    }

    /**
     * A non-null copy becomes the filter as the same object, so set or unset of a single category
     * here also changes the caller's BitSet, while set(OPTS_OFF) and unset(OPTS_ALL) swap in a
     * fresh one.
     */
    public Debug(BitSet copy) {
        try {
            if (copy != null) {
                options = copy;
            } else {
                loadOptions();
            }
        } catch (Exception e) {
            System.out.println(xorDecode("") + e.toString());
            options = new BitSet(bitSetSize);
        }
    }

    public void out(int category, String msg) {
        if ((category == OPTS_ALL) || (category == OPTS_OFF)) {
            return;
        }

        // Example: with OPTS_ALL set, out(12, "x") passes on(12), then categoryPrefixes[12]
        // throws, and the catch clears all bits; a negative category throws already inside
        // BitSet.get.
        try {
            if (!on(category)) {
                return;
            }
            System.out.println(categoryPrefixes[category] + msg);
            System.out.flush();
        } catch (Exception e) {
            System.out.println(xorDecode("") + e.toString());
            options = new BitSet(bitSetSize);
        }
    }

    public void out(int category, byte[] dump) {
        if ((category == OPTS_ALL) || (category == OPTS_OFF)) {
            return;
        }

        try {
            if (!on(category)) {
                return;
            }
            // A null dump prints the category prefix followed by a fixed text instead of calling
            // the encoder.
            if (dump != null) {
                String hexDump = hexEncoder.encodeBuffer(dump);
                System.out.println(categoryPrefixes[category] + hexDump);
                System.out.flush();
            } else {
                System.out.println(categoryPrefixes[category] + xorDecode(""));
                System.out.flush();
            }
        } catch (Exception e) {
            System.out.println(xorDecode("") + e.toString());
            options = new BitSet(bitSetSize);
        }
    }

    /**
     * Label and bytes go through the same category test, so both print or neither does.
     */
    void logBytes(int category, byte[] buf, String lbl) {
        out(category, lbl);
        out(category, buf);
    }

    public boolean on() {

        // Bits 0 and OPTS_OFF are not checked, so a filter holding only those counts as off.
        if (options.get(OPTS_ALL) ||
            options.get(OPTS_CAT_APPLICATION) ||
            options.get(OPTS_CAT_CONTEXT) ||
            options.get(OPTS_CAT_CREDENTIAL) ||
            options.get(OPTS_CAT_MARSHAL) ||
            options.get(OPTS_CAT_MIC) ||
            options.get(OPTS_CAT_PROVIDER) ||
            options.get(OPTS_CAT_WRAP) ||
            options.get(OPTS_CAT_UNMARSHAL) ||
            options.get(OPTS_CAT_QOP)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean on(int category) {
        // OPTS_ALL overrides the per-category bit, so any index passes while it is set.
        if (options.get(category) || options.get(OPTS_ALL)) {
            return true;
        } else {
            return false;
        }
    }

    public void set(int category) {
        // Replacing the set rather than setting bit 2 means OPTS_OFF is never stored as a bit.
        if (category == OPTS_OFF) {
            options = new BitSet(bitSetSize);
        } else {
            options.set(category);
        }
    }

    public void unset(int category) {
        if (category == OPTS_OFF) {
            return;
        }

        // Clearing OPTS_ALL empties the whole filter, including single categories set earlier.
        if (category == OPTS_ALL) {
            options = new BitSet(bitSetSize);
        } else {
            options.clear(category);
        }
    }

    public String toString() {
        String s = getClass().getName() + "";

        // OPTS_ALL takes precedence over single categories, then an empty filter gives a localized
        // text; otherwise one piece is appended per enabled category in the fixed order 3 to 11.
        if (options.get(OPTS_ALL)) {
            PropertyResource locale = PropertyResource.getGeneralInstance();
            s += locale.getString(xorDecode(""));
        } else if (!on()) {
            PropertyResource locale = PropertyResource.getGeneralInstance();
            s += locale.getString(xorDecode(""));
        } else {
            if (options.get(OPTS_CAT_APPLICATION)) {
                s += xorDecode("");
            }
            if (options.get(OPTS_CAT_CONTEXT)) {
                s += xorDecode("");
            }
            if (options.get(OPTS_CAT_CREDENTIAL)) {
                s += xorDecode("");
            }
            if (options.get(OPTS_CAT_MARSHAL)) {
                s += xorDecode("");
            }
            if (options.get(OPTS_CAT_MIC)) {
                s += xorDecode("");
            }
            if (options.get(OPTS_CAT_PROVIDER)) {
                s += xorDecode("");
            }
            if (options.get(OPTS_CAT_WRAP)) {
                s += xorDecode("");
            }
            if (options.get(OPTS_CAT_UNMARSHAL)) {
                s += xorDecode("");
            }
            if (options.get(OPTS_CAT_QOP)) {
                s += xorDecode("");
            }
        }
        s += "";
        return s;
    }

    private void loadOptions() {
        // A missing property means application output only, the same default as a property with no
        // recognised token.
        if (debugProperty == null) {
            options.set(OPTS_CAT_APPLICATION);
            return;
        }

        // Parse the debug property string
        StringTokenizer st = new StringTokenizer(debugProperty, xorDecode(""));

        // Tokens match case-insensitively and unknown ones are skipped; since the clearing branch
        // returns early, the fallback below is not reached, so that token leaves output fully off.
        while (st.hasMoreTokens()) {
            String option = st.nextToken();
            if (option.equalsIgnoreCase(xorDecode(""))) {
                // Bits set by earlier tokens are dropped and later tokens are never read.
                options = new BitSet(bitSetSize);
                return;
            } else if (option.equalsIgnoreCase(xorDecode(""))) {
                // Returning here keeps bits from earlier tokens, but on already reports every
                // category while OPTS_ALL is set.
                options.set(OPTS_ALL);
                return;
            } else if (option.equalsIgnoreCase(xorDecode("")) ||
                       option.equalsIgnoreCase(xorDecode(""))) {
                options.set(OPTS_CAT_APPLICATION);
            } else if (option.equalsIgnoreCase(xorDecode("")) ||
                       option.equalsIgnoreCase(xorDecode(""))) {
                options.set(OPTS_CAT_CONTEXT);
            } else if (option.equalsIgnoreCase(xorDecode(""))) {
                options.set(OPTS_CAT_WRAP);
            } else if (option.equalsIgnoreCase(xorDecode(""))) {
                options.set(OPTS_CAT_MIC);
            } else if (option.equalsIgnoreCase(xorDecode("")) ||
                       option.equalsIgnoreCase(xorDecode(""))) {
                options.set(OPTS_CAT_MARSHAL);
            } else if (option.equalsIgnoreCase(xorDecode("")) ||
                       option.equalsIgnoreCase(xorDecode(""))) {
                options.set(OPTS_CAT_UNMARSHAL);
            } else if (option.equalsIgnoreCase(xorDecode("")) ||
                       option.equalsIgnoreCase(xorDecode("")) ||
                       option.equalsIgnoreCase(xorDecode("")) ||
                       option.equalsIgnoreCase(xorDecode(""))) {
                options.set(OPTS_CAT_PROVIDER);
            } else if (option.equalsIgnoreCase(xorDecode("")) ||
                       option.equalsIgnoreCase(xorDecode("")) ||
                       option.equalsIgnoreCase(xorDecode("")) ||
                       option.equalsIgnoreCase(xorDecode(""))) {
                options.set(OPTS_CAT_CREDENTIAL);
            } else if (option.equalsIgnoreCase(xorDecode(""))) {
                options.set(OPTS_CAT_QOP);
            } else if (option.equalsIgnoreCase(xorDecode(""))) {
                // This token prints exitMessage and ends the whole process with status 1 during
                // construction.
                System.out.println(exitMessage);
                System.out.flush();
                System.exit(1);
            }
        }

        // No recognised category: fall back to application output
        if (options.isEmpty()) {
            options.set(OPTS_CAT_APPLICATION);
        }
    }

    /**
     * Each character is XORed with a key chosen by its index, so applying the method twice returns
     * the input and an empty input returns an empty string.
     */
    private static String xorDecode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            char original = chars[i];
            // The key repeats every five characters; for example index 7 gives 7 % 5 = 2 and key
            // 0x05.
            int key = switch (i % 5) {
                case 0 -> 0x07;
                case 1 -> 0x69;
                case 2 -> 0x05;
                case 3 -> 0x3C;
                default -> 0x4D;
            };
            chars[i] = (char) (original ^ key);
            i++;
        }
        return new String(chars);
    }
}
