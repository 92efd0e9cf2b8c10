/*
 * Presents a Java class from an image through the JavaClass interface, backed by a JavaClassProxy,
 * with the AddressSpaceProxy context passed to the superclass. Scalar answers such as the name,
 * modifiers and array status are fetched from the proxy once and cached. Related classes, the
 * loader, the ID pointer and the class object are wrapped once by Effigy.create and cached. Field,
 * method and constant-pool listings return a new EffigyProxyIterator on every call, which is given
 * the effigy type name and the context's platform name. Interfaces come back from the proxy
 * unwrapped.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaObject;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaClassProxy;

import java.util.Iterator;

public abstract class JavaClassEffigy extends Effigy
    implements JavaClass
{
    public final static String ProxyClassName = 
        "com.ibm.dtfj.sov.java.JavaClassProxy";

    protected JavaClassProxy myproxy;
    public JavaClassProxy getProxy() {
        return myproxy;
    }

    public JavaClassEffigy(JavaClassProxy _proxy,
                               AddressSpaceProxy _context)
    {
        super( _context );
        this.myproxy = _proxy;

        // A null proxy is rejected because every accessor below calls through myproxy without
        // checking it.
        if ( this.myproxy == null ) {
            throw new NullPointerException(
                "JavaClassEffigy Constructor: proxy is null." );
        }
    }

    public int hashCode() {
        return this.myproxy.hashCode();
    }

    public boolean equals(Object obj) {
        return this.myproxy.equals(obj);
    }

    protected StructuredDataLocator MyDataLocator = null;

    // Values fetched from the proxy are cached after the first call.
    private String myName = null;
    public String getName(  ) 
        throws CorruptDataException
     {
        // Caching keys on null, so if the proxy returns a null name it is fetched again on every
        // call; a CorruptDataException also leaves the cache empty.
        if ( this.myName == null ) {
            this.myName =
                this.myproxy.getName(  ) ;

        }
        return this.myName;

    } 

    private JavaClassLoaderEffigy myClassLoader = null;
    public JavaClassLoader getClassLoader(  ) 
        throws CorruptDataException
     {
        // The proxy's loader is passed to Effigy.create with the effigy type name, the context and
        // its platform name, and the cast result is kept for later calls.
        if ( this.myClassLoader == null ) {
            this.myClassLoader = (JavaClassLoaderEffigy)
                Effigy.create(
                    "JavaClassLoaderEffigy", 
                    this.myproxy.getClassLoader(  ),
                    this.context, this.context.getPlatformName() );

        }
        return this.myClassLoader;

    } 

    private JavaClassEffigy mySuperclass = null;
    public JavaClass getSuperclass(  ) 
        throws CorruptDataException
     {
        if ( this.mySuperclass == null ) {
            this.mySuperclass = (JavaClassEffigy)
                Effigy.create(
                    "JavaClassEffigy", 
                    this.myproxy.getSuperclass(  ),
                    this.context, this.context.getPlatformName() );

        }
        return this.mySuperclass;

    } 

    private int myModifiers;
    /**
     * An int has no null, so a separate flag marks the cached value; a modifiers value of 0 is a
     * real answer and must not be mistaken for unset.
     */
    private boolean isSetModifiers = false;
    public int getModifiers(  ) 
        throws CorruptDataException
     {
        // If the proxy throws, the flag stays false and the next call retries.
        if ( !isSetModifiers ) {
            this.myModifiers =
                this.myproxy.getModifiers(  ) ;

            isSetModifiers = true;
        }
        return this.myModifiers;

    } 

    private boolean myArray;
    private boolean isSetArray = false;
    public boolean isArray(  ) 
        throws CorruptDataException
     {
        if ( !isSetArray ) {
            this.myArray =
                this.myproxy.isArray(  ) ;

            isSetArray = true;
        }
        return this.myArray;

    } 

    private ImagePointerEffigy myID = null;
    public ImagePointer getID(  ) 
     {
        if ( this.myID == null ) {
            this.myID = (ImagePointerEffigy)
                Effigy.create(
                    "ImagePointerEffigy", 
                    this.myproxy.getID(  ),
                    this.context, this.context.getPlatformName() );

        }
        return this.myID;

    } 

    /**
     * Not cached: each call builds a new iterator over a fresh proxy listing and gives it the
     * effigy type name for its elements.
     */
    public Iterator getDeclaredFields(  ) 
     {
        String platform = this.context.getPlatformName();

        return new EffigyProxyIterator(
            "JavaFieldEffigy", this.myproxy.getDeclaredFields(),
            this.context, platform );
    } 

    public Iterator getConstantPoolReferences(  ) 
     {
        String platform = this.context.getPlatformName();

        return new EffigyProxyIterator(
            "JavaObjectEffigy", this.myproxy.getConstantPoolReferences(),
            this.context, platform );
    } 

    private JavaClassEffigy myComponentType = null;
    public JavaClass getComponentType(  ) 
        throws CorruptDataException
     {
        if ( this.myComponentType == null ) {
            this.myComponentType = (JavaClassEffigy)
                Effigy.create(
                    "JavaClassEffigy", 
                    this.myproxy.getComponentType(  ),
                    this.context, this.context.getPlatformName() );

        }
        return this.myComponentType;

    } 

    /**
     * Unlike the other listings, interfaces are returned exactly as the proxy yields them, without
     * an EffigyProxyIterator.
     */
    public Iterator getInterfaces(  ) 
     {
            return this.myproxy.getInterfaces(  );

    } 

    public Iterator getDeclaredMethods(  ) 
     {
        String platform = this.context.getPlatformName();

        return new EffigyProxyIterator(
            "JavaMethodEffigy", this.myproxy.getDeclaredMethods(),
            this.context, platform );
    } 

    private JavaObjectEffigy myObject = null;
    /**
     * The class object is wrapped as a JavaObjectEffigy once and reused on later calls.
     */
    public JavaObject getObject(  ) 
        throws CorruptDataException
     {
        if ( this.myObject == null ) {
            this.myObject = (JavaObjectEffigy)
                Effigy.create(
                    "JavaObjectEffigy", 
                    this.myproxy.getObject(  ),
                    this.context, this.context.getPlatformName() );

        }
        return this.myObject;

    } 

}
