/*
 * Platform subclass of the shared system monitor that sets only the owner and entry-count paths
 * and walks notify waiters itself. The waiters form a circular list of sys_thread records: the
 * returned iterator starts at the monitor's monitor_waiter address, follows next_waiter links and
 * maps each address through the runtime to a Java thread, yielding a corrupt-data object when a
 * read fails.
 */
package com.ibm.dtfj.sov.java.imp.windows;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.image.MemoryAccessException;
import com.ibm.dtfj.sov.data.DataObject;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.CorruptDataImpl;
import com.ibm.dtfj.sov.java.JavaThreadProxy;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;

import java.util.Iterator;
import java.util.Vector;

public class SystemMonitor extends com.ibm.dtfj.sov.java.imp.SystemMonitor
{
	/* For usage descriptions, see parent class */
	
	public SystemMonitor(
		long systemMonitorAddress,
		JavaRuntimeProxyImpl jvm,
		AddressSpaceProxy context) throws CorruptDataException
	{
		super(systemMonitorAddress, jvm, context);
		
		ownerSpec          = "(Long)monitor_owner";
		entryCountSpec     = "entry_count";
	}

	public Iterator getNotifyWaiters()
	{
		try {
			// The anonymous iterator's field initializers read the first waiter when it is built,
			// so a failed read there lands in the catches below, which return a one-element
			// iterator holding the corrupt data.
			return new Iterator(){
				DataObject monitorWaiterDO = new DataObject(null, "sys_thread", context);
				long firstWaiterAddress = systemMonitorDO.getReader().getLong("(Long)monitor_waiter");
				long thisWaiterAddress = firstWaiterAddress;
				Long thisWaiterExecenv = null;
				JavaThreadProxy thisWaiterThread = null;
				
				public boolean hasNext()
				{
					return thisWaiterAddress != 0;
				}
			
				public Object next()
				{
					// The link is read before the current thread is mapped, so a read failure
					// returns corrupt data for this element instead of the thread at this address.
					monitorWaiterDO.setAddress(thisWaiterAddress);
					Long thisThread = new Long(thisWaiterAddress);
					// A failed read of the next link is returned as a corrupt-data element in
					// place of a thread, and ends the walk.
					try {
						getNext();
					} catch (CorruptDataException e) {
						thisWaiterAddress = 0;
						return e.getCorruptData();
					} catch (MemoryAccessException e) {
						thisWaiterAddress = 0;
						return new CorruptDataImpl(e.getPointer(), e.getMessage());
					}
					// The waiter address is the key for the execution environment, which in turn
					// gives the Java thread.
					thisWaiterExecenv = jvm.getExecenvForThread(thisThread);
					thisWaiterThread = jvm.getJavaThread(thisWaiterExecenv);
					return thisWaiterThread;
				}
			
				private void getNext() throws CorruptDataException, MemoryAccessException
				{
					thisWaiterAddress = monitorWaiterDO.getReader().getLong("(Long)next_waiter");
					// the waiter list is circular; stop once we are back at the start
					if (thisWaiterAddress == firstWaiterAddress) thisWaiterAddress = 0;
				}
			
				public void remove()
				{
					throw new UnsupportedOperationException();
				}
				
			};
		} catch (CorruptDataException cde){
			Vector waiters = new Vector();
			waiters.add(cde.getCorruptData());
			return waiters.iterator();
		} catch (MemoryAccessException mae){
			Vector waiters = new Vector();
			waiters.add(new CorruptDataImpl(mae.getPointer(), mae.getMessage()));
			return waiters.iterator();
		}
		
	}
}
