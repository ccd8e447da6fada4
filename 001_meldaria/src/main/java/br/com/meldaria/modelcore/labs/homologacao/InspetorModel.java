/*
 * Base class for models sent to the service. It estimates the size of its own JSON in bytes,
 * giving 0 if that fails, and supplies the batch size used to split lists of models.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.modelcore.MGEModelException;

public abstract class InspetorModel {

	protected static final Integer DEFAULT_SIZE = 2;
	
	private Integer size;
	
	public int extimatedNumberOfBytes() {
		try {
			return InspetorUtils.encodeToStream(InspetorUtils.getGson().toJson(this)).available();
		} catch (Exception e) {
			return 0;
		}
	}
	
	protected static byte[] toByteWise(byte[] bytes) throws MGEModelException {
		return InspetorUtils.toByteWise(bytes);
	}

	public Integer getSize() {
		// Falls back to 2 when no size has been set.
		return size == null ? DEFAULT_SIZE : size;
	}
	
}
