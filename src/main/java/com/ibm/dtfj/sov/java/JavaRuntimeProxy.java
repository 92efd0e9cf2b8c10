/*
 * Declares the view of one Java runtime in a memory image, reached through an address space. It
 * offers iterators over heaps, compiled methods, monitors, threads and class loaders, answers
 * heap-chunk queries by address, and exposes trace data and the VM init arguments.
 * setProcessAndJVM binds it to a process and a VM address.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;

import java.util.Iterator;

public interface JavaRuntimeProxy {

	Iterator getHeaps();

	Iterator getCompiledMethods();

	boolean isLiveChunk(long address) throws CorruptDataException;

	boolean isMarkedChunk(long address) throws CorruptDataException;

	boolean isTraceEnabled();

	byte[] getTraceHeader() throws MemoryAccessException;

	Object getTraceBuffer(String threadName, boolean isMetadataHeader) throws CorruptDataException;

	Iterator getMonitors();

	Iterator getThreads();

	ImagePointerProxy getJavaVM() throws CorruptDataException;

	String getVersion() throws CorruptDataException;

	void setProcessAndJVM(ImageProcessProxy processProxy, long jvmAddress);

	int hashCode();

	boolean equals(Object object);

	DataObject getMyObject();

	Iterator getJavaClassLoaders();

	public JavaVMInitArgsProxy getJavaVMInitArgs() throws DataUnavailable, CorruptDataException;
}
