package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug
{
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
    private static final int FLAG_COUNT = 14;
    private static BitSet flags;
    private static String configString;
    private static String exitMessage;
    private static String status;
    private String prefix;
    private HexDumpEncoder hexEncoder;
    private static final String prefixes[];

    public Krb5Debug()
    {
        this((String)(null));
    }

    public Krb5Debug(String prefix)
    {
        this.hexEncoder = new HexDumpEncoder();
        if(prefix != null)
            this.prefix = prefix;
        else
            this.prefix = "";
    }

    public void out(int bit, String message)
    {
        if(bit == 1 || bit == 2)
            return;
        try
        {
            if(on(bit))
            {
                if(prefix != null)
                    message = (new StringBuffer(prefixes[bit])).append(prefix).append(message).toString();
                else
                    message = (new StringBuffer(prefixes[bit])).append(message).toString();
                System.out.println(message);
                System.out.flush();
            }
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer(decodeString(""))).append(e.toString()).toString());
            flags = new BitSet(14);
            updateStatus();
        }
    }

    public void out(int bit, byte buf[])
    {
        if(bit == 1 || bit == 2)
            return;
        try
        {
            if(on(bit))
            {
                if(buf == null)
                {
                    String message;
                    if(prefix != null)
                        message = (new StringBuffer(prefixes[bit])).append(prefix).append(decodeString("")).toString();
                    else
                        message = (new StringBuffer(prefixes[bit])).append(decodeString("")).toString();
                    System.out.println(message);
                    System.out.flush();
                } else
                {
                    String hexValue = hexEncoder.encodeBuffer(buf);
                    System.out.println(prefix != null ? (new StringBuffer(prefixes[bit])).append(prefix).append(hexValue).toString() : (new StringBuffer(prefixes[bit])).append(hexValue).toString());
                    System.out.flush();
                }
            }
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer(decodeString(""))).append(e.toString()).toString());
            flags = new BitSet(14);
            updateStatus();
        }
    }

    void logBytes(int bit, byte buf[], String what)
    {
        out(bit, what);
        out(bit, buf);
    }

    public static boolean on()
    {
        return flags.get(1) || flags.get(9) || flags.get(3) || flags.get(5) || flags.get(6) || flags.get(7) || flags.get(4) || flags.get(11) || flags.get(8) || flags.get(10) || flags.get(13) || flags.get(12);
    }

    public static boolean on(int bit)
    {
        return flags.get(bit) || flags.get(1);
    }

    public synchronized void set(int bit)
    {
        if(bit == 2)
            flags = new BitSet(14);
        else
        if(isValidFlag(bit))
            flags.set(bit);
        updateStatus();
    }

    private boolean isValidFlag(int bit)
    {
        return bit >= 1 && bit <= 13;
    }

    public void unset(int bit)
    {
        if(bit == 2)
            return;
        if(bit == 1)
            flags = new BitSet(14);
        else
        if(isValidFlag(bit))
            flags.clear(bit);
        updateStatus();
    }

    public String toString()
    {
        return status;
    }

    private static synchronized void updateStatus()
    {
        String base = (new StringBuffer()).append(decodeString("")).toString();
        if(flags.get(1))
            status = (new StringBuffer(base)).append(decodeString("")).toString();
        else
        if(!on())
            status = (new StringBuffer(base)).append(decodeString("")).toString();
        else
        {
            StringBuffer sb = new StringBuffer(base);
            if(flags.get(9))
                sb.append(decodeString(""));
            if(flags.get(5))
                sb.append(decodeString(""));
            if(flags.get(6))
                sb.append(decodeString(""));
            if(flags.get(3))
                sb.append(decodeString(""));
            if(flags.get(4))
                sb.append(decodeString(""));
            if(flags.get(11))
                sb.append(decodeString(""));
            if(flags.get(7))
                sb.append(decodeString(""));
            if(flags.get(8))
                sb.append(decodeString(""));
            if(flags.get(10))
                sb.append(decodeString(""));
            if(flags.get(13))
                sb.append(decodeString(""));
            if(flags.get(12))
                sb.append(decodeString(""));
            int len = sb.length() - 1;
            if(sb.charAt(len) == ' ')
                sb.setCharAt(len, ']');
            else
                sb.append("");
            status = sb.toString();
        }
    }

    public void out(int bit, Exception e)
    {
        if(e == null)
            return;
        try
        {
            if(bit != 6 && !on(bit))
                return;
            String message = prefix != null ? (new StringBuffer(prefixes[bit])).append(prefix).toString() : prefixes[bit];
            System.out.println((new StringBuffer(message)).append(e.toString()).toString());
            System.out.flush();
        }
        catch(Exception exc)
        {
            System.out.println((new StringBuffer(decodeString(""))).append(exc.toString()).toString());
            flags = new BitSet(14);
            updateStatus();
        }
    }

    public void exception(int bit, Exception e)
    {
        if(e == null)
            return;
        try
        {
            if(bit != 6 && !on(bit))
                return;
            String message = prefix != null ? (new StringBuffer(prefixes[bit])).append(prefix).toString() : prefixes[bit];
            System.out.println(message);
            e.printStackTrace();
            System.out.flush();
        }
        catch(Exception exc)
        {
            System.out.println((new StringBuffer(decodeString(""))).append(exc.toString()).toString());
            flags = new BitSet(14);
            updateStatus();
        }
    }

    private static void parseConfig()
    {
        if(configString == null)
        {
            flags.set(2);
            return;
        }
        Object description = null;
        StringTokenizer st = new StringTokenizer(configString, decodeString(""));
        do
        {
            if(!st.hasMoreTokens())
                break;
            String token = st.nextToken();
            if(token.equalsIgnoreCase(decodeString("")))
            {
                flags = new BitSet(14);
                break;
            }
            if(token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(1);
                break;
            }
            if(token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(9);
                continue;
            }
            if(token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(3);
                continue;
            }
            if(token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(4);
                continue;
            }
            if(token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(11);
                continue;
            }
            if(token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(7);
                continue;
            }
            if(token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(5);
                continue;
            }
            if(token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(8);
                continue;
            }
            if(token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(6);
                continue;
            }
            if(token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(10);
                continue;
            }
            if(token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(13);
                continue;
            }
            if(token.equalsIgnoreCase(decodeString("")) || token.equalsIgnoreCase(decodeString("")))
            {
                flags.set(12);
                continue;
            }
            if(!token.equalsIgnoreCase(decodeString("")) && !token.equalsIgnoreCase(decodeString("")) && !token.equalsIgnoreCase("") && !token.equalsIgnoreCase(decodeString("")))
                continue;
            System.out.println(exitMessage);
            System.out.flush();
            System.exit(0);
        } while(true);
        if(flags.isEmpty())
            flags.set(9);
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
        flags = new BitSet(14);
        prefixes = (new String[] {
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), 
            decodeString(""), decodeString(""), decodeString(""), decodeString("")
        });
        try
        {
            exitMessage = decodeString("");
            configString = (String)AccessController.doPrivileged(new GetDebugConfigAction());
            parseConfig();
            updateStatus();
        }
        catch(Exception e)
        {
            System.err.println((new StringBuffer(decodeString(""))).append(e.toString()).toString());
            flags.set(9);
            configString = null;
        }
    }

}
