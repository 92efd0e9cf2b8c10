/*
 * Presents the Java runtime found in an image through the JavaRuntime interface. Unlike the
 * sibling effigies it is built from a DataObject. The constructor passes that object and the
 * address-space context to the superclass and asks ProxyFactory for a JavaRuntimeProxy over the
 * same pair. Listings of methods, heaps, monitors, threads and class loaders are wrapped in a new
 * EffigyProxyIterator on each call, while the VM pointer, version strings and init arguments are
 * fetched once and cached. Identity comes from the DataObject, not the proxy.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaRuntime;
import com.ibm.dtfj.java.JavaVMInitArgs;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.EffigyProxyIterator;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;
import com.ibm.dtfj.sov.java.JavaRuntimeProxy;
import com.ibm.dtfj.sov.java.ProxyFactory;

import java.util.Iterator;

public abstract class JavaRuntimeEffigy extends Effigy
    implements JavaRuntime
{
    public final static String ProxyClassName = 
        "com.ibm.dtfj.sov.java.JavaRuntimeProxy";

    /**
     * The data object this runtime was built from; it alone decides hashCode and equals.
     */
    protected DataObject MyDataObject;
    public JavaRuntimeProxy myproxy;
    public JavaRuntimeProxy getProxy() {
        return myproxy;
    }

    public int hashCode() {
        return this.MyDataObject.hashCode();
    }

    /**
     * Two runtimes are equal when their data objects are equal, matching hashCode; objects of
     * other types, and null, are never equal.
     */
    public boolean equals(Object obj) {
        return obj instanceof JavaRuntimeEffigy
            && this.MyDataObject.equals(
                ((JavaRuntimeEffigy)obj).MyDataObject );
    }

    public JavaRuntimeEffigy(DataObject _dobj,
                               AddressSpaceProxy _context)
    {
        super( _dobj, _context );
        this.MyDataObject = _dobj;
        // The factory is asked by proxy type name and given the same data object and context as
        // the superclass, and its result is cast to JavaRuntimeProxy.
        this.myproxy = (JavaRuntimeProxy) 
            ProxyFactory.getProxy( "JavaRuntimeProxy", 
                                   _dobj, _context );

    }

    public Iterator getCompiledMethods(  ) 
     {
            String platform = this.context.getPlatformName();

            return new EffigyProxyIterator(
                "JavaMethodEffigy", this.myproxy.getCompiledMethods(),
                this.context, platform );

    } 

    public Iterator getHeaps(  ) 
     {
            String platform = this.context.getPlatformName();

            return new EffigyProxyIterator(
                "JavaHeapEffigy", this.myproxy.getHeaps(),
                this.context, platform );

    } 

    private ImagePointerEffigy myJavaVM = null;
    public ImagePointer getJavaVM(  ) 
        throws CorruptDataException
     {
        if ( this.myJavaVM == null ) {
            this.myJavaVM = (ImagePointerEffigy)
                Effigy.create(
                    "ImagePointerEffigy", 
                    this.myproxy.getJavaVM(  ),
                    this.context, this.context.getPlatformName() );

        }
        return this.myJavaVM;

    } 

    public Iterator getMonitors(  ) 
     {
            String platform = this.context.getPlatformName();

            return new EffigyProxyIterator(
                "JavaMonitorEffigy", this.myproxy.getMonitors(),
                this.context, platform );

    } 

    public Iterator getThreads(  ) 
     {
            String platform = this.context.getPlatformName();

            return new EffigyProxyIterator(
                "JavaThreadEffigy", this.myproxy.getThreads(),
                this.context, platform );

    } 

    /**
     * Not cached, since the result depends on the buffer name and the formatted flag.
     */
    public Object getTraceBuffer( String bufferName,
                                  boolean formatted ) 
        throws CorruptDataException
     {
            return this.myproxy.getTraceBuffer( bufferName,
                    formatted );

    } 

    /**
     * Only forwards to the proxy; values this effigy has already cached, such as the version or
     * the VM pointer, are kept and not refetched afterwards.
     */
    public void setProcessAndJVM( ImageProcessProxy process,
                                  long jvm )
    {
        this.myproxy.setProcessAndJVM(
            process, jvm );
        return;
    }

    private String myVersion = null;
    public String getVersion(  ) 
        throws CorruptDataException
     {
        // Cached on first success; a null from the proxy or a CorruptDataException leaves the
        // field null, so the next call asks the proxy again.
        if ( this.myVersion == null ) {
            this.myVersion =
                this.myproxy.getVersion(  ) ;

        }
        return this.myVersion;

    } 

    private String myFullVersion = null;
    public String getFullVersion(  ) 
        throws CorruptDataException
     {
        if ( this.myFullVersion == null ) {
            this.myFullVersion =
                this.myproxy.getVersion(  ) ;

        }
        return this.myFullVersion;

    } 

    public Iterator getJavaClassLoaders(  ) 
     {
            String platform = this.context.getPlatformName();

            return new EffigyProxyIterator(
                "JavaClassLoaderEffigy", 
                this.myproxy.getJavaClassLoaders(),
                this.context, platform );

    } 

    private JavaVMInitArgsEffigy myJavaVMInitArgs = null;
    public JavaVMInitArgs getJavaVMInitArgs(  ) 
        throws DataUnavailable, CorruptDataException
     {
        // Cached once wrapped; if the proxy throws DataUnavailable or CorruptDataException,
        // nothing is stored and the next call retries.
        if ( this.myJavaVMInitArgs == null ) {
            this.myJavaVMInitArgs = (JavaVMInitArgsEffigy)
                Effigy.create(
                    "JavaVMInitArgsEffigy", 
                    this.myproxy.getJavaVMInitArgs(  ),
                    this.context, this.context.getPlatformName() );

        }
        return this.myJavaVMInitArgs;

    } 

}
