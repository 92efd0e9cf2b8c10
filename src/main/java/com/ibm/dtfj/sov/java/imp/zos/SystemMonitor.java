/*
 * Platform subclass of the shared system monitor that assigns its own field paths after super()
 * returns, naming a use count, a condq waiter structure, an enter_waitq queue and a capitalised
 * Next link.
 */
package com.ibm.dtfj.sov.java.imp.zos;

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
		entryCountSpec     = "monitor_usecount";
		monitorWaiterSpec  = "condq";
		queueHeadSpec      = "enter_waitq.(Long)queue";
		waitingThreadSpec  = "(Long)thread";
		nextWaiterSpec     = "(Long)Next";
	}
}
