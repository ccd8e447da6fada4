/*
 * Holds one dashboard's data as a mutable bean filled through setters; only id, number, gadgets,
 * layout and hashcode can be read back through getters, and nothing here validates or derives any
 * value.
 */
package br.com.meldaria.modelcore.homologacao.model;

import br.com.meldaria.modelcore.homologacao.InspetorModel;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

/**
 * Painel (TSIDSB) enviado ao portal de homologação: número, gadgets, título, descrição, layout,
 * grupo, usuários, alteração e o hashcode do layout; id é o do objeto no portal.
 */
public class Dashboard extends InspetorModel {
	/**
	 * Has a getter but no setter in this class, so it stays null unless something other than these
	 * methods fills it.
	 */
	private String id;
	private BigDecimal nuDsb;
	/**
	 * The setter stores the caller's list itself, not a copy, so later changes to that list show
	 * through this object and through getGadgets.
	 */
	private List<Gadget> gadgets;
	private String titulo;
	private String descricao;
	private String layout;
	private String grupo;
	private BigDecimal codUsuInc;
	private BigDecimal codUsu;
	private Timestamp dhAlter;
	/**
	 * Stored text set by the caller rather than computed from layout here, and unrelated to
	 * Object.hashCode.
	 */
	private String hashcode;

	public String getId() {
		return id;
	}

	public BigDecimal getNuDsb() {
		return nuDsb;
	}

	public void setNuDsb(BigDecimal nuDsb) {
		this.nuDsb = nuDsb;
	}

	public List<Gadget> getGadgets() {
		return gadgets;
	}

	public void setGadgets(List<Gadget> gadgets) {
		this.gadgets = gadgets;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getLayout() {
		return layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	public void setGrupo(String grupo) {
		this.grupo = grupo;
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

	public String getHashcode() {
		return hashcode;
	}

	public void setHashcode(String hashcode) {
		this.hashcode = hashcode;
	}
}
