/*
 * Holds a mechanism-independent GSS-API name: the caller's string and name type, plus a table of
 * mechanism-specific GSSNameSpi elements keyed by mechanism Oid. Elements are made on demand
 * through the manager when canonicalize is called, or imported at once when the input is an
 * exported name. The newest element becomes nameElement, which toString, getStringNameType and
 * isAnonymous prefer over the raw fields. A name is a mechanism name only while exactly one
 * element is held, and only then can export write the header, OID-length, OID, name-length, name
 * layout that importExportedName reads back.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * This is an implementation for the <code>GSSName</code> interface. It
 * works closely with mechanism-specific implementations of {@link GSSNameSpi}.
 *
 * Unlike <code>GSSNameSpi</code>, this is mechanism independent
 * and the objects instantiated from this class are operated upon by 
 * GSS-API applications.
 * @see GSSName
 * @see GSSNameSpi
 */

public class GSSNameImpl implements GSSName {

    /**
     * Two bytes that start every exported name; export writes them and importExportedName rejects
     * input whose first two bytes differ.
     */
    static byte [] exportHeader = new byte[] { 4, 1 };

    // special name types
    public static Oid NT_HOSTBASED_SERVICE_RFC2743;
    static {
	// A failure to build the Oid is only logged, so the field stays null and the class still
	// loads.
	try {
	    NT_HOSTBASED_SERVICE_RFC2743 = new Oid(unscramble(""));
	} catch (Exception e) {
	    new Debug().out(Debug.OPTS_CAT_CREDENTIAL,
			    unscramble("") + e);
	}
    }
    // the name as given
    private String name = null;
	
    /**
     * May be null; the comparison key then uses the string alone.
     */
    private Oid nameType = null; // name container
    /**
     * Mechanism used by the four-argument constructors when the caller passes a null mechanism.
     */
    private Oid defaultMechanism = GSSManagerImpl.getKrb5Mechanism();
    /**
     * Null until an element exists; otherwise the element most recently added to mechNames.
     */
    private GSSNameSpi nameElement = null; // name container
    private GSSManagerImpl manager = null;
    /**
     * Its size decides isMN and starts the comparison key; Hashtable rejects null keys and values,
     * so put throws NullPointerException if an element reports a null mechanism.
     */
    private Hashtable mechNames = new Hashtable(4);
    private Debug debug = new Debug();

    // *****************  Gss-Api 2 methods ************************ //

    GSSNameImpl (GSSManagerImpl manager, String name, Oid nameType)
	throws GSSException
    {
	// A null name throws before any field is set, so no object is built.
	if (name == null) 
	    I18NException.throwGSSException
		(GSSException.BAD_NAME, 
		 0, unscramble(""));
	
	this.nameType = nameType;
	this.manager = manager;
	this.name = name;

	// an exported name already carries its mechanism element
	if (nameType != null &&
	    nameType.equals(GSSName.NT_EXPORT_NAME))
	{
	    byte [] derNameBytes = null;
	    try{
		// The string form of an exported name is turned back into bytes with a named charset; if
		// that throws, the platform default encoding is used.
		derNameBytes = name.getBytes(unscramble(""));
	    } catch (Exception ee) {
		derNameBytes = name.getBytes();
	    }
	    // An exported name gets its element here, so it already holds exactly one element and is a
	    // mechanism name.
	    GSSNameSpi mechName = importExportedName(derNameBytes);
	    Oid mech = mechName.getMechanism();
	    mechNames.put(mech, mechName);
	    nameElement = mechName;
	}
    }

    GSSNameImpl(GSSManagerImpl manager, byte [] name, Oid nameType)
	throws GSSException
    {
	if (name == null) 
	    I18NException.throwGSSException
		(GSSException.BAD_NAME, 
		 0, unscramble(""));
	this.nameType = nameType;
	this.manager = manager;
	// an exported name already carries its mechanism element
	if (nameType != null &&
	    nameType.equals(GSSName.NT_EXPORT_NAME))
	{
	    GSSNameSpi mechName = importExportedName(name);
	    Oid mech = mechName.getMechanism();
	    // For exported bytes the string form comes from the element rather than from decoding the
	    // raw bytes.
	    this.name = mechName.toString();
	    mechNames.put(mech, mechName);
	    nameElement = mechName;
	}
	else {
	    try {	
		// Other byte names are only decoded to text; nameElement stays null until canonicalize
		// runs.
		this.name = new String(name, unscramble(""));
	    } catch (Exception ee) {
		this.name = new String(name);
	    }
	}
    }

