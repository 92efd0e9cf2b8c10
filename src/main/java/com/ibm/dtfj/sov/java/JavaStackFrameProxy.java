/*
 * Represents one Java stack frame read from an image, identified by the address passed at
 * construction. Callers fill it through setters: the method block, program counter, arguments,
 * variables and name go into a JavaLocationProxyImpl that getLocation returns. The stack pointer
 * becomes both the frame id and the base pointer. A frame whose method block is zero counts as
 * pseudo, and equality and hash combine the construction address with the location.
 */
package com.ibm.dtfj.sov.java;

import com.ibm.dtfj.image.CorruptDataException;
import com.ibm.dtfj.sov.image.AddressSpaceProxy;
import com.ibm.dtfj.sov.image.ImagePointerProxy;
import com.ibm.dtfj.sov.image.StackFrame;
import com.ibm.dtfj.sov.imp.JavaStackFrameEffigy;
import com.ibm.dtfj.sov.java.imp.JavaLocationProxyImpl;
import com.ibm.dtfj.sov.java.imp.JavaRuntimeProxyImpl;

public class JavaStackFrameProxy extends StackFrame {
	private long base;

	private long mb;

	private long pc;

	private long sp;

	private JavaLocationProxyImpl location = null;

	private long args;

	private long vars;

	private int nameLen;

	private String name;

	private AddressSpaceProxy context;

	private JavaRuntimeProxyImpl jvm = null;

	/**
	 * The frame id is the stack pointer, not the construction address, and it stays 0 until setSp
	 * is called.
	 */
	public long frameid() {
		return sp;
	}

	public JavaStackFrameProxy(long address, AddressSpaceProxy context) {
		base = address;
		this.context = context;
		location = new JavaLocationProxyImpl(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.dtfj.sov.image.StackFrame#isPseudo()
	 */
	public boolean isPseudo() {
		// a frame without a method block is a pseudo frame
		if (mb == 0) {
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.dtfj.sov.image.StackFrame#getMetadata()
	 */
	public byte[] getMetadata() {
		return null;
	}

	/**
	 * Kept locally because isPseudo tests it, and forwarded so the location sees the same method
	 * block.
	 */
	public void setMb(long mbL) {
		mb=mbL;
		location.setMb(mbL);
	}

	public void setPc(long pcL) {
		pc=pcL;
		location.setPc(pc);
	}

	public void setSp(long spL){
		sp=spL;	
	}


	public void setArgs(long argsL){
		location.setArgs(argsL);
	}


	public void setVars(long varsL){
		location.setVars(varsL);		
	}

	public void setName(String name){
		location.setName(name);
	}

	/**
	 * frameType is inherited from StackFrame.
	 */
	public void setFrameType(int type){
		frameType=type;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.dtfj.sov.image.StackFrame#getBasePointer()
	 */
	public ImagePointerProxy getBasePointer() {
		// Built from sp, like frameid, so the base pointer and the frame id always agree.
		return new ImagePointerProxy(sp, context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.dtfj.sov.java.JavaStackFrameProxy#getLocation()
	 */
	public JavaLocationProxy getLocation() throws CorruptDataException {
		return location;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Folds the address, truncated to int, with the location hash. Frames that are equal share
		// both, so the hash stays consistent with equals.
		return (int) base ^ location.hashCode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		boolean isEqual = false;
		// Matches an effigy or a proxy, comparing the proxy's location and base.
		if (obj instanceof JavaStackFrameEffigy) {
			JavaStackFrameEffigy local = (JavaStackFrameEffigy) obj;
			isEqual = location
					.equals(local.getProxy().location)
					&& base == local.getProxy().base;
		} else if (obj instanceof JavaStackFrameProxy) {
			JavaStackFrameProxy local = (JavaStackFrameProxy) obj;
			isEqual = location.equals(local.location) && base == local.base;
		}
		return isEqual;
	}

}
