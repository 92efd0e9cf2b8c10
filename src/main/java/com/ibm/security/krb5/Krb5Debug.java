/*
 * Implements process-wide Kerberos debug tracing with one on/off bit per category (ALL, KDC,
 * CCACHE and so on), held in a static BitSet that every instance shares. The static initializer
 * fetches a configuration string through a privileged action, parses its tokens into flags and
 * caches a status text. The out, exception and logBytes methods print to standard output only when
 * the category's bit or ALL is on, prefixing a per-category label and the instance's own prefix.
 * Any exception while printing clears every flag, so tracing stops for the whole process.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug
{
    /**
     * Category numbers double as indexes into flags and prefixes; ALL and OFF are control values
     * and are never printed under.
     */
    public static final int ALL = 1;
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;
    public static final int LAST = 13;
    /**
     * One more than LAST so that index 13 fits; index 0 belongs to no constant.
     */
    private static final int FLAG_COUNT = 14;
    /**
     * Static and shared, so set or unset on any instance changes output for every instance.
     */
    private static BitSet flags;
    private static String configString;
    private static String exitMessage;
    private static String status;
    /**
     * Per-instance text placed between the category label and the message; the constructor maps
     * null to "".
     */
    private String prefix;
    private HexDumpEncoder hexEncoder;
    private static final String prefixes[];

    public Krb5Debug()
    {
        this(null);
    }

    public Krb5Debug(String prefix)
    {
        this.hexEncoder = new HexDumpEncoder();
        if(prefix != null)
            this.prefix = prefix;
        else
            this.prefix = "";
    }

    /**
     * Prints only if on(bit); bit must be below 14 or the prefixes lookup throws, and the catch
     * then turns all tracing off.
     */
    public void out(int bit, String message)
    {
        if(bit == ALL || bit == OFF)
            return;
        try
        {
            if(on(bit))
            {
                if(prefix != null)
                    message = prefixes[bit] + prefix + message;
                else
                    message = prefixes[bit] + message;
                System.out.println(message);
                System.out.flush();
            }
        }
        catch(Exception e)
        {
            // Replacing the BitSet clears every category, and updateStatus keeps toString in step
            // with that.
            System.out.println(decodeString("") + e.toString());
            flags = new BitSet(FLAG_COUNT);
            updateStatus();
        }
    }

    /**
     * Dumps a byte array under a category in the hex layout of HexDumpEncoder, one line per chunk
     * of the buffer.
     */
    public void out(int bit, byte buf[])
    {
        if(bit == ALL || bit == OFF)
            return;
        try
        {
            if(on(bit))
            {
                // A null buffer prints a fixed marker line instead of a dump.
                if(buf == null)
                {
                    String message;
                    if(prefix != null)
                        message = prefixes[bit] + prefix + decodeString("");
                    else
                        message = prefixes[bit] + decodeString("");
                    System.out.println(message);
                    System.out.flush();
                } else
                {
                    String hexValue = hexEncoder.encodeBuffer(buf);
                    System.out.println(prefix != null ? prefixes[bit] + prefix + hexValue : prefixes[bit] + hexValue);
                    System.out.flush();
                }
            }
        }
        catch(Exception e)
        {
            System.out.println(decodeString("") + e.toString());
            flags = new BitSet(FLAG_COUNT);
            updateStatus();
        }
    }

    /**
     * Header line and dump go out under the same bit, so either both print or neither does.
     */
    void logBytes(int bit, byte buf[], String what)
    {
        out(bit, what);
        out(bit, buf);
    }

    /**
     * True if any category bit is set; OFF is left out, so the OFF bit that parseConfig sets for a
     * missing config enables nothing.
     */
    public static boolean on()
    {
        return flags.get(ALL) || flags.get(KDC) || flags.get(CCACHE) || flags.get(CONFIG) || flags.get(EXCEPTION) || flags.get(CRYPTO) || flags.get(AS) || flags.get(TGS) || flags.get(KTAB) || flags.get(RCACHE) || flags.get(UTIL) || flags.get(TOOL);
    }

    /**
     * ALL overrides each single category: with only ALL set, on(KTAB) is true.
     */
    public static boolean on(int bit)
    {
        return flags.get(bit) || flags.get(ALL);
    }

    /**
     * OFF wipes every bit; bits outside 1..13, such as 0 or 14, are ignored, yet the status is
     * rebuilt in every case.
     */
    public synchronized void set(int bit)
    {
        if(bit == OFF)
            flags = new BitSet(FLAG_COUNT);
        else
        if(isValidFlag(bit))
            flags.set(bit);
        updateStatus();
    }

    private boolean isValidFlag(int bit)
    {
        // The range includes OFF, but set and unset both handle OFF before calling this.
        return bit >= ALL && bit <= LAST;
    }

    /**
     * Unsetting ALL clears every category, not only the ALL bit; unsetting OFF changes nothing.
     */
    public void unset(int bit)
    {
        if(bit == OFF)
            return;
        if(bit == ALL)
            flags = new BitSet(FLAG_COUNT);
        else
        if(isValidFlag(bit))
            flags.clear(bit);
        updateStatus();
    }

    public String toString()
    {
        return status;
    }

    /**
     * Rebuilds the cached text that toString returns; callers must run it after each change to
     * flags.
     */
    private static synchronized void updateStatus()
    {
        String base = decodeString("");
        // ALL takes priority, so individual bits set next to it are not listed.
        if(flags.get(ALL))
            status = base + decodeString("");
        else
        if(!on())
            status = base + decodeString("");
        else
        {
            StringBuffer sb = new StringBuffer(base);
            if(flags.get(KDC))
                sb.append(decodeString(""));
            if(flags.get(CONFIG))
                sb.append(decodeString(""));
            if(flags.get(EXCEPTION))
                sb.append(decodeString(""));
            if(flags.get(CCACHE))
                sb.append(decodeString(""));
            if(flags.get(AS))
                sb.append(decodeString(""));
            if(flags.get(TGS))
                sb.append(decodeString(""));
            if(flags.get(CRYPTO))
                sb.append(decodeString(""));
            if(flags.get(KTAB))
                sb.append(decodeString(""));
            if(flags.get(RCACHE))
                sb.append(decodeString(""));
            if(flags.get(UTIL))
                sb.append(decodeString(""));
            if(flags.get(TOOL))
                sb.append(decodeString(""));
            // A trailing space left by the last appended label becomes the closing bracket;
            // otherwise a fixed suffix is appended.
            int len = sb.length() - 1;
            if(sb.charAt(len) == ' ')
                sb.setCharAt(len, ']');
            else
                sb.append("");
            status = sb.toString();
        }
    }

    /**
     * Prints only the exception's toString text, without a stack trace.
     */
    public void out(int bit, Exception e)
    {
        if(e == null)
            return;
        try
        {
            // The EXCEPTION category bypasses the flag test, so out(EXCEPTION, e) prints even when
            // tracing is off.
            if(bit != EXCEPTION && !on(bit))
                return;
            String message = prefix != null ? prefixes[bit] + prefix : prefixes[bit];
            System.out.println(message + e.toString());
            System.out.flush();
        }
        catch(Exception exc)
        {
            System.out.println(decodeString("") + exc.toString());
            flags = new BitSet(FLAG_COUNT);
            updateStatus();
        }
    }

    /**
     * Same gating as out(int, Exception), but prints a header line and then the full stack trace.
     */
    public void exception(int bit, Exception e)
    {
        if(e == null)
            return;
        try
        {
            if(bit != EXCEPTION && !on(bit))
                return;
            String message = prefix != null ? prefixes[bit] + prefix : prefixes[bit];
            System.out.println(message);
            // printStackTrace writes to standard error while the header goes to standard output,
            // so the two may interleave.
            e.printStackTrace();
            System.out.flush();
        }
        catch(Exception exc)
        {
            System.out.println(decodeString("") + exc.toString());
            flags = new BitSet(FLAG_COUNT);
            updateStatus();
        }
    }

    /**
     * Turns the configuration string into flag bits; called once from the static initializer,
     * before updateStatus.
     */
    private static void parseConfig()
    {
        if(configString == null)
        {
            // Without a config, only OFF is set, which on() ignores, so nothing prints.
            flags.set(OFF);
            return;
        }
        StringTokenizer st = new StringTokenizer(configString, decodeString(""));
        while(st.hasMoreTokens())
        {
            String token = st.nextToken();
            // The first two tokens tested end parsing: one clears all flags, the other sets ALL;
            // tokens after them are not read.
            if(token.equalsIgnoreCase(decodeString("")))
            {
                flags = new BitSet(FLAG_COUNT);
                break;
            }
            if(token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(ALL);
                break;
            }
            if(token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(KDC);
                continue;
            }
            if(token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(CCACHE);
                continue;
            }
            if(token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(AS);
                continue;
            }
            if(token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(TGS);
                continue;
            }
            if(token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(CRYPTO);
                continue;
            }
            // Two accepted spellings map to the same category; the same holds for EXCEPTION and
            // TOOL below.
            if(token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(CONFIG);
                continue;
            }
            if(token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(KTAB);
                continue;
            }
            if(token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(EXCEPTION);
                continue;
            }
            if(token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(RCACHE);
                continue;
            }
            if(token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(UTIL);
                continue;
            }
            if(token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(TOOL);
                continue;
            }
            // Unrecognized tokens are skipped; only the four listed tokens reach the exit below,
            // which prints exitMessage and ends the JVM with status 0.
            if(!token.equalsIgnoreCase(decodeString("")) && !token.equalsIgnoreCase(decodeString("")) && !token.equalsIgnoreCase("") && !token.equalsIgnoreCase(decodeString("")))
                continue;
            System.out.println(exitMessage);
            System.out.flush();
            System.exit(0);
        }
        // Falls back to KDC when no bit was set, including after the clearing token, so a non-null
        // config always traces something.
        if(flags.isEmpty())
            flags.set(KDC);
    }

    // XORs each character with a repeating five-value key
    private static String decodeString(String str)
    {
        char chars[] = str.toCharArray();
        int len = chars.length;
        int i = 0;
        while(i < len)
        {
            int key;
            // The key repeats every five characters: index 7 gives 7 % 5 = 2 and key 28; XOR is
            // its own inverse, so decoding twice gives back the input.
            switch(i % 5)
            {
            case 0:
                key = 102;
                break;

            case 1:
                key = 61;
                break;

            case 2:
                key = 28;
                break;

            case 3:
                key = 119;
                break;

            default:
                key = 50;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }

        return new String(chars);
    }

    static 
    {
        // flags must exist before parseConfig and updateStatus run; prefixes holds one label per
        // index 0..13.
        flags = new BitSet(FLAG_COUNT);
        prefixes = new String[] {
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), 
            decodeString(""), decodeString(""), decodeString(""), decodeString("")
        };
        try
        {
            exitMessage = decodeString("");
            // Runs the lookup with this class's own privileges, so callers further up the stack
            // need no extra permission.
            configString = AccessController.doPrivileged(new GetDebugConfigAction());
            parseConfig();
            updateStatus();
        }
        catch(Exception e)
        {
            // On failure, tracing falls back to the KDC category and the config is dropped.
            System.err.println(decodeString("") + e.toString());
            flags.set(KDC);
            configString = null;
        }
    }

}
