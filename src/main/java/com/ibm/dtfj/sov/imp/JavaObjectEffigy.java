/*
 * Presents one Java heap object through SovJavaObject, forwarding to a JavaObjectProxy. Nearly
 * every accessor fetches its answer from the proxy on first use and keeps it. Strings and wrapped
 * objects use null as the not-yet-fetched marker, while primitives pair a value field with an
 * isSet flag. The ID pointer and the object's class are wrapped through Effigy.create with the
 * shared context and its platform name. arraycopy and getSections go straight to the proxy on
 * every call. Equality and hash codes both come from the proxy, so two effigies over equal proxies
 * compare equal.
 */
package com.ibm.dtfj.sov.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.ImagePointer;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.java.JavaClass;
import com.ibm.dtfj.java.sov.SovJavaObject;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.StructuredDataLocator;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;

import java.util.Iterator;

public abstract class JavaObjectEffigy extends Effigy
    implements SovJavaObject
{
    public final static String ProxyClassName = 
        "com.ibm.dtfj.sov.java.JavaObjectProxy";

    protected JavaObjectProxy myproxy;
    public JavaObjectProxy getProxy() {
        return myproxy;
    }

    public JavaObjectEffigy(JavaObjectProxy _proxy,
                               AddressSpaceProxy _context)
    {
        super( _context );
        this.myproxy = _proxy;

        // Construction fails on a null proxy, since every accessor dereferences myproxy; by this
        // point the superclass has already been given the context.
        if ( this.myproxy == null ) {
            throw new NullPointerException(
                "JavaObjectEffigy Constructor: proxy is null." );
        }
    }

    public int hashCode() {
        return this.myproxy.hashCode();
    }

    /**
     * Comparing the two proxies keeps equals consistent with hashCode, which also comes from the
     * proxy; anything that is not a JavaObjectEffigy, including null, is unequal.
     */
    public boolean equals(Object obj) {
        return obj instanceof JavaObjectEffigy
            && this.myproxy.equals( ((JavaObjectEffigy)obj).myproxy );
    }

    protected StructuredDataLocator MyDataLocator = null;

    /**
     * Passes all four arguments straight to the proxy and caches nothing, so each call reaches the
     * proxy again.
     */
    public void arraycopy( int srcStart, Object dest,
                           int dstStart, int length ) 
        throws MemoryAccessException, CorruptDataException
     {
        this.myproxy.arraycopy( srcStart,
            dest, dstStart, length );
        return;

    } 

    // Values fetched from the proxy are cached after the first call.
    private int myArraySize;
    /**
     * Each primitive below pairs its cached value with an isSet flag because 0 and false are valid
     * answers; for example, an empty array has size 0, which a zero check would keep refetching.
     */
    private boolean isSetArraySize = false;
    public int getArraySize(  ) 
        throws CorruptDataException
     {
        // The flag is set only after the proxy returns, so a CorruptDataException leaves nothing
        // cached and the next call asks again.
        if ( !isSetArraySize ) {
            this.myArraySize =
                this.myproxy.getArraySize(  ) ;

            isSetArraySize = true;
        }
        return this.myArraySize;

    } 

    private long myHashcode;
    private boolean isSetHashcode = false;
    /**
     * getHashcode and getPersistentHashcode are cached separately; a DataUnavailable thrown by
     * either one is not cached, so later calls retry.
     */
    public long getHashcode(  ) 
        throws DataUnavailable, CorruptDataException
     {
        if ( !isSetHashcode ) {
            this.myHashcode =
                this.myproxy.getHashcode(  ) ;

            isSetHashcode = true;
        }
        return this.myHashcode;

    } 

    private ImagePointerEffigy myID = null;
    public ImagePointer getID(  ) 
     {
        if ( this.myID == null ) {
            // Wrapped once and kept; Effigy.create receives the effigy type name, the proxy's
            // pointer, the shared context and that context's platform name.
            this.myID = (ImagePointerEffigy)
                Effigy.create(
                    "ImagePointerEffigy", 
                    this.myproxy.getID(  ),
                    this.context, this.context.getPlatformName() );

        }
        return this.myID;

    } 

    private JavaClassEffigy myJavaClass = null;
    public JavaClass getJavaClass(  ) 
        throws CorruptDataException
     {
        if ( this.myJavaClass == null ) {
            this.myJavaClass = (JavaClassEffigy)
                Effigy.create(
                    "JavaClassEffigy", 
                    this.myproxy.getJavaClass(  ),
                    this.context, this.context.getPlatformName() );

        }
        return this.myJavaClass;

    } 

    private long myPersistentHashcode;
    private boolean isSetPersistentHashcode = false;
    public long getPersistentHashcode(  ) 
        throws DataUnavailable, CorruptDataException
     {
        if ( !isSetPersistentHashcode ) {
            this.myPersistentHashcode =
                this.myproxy.getPersistentHashcode(  ) ;

            isSetPersistentHashcode = true;
        }
        return this.myPersistentHashcode;

    } 

    /**
     * Not cached: each call returns the proxy's iterator as is, not wrapped in an
     * EffigyProxyIterator.
     */
    public Iterator getSections(  ) 
     {
            return this.myproxy.getSections(  );

    } 

    private long mySize;
    private boolean isSetSize = false;
    public long getSize(  ) 
     {
        if ( !isSetSize ) {
            this.mySize =
                this.myproxy.getSize(  ) ;

            isSetSize = true;
        }
        return this.mySize;

    } 

    private boolean myisArray;
    private boolean isSetisArray = false;
    public boolean isArray(  ) 
        throws CorruptDataException
     {
        if ( !isSetisArray ) {
            this.myisArray =
                this.myproxy.isArray(  ) ;

            isSetisArray = true;
        }
        return this.myisArray;

    } 

    private String myHeapAttributes = null;
    /**
     * String results use null as the unset marker, so a null from the proxy is fetched again each
     * time.
     */
    public String getHeapAttributes(  ) 
        throws CorruptDataException
     {
        if ( this.myHeapAttributes == null ) {
            this.myHeapAttributes =
                this.myproxy.getHeapAttributes(  ) ;

        }
        return this.myHeapAttributes;

    } 

    private boolean myisPinned;
    private boolean isSetisPinned = false;
    /**
     * The heap and lock flags from here on follow the same pattern, each with its own isSet flag,
     * so reading one never fetches another.
     */
    public boolean isPinned(  ) 
     {
        if ( !isSetisPinned ) {
            this.myisPinned =
                this.myproxy.isPinned(  ) ;

            isSetisPinned = true;
        }
        return this.myisPinned;

    } 

    private boolean myisDosed;
    private boolean isSetisDosed = false;
    public boolean isDosed(  ) 
     {
        if ( !isSetisDosed ) {
            this.myisDosed =
                this.myproxy.isDosed(  ) ;

            isSetisDosed = true;
        }
        return this.myisDosed;

    } 

    private boolean myisSwapped;
    private boolean isSetisSwapped = false;
    public boolean isSwapped(  ) 
     {
        if ( !isSetisSwapped ) {
            this.myisSwapped =
                this.myproxy.isSwapped(  ) ;

            isSetisSwapped = true;
        }
        return this.myisSwapped;

    } 

    private boolean myisHashed;
    private boolean isSetisHashed = false;
    public boolean isHashed(  ) 
     {
        if ( !isSetisHashed ) {
            this.myisHashed =
                this.myproxy.isHashed(  ) ;

            isSetisHashed = true;
        }
        return this.myisHashed;

    } 

    private boolean myisMoved;
    private boolean isSetisMoved = false;
    public boolean isMoved(  ) 
     {
        if ( !isSetisMoved ) {
            this.myisMoved =
                this.myproxy.isMoved(  ) ;

            isSetisMoved = true;
        }
        return this.myisMoved;

    } 

    private boolean myisMarked;
    private boolean isSetisMarked = false;
    public boolean isMarked(  ) 
        throws CorruptDataException
     {
        if ( !isSetisMarked ) {
            this.myisMarked =
                this.myproxy.isMarked(  ) ;

            isSetisMarked = true;
        }
        return this.myisMarked;

    } 

    private String myLockAttributes = null;
    public String getLockAttributes(  ) 
     {
        if ( this.myLockAttributes == null ) {
            this.myLockAttributes =
                this.myproxy.getLockAttributes(  ) ;

        }
        return this.myLockAttributes;

    } 

    private boolean myisFlatLocked;
    private boolean isSetisFlatLocked = false;
    /**
     * isFlatLocked, isContendedFor and isInflatedLocked are each cached independently once read;
     * none of them is derived from getLockAttributes.
     */
    public boolean isFlatLocked(  ) 
     {
        if ( !isSetisFlatLocked ) {
            this.myisFlatLocked =
                this.myproxy.isFlatLocked(  ) ;

            isSetisFlatLocked = true;
        }
        return this.myisFlatLocked;

    } 

    private boolean myisContendedFor;
    private boolean isSetisContendedFor = false;
    public boolean isContendedFor(  ) 
     {
        if ( !isSetisContendedFor ) {
            this.myisContendedFor =
                this.myproxy.isContendedFor(  ) ;

            isSetisContendedFor = true;
        }
        return this.myisContendedFor;

    } 

    private boolean myisInflatedLocked;
    private boolean isSetisInflatedLocked = false;
    public boolean isInflatedLocked(  ) 
     {
        if ( !isSetisInflatedLocked ) {
            this.myisInflatedLocked =
                this.myproxy.isInflatedLocked(  ) ;

            isSetisInflatedLocked = true;
        }
        return this.myisInflatedLocked;

    } 

}
