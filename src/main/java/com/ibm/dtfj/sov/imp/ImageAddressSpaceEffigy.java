/*
 * Presents an image address space through the ImageAddressSpace interface by forwarding each call
 * to an AddressSpaceProxy. Process and section iterators come straight from the proxy. The current
 * process is fetched once and kept. Pointers are built fresh on every call by Effigy.create, which
 * is given the shared context's platform name.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.ImageAddressSpace;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.ImageProcess;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;

import java.util.Iterator;

public abstract class ImageAddressSpaceEffigy extends Effigy
    implements ImageAddressSpace
{
    /**
     * Fully qualified name of the proxy type this effigy wraps, matching the type of myproxy.
     */
    public final static String ProxyClassName = 
        "com.ibm.dtfj.sov.image.AddressSpaceProxy";

    protected AddressSpaceProxy myproxy;
    public AddressSpaceProxy getProxy() {
        return myproxy;
    }

    public ImageAddressSpaceEffigy(AddressSpaceProxy _proxy,
                               AddressSpaceProxy _context)
    {
        super( _proxy );
        this.myproxy = _proxy;

        // The superclass constructor runs before this check, so it has already received the proxy
        // even when that proxy is null; the exception then stops construction.
        if ( this.myproxy == null ) {
            throw new NullPointerException(
                "ImageAddressSpaceEffigy Constructor: proxy is null." );
        }
    }

    public int hashCode() {
        return this.myproxy.hashCode();
    }

    public boolean equals(Object obj) {
        return this.myproxy.equals(obj);
    }

    protected StructuredDataLocator MyDataLocator = null;

    public Iterator getProcesses(  ) 
     {
        return this.myproxy.getProcesses(  );
    } 

    private ImageProcess myCurrentProcess = null;
    public ImageProcess getCurrentProcess(  ) 
     {
        // A null answer from the proxy is not remembered, so the proxy is asked again on the next
        // call.
        if ( this.myCurrentProcess == null ) {
            this.myCurrentProcess =
                this.myproxy.getCurrentProcess(  ) ;

        }
        return this.myCurrentProcess;

    } 
    public ImagePointer getPointer( long address ) 
     {
        return (ImagePointerEffigy)
            Effigy.create( "ImagePointerEffigy", 
                this.myproxy.getPointer( address ),
                this.context, this.context.getPlatformName() );
    } 

    public Iterator getImageSections(  ) 
     {
        return this.myproxy.getImageSections(  );
    } 

}
