/*
 * Mutable holder for one RPS note passed to MeldariaMsNFSeHelper.gerarLoteNFSe, carrying the note
 * number, series, RPS number, JDOM XML pieces, NFSe number, lot, emission time and sequence. The
 * helper reads getNuNota to load the header and getNuLote to choose the batch lot number.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.helper;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.jdom.Document;
import org.jdom.Element;

public class RPSNotaMS {

	private BigDecimal nuNota;
	private String serie;
	private String numero;
	private Element xmlRPS;
	private Element xmlNFSe;
	private String numNfse;
	/**
	 * Kept as text. gerarLoteNFSe takes the last non-empty value across the batch as the lot
	 * number, and empty means the helper allocates a new one.
	 */
	private String nuLote;
	private Document xmlIntegracao;
	private Timestamp dtEmissao;
	/**
	 * The default 0 is always replaced by the constructor argument.
	 */
	private int sequencia = 0;

	/**
	 * Stores every argument as given, with no validation or copying of the JDOM objects.
	 */
	public RPSNotaMS(BigDecimal nuNota, String serie, String numero, Element xmlRPS, Element xmlNFSe, String numNfse,
			String nuLote, Document xmlIntegracao, Timestamp dtEmissao, int sequencia) {
		super();
		this.nuNota = nuNota;
		this.serie = serie;
		this.numero = numero;
		this.xmlRPS = xmlRPS;
		this.xmlNFSe = xmlNFSe;
		this.numNfse = numNfse;
		this.nuLote = nuLote;
		this.xmlIntegracao = xmlIntegracao;
		this.dtEmissao = dtEmissao;
		this.sequencia = sequencia;
	}

	public BigDecimal getNuNota() {
		return nuNota;
	}

	public String getSerie() {
		return serie;
	}

	public String getNumero() {
		return numero;
	}

	public Element getXmlRPS() {
		return xmlRPS;
	}

	public Element getXmlNFSe() {
		return xmlNFSe;
	}

	public String getNumNfse() {
		return numNfse;
	}

	public String getNuLote() {
		return nuLote;
	}

	public Document getXmlIntegracao() {
		return xmlIntegracao;
	}

	public Timestamp getDtEmissao() {
		return dtEmissao;
	}

	public int getSequencia() {
		return sequencia;
	}

	public void setNuNota(final BigDecimal nuNota) {
		this.nuNota = nuNota;
	}

	public void setSerie(final String serie) {
		this.serie = serie;
	}

	public void setNumero(final String numero) {
		this.numero = numero;
	}

	public void setXmlRPS(final Element xmlRPS) {
		this.xmlRPS = xmlRPS;
	}

	public void setXmlNFSe(final Element xmlNFSe) {
		this.xmlNFSe = xmlNFSe;
	}

	public void setNumNfse(final String numNfse) {
		this.numNfse = numNfse;
	}

	public void setNuLote(final String nuLote) {
		this.nuLote = nuLote;
	}

	public void setXmlIntegracao(final Document xmlIntegracao) {
		this.xmlIntegracao = xmlIntegracao;
	}

	public void setDtEmissao(final Timestamp dtEmissao) {
		this.dtEmissao = dtEmissao;
	}

	public void setSequencia(final int sequencia) {
		this.sequencia = sequencia;
	}

}
