/*
 * Immutable carrier for a selection of EDI layouts: the layout codes, the module, a file name and
 * whether the layouts are remessa or retorno. checkIsProtectedEDI builds its lookup key from the
 * module and the codes.
 */
package br.com.meldaria.modelcore.exportadorregistros.edi;

import java.math.BigDecimal;
import java.util.Collection;

public class EDILayoutDTO {

	/**
	 * Only the reference is final; the collection itself is kept exactly as passed.
	 */
	private final Collection<BigDecimal> codigoLayouts;
	private final String modulo;
	private final String fileName;
	private final boolean isRemessa;

	public EDILayoutDTO(Collection<BigDecimal> codigoLayouts, String modulo, String fileName, boolean isRemessa) {
		this.codigoLayouts = codigoLayouts;
		this.modulo = modulo;
		this.fileName = fileName;
		this.isRemessa = isRemessa;
	}

	public Collection<BigDecimal> getCodigoLayouts() {
		return codigoLayouts;
	}

	public String getFileName() {
		return fileName;
	}

	public String getModulo() {
		return modulo;
	}
	
	public boolean isRemessa() {
		return isRemessa;
	}
}
