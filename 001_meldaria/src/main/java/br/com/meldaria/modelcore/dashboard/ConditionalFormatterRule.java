package br.com.meldaria.modelcore.dashboard;

/**
 * A formatting rule: matches decides whether the style from getStyle applies to a cell.
 */
public interface ConditionalFormatterRule {
	// avaliar este objeto como verdadeiro ou falso
	public boolean matches(Object cellValue) throws Exception;

	// avaliar esta celula  e retorna seu respectivo valor
	public Object eval(Object cellValue) throws Exception;
	
	// retorna a string de estilo relacionada a regra.
	public String getStyle();
}
