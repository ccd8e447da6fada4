/*
 * Describes an additional screen by id, nuInstancia, nomeInstancia, raw metadata bytes and a
 * hashcode string. Identity rests on nuInstancia alone, since equals and hashCode both read only
 * that field. equals also accepts a LinkedHashMap, first turning it into a TelaAdicional through
 * the map constructor, so a raw parsed entry can be matched against a typed one.
 */
package br.com.meldaria.modelcore.homologacao.model;

import br.com.meldaria.modelcore.homologacao.InspetorModel;

import java.util.LinkedHashMap;

public class TelaAdicional extends InspetorModel {

	private static final Integer SIZE = DEFAULT_SIZE;
	private String id;
	private String nuInstancia;
	private String nomeInstancia;
	private byte[] metadados;
	private String hashcode;

	public TelaAdicional() {
		
	}

	@Override
	public Integer getSize() {
		return SIZE;
	}
	
	/**
	 * Only id, nuInstancia and nomeInstancia are filled, and metadados and hashcode stay null.
	 * nomeInstancia is read from the map's hashcode key.
	 */
	public TelaAdicional(LinkedHashMap<?, ?> map) {
		this.setId((String) map.get("id"));
		this.setNuInstancia((String) map.get("nuInstancia"));
		this.setNomeInstancia((String) map.get("hashcode"));
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return nuInstancia
	 */
	public String getNuInstancia() {
		return nuInstancia;
	}

	/**
	 * @param nuInstancia
	 *            set to nuInstancia
	 */
	public void setNuInstancia(String nuInstancia) {
		this.nuInstancia = nuInstancia;
	}

	/**
	 * @return nomeInstancia
	 */
	public String getNomeInstancia() {
		return nomeInstancia;
	}

	/**
	 * @param nomeInstancia
	 *            set to nomeInstancia
	 */
	public void setNomeInstancia(String nomeInstancia) {
		this.nomeInstancia = nomeInstancia;
	}

	/**
	 * @return the metadados
	 */
	public byte[] getMetadados() {
		return metadados;
	}

	/**
	 * @param metadados
	 *            the metadados to set
	 */
	public void setMetadados(byte[] metadados) {
		this.metadados = metadados;
	}

	/**
	 * @return the hashcode
	 */
	public String getHashcode() {
		return hashcode;
	}

	/**
	 * @param hashcode the hashcode to set
	 */
	public void setHashcode(String hashcode) {
		this.hashcode = hashcode;
	}

	@Override
	public String toString() {
		// The metadados bytes are left out of the text.
		return "TelaAdicional [id=" + id + ", nuInstancia=" + nuInstancia
				+ ", nomeInstancia=" + nomeInstancia + ", hashcode="
				+ hashcode + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashing nuInstancia alone keeps equal objects in the same bucket, because equals
		// compares nothing else.
		result = prime * result + ((nuInstancia == null) ? 0 : nuInstancia.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		
		// A map is compared by building a TelaAdicional from it, so only its nuInstancia entry
		// matters. For example, a map with nuInstancia "12" equals any screen whose nuInstancia is
		// "12".
		if (obj instanceof LinkedHashMap){
			TelaAdicional tela = new TelaAdicional((LinkedHashMap)obj);

			return this.nuInstancia.equals(tela.getNuInstancia());
		} else if (getClass() == obj.getClass()) {
			TelaAdicional tela = (TelaAdicional) obj;

			return this.nuInstancia.equals(tela.getNuInstancia());
		}
		return false;
	}

}
