/*
 * Base for models whose size falls back to DEFAULT_SIZE, which is 2, when unset.
 * extimatedNumberOfBytes measures the object by serialising it to JSON with the shared Gson and
 * encoding that text to a stream.
 */
package br.com.meldaria.modelcore.homologacao;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;

import java.io.InputStream;

public abstract class InspetorModel {

	private Integer size;

	public static final Integer DEFAULT_SIZE = 2;

	public Integer getSize() {
		if (size == null) {
			return DEFAULT_SIZE;
		}
		return size;
	}

	protected static byte[] toByteWise(byte[] b) throws MGEModelException {
		return InspetorUtils.toByteWise(b);
	}

	public int extimatedNumberOfBytes() {
		try {
			String bodyStr = InspetorUtils.getGson().toJson(this);
			InputStream stream = InspetorUtils.encodeToStream(bodyStr);
			// Reports what available() returns for the encoded stream; any failure in serialising
			// or encoding yields 0 instead of an exception.
			return stream.available();

		} catch (Exception e) { // NOSONAR
			return 0;
		}

	}

}
