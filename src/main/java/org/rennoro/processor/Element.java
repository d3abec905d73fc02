/*
 * Holds one native handle that subclasses pass to PL, where 0 means no object; equality, hashing
 * and the text form all come from that handle.
 */
package org.rennoro.processor;

import prolog.PrologObject;

public class Element implements PrologObject {

	protected long fHandle;
	
	protected Element ( ) {
		fHandle = 0;
	}
	
	protected Element (long handle) {
		fHandle = handle;
	}
	
	@Override
	public boolean equals(Object object) {
		if (object instanceof PrologObject) {
			PrologObject obj = (PrologObject) object;
			return obj.getHandle() == getHandle();
		}
		return false;
	}
	
	@Override
	public boolean exists ( ) {
		return (fHandle != 0);
	}

	@Override
	public int getError() {
		// The handle field is also read back as an error code, keeping its low 32 bits.
		return (int) fHandle;
	}

	@Override
	public String getErrorString(int error) {
		return PL.formatTerm(error);
	}

	@Override
	public long getHandle() {
		return fHandle;
	}

	public long getInternalHandle ( ) {
		// Shift is cell size / 4 + 1; with 8-byte cells it is 3, so handle 0x40 gives 0x8.
		return fHandle >> (PL.getSizeofCell ( ) / 4 + 1);
	}
	
	@Override
	public int hashCode ( ) {
		return (int) fHandle;
	}
	
	@Override
	public boolean isValid ( ) {
		// Valid only if any bit above the low 16 is set: 0x1234 fails, while 0x10000 passes.
		return (fHandle & 0xFFFFFFFFFFFF0000L) != 0;
	}

	public void setHandle (long value) {
		fHandle = value;
	}

	@Override
	public String toString ( ) {
		return Long.toString(fHandle);
	}
	
}
