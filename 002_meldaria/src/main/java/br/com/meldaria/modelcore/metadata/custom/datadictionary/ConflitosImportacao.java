/*
 * Records conflicts of four kinds (stored procedures, triggers, Java modules and SMTP entries) and
 * answers, per name or code, whether to overwrite or what to substitute. Each add method creates
 * its collection on first use and raises the conflict flag; setCodigoGrupo with null also raises
 * it. isResolvido is true when nothing conflicted or after setResolvido(true). When no entry
 * matches, each lookup falls back to overwriting, or to keeping the original code.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class ConflitosImportacao {

	/**
	 * Raised by any add method or by a null group code, and no method here sets it back to false.
	 */
	private boolean temConflitos = false;
	private boolean resolvido = false;
	/**
	 * These sets use the nested classes' equals and hashCode, which include the overwrite flag, so
	 * the same name with true and with false is kept as two entries.
	 */
	private HashSet<ConflitoModuloJar> modulosJar = null;
	private HashSet<ConflitoProcedure> procedures = null;
	private HashSet<ConflitoTriggers> triggers = null;
	/**
	 * A list rather than a set, since ConflitoStmp keeps Object equality; adding the same conflict
	 * twice stores it twice.
	 */
	private Collection<ConflitoStmp> smtp = null;
	private BigDecimal codGrupo;
	
	
	public void addConflitoStmp(ConflitoStmp conflito){
		temConflitos = true;
		if (smtp == null)
			smtp = new ArrayList<ConflitoStmp>();
		smtp.add(conflito);
	}
	
	public void addConflitoJar(ConflitoModuloJar conflito){
		temConflitos = true;
		if (modulosJar == null)
			modulosJar = new HashSet<ConflitoModuloJar>();
		modulosJar.add(conflito);
	}
	
	public void addConflitoTriggers(ConflitoTriggers conflito){
		temConflitos = true;
		if (triggers == null)
			triggers = new HashSet<ConflitoTriggers>();
		triggers.add(conflito);
	}
	
	public void addConflitoProcedures(ConflitoProcedure conflito){
		temConflitos = true;
		if (procedures == null)
			procedures = new HashSet<ConflitoProcedure>();
		procedures.add(conflito);
	}
	
	public boolean temConflitos(){
		return temConflitos;
	}
	
	public boolean isResolvido() {
		return !temConflitos || resolvido;
	}

	public void setResolvido(boolean resolvido) {
		this.resolvido = resolvido;
	}

	/**
	 * A null group code counts as a conflict, so isResolvido becomes false until
	 * setResolvido(true).
	 */
	public void setCodigoGrupo(BigDecimal value) {
		if (value == null){
			temConflitos = true;
		}
		codGrupo = value;
	}

	public BigDecimal getCodigoGrupo() {
		return codGrupo;
	}

	/**
	 * Returns true when no entry names procName. Otherwise it returns the flag of the last match
	 * in the set's iteration order, which matters only when entries with both true and false exist
	 * for that name.
	 */
	public boolean sobrescreveProc(String procName){
		boolean exporta = true;
		if (procedures != null){
			for(ConflitoProcedure procedure : procedures){
				if (procedure.getNome().equals(procName))
					exporta = procedure.isSobrescreve();
			}
		}
		return exporta;
	}
	
	/**
	 * Compares against each entry's nome, which holds the module's resource ID; as with
	 * procedures, an unmatched ID returns true.
	 */
	public boolean sobrescreveJar(String resourceID){
		boolean exporta = true;
		if (modulosJar != null){
			for(ConflitoModuloJar moduloJar : modulosJar){
				if (moduloJar.getNome().equals(resourceID))
					exporta = moduloJar.isSobrescreve();
			}
		}
		return exporta;
	}

	/**
	 * True if any SMTP conflict carries this code; the order of the list does not matter here.
	 */
	public boolean checaSmtpSubstituto(BigDecimal codigo) {
		boolean temconflito = false;
		if (this.smtp != null){
			for(ConflitoStmp smtp : this.smtp){
				if (smtp.getCodigo().equals(codigo))
					temconflito = true;
			}
		}
		return temconflito;
	}
	
	/**
	 * Returns the substitute of the last matching entry in insertion order, or codigo itself when
	 * nothing matches.
	 */
	public BigDecimal getSmtpSubstituto(BigDecimal codigo) {
		BigDecimal substituto = codigo;
		if (this.smtp != null){
			for(ConflitoStmp smtp : this.smtp){
				if (smtp.getCodigo().equals(codigo))
					substituto = smtp.getCodigoSubstituto();
			}
		}
		return substituto;
	}

	/**
	 * Matches on trigger name only; the table name stored in the entry is not considered.
	 */
	public boolean sobrescreveTrigger(String triggerName) {
		boolean exporta = true;
		if (triggers != null){
			for(ConflitoTriggers trigger : triggers){
				if (trigger.getNome().equals(triggerName))
					exporta = trigger.isSobrescreve();
			}
		}
		return exporta;
	}
	
	/**
	 * Without equals or hashCode overrides, two instances count as equal only when they are the
	 * same object.
	 */
	public static class ConflitoStmp {
		String usuario;
		BigDecimal codigoSubstituto = null;
		BigDecimal codigo;
		String servidor;
		String remetente;
		public  ConflitoStmp(String usuario,BigDecimal codigo, String servidor, String remetente){
			this.usuario = usuario;
			this.codigo = codigo;
			this.servidor = servidor;
			this.remetente = remetente;
		}
		
		public String getUsuario(){
			return usuario;
		}
		
		public BigDecimal getCodigoSubstituto(){
			return codigoSubstituto;
		}
		
		public BigDecimal getCodigo(){
			return codigo;
		}

	}
	
	public static class ConflitoModuloJar {
		
		String nome;
		String descricao;
		boolean sobrescreve;
		
		public ConflitoModuloJar(String nome, String descricao, boolean sobrescreve){
			this.nome = nome;
			this.descricao = descricao;
			this.sobrescreve = sobrescreve;
		}
		
		public String getNome(){
			return this.nome;
		}

		public boolean isSobrescreve() {
			return sobrescreve;
		}

		/**
		 * Mixes the same three fields that equals compares, so equal objects hash alike; 1231 and
		 * 1237 stand in for true and false.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((descricao == null) ? 0 : descricao.hashCode());
			result = prime * result + ((nome == null) ? 0 : nome.hashCode());
			result = prime * result + (sobrescreve ? 1231 : 1237);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ConflitoModuloJar other = (ConflitoModuloJar) obj;
			if (descricao == null) {
				if (other.descricao != null)
					return false;
			} else if (!descricao.equals(other.descricao))
				return false;
			if (nome == null) {
				if (other.nome != null)
					return false;
			} else if (!nome.equals(other.nome))
				return false;
			if (sobrescreve != other.sobrescreve)
				return false;
			return true;
		}

	}

	public static class ConflitoProcedure {
		
		String nome;
		boolean sobrescreve;
		
		public ConflitoProcedure(String nomeProcedure, boolean sobrescreve){
			this.nome = nomeProcedure;
			this.sobrescreve = sobrescreve;
		}

		public String getNome() {
			return nome;
		}

		public boolean isSobrescreve() {
			return sobrescreve;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((nome == null) ? 0 : nome.hashCode());
			result = prime * result + (sobrescreve ? 1231 : 1237);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ConflitoProcedure other = (ConflitoProcedure) obj;
			if (nome == null) {
				if (other.nome != null)
					return false;
			} else if (!nome.equals(other.nome))
				return false;
			if (sobrescreve != other.sobrescreve)
				return false;
			return true;
		}

	}
	
	public static class ConflitoTriggers {
		
		String nome;
		String nomeTabela;
		boolean sobrescreve;
		
		public ConflitoTriggers(String nomeTrigger, String nomeTabela, boolean sobrescreve){
			this.nome = nomeTrigger;
			this.nomeTabela = nomeTabela;
			this.sobrescreve = sobrescreve;
		}

		public String getNome() {
			return nome;
		}

		public boolean isSobrescreve() {
			return sobrescreve;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((nome == null) ? 0 : nome.hashCode());
			result = prime * result
					+ ((nomeTabela == null) ? 0 : nomeTabela.hashCode());
			result = prime * result + (sobrescreve ? 1231 : 1237);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ConflitoTriggers other = (ConflitoTriggers) obj;
			if (nome == null) {
				if (other.nome != null)
					return false;
			} else if (!nome.equals(other.nome))
				return false;
			if (nomeTabela == null) {
				if (other.nomeTabela != null)
					return false;
			} else if (!nomeTabela.equals(other.nomeTabela))
				return false;
			if (sobrescreve != other.sobrescreve)
				return false;
			return true;
		}

	}
}
