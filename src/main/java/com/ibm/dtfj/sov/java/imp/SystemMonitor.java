package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.java.JavaThreadProxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Base class for the platform-specific views of a system monitor. Subclasses set the member specs
 * used to read the owner, the entry count and the circular queue of threads waiting on notify.
 */
public abstract class SystemMonitor
	{

		/**
		 * Holds the JavaThreadProxy objects given to addEnterWaiter. Being a HashSet, it keeps a
		 * thread added twice only once and has no defined iteration order.
		 */
		private HashSet waiterExecenvs = new HashSet();

		protected DataObject systemMonitorDO; //The "sys_mon" structure of this monitor
		protected JavaRuntimeProxyImpl jvm;
		protected AddressSpaceProxy context;

		/**
		 * Null here: a subclass must set these before getOwner, getEntryCount or the waiter
		 * iterator are used.
		 */
		protected String ownerSpec;
		protected String entryCountSpec;
		protected String monitorWaiterSpec;
		protected String queueHeadSpec;
		protected String waitingThreadSpec;
		protected String nextWaiterSpec;

		/**
		 * Constructor.
		 * @param systemMonitorAddress address of the system monitor structure
		 * @param jvm the runtime the monitor belongs to
		 * @param context the address space to read from
		 */
		protected SystemMonitor(
			long systemMonitorAddress,
			JavaRuntimeProxyImpl jvm,
			AddressSpaceProxy context)
			throws CorruptDataException
		{
			this.jvm = jvm;
			this.context = context;
			systemMonitorDO = new DataObject(null, "sys_mon", context);
			systemMonitorDO.setAddress(systemMonitorAddress);

		}

		/**
		 * The java thread currently owning the monitor.
		 */
		public JavaThreadProxy getOwner() throws CorruptDataException
		{
			try
			{
				Long sysThread = systemMonitorDO.getReader().getLong(ownerSpec);
				Long execenv = jvm.getExecenvForThread(sysThread);
				return jvm.getJavaThread(execenv);
			}
			catch (MemoryAccessException e)
			{
				// getOwner declares only CorruptDataException, so memory failures are wrapped,
				// with the original kept as the cause.
				CorruptDataException cde = new CorruptDataException(new CorruptDataImpl(e.getPointer(), "Memory access exception: "+ e.getMessage()));
				cde.initCause(e);
				throw cde;
			}
		}

		/**
		 * @return number of times the monitor has been entered and not yet
		 *         exited
		 */
		public int getEntryCount() throws MemoryAccessException, CorruptDataException
		{
			return systemMonitorDO.getReader().getInteger(entryCountSpec);
		}

		/**
		 * An iterator over threads in the wait queue. Corrupt data met while walking the queue is
		 * returned once as an element, after which the iteration ends.
		 */
		public class NotifyWaiterIterator implements Iterator
			{
				DataObject monitorWaiterDO;
				long firstWaiterAddress;
				long thisWaiterAddress; // Address of monitor waiter for "next" thread

				/**
				 * A queue head of 0 makes hasNext false at once, so an empty queue yields no
				 * elements.
				 */
				public NotifyWaiterIterator() throws CorruptDataException, MemoryAccessException
				{
					this.monitorWaiterDO = new DataObject(null, monitorWaiterSpec, context);
					firstWaiterAddress =
						systemMonitorDO.getReader().getLong(queueHeadSpec);
					thisWaiterAddress = firstWaiterAddress;
				}

				Long thisWaiterExecenv = null;
				JavaThreadProxy thisWaiterThread = null;
				CorruptDataImpl corruptData = null;
				boolean deliveredCorruptData = false;

				/**
				 * Each call reads the waiter at the current address and stores its execenv and
				 * thread. It does not advance; only getNext moves the address.
				 */
				public boolean hasNext()
				{
					if (thisWaiterAddress == 0)
						{
							return false; // We have already been round the list
						}
					if (deliveredCorruptData)
						{
							return false; // We had a load of corrupt data, do nothing else
						}
					Long sysThread = null;
					// Get the sysThread from the current waiter
					monitorWaiterDO.setAddress(thisWaiterAddress);
					try
					{
						sysThread = monitorWaiterDO.getReader().getLong(waitingThreadSpec);
					}
					catch (CorruptDataException e)
					{
						// A failed read still answers true, so that next can hand the corrupt data
						// out once.
						corruptData = (CorruptDataImpl) e.getCorruptData();
						return true;
					}
					catch (MemoryAccessException e)
					{
						corruptData = new CorruptDataImpl(e.getPointer(),  "Memory access exception: "+ e.getMessage());
						return true;
					}
					thisWaiterExecenv = jvm.getExecenvForThread(sysThread);
					thisWaiterThread = jvm.getJavaThread(thisWaiterExecenv);
					// A waiter whose thread maps to no execenv ends the walk.
					if (thisWaiterExecenv == null)
						{
							return false;
						}
					else
						{
							return true;
						}
				}
				public java.lang.Object next()
				{
					if (hasNext() && !deliveredCorruptData)
						{
							if (corruptData != null)
								{
									deliveredCorruptData = true;
									return corruptData;
								}
							else
								{
									// Advancing happens before returning, so the thread returned
									// is the one loaded from the old address. If the next link is
									// corrupt, the corrupt data is returned in place of that
									// thread.
									getNext();
									if (corruptData != null)
										{
											deliveredCorruptData = true;
											return corruptData;
										}
									return thisWaiterThread;
								}
						}
					else
						{
							throw new NoSuchElementException();
						}
				}

				private void getNext()
				{
					// Find next waiter (or exception)
					try
					{
						thisWaiterAddress = monitorWaiterDO.getReader().getLong(nextWaiterSpec);
					}
					catch (CorruptDataException e)
					{
						corruptData = (CorruptDataImpl) e.getCorruptData();
						return;
					}
					catch (MemoryAccessException e)
					{
						corruptData = new CorruptDataImpl(e.getPointer(),  "Memory access exception: "+ e.getMessage());
						return;
					}
					// The queue is circular: back at the head means the walk is done
					if (thisWaiterAddress == firstWaiterAddress)
						{
							// 0 marks the walk as finished; hasNext checks for it first.
							thisWaiterAddress = 0;
						}
				}
				public void remove()
				{
					throw new UnsupportedOperationException();
				}

			}

		/**
		 * Returns the threads waiting on notify, or an iterator over the corrupt data met
		 * while starting the walk of the waiter queue.
		 */
		public Iterator getNotifyWaiters()
		{
			Iterator waitersIterator;
			try
			{
				waitersIterator = new NotifyWaiterIterator();
				return waitersIterator;
			}
			catch (CorruptDataException e)
			{
				// When even the queue head cannot be read, the corrupt data becomes the sole
				// element.
				Vector badVec = new Vector(1);
				badVec.add(e.getCorruptData());
				return badVec.iterator();
			}
			catch (MemoryAccessException e)
			{
				Vector badVec = new Vector(1);
				badVec.add(new CorruptDataImpl(e.getPointer(), e.getMessage()));
				return badVec.iterator();
			}
		}

		/**
		 * Iterator over threads waiting to enter the lock.
		 * @return the threads registered through addEnterWaiter.
		 */
		public Iterator getEnterWaiters()
		{
			return waiterExecenvs.iterator();
		}
		
		public void addEnterWaiter(JavaThreadProxy javaThread) {
			waiterExecenvs.add(javaThread);
		}

		/**
		 * Creates the platform-specific subclass named after the package of the runtime and the
		 * platform of the address space.
		 */
		public static SystemMonitor getInstance(
			long systemMonitorAddress,
			JavaRuntimeProxyImpl jvm,
			AddressSpaceProxy context)
		{

			// For example, a runtime in package p on platform q loads p.q.SystemMonitor.
			// getConstructor finds it only if it has a public (long, JavaRuntimeProxyImpl,
			// AddressSpaceProxy) constructor.
			String packageName = jvm.getClass().getPackage().getName();
			String platform = context.getPlatformName();
			String className = packageName + "." + platform + ".SystemMonitor";

			try
			{
				Class platformClass = Class.forName(className);

				java.lang.Class[] constructorDef =
					{
						long.class,
						Class.forName("com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl"),
						Class.forName("com.ibm.dtfj.sov.image.AddressSpaceProxy")};

				Constructor platformClassConstructor = platformClass.getConstructor(constructorDef);

				// The address is boxed here and unboxed by reflection into the long parameter.
				Object[] constructorArgs = { new Long(systemMonitorAddress), jvm, context};

				return (SystemMonitor) platformClassConstructor.newInstance(constructorArgs);

			}
			catch (Exception e)
			{
				// Runtime exceptions pass through unchanged. Checked failures, such as a missing
				// class or constructor or a constructor that threw, become a RuntimeException
				// carrying the cause, and the constructor's own exception is also printed to
				// standard error.
				if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				}
				RuntimeException re = new RuntimeException("Exception " + e);
				re.initCause(e);
				if (e instanceof InvocationTargetException) {
					((InvocationTargetException) e).getTargetException().printStackTrace(System.err);
				}
				throw re;
			}
		}

		/**
		 * Identity rests entirely on the sys_mon DataObject, consistent with equals.
		 */
		public int hashCode()
		{
			return systemMonitorDO.hashCode();
		}
		public boolean equals(Object obj)
		{
			if (obj instanceof SystemMonitor)
			{
				return ((SystemMonitor) obj).systemMonitorDO.equals(systemMonitorDO);
			}
			else
			{
				return false;
			}
		}

		public long getID()
		{
			return systemMonitorDO.getAddress();
		}

	}
