/*
 * Holds a formatted report's data for sending to the certification portal, built on InspetorModel.
 * Callers fill it through setters and read back the report number, format, files and hashcode.
 * There is no logic: every accessor reads or writes one field directly.
 */
package br.com.meldaria.modelcore.homologacao.model;

import br.com.meldaria.modelcore.homologacao.InspetorModel;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

/**
 * Relatório formatado (TSIRFE) enviado ao portal de homologação, com os seus arquivos; id é o do
 * objeto no portal.
 */
public class Relatorio extends InspetorModel {
	/**
	 * Only id has a getter and no setter, so nothing in this class assigns it; getId returns
	 * whatever was put there outside these accessors, null by default.
	 */
	private String id;
	private BigDecimal nuRfe;
	private String descricao;
	private String tipo;
	private String formato;
	private String config;
	private String categoria;
	private BigDecimal codUsu;
	private Timestamp dhAlter;
	private String dsName;
	private String expFiltroInstancia;
	private String idTela;
	private BigDecimal nuInstancia;
	private BigDecimal nuRfeDependente;
	private String prefixoAnexo;
	/**
	 * The list is stored and returned by reference, so changes to the list passed to
	 * setArquivosRelatorio or got from getArquivosRelatorio show up in this object; it stays null
	 * until set.
	 */
	private List<ArquivoRelatorio> arquivosRelatorio;
	private String hashcode;

	public String getId() {
		return id;
	}

	public BigDecimal getNuRfe() {
		return nuRfe;
	}

	public void setNuRfe(BigDecimal nuRfe) {
		this.nuRfe = nuRfe;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getFormato() {
		return formato;
	}

	public void setFormato(String formato) {
		this.formato = formato;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public void setCategoria(String categoria) {
		this.categoria = categoria;
	}

	public void setCodUsu(BigDecimal codUsu) {
		this.codUsu = codUsu;
	}

	public void setDhAlter(Timestamp dhAlter) {
		this.dhAlter = dhAlter;
	}

	public void setDsName(String dsName) {
		this.dsName = dsName;
	}

	public void setExpFiltroInstancia(String expFiltroInstancia) {
		this.expFiltroInstancia = expFiltroInstancia;
	}

	public void setIdTela(String idTela) {
		this.idTela = idTela;
	}

	public void setNuInstancia(BigDecimal nuInstancia) {
		this.nuInstancia = nuInstancia;
	}

	public void setNuRfeDependente(BigDecimal nuRfeDependente) {
		this.nuRfeDependente = nuRfeDependente;
	}

	public void setPrefixoAnexo(String prefixoAnexo) {
		this.prefixoAnexo = prefixoAnexo;
	}

	public List<ArquivoRelatorio> getArquivosRelatorio() {
		return arquivosRelatorio;
	}

	public void setArquivosRelatorio(List<ArquivoRelatorio> arquivosRelatorio) {
		this.arquivosRelatorio = arquivosRelatorio;
	}

	/**
	 * getHashcode only returns the stored text and does not override Object.hashCode.
	 */
	public String getHashcode() {
		return hashcode;
	}

	public void setHashcode(String hashcode) {
		this.hashcode = hashcode;
	}
}
