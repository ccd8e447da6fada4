/*
 * Holds a Java module's name, description and the jar files that belong to it, each jar kept as a
 * description plus its raw bytes.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import java.util.ArrayList;
import java.util.Collection;

public class ModuloJava {
	private String                  nome;
	private String                  descricao;
	private Collection<ArquivoJar>  jars;

	public static class ArquivoJar {
		public byte[] arquivo;
	    public String descricao;
	    
	    public ArquivoJar(String descricao, byte[] arquivo) {
	    	this.descricao = descricao;
	    	this.arquivo = arquivo;
	    }
	}
	
	public String getNome() {
		return this.nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	/**
	 * The list is created on the first call, so getJars returns null until a jar has been added.
	 * The nome argument is stored as the jar's descricao.
	 */
	public void addJar(String nome, byte[] arquivo) {
		if (this.jars == null) this.jars = new ArrayList<ArquivoJar>();
		this.jars.add(new ArquivoJar(nome, arquivo));
	}
	public Collection<ArquivoJar> getJars() {
		return this.jars;
	}

	public ModuloJava() {
		this.nome = null;
		this.descricao = null;
		this.jars = null;
	}

	public String getDescricao() {
		return this.descricao;
	}
}
