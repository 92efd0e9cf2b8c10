package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.java.ObjectFieldProxy;

import java.util.Map;
import java.util.TreeMap;

/**
 * Reads one field block once, at construction, and then exposes the field's name, attributes and
 * value from the address space. Only the value getters read memory again.
 */
public class ObjectFieldProxyImpl implements ObjectFieldProxy
{
  private static final int JVM_ACC_PUBLIC =1;//        0x0001
  private static final int JVM_ACC_PRIVATE =2;//        0x0002
  private static final int JVM_ACC_PROTECTED =4;  //      0x0004
  private static final int JVM_ACC_STATIC =8;   //      0x0008
  private static final int JVM_ACC_FINAL =16;  //       0x0010
  private static final int JVM_ACC_SUPER =32;  //       0x0020
  private static final int JVM_ACC_VOLATILE =64; //       0x0040
  private static final int JVM_ACC_TRANSIENT =128; //      0x0080

  private static int MBF_FB_IsTwoWordValue = 0x00000001;
  private static int MBF_FB_IsReferenceValue = 0x00000002;
  private static int MBF_FB_IsMarkedExcluded = 0x00000004;

  private TreeMap attributes;
  
  private long fieldBlockAddress;
  private long objectDataAddress;
  private AddressSpaceProxy context;
  private int sharedClassId;
  private String name;
  private int access;
  private int flags;
  private long offset;
  private long static_address;
  private boolean isStatic=false;
  private boolean isReference=false;
  private int slotSize =1;
  /**
   * These readers are static and shared by every instance. Each use re-points them with setAddress
   * and reads straight after. They are built again when a caller passes another context.
   */
  private static DataObject fieldBlockDO = null;
  private static DataObject classBlockDO = null;
  private static DataObject stringDO = null;
  private static AddressSpaceProxy readersContext = null;

  private static void useReaders(AddressSpaceProxy context) {
    if (readersContext != context) {
      fieldBlockDO = null;
      classBlockDO = null;
      stringDO = null;
      readersContext = context;
    }
  }

  private String signature;

