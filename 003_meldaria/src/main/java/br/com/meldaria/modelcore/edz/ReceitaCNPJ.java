/*
 * Holds one company registration line read by ProcessadorEDZHelper. Its public annotated fields
 * cover 1-based columns 23 to 795 and use the same widths as printReceitaCNPJ. Blank columns stay
 * null, and dates use the yyyyMMdd pattern. getSituacaoCadastral exposes the registration status
 * text to code that works with the RegistroEDZ base type.
 */
package br.com.meldaria.modelcore.edz;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ReceitaCNPJ extends RegistroEDZ {

	@EDZField(start = 23, end = 30, dtFormats = "yyyyMMdd")
	public Timestamp dtAbertura;

	@EDZField(start = 31, end = 180)
	public String razaoSocial;

	@EDZField(start = 181, end = 240)
	public String nomeFantasia;

	@EDZField(start = 241, end = 340)
	public String naturezaJuridica;

	@EDZField(start = 341, end = 420)
	public String logradouro;

	@EDZField(start = 421, end = 440)
	public String nroEndereco;

	@EDZField(start = 441, end = 510)
	public String complementoEndereco;

	/**
	 * The postal code is parsed as a number, so leading zeros are lost. For example, 01234567
	 * becomes 1234567.
	 */
	@EDZField(start = 511, end = 518)
	public BigDecimal cep;

	@EDZField(start = 519, end = 568)
	public String bairro;

	@EDZField(start = 569, end = 628)
	public String cidade;

	@EDZField(start = 629, end = 630)
	public String uf;

	@EDZField(start = 631, end = 710)
	public String situacaoCadastral;

	@EDZField(start = 711, end = 718, dtFormats = "yyyyMMdd")
	public Timestamp dtSituacaoCadastral;

	/**
	 * The principal CNAE code is kept as text across seven columns, so its leading zeros are kept.
	 */
	@EDZField(start = 719, end = 725)
	public String codCnaePrincipal;

	@EDZField(start = 726, end = 795)
	public String codCnaeSecundario;

	@Override
	public String getSituacaoCadastral() {
		// Returns the trimmed status text, or null when those columns were blank or the line was
		// too short to contain them.
		return situacaoCadastral;
	}
}
