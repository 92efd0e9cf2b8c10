/*
 * Reads a Java class out of a memory image by wrapping its class block, a DataObject of the
 * Hjava_lang_Class descriptor, and answering JavaClassProxy queries from named members of that
 * block. Both data-reading constructors build the inner ConstantPool at once, and
 * getComponentType, getInterfaces and getConstantPoolReferences resolve entries through it. The
 * name, ID and object proxy are cached after their first read, and interface names after the first
 * getInterfaces call. Methods that return iterators turn read failures into CorruptDataImpl items
 * inside the iteration, while scalar getters rethrow them as CorruptDataException.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.imp.JavaClassEffigy;
import com.ibm.dtfj.sov.java.JavaClassLoaderProxy;
import com.ibm.dtfj.sov.java.JavaClassProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.Vector;

public class JavaClassProxyImpl implements JavaClassProxy {
	DataObject myDataObject;

	/**
	 * Stays -1 only for an instance built by the no-argument constructor, which also leaves
	 * myDataObject, context and constantPool null.
	 */
	long address = -1;

	AddressSpaceProxy context;

	ConstantPool constantPool;

	/**
	 * Order matters: myDataObject and context must be set before the pool is built, because
	 * ConstantPool's constructor reads both through the enclosing instance.
	 */
	public JavaClassProxyImpl(long address, AddressSpaceProxy context)
			throws CorruptDataException {
		this.address = address;
		myDataObject = new DataObject(null, "Hjava_lang_Class", context);
		myDataObject.setAddress(address);
		this.context = context;
		try {
			constantPool = new ConstantPool();
		} catch (MemoryAccessException e) {
			// The pool reads raise MemoryAccessException, which is rethrown as
			// CorruptDataException carrying the failing pointer.
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(),
					e.getMessage()));
		}
	}

	/**
	 * Reuses an existing class-block DataObject, such as the superclass member read by
	 * getSuperclass, and takes the address from it.
	 */
	public JavaClassProxyImpl(DataObject objectClass_cb, AddressSpaceProxy context)
			throws CorruptDataException {
		myDataObject = objectClass_cb;
		address = myDataObject.getAddress();
		this.context = context;
		try {
			constantPool = new ConstantPool();
		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(),
					e.getMessage()));
		}
	}

	public JavaClassProxyImpl() {
	}

	/**
	 * Return the address of the class block
	 *
	 */
	public long getCBAddress() {
		return address;
	}

	/**
	 * Turns an array descriptor into readable text: each leading '[' adds "Array of ", then the
	 * element code is mapped. For example, "[[I" gives "Array of Array of int", and
	 * "[Ljava/lang/String;" gives "Array of java/lang/String" because the 'L' and the last
	 * character are dropped. Names without '[' or with an unknown code come back unchanged.
	 */
	private String decode(String className) {
		if (className.charAt(0) != '[')
			return className;

		StringBuffer result = new StringBuffer(className.length() + 20);
		int i;
		for (i = 0; className.charAt(i) == '['; i++)
			result.append("Array of ");

		try {

			switch (className.charAt(i)) {
			case 'L':
				i++;
				result.append(className.substring(i, className.length() - 1));
				break;
			case 'B':
				result.append("byte");
				break;
			case 'C':
				result.append("char");
				break;
			case 'D':
				result.append("double");
				break;
			case 'F':
				result.append("float");
				break;
			case 'I':
				result.append("int");
				break;
			case 'J':
				result.append("long");
				break;
			case 'S':
				result.append("short");
				break;
			case 'Z':
				result.append("boolean");
				break;
			default:
				return className;
			}

			return result.toString();
		} catch (Exception e) {
			// An exception inside the switch, such as the inverted substring bounds for "[L",
			// yields the exception text followed by the name.
			return e.toString() + className;
		}
	}

	/**
	 * Decides by the character after the first '[': primitive codes fetch the runtime's primitive
	 * class block, while 'L' or a nested '[' take pool entry 3, which must resolve to a class. For
	 * example, "[I" takes the primitive path, and "[[I" sees '[' and uses the pool. Non-array
	 * classes get IllegalArgumentException.
	 */
	public JavaClassProxy getComponentType() throws IllegalArgumentException,
			CorruptDataException {
		if (isArray()) {
			try {
				char typeChar = getName().charAt(1);
				switch (typeChar) {
				case 'B':
				case 'S':
				case 'I':
				case 'J':
				case 'Z':
				case 'C':
				case 'F':
				case 'D':
				case 'V': {
					// The cast requires the address space's runtime to be a JavaRuntimeProxyImpl.
					long typeChar_CB = ((JavaRuntimeProxyImpl) context.getJavaRuntimeProxy()).getPrimitiveClass(typeChar);
					return new JavaClassProxyImpl(typeChar_CB, context);
				}
				case 'L':
				case '[': {
					// we could have been supplied the class directly
					// it should be in constant pool entry 3
					Object type = constantPool.getConstantPoolEntry(3);
					if (type instanceof JavaClassProxyImpl) {
						return (JavaClassProxyImpl) type;
					}
					throw new CorruptDataException(new CorruptDataImpl(
							"Unable to find class with name "
									+ getName().substring(1)));
				}
				default: {
					throw new CorruptDataException(new CorruptDataImpl(
							"Unable to find class with name " + typeChar));
				}
				}

			} catch (MemoryAccessException e) {
				throw new CorruptDataException(new CorruptDataImpl(e
						.getPointer(), e.getMessage()));
			}

		}
		throw new IllegalArgumentException("JavaClass is not an Array");
	}

	/**
	 * View over the class's constant pool in the image: an array of cp_item_type items at
	 * poolItemAddress, and a separate array of one type byte per entry. The address of that type
	 * array is read from the type member of item 0, which is why index 0 is never treated as a
	 * real entry.
	 */
	class ConstantPool {
		private long poolItemAddress, poolTypeAddress;

		private int cpLength;

		public ConstantPool() throws CorruptDataException,
				MemoryAccessException {
			poolItemAddress = myDataObject.getReader().getlong(
					"obj.(long)constantpool");
			DataObject myTypeDO = new DataObject(null, "cp_item_type", context);
			myTypeDO.setAddress(poolItemAddress);
			poolTypeAddress = myTypeDO.getReader().getlong("(long)type");
			// The count includes unused entry 0, so scans run from 1 to cpLength - 1.
			cpLength = myDataObject.getReader().getshort(
					"obj.(short)constantpool_count");

		}

		final public byte CONSTANT_Utf8 = 1;

		final public byte CONSTANT_Unicode = 2;

		final public byte CONSTANT_Integer = 3;

		final public byte CONSTANT_Float = 4;

		final public byte CONSTANT_Long = 5;

		final public byte CONSTANT_Double = 6;

		final public byte CONSTANT_Class = 7;

		final public byte CONSTANT_String = 8;

		final public byte CONSTANT_Fieldref = 9;

		final public byte CONSTANT_Methodref = 10;

		final public byte CONSTANT_InterfaceMethodref = 11;

		final public byte CONSTANT_NameAndType = 12;

		/**
		 * The high bit marks an entry as resolved, and OR-ing it with a tag gives the resolved
		 * type value. For example, -128 | 7 = -121 for a resolved class, which equals the signed
		 * byte read back.
		 */
		final public byte CONSTANT_POOL_ENTRY_RESOLVED = (byte) -128;

		final public byte CONSTANT_POOL_ENTRY_TYPEMASK = (byte) 127;

		/**
		 * Fixed entry positions in an array class's pool; getComponentType reads entry 3 by
		 * literal value.
		 */
		final public byte CONSTANT_POOL_ARRAY_DEPTH_INDEX = 1,
				CONSTANT_POOL_ARRAY_TYPE_INDEX = 2,
				CONSTANT_POOL_ARRAY_CLASS_INDEX = 3,
				CONSTANT_POOL_ARRAY_CLASSNAME_INDEX = 4,
				CONSTANT_POOL_ARRAY_SUPERNAME_INDEX = 5,
				CONSTANT_POOL_ARRAY_LENGTH = 6;

		public byte getConstantPoolType(int item) throws MemoryAccessException {
			// Entry n's type sits n bytes past poolTypeAddress. The result is narrowed to a signed
			// byte so that resolved tags compare equal to the negative combined constants.
			return (byte) context.readByte(poolTypeAddress + item);
		}

		// This routine attempts to resolve the supplied constant pool entry
		// item to a class,string or object as required.

		Object getConstantPoolEntry(int item) throws MemoryAccessException,
				CorruptDataException {
			// Resolved Utf8 gives a String, a resolved Class gives a new JavaClassProxyImpl, and a
			// resolved String gives a JavaObjectProxyImpl. An unresolved Class or String holds in
			// member i the index of another entry and recurses to it; for example, an unresolved
			// class with i = 12 returns whatever entry 12 resolves to.
			byte type = getConstantPoolType(item);

			DataObject cpItemDO = new DataObject(null, "cp_item_type", context);
			// Item address = base + index × item size; for example, index 3 with 8-byte items lies
			// 24 bytes past the base.
			cpItemDO.setAddress(poolItemAddress + item
					* cpItemDO.getDescriptor().getByteSize());

			if (type == (CONSTANT_POOL_ENTRY_RESOLVED | CONSTANT_Utf8)) {
				return cpItemDO.getReader().getString("utf8String");
			}
			if (type == CONSTANT_Class) {
				return getConstantPoolEntry(cpItemDO.getReader().getint(
						"i"));
			}
			if (type == (CONSTANT_POOL_ENTRY_RESOLVED | CONSTANT_Class)) {

				return new JavaClassProxyImpl(cpItemDO.getReader().getlong(
						"(long)clazz"), context);
			}
			if (type == CONSTANT_String) {
				return getConstantPoolEntry(cpItemDO.getReader().getint(
						"i"));
			}
			if (type == (CONSTANT_POOL_ENTRY_RESOLVED | CONSTANT_String)) {

				return JavaObjectProxyImpl.getInstance(cpItemDO.getReader()
						.getlong("(long)str"), context);
			}

			// Every other tag, including an unresolved Utf8, gives null; getInterfaces records
			// such results as corrupt entries.
			return null;
		}

		public int length() {

			return cpLength;

		}

		/**
		 * Collects only resolved Class and resolved String entries. Classes are reported as their
		 * class object through getObject, and strings as the string object. An entry that fails to
		 * read adds a CorruptDataImpl in its place, and the scan continues.
		 */
		Iterator getConstantPoolReferences() {

			Vector refVec = new Vector(cpLength);

			//
			// Constant pool entries numbered 0 are unused and
			// hence we start from 1
			//
			for (int index = 1; index < cpLength; index++) {
				try {
					int type = getConstantPoolType(index);
					if (type == (CONSTANT_POOL_ENTRY_RESOLVED | CONSTANT_Class)) {
						Object clazz = getConstantPoolEntry(index);
						if (clazz instanceof JavaClassProxyImpl) {
							refVec.add(((JavaClassProxyImpl) clazz).getObject());
						} else {
							refVec.add(clazz);
						}
					}
					if (type == (CONSTANT_POOL_ENTRY_RESOLVED | CONSTANT_String)) {
						Object obj = getConstantPoolEntry(index);
						if (obj instanceof JavaObjectProxyImpl) {
							refVec.add(obj);
						} else {
							refVec.add(obj);
						}
					}
				} catch (CorruptDataException e) {
					refVec.add(e.getCorruptData());
				} catch (MemoryAccessException e) {
					refVec.add(new CorruptDataImpl(e.getPointer(), e
							.getMessage()));
				}
			}
			return refVec.iterator();
		}

	}

	/**
	 * Filled on the first getInterfaces call and reused afterwards, corrupt items included.
	 */
	private Vector interfaceNames = null;

	/**
	 * Each interface is a 2-byte pool index in the implements array. The entry becomes a name: a
	 * String directly, or a class through getName. A failure on one entry adds a CorruptDataImpl
	 * and moves on, while a failure reading the count or the array address leaves a list holding
	 * only that one corrupt item.
	 */
	public Iterator getInterfaces() {
		if (interfaceNames == null) {
			short interfaceCount = 0;
			try {
				//
				// First, count the number of implemented interfaces
				//

				interfaceCount = myDataObject.getReader().getshort(
						"obj.implements_count");

				// If there are none then use an empty list
				//

				if (interfaceCount == 0) {
					interfaceNames = new Vector();
				} else {
					//
					// OK, lets go see about these interfaces!
					//
					interfaceNames = new Vector(interfaceCount);
					//
					// These will be constant pool entries, so we need to
					// resolve them against their respective class
					//

					long implementsAddress = myDataObject.getReader().getlong(
							"obj.(long)implements");

					for (int intface = 0; intface < interfaceCount; intface++) {
						try {
							long indexAddress = implementsAddress + intface * 2; // each entry is a 2-byte index
							int index = context.readShort(indexAddress);
							Object cpEntry = constantPool
									.getConstantPoolEntry(index);
							if (cpEntry instanceof String) {
								interfaceNames.add(cpEntry);
							} else if (cpEntry instanceof JavaClassProxyImpl) {
								interfaceNames
										.add(((JavaClassProxyImpl) cpEntry)
												.getName());
							} else {
								interfaceNames
										.add(new CorruptDataImpl(
												"Encountered invalid constant pool entry"));
							}
						} catch (CorruptDataException e) {
							interfaceNames.add(e.getCorruptData());
						} catch (MemoryAccessException e) {
							interfaceNames.add(new CorruptDataImpl(e
									.getPointer(), e.getMessage()));

						}
					}
				}
			} catch (CorruptDataException e) {
				interfaceNames = new Vector();
				interfaceNames.add(e.getCorruptData());
			} catch (MemoryAccessException e) {
				interfaceNames = new Vector();
				interfaceNames.add(new CorruptDataImpl(e.getPointer(), e
						.getMessage()));

			}

		}
		return interfaceNames.iterator();
	}

	ImagePointerProxy myID = null;

	/**
	 * Points at the class block's address; it is created once and then shared.
	 */
	public ImagePointerProxy getID() {
		if (myID == null) {
			myID = new ImagePointerProxy(myDataObject.getAddress(), context);
		}
		return myID;
	}

	String myName = null;

	/**
	 * Read once and cached; isArray and getComponentType both depend on it.
	 */
	public String getName() throws CorruptDataException {
		if (myName == null) {
			try {
				myName = myDataObject.getReader().getString("obj.name");
			} catch (MemoryAccessException e) {
				throw new CorruptDataException(new CorruptDataImpl(
						e.getPointer(), e.toString()));
			}
		}
		return myName;

	}

	/**
	 * Field blocks lie back to back from obj.fields, and FieldIterator walks obj.fields_count of
	 * them.
	 */
	public Iterator getDeclaredFields() {

		try {
			return new FieldIterator(myDataObject.getMemberAddress("obj.fields"),
					myDataObject.getReader().getshort("obj.fields_count"), context);
		} catch (CorruptDataException e) {
			Vector fields = new Vector();
			fields.add(e.getCorruptData());
			return fields.iterator();
		} catch (MemoryAccessException e) {
			Vector fields = new Vector();
			fields.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
			return fields.iterator();
		}
	}

	public class FieldIterator implements Iterator {
		private AddressSpaceProxy context;

		private int fieldsCount;

		private long address;

		/**
		 * Yields count blocks: a count of 2 gives blocks at fbBlock and at fbBlock plus one
		 * fieldblock size.
		 */
		public FieldIterator(long fbBlock, int count, AddressSpaceProxy context) {
			this.context = context;
			fieldsCount = count;
			address = fbBlock;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#hasNext()
		 */
		public boolean hasNext() {
			return (fieldsCount > 0);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#next()
		 */
		public Object next() {
			if (fieldsCount == 0) {
				throw new NoSuchElementException();
			}
			try {
				long fbAddress = address;
				// The count drops before the reads that can fail, so a failing slot is still
				// consumed and hasNext eventually turns false.
				fieldsCount -= 1;
				address += context.getDescriptor("fieldblock").getByteSize();
				return new JavaFieldProxyImpl(fbAddress, context);
			} catch (CorruptDataException e) {
				return e.getCorruptData();
			} catch (MemoryAccessException e) {
				return new CorruptDataImpl(e.getPointer(), "Error retrieving field");
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#remove()
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Same scheme as getDeclaredFields, using method blocks and obj.methods_count.
	 */
	public Iterator getDeclaredMethods() {
		try {
			return new MethodIterator(myDataObject.getMemberAddress("obj.methods"),
					myDataObject.getReader().getshort("obj.methods_count"), context);
		} catch (CorruptDataException e) {
			Vector methods = new Vector();
			methods.add(e.getCorruptData());
			return methods.iterator();
		} catch (MemoryAccessException e) {
			Vector methods = new Vector();
			methods.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
			return methods.iterator();
		}
	}

	public Iterator getConstantPoolReferences() {
		return constantPool.getConstantPoolReferences();
	}

	/**
	 * Array class names begin with '['; the result depends on the cached name.
	 */
	public boolean isArray() throws CorruptDataException {
		return getName().startsWith("["); //$NON-NLS-1$
	}

	public JavaObjectProxyImpl myJavaObjectProxtImpl = null;

	/**
	 * The class object is looked up at the class block's own address and cached after the first
	 * success.
	 */
	public JavaObjectProxy getObject() throws CorruptDataException {
		if (myJavaObjectProxtImpl == null) {
			try {
				myJavaObjectProxtImpl = JavaObjectProxyImpl.getInstance(
						myDataObject.getAddress(), context);
			} catch (MemoryAccessException e) {
				throw new CorruptDataException(new CorruptDataImpl(e
						.getPointer(), e.getMessage()));
			}
		}
		return myJavaObjectProxtImpl;
	}

	JavaClassProxy mySuperclass = null;

	/**
	 * A zero superclass address gives null. Unlike the other getters, a new proxy is built on each
	 * call, and mySuperclass only holds the latest one.
	 */
	public JavaClassProxy getSuperclass() throws CorruptDataException {

		DataObject superclassDO = new DataObject(myDataObject, "obj.superclass",
				context);
		if (superclassDO.getAddress() == 0)
			mySuperclass = null;
		else
			mySuperclass = new JavaClassProxyImpl(superclassDO, context);
		return mySuperclass;
	}

	public int getModifiers() throws CorruptDataException {
		short myModifiers = 0;
		try {
			myModifiers = myDataObject.getReader().getshort("obj.access");
			return myModifiers;
		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(),
					"Corruption found when getting modifiers for " + getName()));
		}
	}

	/**
	 * Derived from myDataObject, matching equals, which compares data objects and also accepts an
	 * effigy whose proxy wraps an equal one.
	 */
	public int hashCode() {
		return myDataObject.hashCode();
	}

	public boolean equals(Object obj) {
		boolean result = false;
		/* Object is an effigy - compare with the proxy */
		if (obj instanceof JavaClassEffigy) {
			Object proxy = ((JavaClassEffigy) obj).getProxy();
			if (proxy instanceof JavaClassProxyImpl) {
				result = ((JavaClassProxyImpl) proxy).myDataObject
						.equals(myDataObject);
			}
		} else if (obj instanceof JavaClassProxyImpl) {
			result = ((JavaClassProxyImpl) obj).myDataObject
					.equals(myDataObject);
		}
		return result;
	}

	/**
	 * Finds the loader's shadow address. A zero loader in the mirrored data uses the system loader
	 * shadow, read from the Jvm structure at getJavaVM's address. Otherwise it uses the
	 * loaderCachePointer of the ClassLoader object. The runtime then maps that address to a loader
	 * proxy.
	 */
	public JavaClassLoaderProxy getClassLoader() throws CorruptDataException {

		try {
			long classLoaderShadowAddress = 0;
		
			long classLoaderAddress = myDataObject.getReader().getlong("obj.mirrored_data.(long)loader");
			if (classLoaderAddress == 0) {
				long jvmAddress = context.getJavaRuntimeProxy().getJavaVM().getAddress();

				DataObject jvmDO = new DataObject(null, "Jvm", context);
				jvmDO.setAddress(jvmAddress);
				classLoaderShadowAddress = jvmDO.getReader().getlong("facade.cl.(ClData*)dataP.(long)system_loader_shadow");
			} else {
				DataObject cloDO = new DataObject(null, "Hjava_lang_ClassLoader", context);
				cloDO.setAddress(classLoaderAddress);
				classLoaderShadowAddress = cloDO.getReader().getlong("obj.(long)loaderCachePointer");
			}
		
			// On images with 4-byte words only the low 32 bits are kept; for example, a
			// sign-extended 0xFFFFFFFF80001000 becomes 0x80001000.
			if (context.getWordLength().size == 4) {
				classLoaderShadowAddress &= 0xFFFFFFFFL; 
			}
			return ((JavaRuntimeProxyImpl)context.getJavaRuntimeProxy()).findClassLoader(classLoaderShadowAddress);
		} catch (MemoryAccessException e) {
			throw new CorruptDataException(new CorruptDataImpl(e.getPointer(), e.getMessage()));
		}	
	}

	/**
	 * This assumes that the method blocks are in consecutive locations in memory
	 */
	public class MethodIterator implements Iterator {
		private AddressSpaceProxy context;

		private int methodsCount;

		private long address;

		/**
		 * The runtime's compiled-method map, fetched once per iterator and keyed by method block
		 * address as a decimal string.
		 */
		TreeMap compiledMethods = null;

		public MethodIterator(long methodBlock, int count, AddressSpaceProxy context) {
			this.context = context;
			methodsCount = count;
			address = methodBlock;
			compiledMethods = ((JavaRuntimeProxyImpl) context.getJavaRuntimeProxy()).getJITCompiledMethods();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#hasNext()
		 */
		public boolean hasNext() {
			return (methodsCount > 0);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#next()
		 */
		public Object next() {
			if (methodsCount == 0) {
				throw new NoSuchElementException();
			}

			try {
				long methodBlockAddress = address;
				methodsCount -= 1;
				address += context.getDescriptor("methodblock").getByteSize();
				// Prefers the runtime's compiled proxy for this block; for example, block 4096 is
				// looked up under "4096". Otherwise a plain method proxy is built.
				JavaMethodProxyImpl method = (JavaMethodProxyImpl) compiledMethods.get(String.valueOf(methodBlockAddress));
				if (method != null) {
					return method;
				}
				return new JavaMethodProxyImpl(methodBlockAddress, context);
			} catch (CorruptDataException e) {
				return e.getCorruptData();
			} catch (MemoryAccessException e) {
				return new CorruptDataImpl(e.getPointer(), "Error retrieving method");
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#remove()
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

}