  public ObjectFieldProxyImpl(long fieldBlockAddress, long objectDataAddress, int sharedClassId, AddressSpaceProxy context) throws CorruptDataException, MemoryAccessException
  {
    this.fieldBlockAddress = fieldBlockAddress;
    this.objectDataAddress = objectDataAddress;
    this.context=context;
    this.sharedClassId=sharedClassId;
    
   useReaders(context);
   if(fieldBlockDO==null) {
      fieldBlockDO=new DataObject(null,"fieldblock", context);
    }
    // Re-point the shared reader at this field block before any read, because it may still point
    // at the last field read.
    fieldBlockDO.setAddress(fieldBlockAddress);
    StructuredDataLocator fieldBlockReader=fieldBlockDO.getReader();
    name=fieldBlockReader.getString("member.name");
    access=fieldBlockReader.getshort("member.access");
    flags=fieldBlockReader.getshort("member.flags");
    offset=fieldBlockReader.getint("value.instance_offset");
    // Read for every field but used only when the access flags mark the field static.
    static_address=fieldBlockDO.getMemberAddress("value.(Hjava_lang_Object*)nonshared_static");
    //The flags variable give a lot of information.  Lets interpret that first if it's set
    if ((flags&MBF_FB_IsReferenceValue)==MBF_FB_IsReferenceValue)
      {
	isReference=true;
      }
    else
      {
    // Signature is read only for non-reference fields. For reference fields it stays null:
    // toString then shows "null", and getValue returns before reaching the signature switch.
    signature=fieldBlockReader.getString("member.signature");
      }
    
    attributes=new TreeMap();
    if ((access&JVM_ACC_PUBLIC)==JVM_ACC_PUBLIC)
      {
        attributes.put("Public",(Boolean.TRUE));
      }      
    else
      {
        attributes.put("Public",(Boolean.FALSE));
      }      
    if ((access&JVM_ACC_PRIVATE)==JVM_ACC_PRIVATE)
      {
        attributes.put("Private",(Boolean.TRUE));
      }    
    else
      {
        attributes.put("Private",(Boolean.FALSE));
      }    
    if ((access&JVM_ACC_PROTECTED)==JVM_ACC_PROTECTED)
      {
        attributes.put("Protected",(Boolean.TRUE));
      }        
    else
      {
        attributes.put("Protected",(Boolean.FALSE));
      }    
    if ((access&JVM_ACC_STATIC)==JVM_ACC_STATIC)
      {
        attributes.put("Static",(Boolean.TRUE));
        isStatic=true;
      }        
    else
      {
        attributes.put("Static",(Boolean.FALSE));
        isStatic=false;
      }    
    if ((access&JVM_ACC_FINAL)==JVM_ACC_FINAL)
      {
        attributes.put("Final",(Boolean.TRUE));
      }           
    else
      {
        attributes.put("Final",(Boolean.FALSE));
      }         
    if ((access&JVM_ACC_SUPER)==JVM_ACC_SUPER) 
      {
        attributes.put("Super",(Boolean.TRUE));
      }        
    else
      {
        attributes.put("Super",(Boolean.FALSE));
      }        
        
    if ((access&JVM_ACC_VOLATILE)==JVM_ACC_VOLATILE) 
      {
        attributes.put("Volatile",(Boolean.TRUE));
      }         
    else
      {
        attributes.put("Volatile",(Boolean.FALSE));
      }         

    if ((access&JVM_ACC_TRANSIENT)==JVM_ACC_TRANSIENT) 
      {
        attributes.put("Transient",(Boolean.TRUE));
      }         
    else
      {
        attributes.put("Transient",(Boolean.FALSE));
      }         

    // Two-word values take a readLong of 8 bytes; all others take a readInt of 4 bytes.
    if ((flags&MBF_FB_IsTwoWordValue)==MBF_FB_IsTwoWordValue)
      {
        attributes.put("TwoWord",(Boolean.TRUE));
        slotSize=2;
      }
    else
      {
        attributes.put("TwoWord",(Boolean.FALSE));
        slotSize=1;
      }
    
    if ((flags&MBF_FB_IsReferenceValue)==MBF_FB_IsReferenceValue)
      {    
        attributes.put("Reference",(Boolean.TRUE));
      }
    else
      {
        attributes.put("Reference",(Boolean.FALSE));
      }
    
    if ((flags&MBF_FB_IsMarkedExcluded)==MBF_FB_IsMarkedExcluded) 
      {
        attributes.put("MarkedExcluded",(Boolean.TRUE));
      }          
    else
      {
        attributes.put("MarkedExcluded",(Boolean.FALSE));
      }          
  }

  
  
  /**
   * @return the address of the underlying data
   * For static fields this is the address in the non-shared static data block.  For non-static fields
   * this is the address of the data within the object.
   */
  public long getAddress()
  {
    if (isStatic)
      {
	//This is the static address
	return static_address;
      }
    // Instance fields sit at a fixed offset from the object data, e.g. data 0x1000 + offset 0x10 =
    // 0x1010.
    return objectDataAddress + offset;
  }

  /**
   * @return the address of the underlying field descriptor
   */
  public long getFieldDescriptorAddress()
  {
    return fieldBlockAddress;
  }

  /**
   * @return a Map whose keys are Strings and values are Booleans. The possible keys include
   * "Public", "Private", "Protected", "Static", "Final", "Super", "Volatile", "Transient", 
   * "TwoWord", "Reference", "MarkedExcluded".
   */
  public Map getAttributes() {
    return attributes;
  }

