/*
 * Record subtype for a longer fixed-position layout. Its ranges start at 23, right after the base
 * class's range that ends at 22, and follow on without gaps up to 798. getSituacaoCadastral
 * returns the situacaoCadastral field.
 */
package br.com.meldaria.modelcore.edz;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class Sintegra extends RegistroEDZ {

	@EDZField(start = 23, end = 26)
	public String tipoDocumento;
	
	@EDZField(start = 27, end = 42)
	public String nroDocumento;
	
	/**
	 * Flagged with cpfCnpj = true like cnpjOuCpf in the base class, and its 14 positions from 43
	 * to 56 match that field's width from 9 to 22.
	 */
	@EDZField(start = 43, end = 56, cpfCnpj = true)
	public String nroCnpjCpf;
	
	@EDZField(start = 57, end = 72)
	public String nroInscricao;

	@EDZField(start = 73, end = 88)
	public String telEmpresa;
	
	@EDZField(start = 89, end = 168)
	public String logradouro;
	
	@EDZField(start = 169, end = 188)
	public String nroEndereco;
	
	@EDZField(start = 189, end = 258)
	public String complementoEndereco;
	
	/**
	 * Numeric field: the eight positions from 259 to 266 are held as a BigDecimal, not a String.
	 */
	@EDZField(start = 259, end = 266)
	public BigDecimal cep;
	
	@EDZField(start = 267, end = 316)
	public String bairro;
	
	@EDZField(start = 317, end = 376)
	public String cidade;

	@EDZField(start = 377, end = 378)
	public String uf;
	
	@EDZField(start = 379, end = 578)
	public String atividadeEconomica;

	@EDZField(start = 579, end = 658)
	public String situacaoCadastral;
	
	/**
	 * A 40-position range with four accepted date patterns, unlike ReceitaCPF's eight positions
	 * and single pattern.
	 */
	@EDZField(start = 659, end = 698, dtFormats = "yyyyMMdd,ddMMyyyy,dd/MM/yyyy,yyyy/MM/dd")
	public Timestamp dtSituacaoCadastral;

	@EDZField(start = 699, end = 798)
	public String regimeTributacao;

	/* (non-Javadoc)
	 * @see br.com.meldaria.modelcore.edz.RegistroEDZ#getSituacaoCadastral()
	 */
	@Override
	public String getSituacaoCadastral() {
		return situacaoCadastral;
	}
	
	
	
}
