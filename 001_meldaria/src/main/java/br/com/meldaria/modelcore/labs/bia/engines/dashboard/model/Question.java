package br.com.meldaria.modelcore.labs.bia.engines.dashboard.model;

import br.com.meldaria.bialucene.model.Information;

import java.util.ArrayList;
import java.util.List;

/**
 * Objeto que abstrai em perguntas os componentes existentes em um card 
 * Ou seja, quando compartilhada uma pergunta, basicamente estarah 
 * compartilhando as informacoes comuns entre os componentes do card, que
 * farah com que exista relacionamento com qualquer outro card da base que 
 * utilizar tambem o mesmo componente/SQL
 */
public class Question {
	
	private int 							codGbc; 			// Codigo da pergunta
	private String 							question; 			// Pergunta do componente
	private int 							qtdUso; 			// Qtd de uso em Cards
	private List<Information> 			    informations;       // Objetos Information que possuem a mesma pergunta de componentes

	public Question() {
	}
	
	/**
	 * Code, question text and usage count come from the first Information, so an empty list fails
	 * at get(0). The items are copied into a new list, so later changes to the caller's list do
	 * not reach this question.
	 */
	public Question(List<Information> infos) {
		this.codGbc 	= infos.get(0).getCodgbc();
		this.question 	= infos.get(0).getQuestion();
		this.qtdUso 	= infos.get(0).getQtduso();
		
		this.informations = new ArrayList<Information>();
		for (Information info : infos) {
			this.informations.add(info);
		}
	}
	public int getCodGbc() {
		return this.codGbc;
	}
	public void setCodGbc(int codGbc) {
		this.codGbc = codGbc;
	}
	public String getQuestion() {
		return this.question;
	}
	public void setQuestion(String question) {
		this.question = question;
	}
	public int getQtdUso() {
		return this.qtdUso;
	}
	public void setQtdUso(int qtdUso) {
		this.qtdUso = qtdUso;
	}
	public List<Information> getInformations() {
		return this.informations;
	}
	public void setInformations(List<Information> informations) {
		this.informations = informations;
	}
	/**
	 * The list is created on first use, so questions built with the no-argument constructor can
	 * accept additions. Until then, getInformations returns null.
	 */
	public void addInformation(Information Information) {
		if (this.informations == null) {
			this.informations = new ArrayList<Information>();
		}
		this.informations.add(Information);
	}

}
