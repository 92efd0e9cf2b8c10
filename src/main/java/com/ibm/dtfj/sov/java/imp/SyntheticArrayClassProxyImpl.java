package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.imp.JavaClassEffigy;
import com.ibm.dtfj.sov.java.JavaClassLoaderProxy;
import com.ibm.dtfj.sov.java.JavaClassProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;

import java.util.Iterator;

/**
 * Used to represent a synthetic Java array class.
 */
public class SyntheticArrayClassProxyImpl implements JavaClassProxy
{

  private String myName;
  private JavaClassProxy myComponentType;
  JavaClassProxy mySuperClass;

  public SyntheticArrayClassProxyImpl(String name, JavaClassProxy clazz, AddressSpaceProxy context) throws CorruptDataException
  {
    myName = name;
    myComponentType = clazz;
    // Resolved once, at construction, through the component type's class loader.
    this.mySuperClass=clazz.getClassLoader().findClass("java/lang/Object");
  }

  /**
   * @return the name of the class
   */
  public String getName() throws CorruptDataException
  {
    return myName;
  }

  /**
   * @return the component type for an array class, or null
   * if the class is not an array class.
   */
  public JavaClassProxy getComponentType()
  {
    return myComponentType;
  }

  /**
   * @return an Iterator over the interfaces that this class implements,
   * as JavaClass proxies
   */
  public Iterator getInterfaces()
  {
    return new NullIterator();
  }

  /**
   * @return id of class or null
   */
  public ImagePointerProxy getID()
  {
    return null;
  }

  /**
   * @return an Iterator over the declared member fields
   */
  public Iterator getDeclaredFields()
  {
    return new NullIterator();
  }

  /**
   * @return an Iterator over the declared member methods, 
   * including constructors
   */
  public Iterator getDeclaredMethods() {
    return new NullIterator();   
  }

  /**
   * Iterate over the pointers out from the constant pool
   * for this Class object.  These may be Java objects,
   * methods, strings etc.
   * @return an Iterator over the constant pool pointer
   * references, as JavaReference objects
   */
  public Iterator getConstantPoolReferences()
  {
    return new NullIterator();
  }

  /**
   * @return true if the class is an array class
   */
  public boolean isArray()
  {
    return true;
  }

  /**
   * Not used for non-standard classes like this
   * @return null
   */
  public JavaObjectProxy getObject()
  {
    return null;
  }

  /**
   * @return the JavaClass object for the superclass, which for arrays is Object.
   */
  public JavaClassProxy getSuperclass()
  {
    return mySuperClass;
  }

  public int getModifiers() throws CorruptDataException
  {
    // Always final and abstract, and public only when the component type is. For example,
    // component 0x0001 gives 0x0411 and component 0x0000 gives 0x0410.
    return 0x0010 /*ACC_FINAL*/
    | 0x0400 | /*ACC_ABSTRACT */
    (myComponentType.getModifiers() & 0x01); /*component type modifiers & ACC_PUBLIC */
  }

  /**
   * @return the java.lang.ClassLoader object corresponding to the loader of this class; 
   * if this class was loaded by the bootstrap loader, this call will return either null 
   * or a system-level representation of the bootstrap loader, implementing the ClassLoader
   * interface; this should not be returned for comparison with other class loader objects
   */
  public JavaClassLoaderProxy getClassLoader() throws CorruptDataException {
    return null;
  }

  public int hashCode() {
    // Reverses the byte order of the component type's hash, e.g. 0x11223344 becomes 0x22114433
    // after step 1 and 0x44332211 after step 2. Equal component types therefore give equal hashes,
    // which matches equals.
    int reverseHash=myComponentType.hashCode();
    /* step 1: swap the bytes within each 16 bit atom of hash */
    int reverseHash1 = (reverseHash & 0x00ff00ff) << 8 | (reverseHash & 0xff00ff00) >>> 8;
    /* step 2: swap the two 16 bit atoms of hash */
    return (reverseHash1 >>> 16) | (reverseHash1 << 16);
  }

  /**
   * Equal when the component types are equal, whether the argument is a bare instance or one
   * wrapped in a JavaClassEffigy. The name is not compared.
   */
  public boolean equals(Object obj) {
    boolean result=false;
    if (obj instanceof JavaClassEffigy) {
      Object proxy=((JavaClassEffigy)obj).getProxy();
      if (proxy instanceof SyntheticArrayClassProxyImpl) {
        result=((SyntheticArrayClassProxyImpl)proxy).getComponentType().equals(myComponentType);
      }
    } else if (obj instanceof SyntheticArrayClassProxyImpl) {
      result=((SyntheticArrayClassProxyImpl)obj).getComponentType().equals(myComponentType);
    }
    return result;    
  }
}
