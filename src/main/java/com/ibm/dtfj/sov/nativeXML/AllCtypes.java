package com.ibm.dtfj.sov.nativeXML;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The C types read from a ctypedef file, in the order they were read. postProcess links each
 * type to the record that its base type number names, so the XML can give that type's name.
 */
public class AllCtypes {

    private static class Ctype {
        int typeNum;
        int baseType;
        int size;
        String name;
        String description;
        Ctype base; // set by postProcess

        Ctype(int typeNum, int baseType, int size, String name, String description) {
            this.typeNum = typeNum;
            this.baseType = baseType;
            this.size = size;
            this.name = name;
            this.description = description;
        }
    }

    private ArrayList types = new ArrayList();
    private HashMap typesByNum = new HashMap();

    public void create(int typeNum, int baseType, int size, String name, String description) {
        Ctype type = new Ctype(typeNum, baseType, size, name, description);
        types.add(type);
        // the first record read under a number is the one that number names
        typesByNum.putIfAbsent(Integer.valueOf(typeNum), type);
    }

    /** Links each type to its base type's record; a number that names no record stays unlinked. */
    public void postProcess() {
        Iterator it = types.iterator();
        while (it.hasNext()) {
            Ctype type = (Ctype) it.next();
            type.base = (Ctype) typesByNum.get(Integer.valueOf(type.baseType));
        }
    }

    /** One line per type, with the fields as read. */
    public void dumpAllTypes(Writer out) {
        try {
            Iterator it = types.iterator();
            while (it.hasNext()) {
                Ctype type = (Ctype) it.next();
                out.write("type " + type.typeNum + " base " + type.baseType + " size " + type.size
                        + " name \"" + type.name + "\" description \"" + type.description + "\"\n");
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** One ctype element per type; baseName appears once postProcess has found the base type. */
    public void dumpAllTypesAsXML(Writer out) {
        try {
            out.write("<?xml version=\"1.0\"?>\n<ctypes>\n");
            Iterator it = types.iterator();
            while (it.hasNext()) {
                Ctype type = (Ctype) it.next();
                out.write("  <ctype typeNum=\"" + type.typeNum + "\" name=\"" + escape(type.name)
                        + "\" size=\"" + type.size + "\" baseType=\"" + type.baseType + "\"");
                if (type.base != null)
                    out.write(" baseName=\"" + escape(type.base.name) + "\"");
                out.write(" description=\"" + escape(type.description) + "\"/>\n");
            }
            out.write("</ctypes>\n");
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String escape(String s) {
        if (s == null)
            return "";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
