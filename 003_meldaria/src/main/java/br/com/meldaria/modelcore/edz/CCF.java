/*
 * Holds one CCF record line. Each public field carries a 1-based inclusive column range that
 * ProcessadorEDZHelper reads by reflection. Fields left blank in the line stay null.
 */
package br.com.meldaria.modelcore.edz;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class CCF extends RegistroEDZ {

	@EDZField(start = 23, end = 25)
	public BigDecimal nroBanco;

	@EDZField(start = 26, end = 29)
	public BigDecimal nroAgencia;

	@EDZField(start = 30, end = 31)
	public BigDecimal tipoPessoa;

	@EDZField(start = 32, end = 71)
	public String nomeEmitente;

	@EDZField(start = 72, end = 73)
	public BigDecimal tipoDevolucao;

	@EDZField(start = 74, end = 78)
	public BigDecimal nroOcorrencias;

	/**
	 * Eight characters parsed with yyyyMMdd. A value of all zeros is skipped by the parser, so the
	 * field stays null.
	 */
	@EDZField(start = 79, end = 86, dtFormats = "yyyyMMdd")
	public Timestamp dtUltimaOcorrencia;

	@Override
	public String getSituacaoCadastral() {
		// This record type has no registration status, so it always reports null.
		return null;
	}
}
