/*
 * Builds a holder for a single string read from a DynamicVO, the REGAPURTRIBSN column, through the
 * static factory buildFromVO.
 */
package br.com.meldaria.modelcore.comercial.nfse.enotas.entity;

import br.com.meldaria.jape.vo.DynamicVO;

public class MetadadosENotas {

	private String regimeApuracaoTributosSN;

	public String getRegimeApuracaoTributosSN() {
		return regimeApuracaoTributosSN;
	}

	public void setRegimeApuracaoTributosSN(String regimeApuracaoTributosSN) {
		this.regimeApuracaoTributosSN = regimeApuracaoTributosSN;
	}

	/**
	 * A null VO fails here with NullPointerException, and any exception from asString propagates
	 * to the caller.
	 */
	public static final MetadadosENotas buildFromVO(DynamicVO empresaFinanceiroVO) throws Exception {
		MetadadosENotas metadados = new MetadadosENotas();

		metadados.regimeApuracaoTributosSN = empresaFinanceiroVO.asString("REGAPURTRIBSN");

		return metadados;
	}

}