  /**
   * @return the value of the field, unwrapped if necessary into a Java primitive.
   */
  public Object getValue() throws MemoryAccessException, CorruptDataException {
    // Shared-class statics give back a String marker instead of a boxed value, so callers cannot
    // assume a primitive wrapper.
    if (isStatic && sharedClassId!=0)
      {
	//Static data of shared classes is not read yet.
	return "CANNOT ACCESS SHARED CLASS STATIC DATA YET";
      }
    
    long returnValueAddress;
    long returnValue;
    
    if (isStatic)
      {
	returnValueAddress=static_address;
      }
    else
      {
	returnValueAddress=objectDataAddress + offset;
      }
    if (slotSize==2)
      {
	returnValue=context.readLong(returnValueAddress);
      }
    else
      {
	// The int is sign-extended into the long, so a stored -1 reads as -1L.
	returnValue=context.readInt(returnValueAddress);
      }
    
    if (isReference)
      {
        // References come back as the raw address, not as an object proxy.
        return new Long(returnValue);
      }
    
    // Only the first signature character matters. Byte, short, int and long all widen to Long.
    // Float goes through its int bits, e.g. 0x3F800000 becomes 1.0f, then widens to Double.
    switch (signature.charAt(0)) {
    case 'Z':
      return new Boolean(returnValue!=0);
    case 'B':
    case 'S':
    case 'I':
    case 'J':
      return new Long(returnValue);
    case 'F':
      return new Double(Float.intBitsToFloat((int)returnValue));
    case 'D':
      return new Double(Double.longBitsToDouble(returnValue));
    case 'C':
      return new Character((char)returnValue);
    default:
      // Any other leading character on a non-reference field is treated as corrupt data.
      throw new CorruptDataException(new CorruptDataImpl("Invalid field signature "+this));
    }
    
    
  }

  /**
   * @return a string containing the value of the field - if the value is
   * an object, then a simple representation is returned.
   */
  public String getValueAsString() throws CorruptDataException, MemoryAccessException {
    if (isStatic && sharedClassId!=0)
      {
	//Static data of shared classes is not read yet.
	return "CANNOT ACCESS SHARED CLASS STATIC DATA YET";
      }

    if (!isReference)
      {
	//Not a reference field.  Let the getValue method do the right thing.
	return getValue().toString();
      }

    long referenceAddress;

    if (isStatic)
      {
	referenceAddress=static_address;
      }
    else
      {
	referenceAddress=objectDataAddress + offset;
      }

    long reference;
    if (slotSize==2)
      {
	reference=context.readLong(referenceAddress);
      }
    else
      {
	reference=context.readInt(referenceAddress);
      }
    if (reference==0)
      {
	return "null";
      }
    JavaObjectProxyImpl objectProxy=(JavaObjectProxyImpl)JavaObjectProxyImpl.getInstance(reference,context);

    // Arrays are shown only by address, e.g. "Array@0x1a2b", and their class name is not read.
    if (objectProxy.isArray()) {
        return "Array@0x"+Long.toHexString(reference);
    }  

    long classBlockAddress=objectProxy.getClassAddress();
    
    useReaders(context);
    if (classBlockDO==null) {
      classBlockDO=new DataObject(null,"Hjava_lang_Class", context);
    }
    
    classBlockDO.setAddress(classBlockAddress);
    
    String className = classBlockDO.getReader().getString("obj.name");

    if (!className.equals("java/lang/String")) {
        // Non-String objects print as class name and hex address, e.g. "java/lang/Object@0x1a2b".
        return className+"@0x"+Long.toHexString(reference);
    }

    if (stringDO==null) {
      stringDO=new DataObject(null,"Hjava_lang_String", context);
    }

    stringDO.setAddress(reference);

    //Crop the value to the string's count
    String resultString = stringDO.getReader().getString("obj.value");
    // The stored char data may run past the string's length, so it is cut to count. A count larger
    // than the data makes substring throw.
    return resultString.substring(0,stringDO.getReader().getLong("obj.count").intValue());
  }

  /**
   * @return the name of the field
   */
    public String getName()
    {
      return name;
  }
  
  boolean isStatic() {
    return isStatic;
  }
  
  /**
   * Reads only the access flags, through the same shared reader, which it leaves pointing at this
   * field block.
   */
  static boolean isStatic(long fieldBlockAddress, AddressSpaceProxy context) throws MemoryAccessException, CorruptDataException
  {
    useReaders(context);
    if(fieldBlockDO==null) {
      fieldBlockDO=new DataObject(null,"fieldblock", context);
    }
    fieldBlockDO.setAddress(fieldBlockAddress);
    StructuredDataLocator fieldBlockReader=fieldBlockDO.getReader();
    
    short access=fieldBlockReader.getShort("member.access").shortValue();
    
    return (access&JVM_ACC_STATIC)==JVM_ACC_STATIC;
  }
  
  public String toString() {
    return "ObjectField: " + signature + ", " + name;
  }


  
  
}