    GSSNameImpl(
	GSSManagerImpl manager,
	String name,
	Oid nameType,
	Oid mechOid
	) throws GSSException
    {
	// If the chained constructor already imported an element for mechOid, canonicalize reuses it;
	// a different mechanism adds a second element and the name stops being a mechanism name.
	this(manager, name, nameType);
	if (mechOid == null)  
	    mechOid = defaultMechanism;
	// initializes the name element
	canonicalize(mechOid);
    }

    GSSNameImpl(
	GSSManagerImpl manager,
	byte [] name, 
	Oid nameType, 
	Oid mechOid)
	throws GSSException
    {
	this(manager, name, nameType);
	if (mechOid == null) {
	    mechOid = defaultMechanism;
	}
	// initializes the name element
	canonicalize(mechOid);
    }

    public boolean equals(GSSName another) 
	throws GSSException
    {
	// Anonymous names and names that are not GSSNameImpl never compare equal, even to a copy of
	// themselves.
	if (this == another)  return true;
	if (another == null)  return false;

	// anonymous names never compare equal
	if (!isAnonymous() && !another.isAnonymous())
	    return (another instanceof GSSNameImpl) &&
		buildComparisonKey().equals(((GSSNameImpl)another).buildComparisonKey());
	return false;
    }

    /**
     * java Object equals; never throws.
     */
    public boolean equals(Object another) {
	// A ClassCastException for a non-GSSName argument, or any GSSException, becomes false.
	try {
	    return equals((GSSName)another);
	} catch (Exception e) { return false; }
    }

    /**
     * java Object hashCode, taken from the comparison key built
     * from the name elements.
     */
    public int hashCode() 
    {
	// Uses the same key as equals, so equal names share a hash code.
	return buildComparisonKey().hashCode();
    }

    private String buildComparisonKey()
    {

	// if more than one name element, compare all data!
	String comparisonKey  = "";
	// Example: one element gives a key starting with "1" followed by that element's mechanism,
	// string name type and text; two elements start it with "2".
	int nEls = mechNames.size();

	if (nEls > 0) {
	    comparisonKey = comparisonKey+nEls+"";
	    String[] elAsStrings = null;
	    
	    // === build an array with the string repr of each element
	    Vector tmpEls = new Vector(nEls);
	    Enumeration elements = mechNames.elements();
	    while (elements.hasMoreElements()) {
		GSSNameSpi element = (GSSNameSpi)elements.nextElement();
		tmpEls.add(
		    element.getMechanism()+
		    unscramble("") +
		    element.getStringNameType()+
		    ""+
		    element.toString()
		    );
	    }
	    // Hashtable enumeration order is unspecified, so sorting makes the key the same for any
	    // insertion order.
	    elAsStrings = (String[])tmpEls.toArray(new String[0]);

	    // === sort so that the element order does not matter
	    Arrays.sort(elAsStrings);

	    // === finally populate returned string in alpha order
	    for ( int i=0; i<elAsStrings.length; i++ ) {
		comparisonKey = comparisonKey+""+elAsStrings[i];
	    }
	} // end nEls > 0
	else {
	    // With no elements, two names with the same type and string give the same key and compare
	    // equal.
	    if(nameType != null) {
		comparisonKey = comparisonKey+nameType+""+name;
	    }
	    else {
		comparisonKey = comparisonKey+""+name;
	    }
	}
	    
	return comparisonKey;
    }

    public GSSName canonicalize(Oid mechOid)
	throws GSSException
    {
	if (mechOid == null)
	    I18NException.throwGSSException
		(GSSException.BAD_MECH, 0, 
		 unscramble(""));
	// An existing element for the mechanism is reused; only a new mechanism creates and stores
	// one, which can turn a mechanism name into a non-mechanism name.
	GSSNameSpi mechName =
	    (GSSNameSpi)mechNames.get(mechOid);
	if (mechName == null)  { 
	    debug.out(Debug.OPTS_CAT_CREDENTIAL, 
		      unscramble(""));
	    mechName = makeNameElement(
		name,
		nameType,
		mechOid);
	    mechNames.put(mechOid, mechName);
	    // the newest element becomes the current one
	    nameElement = mechName;
	}
	// The result wraps only this one element, so it is always a mechanism name even when this
	// object holds several.
	return new GSSNameImpl(manager, mechName);
    }

