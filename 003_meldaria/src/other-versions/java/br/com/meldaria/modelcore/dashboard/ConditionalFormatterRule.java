/*
 * Contract for a conditional-format rule: test a cell value and supply the style to apply.
 */
package br.com.meldaria.modelcore.dashboard;

public interface ConditionalFormatterRule {

	boolean matches(Object cellValue) throws Exception;
	
	String getStyle();
}
