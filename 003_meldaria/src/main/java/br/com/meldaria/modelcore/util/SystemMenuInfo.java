/*
 * Holds a menu as a graph of Controle nodes. Every control is indexed by its number, controls of
 * type "FB" are also kept in their own list, and inactive roots and favorites have separate lists.
 * Controle carries string attributes and settings, plus links to its children and parents; adding
 * a child also records the reverse parent link. The getters return the live collections, so
 * callers see and can change this shared state.
 */
package br.com.meldaria.modelcore.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemMenuInfo implements Serializable {

	private List frameBuilders, rootsInativos;
	private Map controles;
	private Collection favoritos;

	public SystemMenuInfo() {
		controles = new HashMap();
		frameBuilders = new ArrayList();
		rootsInativos = new ArrayList();
		favoritos = new ArrayList();
	}

	/**
	 * Registering a number that is already present replaces the map entry. An "FB" control is
	 * still appended to frameBuilders again, so that list can then hold both the old and the new
	 * object.
	 */
	public void adicionaControle(Controle c) {
		controles.put(c.getNuControle(), c);
		if ("FB".equals(c.getTipo()))
			frameBuilders.add(c);
	}

	/**
	 * Adds whatever it is given, including null or a control already present.
	 */
	public void adicionarControleFavorito(Controle c) {
		favoritos.add(c);
	}

	/**
	 * Null is skipped here, unlike adicionarControleFavorito.
	 */
	public void adicionaRootInativo(Controle c) {
		if (c != null)
			rootsInativos.add(c);
	}

	public Controle getControle(BigDecimal nuControle) {
		return (Controle) controles.get(nuControle);
	}

	public List getFrameBuilders() {
		return frameBuilders;
	}

	public List getRootsInativos() {
		return rootsInativos;
	}

	public Map getControles() {
		return controles;
	}

	/**
	 * A new control starts with ativo true and with acessivel and bloqueado false.
	 */
	public static class Controle implements Serializable {

		BigDecimal nuControle;
		String nomeControle, tipo, descricao, evento, adicional;
		Map atributos, configuracoes;
		Collection filhos, pais, paisAdicionais;
		boolean acessivel, ativo, bloquado;

		public Controle(BigDecimal nuControle, String tipo, String descricao,
				String adicional, String evento, String nomeControle) {
			this.nuControle = nuControle;
			this.nomeControle = nomeControle;
			this.tipo = tipo;
			this.descricao = descricao;
			this.evento = evento;
			// Anything other than exactly "S", including null or "s", is stored as "N".
			this.adicional = "S".equals(adicional) ? "S" : "N";
			atributos = new HashMap();
			configuracoes = new HashMap();
			filhos = new ArrayList();
			pais = new ArrayList();
			paisAdicionais = new ArrayList();
			ativo = true;
		}

		public String getAtributo(String nome) {
			return (String) atributos.get(nome);
		}

		public void adicionaAtributo(String nome, String valor) {
			atributos.put(nome, valor);
		}

		public void adicionaConfiguracao(String nome, String valor) {
			configuracoes.put(nome, valor);
		}

		public String getConfiguracao(String nome) {
			return (String) configuracoes.get(nome);
		}

		public BigDecimal getNuControle() {
			return nuControle;
		}

		public String getNomeControle() {
			return nomeControle;
		}

		public String getTipo() {
			return tipo;
		}

		public String getDescricao() {
			return descricao;
		}

		public String getEvento() {
			return evento;
		}

		public String getAdicional() {
			return adicional;
		}

		public void adicionaFilho(Controle c) {
			adicionaFilho(c, false);
		}

		/**
		 * Keeps both directions in step: the child gains this control in pais, and also in
		 * paisAdicionais when userLink is true. Adding the same child twice duplicates it in every
		 * one of these lists; null is ignored.
		 */
		public void adicionaFilho(Controle c, boolean userLink) {
			if (c != null) {
				filhos.add(c);
				c.pais.add(this);
				if (userLink)
					c.paisAdicionais.add(this);
			}
		}

		public Collection getFilhos() {
			return filhos;
		}

		public Collection getPais() {
			return pais;
		}

		public Collection getPaisAdicionais() {
			return paisAdicionais;
		}

		public boolean isAcessivel() {
			return acessivel;
		}

		public void setAcessivel(boolean acessivel) {
			this.acessivel = acessivel;
		}

		public void setAtivo(boolean ativo) {
			this.ativo = ativo;
		}

		public boolean isAtivo() {
			return ativo;
		}

		public void setBloqueado(boolean bloqueado) {
			bloquado = bloqueado;
		}

		public boolean isBloqueado() {
			return bloquado;
		}

		/**
		 * Prints as "[number - description]", for example "[12 - Cadastro]".
		 */
		public String toString() {
			return new StringBuilder().append("[").append(nuControle).append(
					" - ").append(descricao).append("]").toString();
		}

	}

	public Collection getFavoritos() {
		return favoritos;
	}

}
