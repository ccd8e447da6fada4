/*
 * Holds one personalization record and offers three ways to build it: empty, by id, name and type
 * with its author and creation date, or by record sequence with author and date. After
 * construction, only the author can be changed.
 */
package br.com.meldaria.modelcore.model.gerenciapersonalizacao;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Um registro de personaliza&ccedil;&atilde;o (TSIPNZ): a sequ&ecirc;ncia do registro, o id, o nome e o
 * tipo da personaliza&ccedil;&atilde;o, quem a fez (usu&aacute;rio, conta, empresa) e quando foi criada.
 */
public class PersonalizationObject {

	private BigDecimal codSeq;
	private String id;
	private String name;
	private String type;
	private UserPersonalization userPersonalization;
	private Timestamp creationDate;

	public PersonalizationObject() {
	}

	/**
	 * Leaves codSeq null, so getCodSeq returns null for objects built this way.
	 */
	public PersonalizationObject(String id, String name, String type, UserPersonalization userPersonalization, Timestamp creationDate) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.userPersonalization = userPersonalization;
		this.creationDate = creationDate;
	}

	/**
	 * Leaves id, name and type null; only the sequence, the author and the creation date are set.
	 */
	public PersonalizationObject(BigDecimal codSeq, UserPersonalization userPersonalization, Timestamp creationDate) {
		this.codSeq = codSeq;
		this.userPersonalization = userPersonalization;
		this.creationDate = creationDate;
	}

	public BigDecimal getCodSeq() {
		return codSeq;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public UserPersonalization getUserPersonalization() {
		return userPersonalization;
	}

	public void setUserPersonalization(UserPersonalization userPersonalization) {
		this.userPersonalization = userPersonalization;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}
}
