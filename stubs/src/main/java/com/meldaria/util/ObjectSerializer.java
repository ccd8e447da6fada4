// Replacement for com.meldaria.util.ObjectSerializer: Java serialization to bytes.
package com.meldaria.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectSerializer {

	public static byte[] getByteArray(Object o) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(o);
		oos.close();
		return out.toByteArray();
	}


	/** A deep copy made by serializing and reading back. */
	public static Object cloneObject(Object o) throws IOException, ClassNotFoundException {
		if (o == null) {
			return null;
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(getByteArray(o)));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