    public byte [] export()
	throws GSSException
    {
	byte [] output = null;
	
	// With exactly one element, the first enumerated element below is the only one.
	if (!isMN())
	    I18NException.throwGSSException
		(GSSException.NAME_NOT_MN, 0, 
		 unscramble(""));

	try {
	    GSSNameSpi mechName =
		(GSSNameSpi) mechNames.elements().nextElement();
	    Oid mech = mechName.getMechanism();
	    // Output is header, two-byte big-endian OID length, DER OID, four-byte big-endian name
	    // length, then name bytes; an 11-byte OID and 5-byte name give 2+2+11+4+5 = 24 bytes with
	    // length bytes 00 0B and 00 00 00 05.
	    byte [] mechDER = mech.getDER();
	    byte [] mechNameExport = mechName.export();
	    
	    ByteArrayOutputStream outputStream =
		new ByteArrayOutputStream();

	    // exportedName -> header...
	    outputStream.write(exportHeader, 
			    0, 
			    exportHeader.length);
	   
	    // ... MECH_OID_LEN, MECH_OID ...
	    outputStream.write((mechDER.length >>> 8) & 0xff);
	    outputStream.write((mechDER.length >>> 0) & 0xff);
	    outputStream.write(mechDER, 0, mechDER.length);

	    // ... NAME_LEN, NAME ...
	    outputStream.write((mechNameExport.length >>> 24) & 0xff);
	    outputStream.write((mechNameExport.length >>> 16) & 0xff);
	    outputStream.write((mechNameExport.length >>> 8) & 0xff);
	    outputStream.write((mechNameExport.length >>> 0) & 0xff);
	    outputStream.write(mechNameExport,
			       0,
			       mechNameExport.length);
	    
	    // FINALLY... the output bytes
	    output = outputStream.toByteArray();
	} catch (Exception e) {
	    // Any encoding failure is reported as BAD_NAME carrying the exception text, so callers
	    // only see GSSException.
	    I18NException.throwGSSException
		(GSSException.BAD_NAME, 
		 0, 
		 unscramble(""),
		 new String [] { e.toString() } );
	}

	return output;
    }
    
    public String toString() {
        if (nameElement!=null) return nameElement.toString();
        return name;
    }
    
    public Oid getStringNameType()
        throws GSSException
    {
        if (nameElement!=null) return nameElement.getStringNameType();
        return nameType;
    }
    
    public boolean isAnonymous()     {
        if (nameElement!=null) return nameElement.isAnonymousName();
        // Without an element, a name is anonymous only when its type is NT_ANONYMOUS.
        if (nameType!=null) return nameType.equals(GSSName.NT_ANONYMOUS);
        return false;
    }
    
    // ******************* Jgss-internal methods **********************//
	
    /**
     * true when exactly one mechanism-specific name element is held
     */
    public boolean isMN() {
	// Zero elements, as after the plain string constructor, or two or more both give false.
	return (mechNames.size() == 1);
    }

    /**
     * used from all functions requiring mechanism-specific name elements
     */
    public GSSNameSpi getMechName(Oid mech) {
	// Returns null when no element exists for the mechanism; no element is created here.
	return ((GSSNameSpi) (mechNames.get(mech)));
    }

    // --------------  local methods ----------------------------------//
    
