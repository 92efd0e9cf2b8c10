/*
 * Platform subclass of the shared system monitor that only sets the field-path strings used to
 * read the monitor structure; they are assigned after super() returns, so they hold these values
 * only once the parent constructor has finished.
 */
package com.ibm.dtfj.sov.java.imp.aix;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;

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
		monitorWaiterSpec  = "monitor_waiter";
		queueHeadSpec      = "mwait_queue.(Long)head";
		waitingThreadSpec  = "(Long)waiting_thread";
		nextWaiterSpec     = "(Long)next";
	}
}
