/*
 * Holds one gadget's data as a mutable bean filled through setters; only id, number, layout and
 * hashcode can be read back through getters here. Binary parts travel as byte arrays, and nothing
 * in this class validates, converts or derives any value.
 */
package br.com.meldaria.modelcore.homologacao.model;

import br.com.meldaria.modelcore.homologacao.InspetorModel;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Gadget (TSIGDG) enviado ao portal de homologação: número, título, descrição, configuração,
 * miniatura, categoria, ativo (S/N), usuários, alteração, URL do componente, HTML5, layout e o
 * hashcode da configuração; id é o do objeto no portal.
 */
public class Gadget extends InspetorModel {
	/**
	 * Has no setter in this class, so it stays null unless something other than these methods
	 * fills it.
	 */
	private String id;
	private BigDecimal nuGdg;
	private String titulo;
	private String descricao;
	private String config;
	/**
	 * This field and html5 keep the array passed to the setter, not a copy, so changing that array
	 * afterwards changes what this object holds.
	 */
	private byte[] thumbnail;
	private String categoria;
	/**
	 * Kept as the raw S/N text; nothing here checks that it is one of those two letters or turns
	 * it into a boolean.
	 */
	private String ativo;
	private BigDecimal codUsuInc;
	private BigDecimal codUsu;
	private Timestamp dhAlter;
	private String urlComponente;
	private byte[] html5;
	private String layout;
	/**
	 * Stored text set by the caller rather than computed from config here, and unrelated to
	 * Object.hashCode, which this class does not override.
	 */
	private String hashcode;

	public String getId() {
		return id;
	}

	public BigDecimal getNuGdg() {
		return nuGdg;
	}

	public void setNuGdg(BigDecimal nuGdg) {
		this.nuGdg = nuGdg;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setCategoria(String categoria) {
		this.categoria = categoria;
	}

	public void setAtivo(String ativo) {
		this.ativo = ativo;
	}

	public void setCodUsuInc(BigDecimal codUsuInc) {
		this.codUsuInc = codUsuInc;
	}

	public void setCodUsu(BigDecimal codUsu) {
		this.codUsu = codUsu;
	}

	public void setDhAlter(Timestamp dhAlter) {
		this.dhAlter = dhAlter;
	}

	public void setUrlComponente(String urlComponente) {
		this.urlComponente = urlComponente;
	}

	public void setHtml5(byte[] html5) {
		this.html5 = html5;
	}

	public String getLayout() {
		return layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	public String getHashcode() {
		return hashcode;
	}

	public void setHashcode(String hashcode) {
		this.hashcode = hashcode;
	}
}
