/*
 * Declares the read-only view of one Java class found in a memory image: its identity pointer,
 * name, superclass, loader, modifiers and array component type, plus iterators over its declared
 * methods, fields, interfaces and constant pool references.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.ImagePointerProxy;

import java.util.Iterator;

public interface JavaClassProxy {
	public ImagePointerProxy getID();

	public String getName() throws CorruptDataException;

	public JavaClassProxy getSuperclass() throws CorruptDataException;

	public JavaClassLoaderProxy getClassLoader() throws CorruptDataException;

	public JavaClassProxy getComponentType() throws IllegalArgumentException, CorruptDataException;

	public Iterator getDeclaredMethods();

	public Iterator getInterfaces();

	public boolean isArray() throws CorruptDataException;

	public Iterator getConstantPoolReferences();

	public JavaObjectProxy getObject() throws CorruptDataException;

	public Iterator getDeclaredFields();

	public int getModifiers() throws CorruptDataException;

}