    private GSSNameSpi importExportedName(byte [] nameBytes)
	throws GSSException
    {
	// Each length field is checked against the array size before it or the bytes it covers are
	// read.
	int pos=0; // points to begin of mech oid length

	// == 2-bytes header
	if (nameBytes.length < 2)
	    I18NException.throwGSSException
		(GSSException.BAD_NAME, 
		 0, 
		 unscramble(""),
		 new Integer [] {new Integer(nameBytes.length)} );
	// must be byte == byte ...
	if ((nameBytes[0] != exportHeader[0]) || 
	    (nameBytes[1] != exportHeader[1]))
	{
	    String bad = "" +
		Integer.toHexString(nameBytes[0]) +
		"" +
		Integer.toHexString(nameBytes[1]) +
		"";
	    String good = "" +
		Integer.toHexString(exportHeader[0]) +
		"" +
		Integer.toHexString(exportHeader[1]) +
		"";
	    I18NException.throwGSSException
		(GSSException.BAD_NAME, 0, 
		 unscramble(""),
		 new String[] {bad, good});
	}

	pos +=2;

	// == 2 bytes for the mechanism OID length
	if (nameBytes.length < pos+2)  
	    I18NException.throwGSSException
		(GSSException.BAD_NAME, 
		 0, 
		 unscramble(""),
		 new Integer [] {new Integer(nameBytes.length)} );
	// Big-endian unsigned 16-bit value; bytes 00 0B give 11.
	int mechLen = 
	    (((nameBytes[pos+0] & 0xff) <<  8)  + 
	     ((nameBytes[pos+1] & 0xff) << 0));
	    
	// == POS 
	pos += 2;

	// == BODY OID
	if (nameBytes.length < pos + mechLen)
	    I18NException.throwGSSException
		(GSSException.BAD_NAME, 
		 0, 
                 unscramble(""),
		 new Integer [] {new Integer(nameBytes.length)} );
	byte [] bodyOidDER = new byte [mechLen];
	System.arraycopy(nameBytes, 
			 pos, 
			 bodyOidDER, 
			 0, 
			 bodyOidDER.length);
	// == POS
	pos += mechLen;
		
	// The Oid constructor parses the DER bytes and its GSSException propagates to the caller.
	Oid bodyMech = new Oid(bodyOidDER);
	if (bodyMech == null)
	    I18NException.throwGSSException
		(GSSException.BAD_MECH, 
		 0, 
		 unscramble(""));

	// == 4 bytes for the name length
	if (nameBytes.length < pos+4)
	    I18NException.throwGSSException
		(GSSException.BAD_NAME, 
		 0, 
		 unscramble(""),
		 new Integer [] {new Integer(nameBytes.length)} );
	// Big-endian 32-bit value; a first byte of 0x80 or more yields a negative int, which the next
	// check rejects.
	int pureNameLen = 
	    (((nameBytes[pos+0] & 0xff) << 24)  +
	     ((nameBytes[pos+1] & 0xff) << 16)  +
	     ((nameBytes[pos+2] & 0xff) <<  8)  + 
	     ((nameBytes[pos+3] & 0xff) << 0));

	// == POS 
	pos +=4;

	// == NAME
	if (pureNameLen < 0 || nameBytes.length < pos+pureNameLen)
	    I18NException.throwGSSException
		(GSSException.BAD_NAME, 
		 0, 
		 unscramble(""),
		 new Integer [] {new Integer(nameBytes.length)} );
	byte [] pureName = new byte [pureNameLen];
	System.arraycopy(nameBytes, 
			 pos, 
			 pureName, 
			 0, 
			 pureName.length);
	
	// Bytes after the declared name length are not read.
	return importNameElement(pureName, bodyMech);
    }
    
    // only called from importExportedName
    private GSSNameSpi importNameElement(
	    byte [] element,
	    Oid mech)
	throws GSSException
    {
	// The mechanism factory builds the element with NT_EXPORT_NAME as its type; the manager throws
	// BAD_MECH when no factory is registered for the mechanism.
	return manager.createNameElementFromBytes
	    (element, 
	     GSSName.NT_EXPORT_NAME, 
	     mech);
    }

    private GSSNameSpi makeNameElement(String name, Oid type, Oid mech)
      throws GSSException 
    {
	return manager.createNameElement(name, type, mech);
    }

    // wraps a single mechanism element
    GSSNameImpl(GSSManagerImpl manager, GSSNameSpi name) {
	// The name type and string come from the element, so this object is a mechanism name from the
	// start.
	this.manager = manager;
	Oid mech = name.getMechanism();
	mechNames.put(mech, name);
	nameElement = name;
	nameType = name.getStringNameType();
	this.name = name.toString();
    }

    // Decodes a string scrambled with a repeating five-value XOR key.
    private static String unscramble(String scrambled)
    {
        // toCharArray returns a new array, so the argument string is left unchanged.
        char[] chars = scrambled.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }

        return new String(chars);
    }

} // class GSSNameImpl
