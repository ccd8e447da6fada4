// Replacement for com.meldaria.util.CustomByteArrayOutputStream: a byte stream that hands out its buffer.
package com.meldaria.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class CustomByteArrayOutputStream extends ByteArrayOutputStream {

	public CustomByteArrayOutputStream() {
		super();
	}

	/** The bytes written; the internal array itself when it is exactly full (no copy). */
	public synchronized byte[] getInternalBuffer() {
		return count == buf.length ? buf : Arrays.copyOf(buf, count);
	}
}
