/*
 * Presents a named system lock as a Java monitor by delegating owner and waiter queries to its
 * SystemMonitor. Nothing here reads memory itself: the owner, notify waiters and enter waiters all
 * come from the shared SystemMonitor. Since no Java object backs the lock, the object queries
 * return fixed placeholders.
 */
package com.ibm.dtfj.sov.java.imp;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.imp.JavaMonitorEffigy;
import com.ibm.dtfj.sov.java.JavaMonitorProxy;
import com.ibm.dtfj.sov.java.JavaObjectProxy;
import com.ibm.dtfj.sov.java.JavaThreadProxy;

import java.util.Iterator;

public class RegisteredMonitor implements JavaMonitorProxy
	{
		private String monitorName;
		private SystemMonitor systemMonitor;
		private AddressSpaceProxy context;

		RegisteredMonitor(String monitorName, SystemMonitor systemMonitor, AddressSpaceProxy context)
		{

			this.monitorName = monitorName;
			this.systemMonitor = systemMonitor;

			this.context = context;
		}

		public String getLockType()
		{
			return "Registered Monitor (System Lock)";
		}

		public String getName() throws CorruptDataException
		{
			return monitorName;
		}

		public Long getObjectAddress()
		{
			// -1 marks that there is no object address, matching getObject returning null.
			return new Long(-1L);
		}

		public JavaThreadProxy getOwner() throws CorruptDataException
		{
			return systemMonitor.getOwner();
		}

		public Iterator getNotifyWaiters()
		{
			return systemMonitor.getNotifyWaiters();
		}

		public Iterator getEnterWaiters()
		{
			return systemMonitor.getEnterWaiters();
		}

		/**
		 * @return always returns null, as registered monitors are not associated with objects
		 */

		public JavaObjectProxy getObject()
		{
			return null;
		}

		public boolean equals(Object obj)
		{
			boolean isEqual = false;

			// Only a JavaMonitorEffigy wrapping another RegisteredMonitor can compare equal, so a
			// bare RegisteredMonitor argument gives false.
			if (obj instanceof JavaMonitorEffigy)
			{
				JavaMonitorEffigy local = (JavaMonitorEffigy) obj;
				JavaMonitorProxy proxy = (JavaMonitorProxy) local.getProxy();
				if (proxy instanceof RegisteredMonitor)
				{
					isEqual =
						(this.systemMonitor.equals(((RegisteredMonitor) proxy).systemMonitor))
							&& this.monitorName.equals(((RegisteredMonitor) proxy).monitorName);
				}
			}
			return isEqual;
		}

		public int hashCode()
		{
			// Uses the same two fields that equals compares, so equal monitors get equal hashes.
			return systemMonitor.hashCode() ^ monitorName.hashCode();
		} 

    public ImagePointerProxy getID() {
      // The ID is the address of the system monitor structure, paired with this address space.
      return new ImagePointerProxy(systemMonitor.getID(), context);
    } 
	}
