/*
 * Presents one Java stack frame through the JavaStackFrame interface, backed by a
 * JavaStackFrameProxy. The base pointer and the location are each fetched from the proxy on first
 * use, wrapped by Effigy.create with the shared context and its platform name, and kept for later
 * calls.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.java.JavaLocation;
import com.ibm.dtfj.java.JavaStackFrame;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaStackFrameProxy;

public abstract class JavaStackFrameEffigy extends Effigy
    implements JavaStackFrame
{
    public final static String ProxyClassName = 
        "com.ibm.dtfj.sov.java.JavaStackFrameProxy";

    protected JavaStackFrameProxy myproxy;
    public JavaStackFrameProxy getProxy() {
        return myproxy;
    }

    public JavaStackFrameEffigy(JavaStackFrameProxy _proxy,
                               AddressSpaceProxy _context)
    {
        super( _context );
        this.myproxy = _proxy;

        // A null proxy is refused because both accessors call through myproxy.
        if ( this.myproxy == null ) {
            throw new NullPointerException(
                "JavaStackFrameEffigy Constructor: proxy is null." );
        }
    }

    public int hashCode() {
        return this.myproxy.hashCode();
    }

    public boolean equals(Object obj) {
        return this.myproxy.equals(obj);
    }

    protected StructuredDataLocator MyDataLocator = null;

    private ImagePointerEffigy myBasePointer = null;
    public ImagePointer getBasePointer(  ) 
        throws CorruptDataException
     {
        // If the proxy throws CorruptDataException, the field stays null and the next call retries
        // the fetch and the wrap.
        if ( this.myBasePointer == null ) {
            this.myBasePointer = (ImagePointerEffigy)
                Effigy.create(
                    "ImagePointerEffigy", 
                    this.myproxy.getBasePointer(  ),
                    this.context, this.context.getPlatformName() );

        }
        return this.myBasePointer;

    } 

    private JavaLocationEffigy myLocation = null;
    public JavaLocation getLocation(  ) 
        throws CorruptDataException
     {
        if ( this.myLocation == null ) {
            // The location is wrapped as a JavaLocationEffigy and cached separately from the base
            // pointer, so reading one does not fetch the other.
            this.myLocation = (JavaLocationEffigy)
                Effigy.create(
                    "JavaLocationEffigy", 
                    this.myproxy.getLocation(  ),
                    this.context, this.context.getPlatformName() );

        }
        return this.myLocation;

    } 

}
