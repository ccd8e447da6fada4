/*
 * Record subtype whose annotated fields continue the base layout right after position 22, adding
 * name, number, status and status date; getSituacaoCadastral returns the status string.
 */
package br.com.meldaria.modelcore.edz;

import java.sql.Timestamp;

public class ReceitaCPF extends RegistroEDZ {

	@EDZField(start = 23, end = 172)
	public String nomeContribuinte;
	
	@EDZField(start = 173, end = 192)
	public String nroComprovante;
	
	@EDZField(start = 193, end = 272)
	public String situacaoCadastral;

	/**
	 * The eight positions 273 to 280 match the eight characters of the single yyyyMMdd pattern.
	 */
	@EDZField(start = 273, end = 280, dtFormats = "yyyyMMdd")
	public Timestamp dtSituacaoCadastral;


	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.edz.RegistroEDZ#getSituacaoCadastral()
	 */
	@Override
	public String getSituacaoCadastral() {
		return situacaoCadastral;
	}
	
	
}
