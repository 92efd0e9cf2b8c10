package com.ibm.dtfj.sov.sdffReader;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.DataUnavailable;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.Effigy;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.image.EnvVarProxy;
import com.ibm.dtfj.sov.image.ImageModuleProxy;
import com.ibm.dtfj.sov.image.ImageProcessProxy;
import com.ibm.dtfj.sov.image.ImageSectionImpl;
import com.ibm.dtfj.sov.image.ImageThreadProxy;
import com.ibm.dtfj.sov.imp.JavaRuntimeEffigy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;
import com.ibm.dtfj.sov.java.Ras;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;
import com.ibm.dtfj.sov.java.imp.JavaThreadProxyImpl;
import com.ibm.dtfj.sov.utils.ErrorLog;
import com.ibm.dtfj.sov.utils.FileSearcher;
import com.ibm.dtfj.sov.utils.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class SDFFProcess implements ImageProcessProxy {

	/**
	 * Each new process registers itself under its address space, so a later process built for the
	 * same context replaces the earlier entry.
	 */
	private static HashMap processByAddressSpace = new HashMap();
	private AddressSpaceProxy context;

	/**
	 * The unique ID of the process that the Java VM is running in. This is not
	 * necessarily a simple unique integer (although it should be).
	 * 
	 */
	long id;

	/**
	 * Number of threads.
	 * 
	 * */
	long numThreads;

	/**
	 * The crashing thread.
	 * 
	 * */
	long currentThread;

	/**
	 * The Signal that is being thrown.
	 */
	private long signalNumber;

	String signalName;
	String signalNameException = null;

	/**
	 * The command line used to launch the process
	 */
	String commandLine = null;

	/**
	 * Any arbitrary metadata about the Java VM (this will be specific to the
	 * platform)
	 */
	String envMetaData;
	boolean hasJavaThreads;
	boolean populatedJavaThreads = false;
	private long jvm = -1;

	Vector threads = new Vector(); /* all threads */
	Vector javaThreads = new Vector(); /* all Java threads */
	Vector libraries = new Vector(); /* all libraries */
	HashMap execenv_and_threads = new HashMap(); /* Map EE addresses to threads */
	JavaRuntimeEffigy javaVM = null; /* lazy create only when requested */

	Properties envVars = null;
	Iterator envVarsIterator = null;

	private int java_version_size;
	private byte[] java_version;

	private int jhd_size;
	private byte[] java_home_dir;

	private int jdd_size;
	private byte[] java_dll_dir;

	private int classpath_size;
	private byte[] classpath;

	/**
	 * Returns null when the field was never filled. "ASCII" names a charset every Java platform
	 * must support, so the catch branch's marker string should not appear in practice.
	 */
	public String javaHomeDir() {
		String retString = null;
		if (null != java_home_dir) {
			try {
				retString = new String(java_home_dir, "ASCII");
			} catch (UnsupportedEncodingException e) {
				retString = " !!! Encoding exception caught !!!";
			}
		}
		return retString;
	}

	public String javaDllDir() {
		String retString = null;
		if (null != java_dll_dir) {
			try {
				retString = new String(java_dll_dir, "ASCII");
			} catch (UnsupportedEncodingException e) {
				retString = " !!! Encoding exception caught !!!";
			}
		}
		return retString;
	}

	public String javaVersion() {
		String retString = null;
		if (null != java_version) {
			try {
				retString = new String(java_version, "ASCII");
			} catch (UnsupportedEncodingException e) {
				retString = " !!! Encoding exception caught !!!";
			}
		}
		return retString;
	}

	public String classPath() {
		String retString = null;
		if (null != classpath) {
			try {
				retString = new String(classpath, "ASCII");
			} catch (UnsupportedEncodingException e) {
				retString = " !!! Encoding exception caught !!!";
			}
		}
		return retString;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Process id " + id + "\n");
		sb.append("commandLine " + getCommandLine() + "\n");
		sb.append("Signal " + signalName + "(" + signalNumber + ")\n");
		sb.append("ThreadCount " + numThreads + "\n");

		sb.append("CurrentThread " + currentThread + "("
				+ Long.toHexString(currentThread) + ")" + "\n");
		Iterator threadIterator = threads.iterator();
		while (threadIterator.hasNext())
			sb.append(threadIterator.next().toString());

		sb.append("Environment\n");
		sb.append("MetaData: " + envMetaData + "\n");
		sb.append("Java version: " + javaVersion() + "\n");
		sb.append("Java Home: " + javaHomeDir() + "\n");
		sb.append("Java DLL dir: " + javaDllDir() + "\n");
		sb.append("ClassPath : " + classPath() + "\n");

		sb.append("Environment variables :\n");
		Iterator envVarIterator = getEnvVarsIterator();
		while (envVarIterator.hasNext()) {
			sb.append("\t" + envVarIterator.next() + "\n");
		}
		sb.append("Loaded Libraries\n");
		Iterator libraryIterator = libraries.iterator();
		while (libraryIterator.hasNext())
			sb.append("\t" + libraryIterator.next().toString() + "\n");
		return sb.toString();
	}

	public SDFFProcess(long offset, long length, RandomAccessFile sdffRaf,
			AddressSpaceProxy context, SDFFDump theDump) throws IOException {
		// The caller must leave the file positioned at the start of this process block, since the
		// fixed header is read sequentially from the current position. Afterwards, the offset and
		// length bound the searches for the env, loaded-library and thread eyecatchers.
		processByAddressSpace.put(context, this);
		byte[] envEye;
		byte[] envLoaded;
		byte[] signal_Name = new byte[8];
		byte[] command_line = new byte[256];
		this.context = context;
		// Fixed header layout: four longs (id, thread count, current thread, signal), 8 bytes of
		// signal name, then 256 bytes of command line.
		id = sdffRaf.readLong();
		numThreads = sdffRaf.readLong();
		currentThread = sdffRaf.readLong();
		signalNumber = sdffRaf.readLong();
		sdffRaf.readFully(signal_Name);
		try {
			// All 8 bytes are decoded, so a shorter name keeps its trailing padding bytes in the
			// string.
			signalName = new String(signal_Name, "ASCII");
		} catch (UnsupportedEncodingException e1) {
			signalNameException = e1.toString();
		}
		sdffRaf.readFully(command_line);
		// This is the end of the fixed header

		sdffRaf.readLong(); // skip the next field

		// Now we check the list of Sections and find out which section, if any,
		// we should traverse in order to find the requested data

		long processOffset = offset;
		long processLength = length;
		hasJavaThreads = false; // Assume

		// Get me the EnvData

		envEye = SdffConstants.SEGMENT_Eye_SdffEnvData.getBytes();
		long whereToEndSearch = processOffset + processLength;
		long envOffset = processOffset;

		Trace.writeToTrace("Looking for EnvData eyecatcher...");
		envOffset = FileSearcher.findNextInFile(sdffRaf, envEye, envOffset,
				whereToEndSearch, 1);
		Trace
				.writeToTrace("... returned offset is x"
						+ Long.toHexString(envOffset));

		// Get me all the libraries loaded

		envLoaded = SdffConstants.SEGMENT_Eye_SdffLoaded.getBytes();
		whereToEndSearch = processOffset + processLength;
		long loadedOffset = processOffset;

		Trace.writeToTrace("Looking for Loaded eyecatcher...");
		loadedOffset = FileSearcher.findNextInFile(sdffRaf, envLoaded, loadedOffset,
				whereToEndSearch, 1);
		Trace.writeToTrace("... returned offset is x"
				+ Long.toHexString(loadedOffset));
		if (-1 != loadedOffset) {
			loadLibraries((loadedOffset - 8), sdffRaf);
		}
		// Now find all the threads that are a part of this system (ie
		// pid/thread_id)
		whereToEndSearch = (processOffset + processLength);
		int threadCount = 0;
		SDFFThread t;
		byte[] eyeCatcher = SdffConstants.SEGMENT_Eye_SdffThread.getBytes();
		long x = processOffset;
		try {
			while (x != -1) {
				Trace.writeToTrace("  Looking for Thread eyecatcher...");
				x = FileSearcher.findNextInFile(sdffRaf, eyeCatcher, x,
						whereToEndSearch, 1);
				Trace.writeToTrace("  ... returned offset is x"
						+ Long.toHexString(x));

				if (x != -1) {
					threadCount++;

					// Go back to hit length at beginning of block
					t = new SDFFThread((x - 8), sdffRaf, context, theDump);

					threads.add(t);
					// search for Java threads
					if (t.getIsJava()) {
						if (!hasJavaThreads) {
							hasJavaThreads = true;
						}
					}

					// Re-read the block length, because the SDFFThread constructor may have moved
					// the file pointer.
					sdffRaf.seek(x - 8);
					long blockLength = sdffRaf.readLong();
					// A zero or negative length would leave x unchanged or move it backwards, so
					// the search would loop forever.
					if (blockLength <= 0) {
						throw new IOException("Invalid SDFFThread block length "
								+ blockLength + " at offset x"
								+ Long.toHexString(x - 8));
					}
					x = x + blockLength; // Move offset on by entire block length
				}
			}
		} catch (IOException e) {
			// Threads already read are kept, and the failure is recorded as a CorruptDataImpl
			// entry at the end of the list.
			threads.add(new CorruptDataImpl(
					"IOException while reading SDFFThreads: " + e));
		}
	}

	/**
	 * Subsection layout: an 8-byte length, 8 bytes of type/content, module entries, optional
	 * metadata, and a final long holding the metadata length (-1 when there is none). Failures are
	 * logged and any modules loaded up to that point are kept.
	 */
	private void loadLibraries(long offset_in_file, RandomAccessFile raf) {
		try {
			raf.seek(offset_in_file);

			long length = raf.readLong();
			Trace.writeToTrace("\tOffest of loaded subsection is "
					+ offset_in_file + " :  length=" + length);

			// There is some metadata on the end

			raf.seek(offset_in_file + length - 8); // metadata length
			long metadata_offset = raf.readLong(); // pick up the metadata
			if (-1 != metadata_offset) {
				// Bounding the metadata length before allocating keeps a corrupt value from
				// causing a huge or negative array size.
				if (metadata_offset < 0 || metadata_offset > length - 8
						|| metadata_offset > raf.length()) {
					throw new IOException("Invalid metadata length "
							+ metadata_offset + " in loaded subsection");
				}
				byte[] dummy = new byte[(int) metadata_offset];
				// rewind to the start of the metadata
				raf.seek(offset_in_file + length - 8 - metadata_offset);
				raf.read(dummy); // drop the metadata
			}
			// Work out the data portion
			// (ie 8 at the beginning, 8 at the end, and the 8 weve read for the
			// metadata offset)
			long real_data_length = length - 8 - 8 - 8;

			if (real_data_length > 0) {
				// 8 for height of section, 8 for type/content
				// so now points at either the NULL or Eyecatcher
				raf.seek(offset_in_file + 16);
				boolean bDone = false;
				boolean bFormatError = false;
				// Each entry is address, size, name length (all longs), then the name padded to 8
				// bytes. Any Exception or Error, including out-of-memory, ends the loop, but the
				// modules already added stay.
				while (!bDone && !bFormatError) {
					try {
						long modAddr = raf.readLong();
						long modSize = raf.readLong();
						long modnameLength = raf.readLong();
						// The name length may not exceed the bytes left in the file, which limits
						// the allocation below.
						if (modnameLength > raf.length() - raf.getFilePointer()) {
							throw new IOException("Invalid module name length "
									+ modnameLength);
						}
						int modnameSize = (int) modnameLength;
						String modName = "";
						if (modnameSize > 0) {
							byte[] baName = new byte[modnameSize];
							raf.read(baName);
							modName = new String(baName, "ASCII");
						}
						Vector sectionVec = new Vector();
						sectionVec.add(new ImageSectionImpl(context, modAddr,
								modSize, "unknown", false, false, false, false));
						libraries
								.add(new ImageModuleProxy(modName, sectionVec));
						// Skip padding up to the next 8-byte boundary
						int nameRemainder = (modnameSize % 8);
						if (nameRemainder > 0) {
							byte[] baPadding = new byte[8 - nameRemainder];
							raf.read(baPadding);
						}
						// Ending the loop depends only on the file position, so the last entry
						// must end at or beyond the data end.
						if (raf.getFilePointer() >= offset_in_file
								+ real_data_length + 16) {
							bDone = true;
						}
					} catch (Exception e) {
						ErrorLog
								.output("Exception in SDFFProcess.loadLibraries() (format error whilst loading module names/addresses)");
						String s = e.getMessage();
						if (null != s)
							System.out.println(s);
						e.printStackTrace(System.out);
						bFormatError = true; // Give up!
						bDone = true;
					} catch (Error err) {
						ErrorLog
								.output("Error in SDFFProcess.loadLibraries() (format error whilst loading module names/addresses)");
						String s = err.getMessage();
						if (null != s)
							System.out.println(s);
						err.printStackTrace(System.out);
						bFormatError = true; // Give up!
						bDone = true;
					}
				}
			}
		} catch (IOException e) {
			ErrorLog.output("IOException in SDFFProcess.loadLibraries()");
			String s = e.getMessage();
			if (null != s)
				System.out.println(s);
			e.printStackTrace(System.out);
		}
	}

	public String getID() {
		return Long.toString(id);
	}

	public Iterator getThreads() {
		return threads.iterator();
	}

	public boolean isJava() {
		return hasJavaThreads;
	}

	public byte[] getMetaData() {
		return null;
	}

	public String getSignalName() throws DataUnavailable {
		if (signalNameException != null) {
			throw new DataUnavailable(signalNameException);
		}
		return signalName;
	}

	public ImageThreadProxy getCurrentThread() throws CorruptDataException {
		// -1 in the header means there is no current thread.
		if (currentThread == -1)
			return null;
		ImageThreadProxy retThread;
		for (int i = 0; i < threads.size(); i++) {
			if (!(threads.get(i) instanceof ImageThreadProxy))
				continue; // corrupt data entry
			retThread = (ImageThreadProxy) threads.get(i);
			// Thread IDs are compared as bare lowercase hex, e.g. 0x1a2b is matched as "1a2b".
			if (retThread.getID().equals(Long.toHexString(currentThread)))
				return retThread;
		}
		return null;
	}

	Vector envVarsVector = null;

	private Iterator getEnvVarsIterator() {
		// The cached list is rebuilt whenever envVars is null, so an earlier failed load is
		// retried on the next call.
		if (envVars == null || envVarsVector == null) {
			envVarsVector = new Vector();
			try {
				Iterator envIterator = getEnvironment().entrySet().iterator();
				while (envIterator.hasNext())
					envVarsVector.addElement(new EnvVarProxy(envIterator.next()
							.toString()));
			} catch (CorruptDataException e) {
				envVarsVector.add(e.getCorruptData());
			} catch (DataUnavailable e) {
				envVarsVector.add(new CorruptDataImpl("DataUnavailable Exception: " + e));
			}

		}
		return envVarsVector.iterator();

	}

	public Properties getEnvironment() throws DataUnavailable,
			CorruptDataException {
		if (envVars == null) {
			try {
				loadEnvVars();
			} catch (MemoryAccessException e) {
				// loadEnvVars assigns envVars before reading memory. Resetting it here stops a
				// half-filled set from being cached and lets later calls retry.
				envVars = null;
				CorruptDataException cde = new CorruptDataException(
						new CorruptDataImpl(e.getPointer(), "Error getting envVars "
								+ e.getMessage()));
				cde.initCause(e);
				throw cde;
			}
		}
		return envVars;
	}

	/**
	 * The environment variables correspond to the format of environ; and
	 * consist of an array of pointers (with one pointer for each env var)
	 * terminated by NULL.
	 * 
	 * @throws MemoryAccessException
	 */
	private void loadEnvVars() throws MemoryAccessException {
		envVars = new Properties();
		long envPtr = -1;
		// The env pointer is the fourth word after offset 0x18 in the RAS structure. With 8-byte
		// words it is read at jvmRas + 0x30; with 4-byte words, at jvmRas + 0x24.
		long jvmRasAddress = context.getRas().jvmRas;

		// Read past the three pointers that precede the environment pointer
		jvmRasAddress += 0x18;
		context.readPointer(jvmRasAddress);
		jvmRasAddress += context.getWordLength().size;

		context.readPointer(jvmRasAddress);
		jvmRasAddress += context.getWordLength().size;

		context.readPointer(jvmRasAddress);
		jvmRasAddress += context.getWordLength().size;

		// now at env

		envPtr = context.readPointer(jvmRasAddress);

		Trace.writeToTrace("SDFFProcess.loadEnvVars(): envPtr is 0x"
				+ Long.toHexString(envPtr));
		// We have a pointer to the start of the array of pointers

		while (true) {
			// The array ends at the first zero pointer.
			long envStringPtr = context.readPointer(envPtr);
			if (envStringPtr == 0)
				break;
			String envString = context.readString(envStringPtr);
			int equalsPos = envString.indexOf('=');
			// Each entry is split at its first '='; one with no '=' is skipped. A name that
			// appears twice keeps the last value.
			if (equalsPos >= 0)
				envVars.setProperty(envString.substring(0, equalsPos), envString
						.substring(equalsPos + 1));
			envPtr += context.getWordLength().size;
		}
	}

	public Iterator getLocks() {
		return new Vector().iterator();
	}

	public boolean getIsJava() {
		return hasJavaThreads;
	}

	public String getCommandLine() {
		// "Not Available" is cached as well, so a missing variable is not looked up again.
		if (commandLine == null) {
			commandLine = "Not Available";
			Iterator envVarIterator = getEnvVarsIterator();
			while (envVarIterator.hasNext()) {
				Object next = envVarIterator.next();
				if (!(next instanceof EnvVarProxy))
					continue; // corrupt data entry
				EnvVarProxy envVar = (EnvVarProxy) next;
				if (envVar.getName().equals("IBM_JAVA_COMMAND_LINE"))
					commandLine = envVar.getValue();
			}

		}
		return commandLine;
	}

	public Iterator getLibraries() {
		return libraries.iterator();
	}

	Vector runtimes = null;

	/**
	 * Only the first Java thread that yields a runtime is used. When a thread fails, its corrupt
	 * entry is added and the next Java thread is tried. The runtimes found by the first call are
	 * kept and returned again by later calls.
	 */
	public Iterator getRuntimes() {
		if (runtimes != null) {
			return runtimes.iterator();
		}
		runtimes = new Vector();
		Iterator threadsIterator = getThreads();
		SDFFThread t = null;
		while (threadsIterator.hasNext()) {
			Object next = threadsIterator.next();
			if (!(next instanceof SDFFThread))
				continue; // corrupt data entry
			t = (SDFFThread) next;
			if (t.getIsJava()) {
				try {
					DataObject execEnvDO = new DataObject(null, "execenv",
							context);
					execEnvDO.setAddress(t.getEEAddress());
					jvm = execEnvDO.getReader().getLong("(Long)jvmP");
					// javaVM is assigned only here, and populateVectorOfJavaThreads dereferences
					// it.
					javaVM = (JavaRuntimeEffigy) Effigy.create(
							"JavaRuntimeEffigy",
							context.getPointer(jvm).getAddress(), context,
							context.getPlatformName());
					javaVM.setProcessAndJVM(this, jvm);
					runtimes.add(javaVM);
				} catch (CorruptDataException e) {
					runtimes.add(e.getCorruptData());
					continue;
				} catch (MemoryAccessException e) {
					runtimes.add(new CorruptDataImpl(e.getPointer(), "Error getting Runtimes: "
							+ e.getMessage()));
					continue;
				}
				break;
			}
		}
		return runtimes.iterator();
	}

	public Ras getRas() {
		return context.getRas();
	}

	public int getSignalNumber() {
		// The header value is a long; this cast keeps only its low 32 bits.
		return (int) signalNumber;
	}

	public ImageModuleProxy getExecutable() throws DataUnavailable,
			CorruptDataException {
		throw new DataUnavailable("SDFFProcess.getExecutable() missing executable information.");
	}

	public int getPointerSize() {
		// Word length is in bytes, e.g. 8 bytes gives 64.
		return context.getWordLength().size * 8;
	}

	public Iterator getJavaThreads() {
		// The Java thread list is built once and reused. The EE-address lookup in getJavaThread
		// depends on that same build.
		if (!populatedJavaThreads) {
			if (!hasJavaThreads) {
				return new Vector().iterator();
			} else {
				populateVectorOfJavaThreads();
			}
		}
		return javaThreads.iterator();
	}

	public JavaThreadProxy getJavaThread(Long eeAddress) {
		if (!populatedJavaThreads) {
			if (!hasJavaThreads) {
				return null;
			} else {
				populateVectorOfJavaThreads();
			}
		}
		return (JavaThreadProxy) execenv_and_threads.get(eeAddress);
	}

	/**
	 * getRuntimes must have found a runtime first, otherwise javaVM is still null. Entries are
	 * keyed by a Long EE address, so getJavaThread must be passed a Long.
	 */
	public void populateVectorOfJavaThreads() {
		Iterator thrs = threads.iterator();
		SDFFThread t;
		JavaThreadProxyImpl jt;
		javaThreads = new Vector();
		JavaRuntimeProxyImpl runtime = (JavaRuntimeProxyImpl) javaVM.getProxy();
		while (thrs.hasNext()) {
			Object next = thrs.next();
			if (!(next instanceof SDFFThread))
				continue; // corrupt data entry
			t = (SDFFThread) next;
			if (t.getIsJava()) {
				try {
					jt = new JavaThreadProxyImpl(t, context, runtime);
					javaThreads.add(jt);
					execenv_and_threads.put(new Long(t.getEEAddress()), jt);
				} catch (CorruptDataException e) {
					javaThreads.add(e.getCorruptData());
				}
			}
		}
		populatedJavaThreads = true;
	}
}
